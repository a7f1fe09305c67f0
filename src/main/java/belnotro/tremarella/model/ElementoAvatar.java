package belnotro.tremarella.model;

/**
 * One avatar part (elementi_avatar): its id and image url.
 */
public class ElementoAvatar {
    private String id;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
