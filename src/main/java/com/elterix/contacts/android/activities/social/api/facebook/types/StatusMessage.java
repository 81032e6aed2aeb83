/*
 * Holds a status message's from entry, text, update time, likes and comments. The update time is
 * kept as a string and converted by DateUtils on each getUpdatedTime call. Both lists start empty
 * rather than null. Their getters return read-only views, so callers cannot add or remove entries
 * through them.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;
import com.elterix.contacts.android.activities.social.api.facebook.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents a Graph API status message.
 */
public class StatusMessage extends NamedFacebookType {

    @Facebook
    private NamedFacebookType from;

    @Facebook
    private String message;

    @Facebook("updated_time")
    private String updatedTime;

    @Facebook
    private List<NamedFacebookType> likes = new ArrayList<NamedFacebookType>();

    @Facebook
    private List<Comment> comments = new ArrayList<Comment>();

    public NamedFacebookType getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public Date getUpdatedTime() {
        return DateUtils.toDateFromLongFormat(updatedTime);
    }

    public List<NamedFacebookType> getLikes() {
        return Collections.unmodifiableList(likes);
    }

    public List<Comment> getComments() {
        return Collections.unmodifiableList(comments);
    }
}
