/*
 * Mutable player row for the top-ups ranking: string fields for identity, picture and total, plus
 * three medal flags. Values are stored exactly as set.
 */
package belnotro.tremarella.model;

/**
 * Player row of the top-ups ranking; first/second/third pick the medal.
 */
public class UtenteRicarica {
    private String user_id;
    private String nickname;
    private String thumbnail;
    /**
     * Text, so ranking by it needs a numeric parse; as strings, "9" sorts after "10".
     */
    private String ricariche;
    /**
     * All three flags start false and are set independently of each other.
     */
    private boolean first;
    private boolean second;
    private boolean third;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getRicariche() {
        return ricariche;
    }

    public void setRicariche(String ricariche) {
        this.ricariche = ricariche;
    }

    public boolean getFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean getSecond() {
        return second;
    }

    public void setSecond(boolean second) {
        this.second = second;
    }

    public boolean getThird() {
        return third;
    }

    public void setThird(boolean third) {
        this.third = third;
    }
}
