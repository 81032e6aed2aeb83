package com.elterix.contacts.xobnicloud.auth;

import android.util.Log;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.xobnicloud.ElterixCloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthenticationService contains functions that relates to authentication, user login, accounts
 */
public class AuthenticationService {
    
    public String login = null;
    public String password = null;
    public String session = null;
    public String token = null;
    public String dbVersion = null;
    
    /**
     * Each instance has its own ElterixCloud. The public fields are filled in as authenticate and
     * getDatabaseVersion progress.
     */
    private ElterixCloud mElterixCloud = new ElterixCloud();
    
    public AuthenticationService() {
        
    }
    public AuthenticationService(String login, String password) {
        this.login = login;
        this.password = password;
    }
    
    /**
     * authenticate() logs the user into Elterix cloud. Function first get a token, then get the
     * session token. Both token and session token are saved in AppInfo.
     * @return RequestStatus of the login
     * 
     */
    public RequestStatus authenticate() {
        LogUtil.logMessage(this, "Logging in with " + login);
        ElterixCloud.CloudResult result = mElterixCloud.getToken(login, password);
        LogUtil.logMessage(this, result.getMessage());
        
        RequestStatus status = new RequestStatus();

        // The token must be parsed and stored before the session request, because the session
        // request is made with it. The same status object carries each step, so a failure at any
        // step is what gets returned.
        if (parseTokenOrSession(status.onComplete(result)).isSuccessful()) {
            token = status.getMessage();
            AppInfo.storeLoginToken(token);

            result = mElterixCloud.getSessionToken("1.0", token);

            if (parseTokenOrSession(status.onComplete(result)).isSuccessful()) {
                session = status.getMessage();
                AppInfo.storeSessionKey(session);
                //
                // Check database version number
                //
                status = getDatabaseVersion();
            }
        }
        // The login name is stored only when the whole token, session and version chain succeeded.
        if (status.isSuccessful()) {
            // Save current login name to persistent storage
            AppInfo.storeUserLogin(login);
        }

        return status;
    }



    /**
     * Get database version
     * @return RequestStatus with response message set to the database version
     */
    public RequestStatus getDatabaseVersion() {
        RequestStatus status = new RequestStatus();
        ElterixCloud.CloudResult result = mElterixCloud.getDatabaseVersion(session);
        if (status.onComplete(result).isSuccessful()) {
            dbVersion = status.getMessage();
            AppInfo.storeDbVersion(dbVersion);
        }
        return status;

    }

    /**
     * getPublicId() retrieves the public id and the detected accounts of the user.
     * 
     * @return RequestStatus with response message set to a comma separated account list
     */
    public RequestStatus getPublicId() {
        RequestStatus status = new RequestStatus();

        try {
            // check account
            ElterixCloud.CloudResult result = mElterixCloud.getPublicId();
            // The status already holds the cloud result; a JSON failure below turns it into a
            // failure.
            status.onComplete(result);

            if (result.isSuccessful()) {
                JSONObject jObject;
                jObject = new JSONObject(result.getMessage());
                String public_id = jObject.get("public_id").toString();
                
                // store a string of public_id so that other activities
                // can retrieve this information later
                AppInfo.storePublicId(public_id);

                JSONArray account_array = jObject.getJSONArray("detected_accounts");
                String acc = null;

                // Join the detected emails into a comma separated string
                for (int i = 0; i < account_array.length(); i++) {
                    if (i == 0) {
                        acc = account_array.getString(i);

                    } else {
                        acc = acc + ',' + account_array.getString(i);
                    }

                }
                status.setMessage(acc);
                // store a string of accounts detected on webservice
                // so that other activities can retrieve this info later
                AppInfo.storeUserAccounts(acc);
            }

        } catch (Exception e) {
            Log.e("Elterix", e.toString());
            status.setIsSuccessful(false);
        }

        return status;
    }

