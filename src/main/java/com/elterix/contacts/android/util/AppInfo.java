package com.elterix.contacts.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elterix.contacts.android.activities.Elterix;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static wrapper over one SharedPreferences file. initAppInfo must run before any other method;
 * until then mAppInfo is null and every read or write throws NullPointerException.
 */
public class AppInfo {

    private static SharedPreferences mAppInfo;

    // stores the key strings for key-value pair storage
	public static class AppInfoKey{
		/**
		 * These strings are the names stored on disk. Renaming one leaves existing data under the
		 * old name, so reads fall back to their defaults (null, 0 or false). The fields are not
		 * final, so reassigning one redirects every accessor that uses it.
		 */
		public static String USER_ACCOUNTS = "accounts";
		public static String USER_EMAIL_ADDRESS_COUNT = "emailCount";
		public static String USER_PHONE_NUMBER_COUNT = "phoneCount";
		public static String USER_CONTACT_COUNT = "contactCount";
		public static String USER_LOGIN_NAME = "loginName";
		public static String USER_DOMAIN = "domain";
		public static String USER_SESSION = "session";
		public static String USER_TOKEN = "token";
		public static String USER_DB_VERSION = "dbver";
		public static String USER_PUBLIC_ID = "publicid";
		public static String PREFS_SYNC = "syncPref";
		public static String SYNC_MODE = "syncMode";
		public static String RANKED_CONTACT_OFFSET = "rankContactOffset";
		public static String CONTACT_UPDATE_BOOKMARK="contactbookmark";
		public static String PROFILE_UPDATE_BOOKMARK="profilebookmark";
		public static String TITLE_DOWNLOAD_OFFSET = "titleDownloadOffset";
		public static String USER_INIT_SET = "userinit";
		public static String APP_STATE = "APP_STATE";
		public static String OAUTH_TOKEN_LINKEDIN_ISSET= "is_linkedin_set";
		public static String OAUTH_TOKEN_LINKEDIN_TOKEN= "linkedin_token";
		public static String OAUTH_TOKEN_LINKEDIN_SECRET= "linkedin_token_secret";
		public static String OAUTH_TOKEN_TWITTER_ISSET= "is_twitter_set";
		public static String OAUTH_TOKEN_TWITTER_TOKEN= "twitter_token";
		public static String OAUTH_TOKEN_TWITTER_SECRET= "twitter_token_secret";
		public static String OAUTH_TOKEN_FACEBOOK_ISSET= "is_facebook_set";
		public static String OAUTH_TOKEN_FACEBOOK_ACCESS_TOKEN= "facebook_token";
		public static String OAUTH_TOKEN_FACEBOOK_USER_ID= "facebook_user_id";
		public static String OAUTH_TOKEN_GMAIL_ISSET= "is_gmail_set";
		public static String OAUTH_TOKEN_OUTLOOK_ISSET= "is_outlook_set";
		public static String SEARCH_HINT= "searchhint"; // stores whether the hint
														// has been already shown to user
		public static String LAST_SYNC_TIME = "last_sync_time";
		public static String LAST_CONNECTED_TOKEN_UPDATE_TIME = "last_connected_token_update_time";
		public static String GMAIL_ACCOUNT_PHONE = "gmail_account_phone";
		public static String USER_PHONE_NUMBER = "user_phone_number";
		public static String LAST_SEEN_SENT_SMS_DATE = "last_seen_sent_sms_date";
		public static String PREVIOUSLY_DISPLAYED_CONTACTS = "previously_displayed_contacts";
		public static String CURRENT_DATA_VERSION = "current_data_version";
		public static String LOCAL_DATA_ACCESS_SMS = "local_data_access_sms";
		public static String LOCAL_DATA_ACCESS_CALL_LOG = "local_data_access_call_log";
		public static String LOCAL_DATA_ACCESS_CALENDAR = "local_data_access_calendar";
	}

    // stores the shared preferences file names
    private final static String PREFS_NAME = "Elterix " + AppInfo.class.getName();

