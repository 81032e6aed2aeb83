/*
 * Extends FacebookType directly, not the named types, with video fields: two times, a categorized
 * from entry, message, description, length, picture, icon, embed_html and comments. Both times are
 * kept as strings and turned into Dates by DateUtils on each getter call. The comments list starts
 * empty and is handed out only as a read-only view. Length is an Integer, so it is null until it
 * is set.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;
import com.elterix.contacts.android.activities.social.api.facebook.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Video extends FacebookType {

    @Facebook("created_time")
    private String createdTime;

    @Facebook("updated_time")
    private String updatedTime;

    @Facebook
    private CategorizedFacebookType from;

    @Facebook
    private String message;

    @Facebook
    private String description;

    @Facebook
    private Integer length;

    @Facebook
    private String picture;

    @Facebook
    private String icon;

    @Facebook("embed_html")
    private String embedHtml;

    @Facebook
    private List<Comment> comments = new ArrayList<Comment>();

    public CategorizedFacebookType getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    public Integer getLength() {
        return length;
    }

    public String getPicture() {
        return picture;
    }

    public String getIcon() {
        return icon;
    }

    public String getEmbedHtml() {
        return embedHtml;
    }

    public List<Comment> getComments() {
        return Collections.unmodifiableList(comments);
    }

    public Date getCreatedTime() {
        return DateUtils.toDateFromLongFormat(createdTime);
    }

    public Date getUpdatedTime() {
        return DateUtils.toDateFromLongFormat(updatedTime);
    }
}
