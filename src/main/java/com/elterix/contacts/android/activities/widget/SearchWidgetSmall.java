package com.elterix.contacts.android.activities.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.HomeActivity;
import com.elterix.contacts.android.activities.MultiComposeActivity;
import com.elterix.contacts.android.activities.SearchableContact;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.FormatUtils;

/**
 * Provides search functionality to the user.
 */
public class SearchWidgetSmall extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance gets its own RemoteViews, built and pushed one widget at a time.
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the widget's layout
            RemoteViews widgetViews = getWidgetViews(context);

            // Set button listeners on the widget's layout
            processWidgetViews(context, widgetViews, appWidgetId);

            // Update & refresh the widget
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        }
    }

    /**
     * Subclasses swap in their own layout, which must still contain every view ID set in
     * processWidgetViews().
     */
    protected RemoteViews getWidgetViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.search_widget);
    }

    /**
     * The search hint shows the formatted contact count only when that count is above zero;
     * otherwise the text is emptied.
     */
    protected void processWidgetViews(Context context, RemoteViews widgetViews, int appWidgetId) {
        // Launch the contact search function
        Intent search = new Intent(context, SearchableContact.class);
        // With flags 0, an existing matching PendingIntent is reused as it is.
        PendingIntent pendingSearch = PendingIntent.getActivity(context, 0, search, 0);

        // Launch the Elterix Home Screen Activity
        Intent homeScreen = new Intent(context, HomeActivity.class);
        PendingIntent pendingHomeScreen = PendingIntent.getActivity(context, 0, homeScreen, 0);
        widgetViews.setOnClickPendingIntent(R.id.searchbox_widget_icon, pendingHomeScreen);

        // Fill in the searchbox hint
        widgetViews.setTextViewText(R.id.search_widget_text, AppInfo.getUserContactCount()>0 ? String.format(context.getString(R.string.widget_search_contact_hint), FormatUtils.numberFormat(AppInfo.getUserContactCount())) : "");

        // Set the searchbox image to launch the contact search page
        widgetViews.setOnClickPendingIntent(R.id.searchbox_widget_img, pendingSearch);

        // When the multi-compose button is pressed, present an empty compose view
        Intent composeIntent = new Intent(context, MultiComposeActivity.class);
        // This compose intent has no data, unlike the contact-specific one in SearchWidgetBig, so
        // the two remain separate PendingIntents.
        PendingIntent pendingComposeIntent = PendingIntent.getActivity(context, 0, composeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.search_widget_multi_compose, pendingComposeIntent);
    }
}
