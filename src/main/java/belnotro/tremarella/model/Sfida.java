/*
 * Plain data holder for an id_sfida record: the two sides' guids, names, p_ values and images,
 * plus a stato and a data_ora string, with a getter and setter for each field.
 */
package belnotro.tremarella.model;

public class Sfida {
    /**
     * Every field is a String, the p_ values included, so any arithmetic or comparison on them
     * requires parsing by the caller.
     */
    private String id_sfida;
    private String guid_sfidante;
    private String guid_sfidato;
    private String sfidante;
    private String sfidato;
    private String p_sfidante;
    private String p_sfidato;
    private String data_ora;
    private String stato;
    private String img_sfidato;
    private String img_sfidante;

    /**
     * The argument order is not the field order. stato comes before the two p_ values,
     * img_sfidante comes before img_sfidato, and data_ora comes last. All eleven arguments are
     * Strings, so a misordered call still compiles and simply swaps field contents.
     */
    public Sfida(String id_sfida, String guid_sfidante, String guid_sfidato, String sfidante, String sfidato, String stato, String p_sfidante, String p_sfidato, String img_sfidante, String img_sfidato, String data_ora) {
        this.id_sfida = id_sfida;
        this.guid_sfidante = guid_sfidante;
        this.guid_sfidato = guid_sfidato;
        this.sfidante = sfidante;
        this.sfidato = sfidato;
        this.stato = stato;
        this.p_sfidante = p_sfidante;
        this.p_sfidato = p_sfidato;
        this.img_sfidante = img_sfidante;
        this.img_sfidato = img_sfidato;
        this.data_ora = data_ora;
    }

    /**
     * The no-argument constructor leaves all eleven fields null until set.
     */
    public Sfida() {
    }

    public String getId_sfida() {
        return id_sfida;
    }

    public void setId_sfida(String id_sfida) {
        this.id_sfida = id_sfida;
    }

    public String getGuid_sfidante() {
        return guid_sfidante;
    }

    public void setGuid_sfidante(String guid_sfidante) {
        this.guid_sfidante = guid_sfidante;
    }

    public String getGuid_sfidato() {
        return guid_sfidato;
    }

    public void setGuid_sfidato(String guid_sfidato) {
        this.guid_sfidato = guid_sfidato;
    }

    public String getSfidante() {
        return sfidante;
    }

    public void setSfidante(String sfidante) {
        this.sfidante = sfidante;
    }

    public String getSfidato() {
        return sfidato;
    }

    public void setSfidato(String sfidato) {
        this.sfidato = sfidato;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getP_sfidante() {
        return p_sfidante;
    }

    public void setP_sfidante(String p_sfidante) {
        this.p_sfidante = p_sfidante;
    }

    public String getP_sfidato() {
        return p_sfidato;
    }

    public void setP_sfidato(String p_sfidato) {
        this.p_sfidato = p_sfidato;
    }

    public String getImg_sfidante() {
        return img_sfidante;
    }

    public void setImg_sfidante(String img_sfidante) {
        this.img_sfidante = img_sfidante;
    }

    public String getImg_sfidato() {
        return img_sfidato;
    }

    public void setImg_sfidato(String img_sfidato) {
        this.img_sfidato = img_sfidato;
    }

    public String getData_ora() {
        return data_ora;
    }

    public void setData_ora(String data_ora) {
        this.data_ora = data_ora;
    }
}
