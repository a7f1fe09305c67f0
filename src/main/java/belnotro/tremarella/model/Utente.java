/*
 * Mutable player row: string fields for identity, picture and scores, plus three medal flags.
 * Nothing is validated or converted.
 */
package belnotro.tremarella.model;

/**
 * Player row of the rankings and friends lists; first/second/third pick the medal.
 */
public class Utente {
    private String user_id;
    private String nickname;
    private String thumbnail;
    /**
     * Scores are text; compare them only after parsing, because string order puts "9" after "10".
     */
    private String score;
    private String media;
    private String total_score;
    private String bonus;
    /**
     * The three flags are independent and all start false; nothing here keeps more than one from
     * being true.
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

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setTotal_score(String total_score) {
        this.total_score = total_score;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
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
