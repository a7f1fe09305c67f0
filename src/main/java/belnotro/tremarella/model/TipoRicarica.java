package belnotro.tremarella.model;

/**
 * Operator choice in the top-up spinner.
 */
public class TipoRicarica {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