    /**
     * Call this method to initialize the AppInfo utility.
     *
     * @param activity
     */
    public static void initAppInfo(Context activity) {
        // The file name embeds the fully qualified class name, e.g. "Elterix
        // com.elterix.contacts.android.util.AppInfo". Moving or renaming this class therefore points
        // at a new, empty file. Mode 0 is MODE_PRIVATE.
        mAppInfo = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * destroys the app info
     * it should essentially clear the app info
     */
    public static void destroyAppInfo() {
    	// Removes every key, including the session token. Afterwards isUserLoggedIn is false,
    	// getAppState returns LOGIN and getElterixDomain falls back to its default. mAppInfo itself
    	// stays usable.
    	SharedPreferences.Editor editor = mAppInfo.edit();
    	editor.clear();
    	editor.commit();
    }

    /**
     * allows retrieval of a string value given its key
     */
    private static String getValueByKey(String key){
    	// All string getters return null for a missing key. Callers treat null as unset (see
    	// isUserLoggedIn and the token-set checks).
    	return mAppInfo.getString(key, null);
    }
    
    /**
     * allows retrieval of a Integer value given its key
     */
    private static int getIntValueByKey(String key) {
    	// A key must always be written with the same type; reading a key stored under another type
    	// throws ClassCastException. Missing ints read as 0.
    	return mAppInfo.getInt(key, 0);
    }
    
    private static long getLongValueByKey(String key) {
    	// Missing longs read as 0, so a never-written time value reads as time zero.
    	return mAppInfo.getLong(key, 0);
    }
    
    private static Boolean getBoolValueByKey(String key) {
    	// Missing booleans read as false; the primitive result is boxed.
    	return mAppInfo.getBoolean(key, false);
    }

    /**
     * writes a pair of string given its name and value
     * @param appInfoKey
     * @param appInfoValue
     */
    public static void writePreferenceString(String appInfoKey, String appInfoValue) {
    	// commit() writes synchronously on the calling thread. Each write method commits its own
    	// editor, so a series of calls is a series of separate disk writes.
    	SharedPreferences.Editor editor = mAppInfo.edit();
        editor.putString(appInfoKey, appInfoValue);
        editor.commit();
    }

    public static void writePreferenceBool(String appInfoKey, boolean appInfoValue) {
    	SharedPreferences.Editor editor = mAppInfo.edit();
        editor.putBoolean(appInfoKey, appInfoValue);
        editor.commit();
    }
    
    /**
     * writes the value of an int value to a key
     * @param appInfoKey
     * @param appInfoValue
     */
    public static void writePreferenceInt(String appInfoKey, int appInfoValue) {
        SharedPreferences.Editor editor = mAppInfo.edit();
        editor.putInt(appInfoKey, appInfoValue);
        editor.commit();
    }
    
    /**
     * writes the value of a long value to a key
     * @param appInfoKey
     * @param appInfoValue
     */
    public static void writePreferenceLong(String appInfoKey, long appInfoValue) {
        SharedPreferences.Editor editor = mAppInfo.edit();
        editor.putLong(appInfoKey, appInfoValue);
        editor.commit();
    }
    
    /**
     * removes the pair of data from a key
     * @param appInfoKey
     */
    public static void removeKey(String appInfoKey) {
    	SharedPreferences.Editor editor = mAppInfo.edit();
    	// Removing a key that is not present leaves the stored values unchanged.
    	editor.remove(appInfoKey);
    	editor.commit();
    }
    
    // getters and setters
    /**
     * Retrieves the Login Token that is used to retrieve the session token
     * @return
     */
    public static String getLoginToken(){    	
    	return getValueByKey(AppInfoKey.USER_TOKEN);
    }
    
    /**
     * Saves the Login Token that is used to retrieve the session token
     * @param loginToken
     */
    public static void storeLoginToken(String loginToken){
    	writePreferenceString(AppInfoKey.USER_TOKEN,loginToken);
    }

    /**
     * Retrieves the session token, or null if none is stored
     * @return
     */
    public static String getSessionToken(){
    	
    	return getValueByKey(AppInfoKey.USER_SESSION);
    }
    
    /**
     * Saves the session key that is used to retrieve the information of the user
     * @param sessionKey
     */
    public static void storeSessionKey(String sessionKey){
    	writePreferenceString(AppInfoKey.USER_SESSION,sessionKey);
    }
    
    /**
     * retrieves the database version
     * @return
     */
    public static String getDbVersion(){
		return getValueByKey(AppInfoKey.USER_DB_VERSION);
    }
    
    /**
     * saves the database version
     * @param dbVersion
     */
    public static void storeDbVersion(String dbVersion){
    	writePreferenceString(AppInfoKey.USER_DB_VERSION,dbVersion);
    }
    
    /**
     * is the session token present?
     * @return
     */
    public static boolean isUserLoggedIn(){
    		// Only presence counts: any stored session string, whatever its content, means logged
    		// in. destroyAppInfo or removeKey(USER_SESSION) makes this false.
    		return (getSessionToken() != null);
    }
    
    /**
     * retrieves the sync mode preference
     * @return
     */
    public static int getSyncMode(){
    	return getIntValueByKey(AppInfoKey.SYNC_MODE);
    }
    
    /**
     * stores the sync mode
     * @param syncMode
     */
    public static void storeSyncMode(int syncMode){
    	writePreferenceInt(AppInfoKey.SYNC_MODE, syncMode);
    }

    /**
     * retrieves the contact update sync bookmark
     * @return
     */
    public static String getContactBookmark(){
    	return getValueByKey(AppInfoKey.CONTACT_UPDATE_BOOKMARK);
    }
    
    public static void storeContactBookmark(String bookmark){
    	writePreferenceString(AppInfoKey.CONTACT_UPDATE_BOOKMARK, bookmark);
    }
    
    /**
     * retrieves the profile update sync bookmark
     * @return
     */
    public static String getProfileBookmark(){
    	return getValueByKey(AppInfoKey.PROFILE_UPDATE_BOOKMARK);
    }
    
    /**
     * stores the profile update bookmark
     * @param bookmark
     */
    public static void storeProfileBookmark(String bookmark){
    	writePreferenceString(AppInfoKey.PROFILE_UPDATE_BOOKMARK, bookmark);
    }

    /**
     * gets the ranks contacts offset
     * @return
     */
    public static int getRankedContactOffset(){
    	return getIntValueByKey(AppInfoKey.RANKED_CONTACT_OFFSET);
    }
    
    /**
     * persists the ranked contact offset
     * @param offset
     */
    public static void setRankedContactOffset(int offset){
    	writePreferenceInt(AppInfoKey.RANKED_CONTACT_OFFSET, offset);
    }
    
    public static void storeElterixDomain(String domain){
    	writePreferenceString(AppInfoKey.USER_DOMAIN,domain);
    }
    
    /**
     * gets the Elterix domain name
     */
    public static String getElterixDomain(){
		// An unset domain falls back to the default, so the URL builders below always have a host.
		String domain = getValueByKey(AppInfoKey.USER_DOMAIN);
		if (domain == null)
			domain = "contacts.example";
		return domain;
    }
    
    /**
     * gets the Elterix web url base
     */
    public static String getElterixWebUrl(){
    	return "http://www." + getElterixDomain();
    }
    
    /**
     * gets the Elterix cloud base URL
     */
    public static String getElterixCloudBaseUrl(){
    	return "https://data.cloud." + getElterixDomain();
    }
    
    public static String getElterixAuthBaseUrl(){	
    	return "https://login.client." + getElterixDomain();
    }
    
    public static String getElterixClientBaseUrl(){	
    	return "https://client." + getElterixDomain();
    }
    
    // gets the url of a contact's pic given the 
    // contact id.
    public static String getImageURL(String contact_id){
    	// Example: public id "p1" and contact "42" give <cloud
    	// base>/v1/u/p1/photo/42?&source=preferred&type=large.
    	return AppInfo.getElterixCloudBaseUrl()+"/v1/u/"+AppInfo.getPublicId()+"/photo/"+contact_id+"?&source=preferred&type=large";
    }
    
    // gets the url of a contact's pic given the 
    // contact id and the picture source.
    public static String getImageURLByType(String contact_id, String type){
    	// Same path as getImageURL, but the caller picks the source and no type parameter is
    	// added.
    	return AppInfo.getElterixCloudBaseUrl()+"/v1/u/"+AppInfo.getPublicId()+"/photo/"+contact_id+"?&source="+type;
    }
    
    /**
     * gets the public id of the user used in the API 
     * communication with data cloud. See getImageURL
     */
    public static String getPublicId(){    	
    	return getValueByKey(AppInfoKey.USER_PUBLIC_ID);
    }
    
    /**
     * saves the public id of the user used in the API
     * communication with data cloud. See getImageURL
     */
    public static void storePublicId(String public_id){
    	writePreferenceString(AppInfoKey.USER_PUBLIC_ID, public_id);
    }
    
    public static String getInitFlag(){
    	return getValueByKey(AppInfoKey.USER_INIT_SET);
    }
    
    public static void storeInitFlag(String init_flag){
    	writePreferenceString(AppInfoKey.USER_INIT_SET, init_flag);
    }
    
    public static int getTitleDownloadOffset(){
    	int offset = getIntValueByKey(AppInfoKey.TITLE_DOWNLOAD_OFFSET);
    	// Both an unset key (read as 0) and a stored -1 yield 0; any other value, e.g. 5, is
    	// returned unchanged.
    	return (offset == -1) ? 0 : offset;
    }
    
    public static void storeTitleDownloadOffset(int offset){
    	writePreferenceInt(AppInfoKey.TITLE_DOWNLOAD_OFFSET, offset);
    }
    
    /**
     * retrieves the user login name
     * @return
     */
    public static String getUserLogin(){
    	return getValueByKey(AppInfoKey.USER_LOGIN_NAME);
    }
    
    /**
     * saves the user login name
     * @param user_login
     */
    public static void storeUserLogin(String user_login) {
    	writePreferenceString(AppInfoKey.USER_LOGIN_NAME, user_login);
    }

    /**
     * retrieves the user accounts
     * @return
     */
    public static String getUserAccounts(){
    	return getValueByKey(AppInfoKey.USER_ACCOUNTS);
    }
    
    /**
     * saves the user accounts
     * @param user_accounts
     */
    public static void storeUserAccounts(String user_accounts) {
    	writePreferenceString(AppInfoKey.USER_ACCOUNTS, user_accounts);
    }
    
    /**
     * gets the user's contact count
     * @return
     */
    public static int getUserContactCount(){
    	return getIntValueByKey(AppInfoKey.USER_CONTACT_COUNT);
    }
    
    /**
     * stores the user's contact count
     * @param user_contact_count
     */
    public static void storeUserContactCount(int user_contact_count) {
    	writePreferenceInt(AppInfoKey.USER_CONTACT_COUNT, user_contact_count);
    }

    /**
     * gets the user's email count
     * @return
     */
    public static int getUserEmailAddressCount(){
    	return getIntValueByKey(AppInfoKey.USER_EMAIL_ADDRESS_COUNT);
    }
    
    /**
     * stores the user's email count
     * @param user_email_address_count
     */
    public static void storeUserEmailAddressCount(int user_email_address_count) {
    	writePreferenceInt(AppInfoKey.USER_EMAIL_ADDRESS_COUNT, user_email_address_count);
    }

    /**
     * gets the user's phone number count
     * @return
     */
    public static int getUserPhoneNumberCount(){
    	return getIntValueByKey(AppInfoKey.USER_PHONE_NUMBER_COUNT);
    }
    
    /**
     * saves the user's phone number count
     * @param user_phone_number_count
     */
    public static void storeUserPhoneNumberCount(int user_phone_number_count) {
    	writePreferenceInt(AppInfoKey.USER_PHONE_NUMBER_COUNT, user_phone_number_count);
    }

    /**
     * gets the user's phone number
     * @return
     */
    public static String getUserPhoneNumber(){
    	return getValueByKey(AppInfoKey.USER_PHONE_NUMBER);
    }
    
    /**
     * saves the user's phone number
     * @param user_phone_number
     */
    public static void storeUserPhoneNumber(String user_phone_number) {
    	writePreferenceString(AppInfoKey.USER_PHONE_NUMBER, user_phone_number);
    }
    
    public static Elterix.APPSTATE getAppState(){
    	// Null means nothing has been stored yet, which maps to LOGIN.
    	String appState = getValueByKey(AppInfoKey.APP_STATE);
    	if (appState == null)
    		return Elterix.APPSTATE.LOGIN;
    	// valueOf needs the exact constant name and throws IllegalArgumentException for any other
    	// text.
    	return Elterix.APPSTATE.valueOf(appState);
    }
    
    public static void storeAppState(Elterix.APPSTATE appState) {
    	// toString() equals the constant name unless APPSTATE overrides it; getAppState depends on
    	// that round trip.
    	writePreferenceString(AppInfoKey.APP_STATE, appState.toString());
    }

    /**
     * Returns the URL of the linked in webpage
     */
    public static String getLinkedInOauthWebUrl(){
    	// The session token is appended as stored. With none stored, string concatenation inserts
    	// the text "null".
    	return "https://www."+getElterixDomain()+"/account/redirect.php?session="+getSessionToken()+"&api=1&url=/account/socialdata/linkedin.php";
    }
    
    /**
     * returns the Facebook webpage url
     * @return
     */
    public static String getFacebookOauthWebUrl(){
    	return "https://www."+getElterixDomain()+"/account/redirect.php?session="+getSessionToken()+"&api=1&url=/account/socialdata/facebook.php";
    }
    
    /**
     * returns the twitter web page url
     */
    public static String getTwitterOauthWebUrl(){    	
    	return "https://www."+getElterixDomain()+"/account/redirect.php?session="+getSessionToken()+"&api=1&url=/account/socialdata/twitter.php";
    }
    
    /**
     * returns the google web page url
     */
    public static String getGmailOauthWebUrl(){    	
    	// Only the inner path is encoded, so its ?, =, &, : and / become %3F, %3D, %26, %3A and
    	// %2F and do not split the outer query string. The one-argument encode uses the platform
    	// default charset.
    	return "https://www."+getElterixDomain()+"/account/redirect.php?api=1&session="+getSessionToken()+"&url=" + URLEncoder.encode("account/getpeek/oauth_redirect.php?direct=1&sync_url="+getElterixCloudBaseUrl());
    }
    
    /**
     * returns the url used to check message scan status
     */
    public static String getMessageScanStatusUrl(){
        return getElterixAuthBaseUrl() + "/oauth_token_account_status.php?session=" + getSessionToken();
    }
    /**
     * returns the web page used to post and obtain the token
     */
    public static String getTokenWebUrl(){
    	return getElterixAuthBaseUrl()+"/oauth_token_api.php";
    }    
    /**
     * returns the web page used to expire the token
     */
    public static String getTokenExpirationWebUrl(){
    	return getElterixAuthBaseUrl()+"/oauth_token_expired_invalidate_per_user.php?session=" + getSessionToken();
    }
    
    
    /**
     * Is the linkedin token already set
     * @return
     */
    public static String isLinkedinTokenSet(){
    	// The token-set getters return the stored status string, not a boolean; callers test it
    	// against null.
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_LINKEDIN_ISSET);
    }
    
