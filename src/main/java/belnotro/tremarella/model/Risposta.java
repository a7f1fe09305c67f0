/*
 * Holds one answer option: its text, an integer valore, a guid, a correctness flag and an integer
 * tipo, each exposed through a getter and setter.
 */
package belnotro.tremarella.model;

public class Risposta {

    private String testo;
    private int valore;
    private int guid;
    private boolean corretta;
    private int tipo;

    /**
     * Arguments map one to one onto the fields in declaration order.
     */
    public Risposta(String testo, int valore, int guid, boolean corretta, int tipo) {
        this.testo = testo;
        this.valore = valore;
        this.guid = guid;
        this.corretta = corretta;
        this.tipo = tipo;
    }

    /**
     * The no-argument constructor leaves testo null, the three ints at zero and corretta false.
     */
    public Risposta() {
    }

    public int getValore() {
        return valore;
    }

    public void setValore(int valore) {
        this.valore = valore;
    }

    public boolean isCorretta() {
        return corretta;
    }

    public void setCorretta(boolean corretta) {
        this.corretta = corretta;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }

    public int getGuid() {
        return guid;
    }

    public void setGuid(int guid) {
        this.guid = guid;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }
}
