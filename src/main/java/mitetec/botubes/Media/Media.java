/*
 * Plain data holder for one search or list result, used for videos, playlists and channels alike.
 * The short constructor fills only the fields every kind shares; the long one also fills the video
 * details. MediaBuilder reads these fields to fill rows and overwrites kind with a fixed string
 * for the row type it builds.
 */
package mitetec.botubes.Media;

public class Media {
    public String mediaId;
    public String kind;
    public String title;
    public String source;
    public String time;

    public String thumbnailURL;
    public String imgURL;

    public String description;
    /**
     * These video details stay null when the short constructor is used; only the long constructor
     * sets them.
     */
    public String duration = null;
    public String views = null;
    public String likes = null;
    public String dislikes = null;
    public String quality = null;

    /**
     * Neither constructor sets items or subscribers, so they keep 0 and null until assigned
     * directly. buildPlaylist shows items as the count and buildChannel shows subscribers.
     */
    public int items = 0;
    public String subscribers = null;

    public Media(String mediaId, String kind, String title, String source, String time,
                 String thumbnailURL, String imgURL, String description){
        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.source = source;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
        this.description = description;
    }

    public Media(String mediaId, String kind, String title, String source, String time,
                 String thumbnailURL, String imgURL, String description,
                 String duration, String views, String likes, String dislikes, String quality){
        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.source = source;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
        this.description = description;

        this.duration = duration;
        this.views = views;
        this.likes = likes;
        this.dislikes = dislikes;
        this.quality = quality;
    }
}