    public static void storeLinkedinTokenSet(String status){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_LINKEDIN_ISSET,status);
    }

    public static String getLinkedinToken(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_LINKEDIN_TOKEN);
    }
    
    public static void storeLinkedinToken(String token){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_LINKEDIN_TOKEN,token);
    }
    
    public static String getLinkedinTokenSecret(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_LINKEDIN_SECRET);
    }
    
    public static void storeLinkedinTokenSecret(String tokenSecret){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_LINKEDIN_SECRET,tokenSecret);
    }


    /**
     * returns whether the Facebook token is set or not
     * @return
     */
    public static String isFacebookTokenSet(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_FACEBOOK_ISSET);
    }
    
    
    public static void storeFacebookTokenSet(String status){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_FACEBOOK_ISSET,status);
    }
    
    public static String getFacebookUserId(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_FACEBOOK_USER_ID);
    }
    
    public static void storeFacebookUserId(String user_id){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_FACEBOOK_USER_ID,user_id);
    }
    
    public static String getFacebookAccessToken(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_FACEBOOK_ACCESS_TOKEN);
    }
    
    public static void storeFacebookAccessToken(String token){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_FACEBOOK_ACCESS_TOKEN,token);
    }
    
    /**
     * returns whether the Twitter token is set or not
     * @return
     */
    public static String isTwitterTokenSet(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_TWITTER_ISSET);

    }
    
    public static void storeTwitterTokenSet(String status){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_TWITTER_ISSET,status);
    }
    
    public static String getTwitterToken(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_TWITTER_TOKEN);
    }
    
    public static void storeTwitterToken(String token){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_TWITTER_TOKEN,token);
    }
    
    public static String getTwitterTokenSecret(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_TWITTER_SECRET);
    }
    
    public static void storeTwitterTokenSecret(String tokenSecret){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_TWITTER_SECRET,tokenSecret);
    }
    
    /**
     * returns whether the Gmail token is set or not
     * @return
     */
    public static String getGmailTokenSet(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_GMAIL_ISSET);
    }
    
    public static void storeGmailTokenSet(String status){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_GMAIL_ISSET,status);
    }
    
    /**
     * returns whether the outlook token is set or not
     * @return
     */
    public static String isOutlookTokenSet(){
    	return getValueByKey(AppInfoKey.OAUTH_TOKEN_OUTLOOK_ISSET);
    }
    
    public static void storeOutlookTokenSet(String status){
    	writePreferenceString(AppInfoKey.OAUTH_TOKEN_OUTLOOK_ISSET,status);
    }
    
    /**
     * gets the gmail phone account
     * @return
     */
    public static String getPhoneGmail(){
    	return getValueByKey(AppInfoKey.GMAIL_ACCOUNT_PHONE);    
    }
    
    /**
     * stores the gmail phone account
     * @param email
     */
    public static void storePhoneGmail(String email){
    	writePreferenceString(AppInfoKey.GMAIL_ACCOUNT_PHONE,email);    	
    }

	/**
	 * retrieves the last contact update time
	 * @return
	 */
	public static long getLastContactUpdateTime() {
		return getLongValueByKey(AppInfoKey.LAST_SYNC_TIME);
	}

	/**
	 * writes the last contact update time
	 * @param lastUpdateTime
	 */
	public static void setLastContactUpdateTime(long lastUpdateTime) {
		writePreferenceLong(AppInfoKey.LAST_SYNC_TIME, lastUpdateTime);
	}

	/**
	 * retrieves the last time the connected tokens were updated
	 * @return
	 */
	public static long getLastConnectedTokenUpdateTime() {
		return getLongValueByKey(AppInfoKey.LAST_CONNECTED_TOKEN_UPDATE_TIME);	
	}

	/**
	 * writes the last time the connected tokens were updated
	 * @param lastUpdateTime
	 */
	public static void setLastConnectedTokenUpdateTime(long lastUpdateTime) {
		writePreferenceLong(AppInfoKey.LAST_CONNECTED_TOKEN_UPDATE_TIME, lastUpdateTime);
	}

	/**
	 * checks whether the user has setup at least one email account
	 * @return true if a gmail or outlook token is set
	 */
	public static boolean isUserSetupWithAccount() {
		boolean hasAccountSetup = false;
		// Presence is what counts: any stored status text for either flag, even "false", makes
		// this true.
		if (getGmailTokenSet() == null && isOutlookTokenSet() == null){
			hasAccountSetup = false;
		}
		else{
			hasAccountSetup = true;
			Log.i("Elterix","-------------The gmail token is "+getGmailTokenSet());
		}
		return hasAccountSetup;
	}
	
	/**
	 * clears all the cache (the rest of the app info
	 * must remain intact)
	 */
	public static void clearCache() {
		// Removes the linked-network tokens and the account flags, so isUserSetupWithAccount and
		// checkIfUserHasAnySocialNetworkSetup turn false. The session, login token, domain and
		// counts stay. Each removeKey commits on its own.
		removeKey(AppInfoKey.OAUTH_TOKEN_LINKEDIN_TOKEN);
		removeKey(AppInfoKey.OAUTH_TOKEN_LINKEDIN_SECRET);
		removeKey(AppInfoKey.OAUTH_TOKEN_LINKEDIN_ISSET);
		removeKey(AppInfoKey.OAUTH_TOKEN_FACEBOOK_ISSET);
		removeKey(AppInfoKey.OAUTH_TOKEN_FACEBOOK_ACCESS_TOKEN);
		removeKey(AppInfoKey.OAUTH_TOKEN_TWITTER_ISSET);
		removeKey(AppInfoKey.OAUTH_TOKEN_TWITTER_TOKEN);
		removeKey(AppInfoKey.OAUTH_TOKEN_TWITTER_SECRET);
		removeKey(AppInfoKey.LAST_CONNECTED_TOKEN_UPDATE_TIME);
		removeKey(AppInfoKey.OAUTH_TOKEN_GMAIL_ISSET);
		removeKey(AppInfoKey.OAUTH_TOKEN_OUTLOOK_ISSET);
	}

	public static boolean isSearchHintAlreadyShown() {
		// False until markSearchHintAlreadyShown runs. Nothing here resets it except
		// destroyAppInfo.
		return getBoolValueByKey(AppInfoKey.SEARCH_HINT);
	}
	
	public static void markSearchHintAlreadyShown() {
		writePreferenceBool(AppInfoKey.SEARCH_HINT, true);
	}

	public static long getLastSeenSentSmsDate() {
		return getLongValueByKey(AppInfoKey.LAST_SEEN_SENT_SMS_DATE);
	}

	public static void setLastSeenSentSmsDate(long date) {
		writePreferenceLong(AppInfoKey.LAST_SEEN_SENT_SMS_DATE, date);
	}
	
	public static boolean hasLocalDataPermissionSMS() {
		// The local-data permission flags read as false when never written.
		return getBoolValueByKey(AppInfoKey.LOCAL_DATA_ACCESS_SMS);
	}
	
	public static void setLocalDataPermissionSMS(boolean hasPermission) {
		writePreferenceBool(AppInfoKey.LOCAL_DATA_ACCESS_SMS, hasPermission);
	}
	
	public static boolean hasLocalDataPermissionCallLog() {
		return getBoolValueByKey(AppInfoKey.LOCAL_DATA_ACCESS_CALL_LOG);
	}
	
	public static void setLocalDataPermissionCallLog(boolean hasPermission) {
		writePreferenceBool(AppInfoKey.LOCAL_DATA_ACCESS_CALL_LOG, hasPermission);
	}
	
	public static boolean hasLocalDataPermissionCalendar() {
		return getBoolValueByKey(AppInfoKey.LOCAL_DATA_ACCESS_CALENDAR);
	}
	
	public static void setLocalDataPermissionCalendar(boolean hasPermission) {
		writePreferenceBool(AppInfoKey.LOCAL_DATA_ACCESS_CALENDAR, hasPermission);
	}
	
	public static int getCurrentDataVersion() {
		// Reads directly rather than through getIntValueByKey, with the same default of 0.
		return mAppInfo.getInt(AppInfoKey.CURRENT_DATA_VERSION, 0);
	}
	
	public static void setCurrentDataVersion(int currentDataVersion) {
		writePreferenceInt(AppInfoKey.CURRENT_DATA_VERSION, currentDataVersion);
	}

	/**
	 * Returns a list of contacts id that were previously displayed in
	 * the contact list
	 * @return a list of IDs
	 */
	public static List<String> getPreviouslyDisplayedContacts() {
		// Always returns a new mutable list, which is empty when nothing or an empty list was stored.
		List<String> results = new ArrayList<String>();
		String contactsId = getValueByKey(AppInfoKey.PREVIOUSLY_DISPLAYED_CONTACTS);
		if (contactsId != null && contactsId.length() > 0) {
			// Ids must not contain commas, or one id comes back as several. Trailing empty entries
			// are dropped by split, e.g. "12,34," gives [12, 34].
			String [] theIds = contactsId.split(",");
			Collections.addAll(results, theIds);
		}
		return results;
	}
	
	/**
	 * Stores a list of contacts ID
	 * @param allIds
	 */
	public static void storePreviouslyDisplayedContacts(List<String> allIds) {
		// merges the list of ids and stores it into the
		// app info value...
		StringBuffer contactToSave = new StringBuffer();
		// Joins with commas and no trailing separator, so [12, 34] is stored as "12,34", the form
		// getPreviouslyDisplayedContacts splits. The new value replaces the whole previous list.
		for (int i = 0; i < allIds.size(); i++) {
			if (i > 0) {
				contactToSave.append(",");
			}
			contactToSave.append(allIds.get(i));
		}
		writePreferenceString(AppInfoKey.PREVIOUSLY_DISPLAYED_CONTACTS, contactToSave.toString());
	}
	
	/**
	 * Checks if the user has setup any social communication account
	 * @return
	 */
	public static boolean checkIfUserHasAnySocialNetworkSetup() {
		boolean hasAnyNetwork = false;
		// Only the LinkedIn, Facebook and Twitter flags count here; Gmail and Outlook are checked
		// by isUserSetupWithAccount.
		if (isLinkedinTokenSet() != null || isFacebookTokenSet() != null || isTwitterTokenSet() != null) {
			hasAnyNetwork = true;
		}
		
		return hasAnyNetwork;
	}

	/**
	 * Retrieves the version number of the application 
	 * @param context
	 * @return
	 */
	public static String getVersionNumber(Context context) {
		// Returned as is when the package lookup throws.
		String version = "?";
		try {
			// Flag 0 requests no optional fields; only versionName is read.
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Elterix",
					"cannot load version number");
		}
		return version;
	}

}
