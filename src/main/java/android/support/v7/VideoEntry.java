/*
 * Holds one video's fields as plain mutable values set and read through accessors, with no
 * validation or conversion. VideoStorage builds entries from saved slots by setting id, title,
 * duration, date and views, and reads those same five back when saving, so only they survive a
 * save and reload. The static shownList is a single value shared by every entry in the process.
 */
package android.support.v7;

public class VideoEntry {

    /**
     * The stored list whose rows are shown: 0 a playlist, 1 the history, 2 the favorites.
     */
    public static int shownList = 0;

    /**
     * Key for duplicate checks in VideoStorage; it must be non-null before an entry is saved,
     * because the save methods call equals on it.
     */
    private String id;
    private String title;
    /**
     * Date, duration and views are kept as text exactly as given; nothing here parses or formats
     * them.
     */
    private String date;
    private String duration;
    private String views;
    /**
     * Defaults to 0 until set, as selected defaults to false; VideoStorage neither saves nor
     * restores either of them.
     */
    private int position;
    private String channel;
    private String description;
    private String category;
    private String rating;
    private String url;
    private boolean selected;
    private String thumbnail;
    private String author;
    private String tag;
    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
