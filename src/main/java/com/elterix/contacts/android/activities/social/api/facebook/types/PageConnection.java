/*
 * Stores created_time as its raw string and converts it through DateUtils on every getCreatedTime
 * call, so no parsed Date is kept.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;
import com.elterix.contacts.android.activities.social.api.facebook.util.DateUtils;

import java.util.Date;

public class PageConnection extends CategorizedFacebookType {

    @Facebook("created_time")
    private String createdTime;

    public Date getCreatedTime() {
        return DateUtils.toDateFromLongFormat(createdTime);
    }

}
