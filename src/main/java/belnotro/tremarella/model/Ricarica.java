/*
 * Plain holder of four text fields, each with a getter and setter; values are stored exactly as
 * set.
 */
package belnotro.tremarella.model;

/**
 * Top-up record (get_ricariche); every field is a String.
 */
public class Ricarica {
    private String id;
    private String quando;
    /**
     * Stored as text like the others, so any sum or comparison must parse it first.
     */
    private String ricarica;
    private String tipo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuando() {
        return quando;
    }

    public void setQuando(String quando) {
        this.quando = quando;
    }

    public String getRicarica() {
        return ricarica;
    }

    public void setRicarica(String ricarica) {
        this.ricarica = ricarica;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
