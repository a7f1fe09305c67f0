package belnotro.tremarella.model;

/**
 * Number pair of the draw (get_numeri); id, n1 and n2 are Strings.
 */
public class Numeri {
    private String id;
    private String n1;
    private String n2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getN1() {
        return n1;
    }

    public void setN1(String n1) {
        this.n1 = n1;
    }

    public String getN2() {
        return n2;
    }

    public void setN2(String n2) {
        this.n2 = n2;
    }
}
