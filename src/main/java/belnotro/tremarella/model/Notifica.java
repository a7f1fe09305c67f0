/*
 * Plain holder of four text fields, each with a getter and setter; nothing is checked or
 * converted.
 */
package belnotro.tremarella.model;

/**
 * Notification record (get_notifiche); every field is a String.
 */
public class Notifica {
    private String id;
    /**
     * Kept as text, so any date parsing or ordering falls to the code that reads it.
     */
    private String quando;
    private String titolo;
    private String descrizione;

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

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }
}
