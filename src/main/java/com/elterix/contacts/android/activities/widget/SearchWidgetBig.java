package com.elterix.contacts.android.activities.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.MultiComposeActivity;
import com.elterix.contacts.android.activities.ElterixContactView;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.util.AppInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Displays cards for some of the user's existing contacts.
 * Users can scroll between different contact cards.
 */
public class SearchWidgetBig extends SearchWidgetSmall {
    public static final String ACTION_NEXT_CONTACT = "com.elterix.contacts.android.activities.widget.action_next_contact";
    public static final String ACTION_PREVIOUS_CONTACT = "com.elterix.contacts.android.activites.widget.action_previous_contact";
    private static final String EXTRA_CONTACT_TO_SHOW = "com.elterix.contacts.android.activities.widget.extra_contact_to_show";
    private static final int NUM_CONTACTS_TO_SHOW = 20;

    /* Cache contact data for up to 1 minute */
    private static final int TIME_TO_CACHE_CONTACTS = 60000;
    private static long sContactCacheLastUpdated = 0;
    /**
     * The capacity matches the row limit passed to searchContactData().
     */
    private static final List<ContactDTO> sContactCache = new ArrayList<ContactDTO>(NUM_CONTACTS_TO_SHOW);

    @Override
    protected RemoteViews getWidgetViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.search_widget_big);
    }

    /**
     * super must run first. It points search_widget_multi_compose at an empty compose screen, and
     * showContact() then replaces that handler with one addressed to the shown contact. A full
     * update always starts at the first contact.
     */
    @Override
    protected void processWidgetViews(Context context, RemoteViews widgetViews, int appWidgetId) {
        // Set up the parent layout for the widget
        super.processWidgetViews(context, widgetViews, appWidgetId);

        // Render the views for the contact card layout
        processWidgetViews(context, widgetViews, appWidgetId, 0);
    }

    private void processWidgetViews(Context context, RemoteViews widgetViews, int appWidgetId, int contactNumber) {
        // Populate the contact card layout
        if (!AppInfo.isUserLoggedIn()) {
            // When logged out, the card shows error text, but the arrow intents below are still
            // set.
            showErrorText(widgetViews, context.getString(R.string.widget_error_logged_out));

            // Clear the cache so we don't show stale data when the user logs back in
            sContactCache.clear();
        } else {
            fillContactCard(context, widgetViews, contactNumber);
        }

        /* Set up button listeners on the parent layout */
        // Set the previous arrow button to go to the prev contact
        Intent scrollToPrevious = new Intent(context, SearchWidgetBig.class);
        scrollToPrevious.setAction(ACTION_PREVIOUS_CONTACT);
        // Intents that differ only in extras count as the same PendingIntent. With request code 0
        // and FLAG_UPDATE_CURRENT, every widget instance would overwrite the others' target
        // contact. A data URI holding the widget ID keeps one PendingIntent per widget.
        scrollToPrevious.setData(getWidgetUri(appWidgetId));
        scrollToPrevious.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int previousContactNumber = contactNumber - 1;
        // Stepping back from the first contact wraps to the last cached one.
        if (previousContactNumber < 0) previousContactNumber = sContactCache.size() - 1;
        scrollToPrevious.putExtra(EXTRA_CONTACT_TO_SHOW, previousContactNumber);
        PendingIntent scrollToPreviousIntent = PendingIntent.getBroadcast(context, 0, scrollToPrevious,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.search_widget_scroll_left, scrollToPreviousIntent);

        // Set the next arrow button to go to the next contact
        Intent scrollToNext = new Intent(context, SearchWidgetBig.class);
        scrollToNext.setAction(ACTION_NEXT_CONTACT);
        // Same per-widget URI as getWidgetUri(). The different action alone keeps this apart from
        // the previous-arrow intent.
        scrollToNext.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));
        scrollToNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int nextContactNumber = contactNumber + 1;
        // Stepping past the last cached contact wraps to 0, the first contact.
        if (nextContactNumber >= sContactCache.size()) nextContactNumber = 0;
        scrollToNext.putExtra(EXTRA_CONTACT_TO_SHOW, nextContactNumber);
        PendingIntent scrollToNextIntent = PendingIntent.getBroadcast(context, 0, scrollToNext,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.search_widget_scroll_right, scrollToNextIntent);
    }

    private void updateWidgetViews(Context context, int appWidgetId, int contactNumber) {
        RemoteViews widgetViews = getWidgetViews(context);
        super.processWidgetViews(context, widgetViews, appWidgetId);
        processWidgetViews(context, widgetViews, appWidgetId, contactNumber);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Send onReceive() to parent for the default click events
        super.onReceive(context, intent);

        // Catch the arrow button click events
        String action = intent.getAction();
        if (action.equals(ACTION_PREVIOUS_CONTACT) || action.equals(ACTION_NEXT_CONTACT)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing position shows the first contact.
            int contactNumber = intent.getIntExtra(EXTRA_CONTACT_TO_SHOW, 0);

            // Show the correct contact for the current view
            updateWidgetViews(context, appWidgetId, contactNumber);
        }
    }

    /**
     * Update (refresh) all of this widget's instances.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SearchWidgetBig.class));
        // Broadcasting ACTION_APPWIDGET_UPDATE goes through AppWidgetProvider to onUpdate(), which
        // redraws every instance at contact 0. Nothing is sent when no instance is placed.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent refreshWidgetIntent = new Intent(context, SearchWidgetBig.class);
            refreshWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            refreshWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(refreshWidgetIntent);
        }
    }

    /**
     * Negative positions leave the card views untouched. The arrows produce one (-1) only while the
     * cache is empty, when they are hidden.
     */
    private void fillContactCard(Context context, RemoteViews widgetViews, int contactNumber) {
        // Don't update the widget if the requested contact number is negative
        if (contactNumber >= 0) {
            // Refresh the contact cache if it's empty or hasn't been updated in awhile
            boolean errorOccured = !refreshContactCacheIfNeeded(context);
            if (errorOccured) {
                showErrorText(widgetViews, context.getString(R.string.widget_error_unknown));
            } else if (sContactCache.size() == 0) {
                showErrorText(widgetViews, context.getString(R.string.widget_error_no_contacts));
            } else {
                // Update the widget with the currently selected contact
                int index = contactNumber % sContactCache.size();
                ContactDTO contact = sContactCache.get(index);
                // A null entry shows the generic error instead of a card.
                if (contact != null) {
                    showContact(context, widgetViews, contact);
                    toggleErrorState(widgetViews, false);
                } else {
                    showErrorText(widgetViews, context.getString(R.string.widget_error_unknown));
                }
            }
        }
    }

    private boolean refreshContactCacheIfNeeded(Context context) {
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        boolean success = true;
        // The cache is static, so all widget instances share it. It reloads when empty or when
        // more than 60000 ms have passed. If it was filled at t=1000, the first reload happens at
        // t=61001 or later.
        if (sContactCache.size() == 0 || (currentTime - sContactCacheLastUpdated) > TIME_TO_CACHE_CONTACTS) {
            // Pull the cache's data from local sources
            sContactCache.clear();
            Cursor contactCursor = LocalDataHelper.searchContactData(
                            context,
                            null,
                            null,
                            Integer.toString(NUM_CONTACTS_TO_SHOW),
                            null);

            // Add the contact data to the cache
            if (contactCursor != null) {
                try {
                    // On an empty cursor isAfterLast() is already true. Nothing is added, and the
                    // caller shows the no-contacts text.
                    contactCursor.moveToFirst();
                    while (!contactCursor.isAfterLast()) {
                        sContactCache.add(ContactDTO.fromCursor(contactCursor));
                        contactCursor.moveToNext();
                    }
                } catch (Exception e) {
                    // Rows read before the exception stay in the cache, and the timestamp below is
                    // still updated.
                    success = false;
                } finally {
                    // The cursor is closed on both the success and the failure path.
                    contactCursor.close();
                }
            }

            // Objects added to the cache; update the cache's timestamp
            sContactCacheLastUpdated = currentTime;
        }

        return success;
    }

    private void showErrorText(RemoteViews widgetViews, String text) {
        widgetViews.setTextViewText(R.id.search_widget_error_text, text);
        toggleErrorState(widgetViews, true);
    }

    /**
     * The arrows become INVISIBLE rather than GONE, so they keep their space and the layout does
     * not shift. The card and error layouts swap through GONE.
     */
    private void toggleErrorState(RemoteViews widgetViews, boolean showError) {
        widgetViews.setViewVisibility(R.id.search_widget_contact_card, showError ? View.GONE : View.VISIBLE);
        widgetViews.setViewVisibility(R.id.search_widget_scroll_left, showError ? View.INVISIBLE : View.VISIBLE);
        widgetViews.setViewVisibility(R.id.search_widget_scroll_right, showError ? View.INVISIBLE : View.VISIBLE);
        widgetViews.setViewVisibility(R.id.search_widget_error_layout, showError ? View.VISIBLE : View.GONE);
    }

    private void showContact(Context context, RemoteViews widgetViews, ContactDTO contact) {
        // Fill in the contact's basic info
        widgetViews.setTextViewText(R.id.search_widget_contact_card_name, contact.getName());
        widgetViews.setTextViewText(R.id.search_widget_contact_card_title, contact.getTitle());
        widgetViews.setTextViewText(R.id.search_widget_contact_card_company, contact.getCompany());

        // Render the contact's image; load the default image if one doesn't exist
        String imageUriString = contact.getPictureUri();
        // A null or empty picture URI falls back to the bundled default image.
        if (imageUriString == null || imageUriString.length() == 0) {
            widgetViews.setImageViewResource(R.id.search_widget_contact_card_image, R.drawable.default_image);
        } else {
            Uri imageUri = Uri.parse(imageUriString);
            widgetViews.setImageViewUri(R.id.search_widget_contact_card_image, imageUri);
        }

        // Set the view contact button to go to that contact's details page
        Uri data = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, contact.getGuid());
        Intent viewContactIntent = new Intent(context, ElterixContactView.class);
        viewContactIntent.setData(data);
        // The contact's GUID in the data URI gives each contact its own PendingIntent.
        PendingIntent pendingViewContactIntent = PendingIntent.getActivity(context, 0, viewContactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.search_widget_contact_card, pendingViewContactIntent);

        // Present a compose screen for the user when they press the
        // "send email to this person" button
        Intent composeIntent = new Intent(context, MultiComposeActivity.class);
        composeIntent.setData(data);
        List<String> emailAddresses = contact.getEmails();
        // Only the first address is prefilled. With no addresses, the composer gets the contact
        // URI alone.
        if (emailAddresses.size() > 0) composeIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddresses.get(0) });
        PendingIntent pendingComposeIntent = PendingIntent.getActivity(context, 0, composeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.search_widget_multi_compose, pendingComposeIntent);
    }

    private Uri getWidgetUri(int appWidgetId) {
        return ContentUris.withAppendedId(Uri.EMPTY, appWidgetId);
    }
}
