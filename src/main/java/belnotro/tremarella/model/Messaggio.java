/*
 * Plain data holder for a message record: sender and recipient ids, names and images, the text, a
 * data_ora string and an id_sfida value, with a getter and setter for each field.
 */
package belnotro.tremarella.model;

public class Messaggio {
    /**
     * Every field is a String, ids and data_ora included, so nothing is parsed or checked here and
     * values are stored exactly as given.
     */
    private String id;
    private String user_id;
    private String from_user;
    private String from_user_img;
    private String from_user_name;
    private String to_user;
    private String to_user_img;
    private String to_user_name;
    private String messaggio;
    private String data_ora;
    private String id_sfida;

    /**
     * Parameter order differs from field order: after user_id come from_user, to_user, data_ora,
     * messaggio and id_sfida, then the two images, then the two names. Since every argument is a
     * String, a swapped argument still compiles and silently lands in the wrong field.
     */
    public Messaggio(String id, String user_id, String from_user, String to_user, String data_ora, String messaggio, String id_sfida, String from_user_img, String to_user_img, String from_user_name, String to_user_name) {
        this.id = id;
        this.user_id = user_id;
        this.from_user = from_user;
        this.to_user = to_user;
        this.data_ora = data_ora;
        this.messaggio = messaggio;
        this.id_sfida = id_sfida;
        this.from_user_img = from_user_img;
        this.to_user_img = to_user_img;
        this.from_user_name = from_user_name;
        this.to_user_name = to_user_name;
    }

    /**
     * The no-argument constructor leaves every field null until the setters fill it, so getters on
     * a partly built object can return null.
     */
    public Messaggio() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom_user() {
        return from_user;
    }

    public void setFrom_user(String from_user) {
        this.from_user = from_user;
    }

    public String getTo_user() {
        return to_user;
    }

    public void setTo_user(String to_user) {
        this.to_user = to_user;
    }

    public String getData_ora() {
        return data_ora;
    }

    public void setData_ora(String data_ora) {
        this.data_ora = data_ora;
    }

    public String getMessaggio() {
        return messaggio;
    }

    public void setMessaggio(String messaggio) {
        this.messaggio = messaggio;
    }

    public String getId_sfida() {
        return id_sfida;
    }

    public void setId_sfida(String id_sfida) {
        this.id_sfida = id_sfida;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFrom_user_img() {
        return from_user_img;
    }

    public void setFrom_user_img(String from_user_img) {
        this.from_user_img = from_user_img;
    }

    public String getTo_user_img() {
        return to_user_img;
    }

    public void setTo_user_img(String to_user_img) {
        this.to_user_img = to_user_img;
    }

    public String getFrom_user_name() {
        return from_user_name;
    }

    public void setFrom_user_name(String from_user_name) {
        this.from_user_name = from_user_name;
    }

    public String getTo_user_name() {
        return to_user_name;
    }

    public void setTo_user_name(String to_user_name) {
        this.to_user_name = to_user_name;
    }
}
