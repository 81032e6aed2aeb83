package com.elterix.contacts.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.AboutUs;
import com.elterix.contacts.android.activities.AsyncTaskContact;
import com.elterix.contacts.android.activities.WelcomeActivity;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.activities.addressbook.NativeAddressBookActivity;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.SyncController;

import java.util.regex.Pattern;

/**
 * A collection of utility methods for all apps to share
 * - handle options menu clicks
 * - show alerts, error messages and notifications
 * - etc.
 */

public class UIUtils {
	/**
	 * One fixed id, so each new sync notification replaces the previous one rather than stacking.
	 */
	public static final int SYNC_NOTIFICATION_ID = 1;
	/**
	 * Static helpers only; no instances.
	 */
	private UIUtils() {

	}

	/**
	 * Returning true makes the inflated options menu visible.
	 */
	public static boolean onCreateOptionsMenu(final Activity activity, Menu menu)
    {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Returns false only for item ids not listed here, so the caller can fall back to its own or
     * the default handling.
     */
    public static boolean onOptionsItemSelected(final Activity activity, MenuItem item)
    {
        boolean result = true;
        switch ( item.getItemId() )
        {
            // No break: both About items open the same AboutUs screen.
            case R.id.about:

            case R.id.aboutUsInLogin:
                Intent aboutUsIntent = new Intent(activity, AboutUs.class);
                activity.startActivity(aboutUsIntent);
                break;

            case R.id.search:

                activity.onSearchRequested();
                break;

            case R.id.edit_contact:
            	UIUtils.showAlertMessage(activity,
            			activity.getResources().getString(R.string.edit_contact_title),
            			activity.getResources().getString(R.string.edit_contact_desc),
            			true,
            			new DialogInterface.OnClickListener() {
            		        public void onClick(DialogInterface dialog, int whichButton) {
            		            // do nothing.
            		        }
            			});
                break;

            case R.id.update:
        		// Shown before the sync starts, under SYNC_NOTIFICATION_ID, so it replaces any
        		// earlier sync notification; tapping it opens WelcomeActivity.
        		UIUtils.createNotification(activity.getApplicationContext(),
        				SYNC_NOTIFICATION_ID,
        				activity.getString(R.string.updates_in_progress_status),
        				activity.getString(R.string.updates_in_progress_title),
        				activity.getString(R.string.updates_in_progress_text),
        				new Intent(activity.getApplicationContext(), WelcomeActivity.class));
                // The application object must be a Elterix, or this cast throws ClassCastException.
                SyncController.initInstance(((Elterix)activity.getApplication())).fetchContactUpdatesAsync();
                break;

            // Cache is cleared and the state set to SETUP before the loading activity is started.
            case R.id.reload:
                ((Elterix)activity.getApplication()).clearCacheData();
                Elterix.updateAppState(Elterix.APPSTATE.SETUP);

                // Start loading contacts
                AsyncTaskContact.startAsyncContactActivity(activity);

                // Finish this activity now so that it gets the background color
                activity.finish();
                break;

            case R.id.native_addressbook:
            	Intent nativeAddressbookIntent = new Intent(activity, NativeAddressBookActivity.class);
                activity.startActivity(nativeAddressbookIntent);
                break;

            // Logout runs before the redirect, so WelcomeActivity starts after it has returned.
            case R.id.logout:
                Elterix.onUserLogout(activity);
                redirectToWelcomeActivity(activity);

                // Finish so that the next invocation of the app shows the welcome activity
                activity.finish();
                break;

            default:
                result = false;
        }
        return result;
    }

    /**
     * Redirects the user to WelcomeActivity, clearing all of its sub-heirarchy in the stack.
     * @param activity
     */
    public static void redirectToWelcomeActivity(Activity activity) {
        // CLEAR_TOP removes every activity above an existing WelcomeActivity in the task; with
        // none present, a new one is started.
        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.setAction(android.content.Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Creates a notification for syncing data, but removes any existing
     * notifications of the same id if existing.
     * @param notificationServiceContext The Notification Service Context 
     * e.g. context (for services like Runnables) getApplicationContext() (if Activities)
     * @param id The notification id - in order to remove old/stale syncing notifications
     * We could just keep this fixed i.e. so that there's only one syncing notification
     * at any one time.
     * @param tickerText The text to display in the ticker.
     * @param contentTitle The text title to display in the notification bar.
     * @param contentText The text content content description to display in the notification bar.
     * @param whatToDoIntent The intent to fire whent the user clicks on this notification.
     */
    public static void createNotification(
    		Context notificationServiceContext,
    		int id, 
    		String tickerText, 
    		String contentTitle, 
			String contentText,
			Intent whatToDoIntent) {
    	
    	// The cancel-then-notify order below means only one notification per id is ever visible.
    	NotificationManager notificationManager = (NotificationManager)notificationServiceContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// First clear existing notification
    	notificationManager.cancel(id);

    	// Second, show new notification
    	int icon = R.drawable.ic_stat_notify;
    	long when = System.currentTimeMillis();

    	Notification notification = new Notification(icon, tickerText, when);
    	
    	// dismiss the notification once the user clicks on it
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	
    	// Request code 0 and no flags: an existing PendingIntent for an equal intent is reused as
    	// is, and intent equality ignores extras, so new extras on whatToDoIntent may not reach
    	// it.
    	PendingIntent contentIntent = PendingIntent.getActivity(notificationServiceContext, 0, whatToDoIntent, 0);
    	
    	notification.setLatestEventInfo(notificationServiceContext, contentTitle, contentText, contentIntent);
    	
    	// The same id must be used later to cancel or replace this notification.
    	notificationManager.notify(id, notification);
    }

    /**
     * Shows an alert modal dialog box.
     * @param activity
     * @param alertMessage
     * @param cancelable
     * @param onClickListener: What happens when the user clicks on the Ok button
     * of the dialog box?
     * 
     * The user could still dismiss the dialog via the 'back' button
     */
    public static void showAlertMessage(
    		Activity activity, 
    		String title, 
    		String alertMessage, 
    		boolean cancelable, 
    		DialogInterface.OnClickListener onClickListener) {
    	
    	// Any exception while building or showing the dialog falls back to a short Toast of the
    	// message alone; the title and the OK listener are dropped.
    	try {
    		new AlertDialog.Builder(activity).setMessage(alertMessage)
    				.setTitle(title)
    				.setCancelable(cancelable)
    				.setNeutralButton(android.R.string.ok, onClickListener)
    				.show();
    	} catch (Exception ex) {
    		// This should never happen, but just in case...
            try {
            	// Nothing propagates to the caller: if the Toast also fails, the error is only
            	// logged.
            	Log.e("Elterix", "Exception displaying alert.  Showing toast instead.", ex);
            	Toast.makeText(activity, alertMessage, Toast.LENGTH_SHORT).show();
            } catch (Exception exNested) {
            	// ...then we won't show anything.
            	Log.e("Elterix", "Exception displaying fallback Toast.  Showing nothing...", exNested);
            }
    	}
    }

    /**
     * Shows an alert modal dialog box whose Ok button does nothing.
     * @param activity
     * @param title
     * @param alertMessage
     * @param cancelable
     * 
     * The user could still dismiss the dialog via the 'back' button
     */
    public static void showAlertMessage(Activity activity, String title, String alertMessage, boolean cancelable) {
    	
    	// Same fallback as the overload above, with an OK button that only closes the dialog.
    	try {
    		new AlertDialog.Builder(activity).setMessage(alertMessage)
    				.setTitle(title)
    				.setCancelable(cancelable)
    				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						// do nothing.
    					}
    				})
    				.show();
    	} catch (Exception ex) {
    		// This should never happen, but just in case...
            try {
            	Log.e("Elterix", "Exception displaying alert.  Showing toast instead.", ex);
            	Toast.makeText(activity, alertMessage, Toast.LENGTH_SHORT).show();
            } catch (Exception exNested) {
            	// ...then we won't show anything.
            	Log.e("Elterix", "Exception displaying fallback Toast.  Showing nothing...", exNested);
            }
    	}
    }

