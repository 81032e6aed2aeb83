/*
 * Gathers the fixed string keys and values the app shares for naming data fields, root keys,
 * content providers, profile types, account-creation outcomes and calendar event properties, so
 * each place that reads or writes the same data spells each key alike. It holds only public static
 * final constants and has no behaviour. Changing a value changes that key everywhere the constant
 * is used at once, so each value must stay equal to the text it is matched against.
 */
package com.elterix.contacts.android.util;

public class ElterixCommonKeys {

    /**
     * UPDATE_ROOT_KEY further down holds the same text, "contacts", so both names refer to one
     * key; changing either alone makes them diverge.
     */
    public static final String CONTACTS_KEY = "contacts";
    public static final String CONTACT_KEY = "contact";
    public static final String COUNT_KEY = "count";
    /**
     * Keys starting with "x:" form one group alongside plain keys such as "id"; the prefix is part
     * of the key text and must be kept when matching.
     */
    public static final String PUBLIC_URL_KEY = "x:PublicSiteUrl";

    public static final String ID_KEY = "id";
    public static final String PHONE_KEY = "phone";
    public static final String PHONE_NUMBER_KEY = "number";
    public static final String PHONE_TYPE_KEY = "type";
    public static final String COMPANY_KEY = "company";
    public static final String POSITION_KEY = "position";
    public static final String ROOT_LEVEL_KEY = "contacts-with-ranks";

    public static final String PROFILE_NAME_KEY = "x:Name";
    // Added for profile cell
    public static final String LINKEDIN_PROFILE = "x:Profile";
    public static final String TWITTER_FEED = "x:Feeds";
    /**
     * The mail history keys are camelCase ("rcvdMailHisto", "sentMailHisto"), and their case must
     * be kept exactly for a match.
     */
    public static final String RCVD_MAIL_HISTO_KEY = "rcvdMailHisto";
    public static final String SENT_MAIL_HISTO_KEY = "sentMailHisto";

    // for name cell
    public static final String NAME_KEY = "name";

    public static final String BOOKMARK_KEY = "bookmark";
    public static final String HAS_PHOTO_KEY = "has_photo";
    public static final String EMAIL_KEY = "email";
    public static final String PHOTO_KEY = "photo";
    public static final String SMTP_KEY = "smtp";
    public static final String COMPANY_NAME = "x:CompanyName";
    public static final String JOB_TITLE = "x:JobTitle";
    public static final String IMAGE_URL = "x:ImageUrl";
    public static final String LINKEDIN_LOCATION = "x:CurrentLocationName";
    public static final String LINKEDIN_INDUSTRY = "x:Industry";
    public static final String LINKEDIN_DISTANCE = "x:Distance";
    public static final String UID_KEY = "x:Uid";

    /**
     * PROFILE_DESC and PROFILE_KEY are both "profile", so either name reaches the same entry.
     */
    public static final String PROFILE_DESC = "profile";
    public static final String PROFILE_KEY = "profile";
    public static final String TWITTER_USER_NAME = "twitter_user_name";
    public static final String TWITTER_USER_ID = "twitter_user_id";