    /**
     * Request account creation to web cloud
     * 
     * @param email email of the account
     * @param password user password of the account
     * @param username user name of the account
     * @param marketingPref marketing preference of the user
     * @return RequestStatus for this function call, successful is successful, false otherwise
     */
    public RequestStatus requestAccountCreation(String email, String password, String username, boolean marketingPref) {
        // request account creation
        ElterixCloud.CloudResult result = mElterixCloud.createAccount(email, password, username, marketingPref);
        RequestStatus status = new RequestStatus();

        // parse resulting JSON string
        String responseMessage = result.getMessage();

        try {
            JSONObject jsonObj = new JSONObject(responseMessage);
            boolean hasSuccess = false;
            String err = "";

            if (jsonObj.has("success")) {
                String success = jsonObj.getString("success");
                hasSuccess = true;

                // A "success" value other than 1 sets nothing here, so the status keeps its
                // initial state. A value that isn't numeric throws and ends up as "critical".
                if (Integer.parseInt(success) == 1) {
                    status.setIsSuccessful(true);

                }
            }

            if (hasSuccess == false) {
                // get a description of the error
                err = jsonObj.getString("error");

                status.setIsSuccessful(false);
                status.setMessage(err);
            }

        } catch (Exception e) {
            status.setIsSuccessful(false);
            status.setMessage("critical");
            Log.e("Elterix", "Parsing create account error");
        }

        return status;
    }


    /**
     * Send facebook token expiration notification to server
     * @throws Exception 
     * 
     */
    public static void facebookNotifyExpiration() throws Exception {

        try {
            // Any failure, including a network error, is only logged, so callers get no result and
            // nothing is thrown from here.
            HttpClient httpclient = new DefaultHttpClient();
            StringBuilder url = new StringBuilder(AppInfo.getElterixAuthBaseUrl() + "/oauth_token_expired_invalidate_per_user.php?content=facebook&session=");
            url.append(AppInfo.getSessionToken() + "&network_id=");
            url.append(AppInfo.getFacebookUserId() + "&content_id=");
            HttpGet httpget = new HttpGet(url.toString());

            // Execute the request
            HttpResponse response;
            response = httpclient.execute(httpget);

            StatusLine status = response.getStatusLine();
            status.getStatusCode();
            httpclient.getConnectionManager().shutdown();

        } catch (Exception e) {
            Log.e("Elterix", "Error while sending expiration notification to server: " + e.toString());
        }
    }

    /**
     * Forgot password function - for active app users, not the signup pin retrieval step. 
     * 
     * @param emailAddress user email name
     * @return boolean true if success, otherwise false
     * @throws Exception 
     * 
     */
    public static boolean requestPasswordReset(String emailAddress) throws Exception {
        try {
            HttpClient httpclient = new DefaultHttpClient();

            StringBuilder urlStr = new StringBuilder(AppInfo.getElterixWebUrl() + "/account/");

            HttpPost httpost = new HttpPost(urlStr.toString());
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("action", "forgot"));
            nvps.add(new BasicNameValuePair("email", emailAddress));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
            httpost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpost);