    /**
     * Provides a critical error message for the client and then
     * redirects back to the welcome screen where he can enter credentials.
     * The user could still dismiss the dialog via the 'back' button!
     * @param activity
     * @param alertMessage
     * @param cancelable
     */
    public static void showErrorMessageRedirectToWelcome(
    		final Activity activity, 
    		String title,
    		String alertMessage, 
    		boolean cancelable) {
    	// State update, redirect and finish run only from the OK button. If cancelable is true and
    	// the user presses back, or the dialog falls back to a Toast, none of them happen.
    	Log.i("Elterix", "Redirecting user back to home screen due to: " + alertMessage);
 	    
    	UIUtils.showAlertMessage(activity,
    			title,
    			alertMessage,
			    cancelable,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	
			        	// Update our app state
			        	Elterix.updateAppState(Elterix.APPSTATE.ERROR);
			        	
			        	// Redirect back to welcome frame
			        	UIUtils.redirectToWelcomeActivity(activity);
			        	
			        	// Finish the current activity
                        activity.finish();
			        }
				});
    }

    /**
     * Does nothing while the activity is finishing, since a dialog there would have no live
     * window.
     */
    public static void handleLoginError(final Activity activity, RequestStatus result) {
    	// If activity is in terminal state as in about to be destroyed, just gracefully
    	// abandon the showing of error messages.
        if(activity.isFinishing())
            return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // do nothing.
	        }
		};

    	// Network and server-busy failures share the network text and carry no server detail.
    	if (result.isNetworkError() || result.isServerBusyError())
        {
        	UIUtils.showAlertMessage(activity,
        			activity.getResources().getString(R.string.error_title),
                    activity.getResources().getString(R.string.network_error_txt),
                    true,
                    listener);
        }
        else
        {
        	// Other failures append the server message after a "Detail:" line and are also logged.
        	UIUtils.showAlertMessage(activity,
        			activity.getResources().getString(R.string.error_title),
                	activity.getResources().getString(R.string.login_failed) 
                		+ "\nDetail:\n" + result.getMessage(),
                	true,
                	listener);

            LogUtil.logMessage("Elterix", "Login Error message: " + result.getMessage());
        }
    }

    /**
     * Handles the Sync error. These errors could occur when user is either in
     * login activity or Elterix activity
     * @param activity
     * @param result
     * @param showPopUpForNonCriticalError: true to show error messages if any
     * at all.
     */
    public static String handleSyncError(
    		final Activity activity, 
    		RequestStatus result,
    		boolean showPopUpForNonCriticalError) {
    	
    	// If activity is in terminal state as in about to be destroyed, just gracefully
    	// abandon the showing of error messages.
    	String errorString = null;
        // Returns null when the activity is finishing or the status matches none of the three
        // cases below.
        if(!activity.isFinishing()) {
        	// Network is checked first, so a status that is both network and critical is handled
        	// as network, with no redirect.
        	if(result.isNetworkError()) {
        		errorString = activity.getResources().getString(R.string.network_error_txt);
            	if(showPopUpForNonCriticalError) {
            		UIUtils.showAlertMessage(activity,
            				activity.getResources().getString(R.string.error_title),
            				errorString,
                    		true,
                    		new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int whichButton) {
            						// do nothing.
            					}
            				});
            	}	        
	        } else if(result.isCriticalError()) {
	        	// Critical errors always show the dialog, whatever showPopUpForNonCriticalError
	        	// says.
	        	errorString = activity.getResources().getString(R.string.critical_error_text)
	        					+ "\nDetail: " + result.getMessage();
	        	
	        	// Not cancelable, so back cannot skip the OK handler that sets ERROR and returns
	        	// to the welcome screen.
	        	UIUtils.showErrorMessageRedirectToWelcome(activity, 
	        			activity.getResources().getString(R.string.critical_error_title), 
	        			errorString, 
	        			false);
	        	
	        } else if(result.isServerBusyError()) {
	        	// Server-busy text is returned even when the popup is suppressed, so the caller
	        	// can display it itself.
	        	errorString = activity.getResources().getString(R.string.server_busy_error_txt);
	        	if(showPopUpForNonCriticalError) {
		        	UIUtils.showAlertMessage(activity,
		        			activity.getResources().getString(R.string.error_title),
		        			errorString,
		    				true,
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int whichButton) {
		    						// do nothing.
		    					}
		    				});
	        	}
	        }
        }        
        
        // For non-critical errors the text is returned whether or not a popup was shown.
        return errorString;
    }

    /**
     * Shows login error
     * @param activity
     * @param result
     */
    static public void CreateLoginErrorMessage(final Activity activity, RequestStatus result)
    {
        String errorMessage = result.getMessage();
        String title = "Error";
        String text;
        String actionUrl = null;

    	Resources res = activity.getResources();

    	if (Pattern.compile("no credentials", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
    		text = "";
    	} else if (Pattern.compile("^login_failure|^unable to parse\\w*token", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            text = res.getString(R.string.login_credentials_problem);
        } else if (Pattern.compile("^product_unavailable", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_unable_to_login_title);
            text = res.getString(R.string.login_product_unavailable);
            actionUrl = "http://" + AppInfo.getElterixDomain() + "/androidbeta";
        } else if (Pattern.compile("^account_locked_out", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_unable_to_login_title);
            text = res.getString(R.string.login_locked_out_problem);
        } else if (Pattern.compile("^session", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_locked_out_problem);
            text = res.getString(R.string.login_try_again_problem);
        } else if (Pattern.compile("^unsupported cloud api version", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_new_update_title);
            text = res.getString(R.string.login_new_update_problem);
            actionUrl = "http://" + AppInfo.getElterixDomain() + "/";
        } else if (Pattern.compile("^restricted\\w*excessive", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_unable_to_login_title);
            text = res.getString(R.string.login_try_again_problem);
        } else if (Pattern.compile("^upgrading", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_quick_update_title);
            text = res.getString(R.string.login_wait_try_problem);
        } else if (Pattern.compile("^not found", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_inaccesible_title);
            text = res.getString(R.string.login_wait_try_problem);
        } else if (Pattern.compile("^error fetching get", Pattern.CASE_INSENSITIVE).matcher(errorMessage).find()) {
            title = res.getString(R.string.login_not_responding_title);
            text = res.getString(R.string.login_wait_try_problem);
        }  else {
            title = res.getString(R.string.generic_error_title);
            text = res.getString(R.string.generic_error_text);
        }

        // Cancelable with an OK button that only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // do nothing.
                }
            });
        // actionUrl is set only in the product-unavailable and unsupported-version branches.
        if (actionUrl != null) {
            SpannableString s = new SpannableString(text + "\n" + actionUrl);
            Linkify.addLinks(s, Linkify.WEB_URLS);

            builder.setMessage(s);
            AlertDialog errorAlert = builder.create();
            errorAlert.show();
            // Make the textview clickable. Must be called after show()
            ((TextView)errorAlert.findViewById(android.R.id.message)).setMovementMethod(
                LinkMovementMethod.getInstance());
        } else {
            builder.setMessage(text);
            builder.show();
        }
    }

    /**
     * Launch the browser with optional URL on the intent
     * @param activity
     * @param inURL
     */
    static public void openURLWithBrowser(Activity activity, String inURL)
    {
        // A null URL is ignored. Any other string goes through Uri.parse unchecked, and
        // startActivity throws ActivityNotFoundException if nothing handles ACTION_VIEW.
        if(null != inURL)
        {
            Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(inURL));
            activity.startActivity(browse);
        }
    }
}