    public static final String ELTERIX_USER_NAME = "elterix_user_name";
    public static final String ELTERIX_GUID = "elterix_guid";
    public static final String TWITTER_FOLLOWING_KEY = "x:FriendsCount";
    public static final String TWITTER_FOLLOWER_KEY = "x:FollowersCount";
    public static final String TWITTER_STATUS_COUNT = "x:StatusesCount";
    public static final String FRIENDS_KEY = "x:Friends";
    public static final String FACEBOOK_USER_ID = "facebook_user_id";
    public static final String SMTP_SCORES_KEY = "smtp_scores";
    public static final String NETWORK_ID = "g_id";
    public static final String USERNAME_KEY = "x:UserName";
    public static final String CONTENT_ID = "content_id";
    public static final String CONTENT_PROVIDER = "content_provider";
    public static final String CONTENT_TOKEN = "token";
    /**
     * Each PROVIDER_ value except gmail equals the matching PROFILE_..._TYPE value below; for
     * example, PROVIDER_LINKEDIN and PROFILE_LINKEDIN_TYPE are both "linkedin".
     */
    public static final String PROVIDER_GMAIL = "gmail";
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_LINKEDIN = "linkedin";
    public static final String PROVIDER_TWITTER = "twitter";
    public static final String PROFILE_ELTERIX_TYPE = "elterix";
    public static final String PROFILE_LINKEDIN_TYPE = "linkedin";
    public static final String PROFILE_TWITTER_TYPE = "twitter";
    public static final String PROFILE_FACEBOOK_TYPE = "facebook";
    public static final String PROFILE_OUTLOOK_TYPE = "outlook";
    public static final String PROFILE_RELHIST_TYPE = "relhist";
    public static final String PROFILE_TYPE_KEY = "profiletype";
    public static final String PROFILE_PROPERTIES = "properties";
    public static final String PROPERTY_VALUE = "value";
    public static final String SCORE_KEY = "score";
    public static final String TOTAL_EMAILS_FETCHED = "total_email_fetched";
    public static final String IS_FETCHING_INITIAL = "is_fetching_initial";
    public static final String IS_DELETED = "is_deleted";
    public static final String SUCCESS_KEY = "success";
    public static final String BIRTHDAY_KEY = "x:Birthday";
    public static final String PROSE_KEY = "prose";
    /**
     * Some root and count keys use hyphens, as in "ids-and-scores" and
     * "total-ranked-contacts-count", unlike the underscore keys around them; the exact spelling
     * matters for matching.
     */
    public static final String SCORE_ROOT_KEY = "ids-and-scores";
    public static final String ERROR_KEY = "error";
    public static final String TOTAL_RANK_COUNT = "total-ranked-contacts-count";
    public static final String UPDATE_ROOT_KEY = "contacts";

    public static final String SOURCE_KEY = "x:Source";

    public static final String TOTAL_EMAIL_UPLOADS = "total_email_uploads";
    public static final String TOTAL_EMAILS_INBOX = "inbox_emails";

    /**
     * CREATE_ACCOUNT_SUCCESS is an int while the other three outcomes are strings, so a result
     * compared against it must be numeric, and against the others, textual.
     */
    public static final int CREATE_ACCOUNT_SUCCESS = 1; //account successfully created on host
    public static final String CREATE_ACCOUNT_EXISTS = "exists"; //account already exists on host
    public static final String CREATE_ACCOUNT_GENERAL = "general"; //general error on host
    public static final String CREATE_ACCOUNT_CRITICAL = "critical"; //critical error on host
    
    /**
     * Event field keys use camelCase such as "eventLocation" and "allDay", in contrast to the
     * snake_case EVENT_ID at the end.
     */
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_ALL_DAY = "allDay";
    public static final String EVENT_BEGIN = "begin";
    public static final String EVENT_END = "end";
    public static final String EVENT_ORGANIZER = "organizer";
    public static final String EVENT_ATTENDEE_STATUS = "attendeeStatus";
    // Same values as CalendarContract.Attendees.ATTENDEE_STATUS_*
    public static final int EVENT_ATTENDEE_STATUS_NONE       = 0;
    /**
     * The five statuses cover 0 through 4 with no gaps; any other value equals none of these
     * constants.
     */
    public static final int EVENT_ATTENDEE_STATUS_ACCEPTED   = 1;
    public static final int EVENT_ATTENDEE_STATUS_DECLINED   = 2;
    public static final int EVENT_ATTENDEE_STATUS_INVITED    = 3;
    public static final int EVENT_ATTENDEE_STATUS_TENTATIVE  = 4;
    
    public static final String EVENT_ID = "event_id";
}