            // Check for success
            StatusLine status = response.getStatusLine();
            // Only a 200 reply returns true. Other statuses and any exception return false.
            if (status.getStatusCode() == 200) {
                return true;
            }

        } catch (Exception e) {
            Log.e("Elterix", e.toString());
        }

        return false;
    }

    // Tokens are considered stale after 30 minutes
    private boolean isUpdateConnectedTokensIfNecessary() {
        // 1800000 ms is 30 × 60 × 1000. If the last update was at time T, a refresh is due once
        // the clock passes T + 1800000.
        return (System.currentTimeMillis() > AppInfo.getLastConnectedTokenUpdateTime() + 1800000L); 
    }

    /**
     * Sends a webservice request to cloud to grab external account tokens
     *
     * @return RequestStatus information on success status and message of cloud result
     */
    public RequestStatus updateConnectedTokens(boolean force) {
        RequestStatus status = new RequestStatus();

        // Refresh only when the cached tokens are stale or the update is forced
        //
        if (isUpdateConnectedTokensIfNecessary() || force) {
            ElterixCloud.CloudResult result  = mElterixCloud.getConnectedTokens();
            status.onComplete(result);

            if (result.isSuccessful()) {
                // This may still turn the status into a failure if the response can't be parsed.
                handleExternalAccountTokens(status);
            }
        } else {
            status.setIsSuccessful(true);
        }
        return status;
    }

    /**
     * Parse and store the external account tokens held in the status message
     * @param status RequestStatus whose message is a JSON array of providers;
     *               marked unsuccessful on failure
     */
    public void handleExternalAccountTokens(RequestStatus status) {
        JSONArray providerArray;
        try {
            String data = status.getMessage();
            if (Elterix.getIsDebug()) {
                // Print server response to logcat
                LogUtil.logMessage(this, data);
            }
            // Get all of the accounts that this user has authorized for use
            providerArray = new JSONArray(data);
            if (providerArray.length() == 0) {
                // When logged out, an empty list is a failure with retCode 1. It returns before
                // clearCache, so the cached tokens are kept.
                if (!AppInfo.isUserLoggedIn()) {
                    status.setIsSuccessful(false);
                    status.setRetCode(ElterixCloud.CloudResult.FAILURE);
                    Log.e("Elterix", "OAuth token is empty and user isn't logged");
                    return;
                }
                 Log.i("Elterix", "OAuth token is empty and user is logged in");
                // Don't quit here, proceed on to clear the cached tokens so
                // the client UI is coherent with the fact that it has no tokens
                // available
            }

            // Clearing first means a provider missing from this response loses its cached token.
            // An exception after this point leaves the cache cleared and the update time
            // unchanged.
            AppInfo.clearCache();

            StringBuffer gmailTokenString = null;
            for (int i = 0; i < providerArray.length(); ++i) {
                JSONObject tmpObj = providerArray.getJSONObject(i);
                // get all the content providers
                String cp;
                // isNull is true for a missing key as well as an explicit null. An entry with no
                // provider matches no branch and is skipped.
                if( tmpObj.isNull("content_provider")) {
                    cp = null;
                }
                else {
                    cp = providerArray.getJSONObject(i).getString("content_provider");
                }

                LogUtil.logMessage(this, "Found provider: " + cp);
                // determine the provider, then call the correct save routines
                if (cp != null && cp.equals("linkedin")) {
                    LogUtil.logMessage(this, "Linkedin is enabled");
                    AppInfo.storeLinkedinTokenSet("true");
                }
                else if ("facebook".equals(cp)) {
                    LogUtil.logMessage(this, "Facebook is enabled");

                    String token;
                    // token and g_id are read on their own, so either one may be stored as null
                    // while the token set flag is still "true".
                    if(providerArray.getJSONObject(i).isNull("token")) {
                        token = null;
                    }
                    else {
                        token = providerArray.getJSONObject(i).getString("token");
                    }

                    // Boundary case when token is not null, but gid is null
                    String g_id;
                    if(providerArray.getJSONObject(i).isNull("g_id")) {
                        g_id = null;
                    }
                    else {
                        g_id = providerArray.getJSONObject(i).getString("g_id");
                    }

                    AppInfo.storeFacebookTokenSet("true");

                    AppInfo.storeFacebookAccessToken(token);

                    AppInfo.storeFacebookUserId(g_id);

                }
                else if( "twitter".equals(cp) ) {
                    LogUtil.logMessage(this, "Twitteris enabled");
                    AppInfo.storeTwitterTokenSet("true");
                }
                else if( "gmail".equals(cp)) {
                    JSONObject gmailObj = providerArray.getJSONObject(i);
                    String successStr;
                    // treat the case where partial success tags are not given
                    // as a failure
                    if(gmailObj.isNull("success")) {
                        successStr = "0";
                    }
                    else {
                        successStr = gmailObj.getString("success");
                    }

                    // Only entries with success "1" count. Such an entry must carry content_id, or
                    // getString throws and the whole parse fails. Two entries with ids "a" and "b"
                    // give "a,b".
                    if(successStr.equals("1")) {
                        String cid = providerArray.getJSONObject(i).getString("content_id");

                        // It is possible to get more than one gmail token
                        if (gmailTokenString == null) {
                            gmailTokenString = new StringBuffer(cid);
                        }
                        else {
                            // Comma separated list of accounts
                            gmailTokenString.append("," + cid);
                        }
                    }
                }
            }

            // In the case of no gmail tokens being set
            if (gmailTokenString == null) {
                // check if the user has contacts
                Elterix.sSyncController.checkIfUserHasContacts();

            } else {
                AppInfo.storeGmailTokenSet(gmailTokenString.toString());
            }

            // Store the last time that we updated.
            AppInfo.setLastConnectedTokenUpdateTime(System.currentTimeMillis());


        } catch (Exception e) {
            status.setIsSuccessful(false);
            status.setRetCode(ElterixCloud.CloudResult.FAILURE);
            Log.e("Elterix", e.toString());
        }
    }

    /**
     * Check waiting list status
     * @return Request Status with message set to number corresponding to status
     */
    public RequestStatus checkWaitingListStatus() {
        ElterixCloud.CloudResult result = mElterixCloud.getWaitingListStatus();
        RequestStatus status = new RequestStatus();

        return parseWaitingListStatus(status.onComplete(result));

    }

    /**
     * Parses the waiting list status from a RequestStatus
     * 
     * @param status RequestStatus that contains the contents of a CloudResult
     * @return RequestStatus object, message should contain error message otherwise
     */
    private RequestStatus parseWaitingListStatus(RequestStatus status) {
        // we assume the cloud request was successful.. go parse json response
        if(status.isSuccessful()) {
            try {
                String responseMessage = status.getMessage();
                // Only a successful cloud result is parsed. A "response" that is neither "error"
                // nor "success" leaves the status as it was.
                if(responseMessage == null) return status;

                JSONObject json = new JSONObject(responseMessage);
                String response = json.getString("response");

                // response error
                if(response.equals("error")) {
                    status.setIsSuccessful(false);
                    JSONObject jsonErr = json.getJSONObject("error");
                    int code = jsonErr.getInt("code");
                    String msg = jsonErr.getString("message");
                    // For example, code 5 with message "busy" becomes "Code: 5 busy".
                    String err = "Code: " + code + " " + msg;
                    status.setMessage(err);
                } else if (response.equals("success")) {
                    // response success
                    status.setIsSuccessful(true);
                    int statusVal = json.getInt("status");
                    status.setMessage(Integer.toString(statusVal));
                }
            } catch (JSONException e) {
                Log.e("Elterix", e.toString());
                // A reply that can't be read is a failure, with the raw response left as the message.
                status.setIsSuccessful(false);
            }
        }

        return status;
    }
    

    /**
     * Parses token or session key from a RequestStatus
     * 
     * @param status RequestStatus that contains the contents of a CloudResult
     * @return RequestStatus object, message should contain error message otherwise
     */
    private RequestStatus parseTokenOrSession(RequestStatus status) {
        try {
            // parse resulting JSON string
            String responseMessage = status.getMessage();
            // A null message is returned unchanged. Text that isn't JSON marks the status
            // unsuccessful and keeps the original message.
            if(responseMessage == null) return status;

            JSONObject jsonObject = new JSONObject(responseMessage);

            if (jsonObject.has("error") == true) {
                String err = jsonObject.getString("error");
                status.setMessage(err);
                status.setIsSuccessful(false);
            }

            // token is checked after error, so a response that has both ends up successful with
            // the token. token also takes precedence over session_token.
            if (jsonObject.has("token") == true) {
                status.setMessage(jsonObject.get("token").toString());
                status.setIsSuccessful(true);
            } else if (jsonObject.has("session_token") == true) {
                String sess = jsonObject.get("session_token").toString();
                status.setMessage(sess);
                status.setIsSuccessful(true);
            }
            
        } catch (JSONException e) {
            Log.e("Elterix", e.toString());
            status.setIsSuccessful(false);
        } 
        return status;
    }

}
