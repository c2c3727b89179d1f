/*
 * Holds one list entry with getters for the server fields and chaining setters for the ones the
 * device fills in. Every field starts at the Java default (0, null or false) until it is set.
 * compareTo sorts entries by title and keeps the type 888 entries after all others, which lets a
 * sorted page keep its "load more" entry at the end.
 */
package com.calvotro.jewel.models;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a list (JSON from the data host). It travels in Intents, so every nested type is
 * Serializable too. favNum, liked, pinned, distance and focus_group are filled on the device, not
 * by the server. Equality is identity, so indexOf finds the very object a list holds.
 */
public class ListDataModel implements Serializable, Comparable<ListDataModel>
{
    private int guid;
    /**
     * Together with type this forms the favourites cloud token, e.g. type 7 and cloud_guid 1203
     * give "jewel7_1203"; for a type 888 entry it carries a page number instead.
     */
    private int cloud_guid;
    /**
     * The value 888 marks the "load more" entry that compareTo pushes to the end and that
     * ListDataRepository.getDataByCache drops when it joins one page to the next.
     */
    private int type;
    private String title;
    private String summary;
    private String content;
    private String author;
    private String source;
    private String pubdate;
    /**
     * Seconds, so multiply by 1000 before building a java.util.Date, which counts milliseconds.
     */
    private long pubdate_timestamp;
    private String cover;
    private String cover_hd;
    private String cover_thumb;
    private String cover_thumb_hd;
    private String cover_landscape;
    private String cover_landscape_hd;
    private String cover_landscape_568h;
    private String link_share;
    private String link_video;
    private String link_website;
    private String title_website;
    private int is_focus;
    private int is_banner;
    private int news_count;
    private double latitude;
    private double longitude;
    private List<String> entry_imgs;
    /**
     * Nested entries of this same class, so serializing an entry also serializes its whole album.
     */
    private List<ListDataModel> album;
    private List<String> track_urls;
    private UiSetsEntity ui_sets;
    private List<ListDataModel> focus_group;
    private String favNum;
    private boolean liked;
    private boolean pinned;
    private float distance;

    public ListDataModel()
    {
    }

    /**
     * Orders by title, as the brands list and its letter headers need. The type 888 "load more"
     * entry always sorts last, so it stays the last item of its page; a null title sorts after the
     * others.
     */
    @Override
    public int compareTo(ListDataModel other)
    {
        // Checked before the titles, so a "load more" entry with a title such as "A" still sorts
        // after "Z"; two 888 entries compare as equal.
        if (type == 888 || other.type == 888)
        {
            // E.g. this.type 888 and other.type 1 gives 1, putting this after other; this.type 1
            // and other.type 888 gives -1.
            return type == 888 ? (other.type == 888 ? 0 : 1) : -1;
        }
        // Only reached when neither side is type 888; null versus "Ring" gives 1, so the null
        // title goes after it.
        if (title == null || other.title == null)
        {
            return title == null ? (other.title == null ? 0 : 1) : -1;
        }
        // String.compareTo compares UTF-16 code units and is case sensitive, so "apple" sorts
        // after "Zircon" because lowercase letters have higher codes.
        return title.compareTo(other.title);
    }

    public int getGuid()
    {
        return guid;
    }

    /**
     * For the type 888 "load more" entry this holds the number of the next page.
     */
    public int getCloud_guid()
    {
        return cloud_guid;
    }

    public int getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    public ListDataModel setTitle(final String title)
    {
        // Returns this, so calls chain, e.g. new ListDataModel().setTitle("x").setPinned(true).
        this.title = title;
        return this;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getContent()
    {
        return content;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getSource()
    {
        return source;
    }

    public String getPubdate()
    {
        return pubdate;
    }

    // seconds
    public long getPubdate_timestamp()
    {
        return pubdate_timestamp;
    }

    public String getCover()
    {
        return cover;
    }

    public String getCover_hd()
    {
        return cover_hd;
    }

    public String getCover_thumb()
    {
        return cover_thumb;
    }

    public String getCover_thumb_hd()
    {
        return cover_thumb_hd;
    }

    public String getCover_landscape()
    {
        return cover_landscape;
    }

    public String getCover_landscape_hd()
    {
        return cover_landscape_hd;
    }

    public String getCover_landscape_568h()
    {
        return cover_landscape_568h;
    }

    public String getLink_share()
    {
        return link_share;
    }

    public String getLink_video()
    {
        return link_video;
    }

    public String getLink_website()
    {
        return link_website;
    }

    public String getTitle_website()
    {
        return title_website;
    }

    public int getIs_focus()
    {
        return is_focus;
    }

    public int getIs_banner()
    {
        return is_banner;
    }

    public int getNews_count()
    {
        return news_count;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public List<String> getEntry_imgs()
    {
        return entry_imgs;
    }

    public List<ListDataModel> getAlbum()
    {
        return album;
    }

    public List<String> getTrack_urls()
    {
        return track_urls;
    }

    public UiSetsEntity getUi_sets()
    {
        return ui_sets;
    }

    public List<ListDataModel> getFocus_group()
    {
        return focus_group;
    }

    public ListDataModel setFocus_group(final List<ListDataModel> focus_group)
    {
        // Keeps a reference to the caller's list, not a copy, so later changes to that list show
        // up through getFocus_group.
        this.focus_group = focus_group;
        return this;
    }

    public String getFavNum()
    {
        return favNum;
    }

    public ListDataModel setFavNum(final String favNum)
    {
        this.favNum = favNum;
        return this;
    }

    public boolean isLiked()
    {
        return liked;
    }

    public ListDataModel setLiked(final boolean liked)
    {
        this.liked = liked;
        return this;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public ListDataModel setPinned(final boolean pinned)
    {
        this.pinned = pinned;
        return this;
    }

    // km
    public float getDistance()
    {
        return distance;
    }

    public ListDataModel setDistance(final float distance)
    {
        this.distance = distance;
        return this;
    }
}
