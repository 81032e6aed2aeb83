/*
 * Reads and writes device calendar data through the platform calendar content provider. The public
 * getEventsNowToFuture turns event instances into EventDTO objects that carry attendee e-mails.
 * Every URI is built from getCalendarUriBase, which probes two provider authorities and caches the
 * first that answers in a static field shared by all instances. A null prefix means neither
 * authority answered. getCalendarManagedCursor adds the calendar permission check and turns
 * IllegalArgumentException into a null cursor. The private list, insert, update and delete helpers
 * build calendar and event URIs from that same prefix and log what they find.
 */
package com.elterix.contacts.android.provider.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.util.Log;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.EventDTO;
import com.elterix.contacts.android.util.AppInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides device calendar information directly through the calendar content providers.
 */
public class DeviceCalendarProvider {
    /**
     * Resolver given by the caller; every query, insert, update and delete in this class goes
     * through it.
     */
    private ContentResolver mContentResolver;

    /**
     * Cached authority prefix ending in a slash, shared across instances. It stays null until a
     * probe succeeds, so each call probes again while no authority answers.
     */
    private static String sCalendarUriBase = null;

    public DeviceCalendarProvider(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Merges the event cursors of every selected calendar into one MergeCursor, in the order
     * ListSelectedCalendars returns their ids. Returns null when the calendar list came back null
     * or empty. Closing the merged cursor closes the per-calendar cursors it holds.
     */
    private Cursor getAllCalendarEvents() {
        Cursor rv = null;

        int[] allCalenderIds = ListSelectedCalendars();
        if (allCalenderIds != null && allCalenderIds.length > 0) {
            Cursor[] allCursors = new Cursor[allCalenderIds.length];
            for (int i = 0; i < allCalenderIds.length; i++) {
                int id = allCalenderIds[i];
                allCursors[i] = ListAllCalendarEntries(id);
            }
            rv = new MergeCursor(allCursors);
        }
        return rv;
    }

    /**
     * Queries calendars with selected=1 and returns their _id values as ints in cursor order.
     * Returns null, not an empty array, when the query gave no cursor or no rows.
     */
    private int[] ListSelectedCalendars() {
        int[] calendarListArray = null;
        String projection[] = {"_id", "name"};
        String where = "selected=1";
        String resource = "calendars";

        Cursor managedCursor = getCalendarManagedCursor(projection, where, resource);

        if (null != managedCursor && managedCursor.moveToFirst()) {
            // Sized from getCount before the loop, so calendarCount ends equal to the array length
            // and never runs past it.
            calendarListArray = new int[managedCursor.getCount()];
            Log.i("Elterix", "Listing Selected Calendars Only");
            String calName;
            String calId;
            int nameCol = managedCursor.getColumnIndex("name");
            int idCol = managedCursor.getColumnIndex("_id");
            int calendarCount = 0;
            do {
                calName = managedCursor.getString(nameCol);
                calId = managedCursor.getString(idCol);

                if (Elterix.getIsDebug()) {
                    Log.i("Elterix", "Found Calendar '" + calName + "' (ID=" + calId + ")");
                }
                // The id is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException out of this method.
                calendarListArray[calendarCount] = Integer.parseInt(calId);
                calendarCount++;
            } while (managedCursor.moveToNext());
        } else {
            Log.i("Elterix", "No Calendars");
        }
        // Closed here because only the parsed ids leave this method.
        if (null != managedCursor) {
            managedCursor.close();
        }

        return calendarListArray;
    }

    /**
     * Returns the event cursor of the first selected calendar only. Any exception thrown along the
     * way is logged and yields null.
     */
    private Cursor LoadAndDisplayAllCalendars() {
        Cursor c = null;

        try {
            Log.i("Elterix", "Starting Calendar Test");

            /****************************
             * Find the calendar to use
             *
             * Steps:
             * 1. Loop through calendars to find specified calendar.
             * 2. Once a calendar is selected, its info can be accessed through the Cursor.
             ****************************/
            int iTestCalendarID[] = ListSelectedCalendars();  //list all calendars and select proper calendar

            // Only index 0 is used: with ids {3, 7} this returns the entries of calendar 3.
            if (iTestCalendarID.length > 0) {
                c = ListAllCalendarEntries(iTestCalendarID[0]);
            } else {
                Log.i("Elterix", "No 'Test' calendar found.");
            }
            Log.i("Elterix", "Ending Calendar Test");
        } catch (Exception ex) {
            Log.e("Elterix", "General failure", ex);
        }
        return c;
    }

    /**
     * Passes a null projection, so every column the device's provider exposes for each calendar is
     * logged.
     */
    private void ListAllCalendarDetails() {
        String resource = "calendars";
        Cursor managedCursor = getCalendarManagedCursor(null, null, resource);

        if (null != managedCursor && managedCursor.moveToFirst()) {
            Log.i("Elterix", "Listing Calendars with Details");

            do {
                Log.i("Elterix", "**START Calendar Description**");
                //Note: The method getColumnCount is what calendar fields actually exist.
                //	    Different devices provide differing levels of calendar details
                for (int columnIdx = 0; columnIdx < managedCursor.getColumnCount(); columnIdx++) {
                    Log.i("Elterix", managedCursor.getColumnName(columnIdx)
                            + "=" + managedCursor.getString(columnIdx));
                }
                Log.i("Elterix", "**END Calendar Description**");
            } while (managedCursor.moveToNext());
        } else {
            Log.i("Elterix", "No Calendars");
        }
        if (null != managedCursor) {
            managedCursor.close();
        }
    }

    /**
     * Queries every column of the events belonging to one calendar and logs each event as a single
     * multi-line entry. The cursor is returned still open and positioned past its last row by the
     * logging loop, so the caller owns it, must close it, and must move it back before reading.
     */
    private Cursor ListAllCalendarEntries(final int calID) {
        String resource = "events";

        String projection[] = null;
        // calID is an int, so only digits and a minus sign can reach this clause.
        String where = "calendar_id=" + calID;

        Cursor managedCursor = getCalendarManagedCursor(projection, where, resource);

        if (null != managedCursor && managedCursor.moveToFirst()) {
            Log.i("Elterix", "Listing Calendar Event Details");

            do {
                Log.i("Elterix", "**START Calendar Event Description**");
                StringBuffer oneEventBuf = new StringBuffer();
                for (int columnIdx = 0; columnIdx < managedCursor.getColumnCount(); columnIdx++) {
                    oneEventBuf.append(managedCursor.getColumnName(columnIdx)
                            + "=" + managedCursor.getString(columnIdx) + "\n");

                }
                Log.i("Elterix", oneEventBuf.toString());
                Log.i("Elterix", "**END Calendar Event Description**");
            } while (managedCursor.moveToNext());
        } else {
            Log.i("Elterix", "No Calendars");
        }
        return managedCursor;
    }

    /**
     * Appends the id to the events path, so the provider matches a single row. Logs all of its
     * columns and closes the cursor.
     */
    private void ListCalendarEntry(long eventID) {
        /****************************
         * View Event details by ID
         ****************************/
        String resource = "events/" + eventID;

        String projection[] = null;	//full list
        String where = null;

        Cursor managedCursor = getCalendarManagedCursor(projection, where, resource);

        if (null != managedCursor && managedCursor.moveToFirst()) {
            Log.i("Elterix", "Listing Calendar Event Details");

            do {
                Log.i("Elterix", "**START Calendar Event Description**");

                for (int columnIdx = 0; columnIdx < managedCursor.getColumnCount(); columnIdx++) {
                    Log.i("Elterix", managedCursor.getColumnName(columnIdx)
                            + "=" + managedCursor.getString(columnIdx));
                }
                Log.i("Elterix", "**END Calendar Event Description**");

            } while (managedCursor.moveToNext());
        } else {
            Log.i("Elterix", "No Calendar Entry");
        }
        if (null != managedCursor) {
            managedCursor.close();
        }
    }

    /**
     * Same lookup as ListCalendarEntry, restricted to _id, title and dtstart.
     */
    private void ListCalendarEntrySummary(long eventID) {
        /****************************
         * View Event summary by ID
         ****************************/
        String resource = "events/" + (eventID);

        String projection[] = {"_id", "title", "dtstart"};
        String where = null;

        Cursor managedCursor = getCalendarManagedCursor(projection, where, resource);

        if (null != managedCursor && managedCursor.moveToFirst()) {
            Log.i("Elterix", "Listing Calendar Event Details");

            do {
                Log.i("Elterix", "**START Calendar Event Description**");

                for (int columnIdx = 0; columnIdx < managedCursor.getColumnCount(); columnIdx++) {
                    Log.i("Elterix", managedCursor.getColumnName(columnIdx)
                            + "=" + managedCursor.getString(columnIdx));
                }
                Log.i("Elterix", "**END Calendar Event Description**");

            } while (managedCursor.moveToNext());
        } else {
            Log.i("Elterix", "No Calendar Entry");
        }
        if (null != managedCursor) {
            managedCursor.close();
        }
    }

    /**
     * Inserts a timed event into calID and returns the URI the resolver gives for the new row.
     * Start and end each read the clock separately, so the span is one hour plus whatever
     * milliseconds pass between the two calls.
     */
    private Uri MakeNewCalendarEntry(int calID) {
		
		/*****************************************
         * ADD a New Calendar EVENT
		 *****************************************/
        long startTime = System.currentTimeMillis() + (60 * 60 * 1000);		//start in 1 hour from now
        // For a clock at 1,000,000 ms, start is 4,600,000 and end is 8,200,000.
        long endTime = System.currentTimeMillis() + (2 * 60 * 60 * 1000);	//end in 2 hours from now
        ContentValues calEvent = new ContentValues();
        calEvent.put("calendar_id", calID);		//link to calendar
        calEvent.put("title", "Today's Event [TEST]");
        calEvent.put("description", "2 Hour Presentation");
        calEvent.put("eventLocation", "Online");
        calEvent.put("dtstart", startTime);		//start in 1 hour from now
        calEvent.put("dtend", endTime);			//end in 2 hours from now
        calEvent.put("allDay", 0);
        calEvent.put("eventStatus", 1);            //1=CONFIRMED
        calEvent.put("visibility", 0);            //0=DEFAULT 1=CONFIDENTIAL 2=PRIVATE 3=PUBLIC
        calEvent.put("transparency", 0);        //0=OPAQUE (busy) 1=TRANSPARENT (not busy)
        calEvent.put("hasAlarm", 0);            //0=FALSE

        Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
        Uri result = mContentResolver.insert(calendarUri, calEvent);
        return result;
    }

    /**
     * Inserts an all-day event whose dtstart and dtend are both the same instant, one day ahead.
     */
    private Uri MakeNewCalendarEntry2(int calID) {
        /*****************************************
         * ADD another New Calendar EVENT
         *****************************************/
        ContentValues calEvent = new ContentValues();
        calEvent.put("calendar_id", calID);        //link to calendar
        calEvent.put("title", "Birthday [TEST]");
        calEvent.put("description", "All Day Event");
        calEvent.put("eventLocation", "Worldwide");
        // 1440 * 60 * 1000 = 86,400,000 is computed in int, well under 2,147,483,647, before it is
        // added to the long.
        long startTime = System.currentTimeMillis() + (1440 * 60 * 1000);        //start in 1440 minutes from now
        calEvent.put("dtstart", startTime);        //start in 1440 minutes from now
        calEvent.put("dtend", startTime);            //end in 1440 minutes from now
        calEvent.put("allDay", 1);
        calEvent.put("eventStatus", 1);            //1=CONFIRMED
        calEvent.put("visibility", 0);            //0=DEFAULT 1=CONFIDENTIAL 2=PRIVATE 3=PUBLIC
        calEvent.put("transparency", 0);        //0=OPAQUE (busy) 1=TRANSPARENT (not busy)
        calEvent.put("hasAlarm", 0);            //0=FALSE

        Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
        Uri result = mContentResolver.insert(calendarUri, calEvent);
        return result;
    }

    /**
     * Sets a new title and hasAlarm=1 on one event and returns the number of rows the provider
     * reports as updated.
     */
    private int UpdateCalendarEntry(int entryID) {
        ContentValues calEvent = new ContentValues();
        calEvent.put("title", "Changed Event Title");
        calEvent.put("hasAlarm", 1);

        Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
        // withAppendedId adds the id as a last path segment, for example prefix + "events/42".
        Uri updateUri = ContentUris.withAppendedId(calendarUri, entryID);

        int iNumRowsUpdated = mContentResolver.update(updateUri, calEvent, null, null);
        Log.i("Elterix", "Updated " + iNumRowsUpdated + " calendar entry.");
        return iNumRowsUpdated;
    }

    /**
     * Deletes one event by id and returns the number of rows the provider reports as removed.
     */
    private int DeleteCalendarEntry(int entryID) {
        Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
        Uri deleteUri = ContentUris.withAppendedId(calendarUri, entryID);

        int iNumRowsDeleted = 0;

        iNumRowsDeleted = mContentResolver.delete(deleteUri, null, null);
        Log.i("Elterix", "Deleted " + iNumRowsDeleted + " calendar entry.");
        return iNumRowsDeleted;
    }

    /**
     * Returns null when calendar permission is missing or the provider throws
     * IllegalArgumentException. path is appended straight to the cached prefix, so "calendars"
     * yields prefix + "calendars".
     */
    private Cursor getCalendarManagedCursor(String[] projection,
                                            String where, String path) {

        Cursor managed = null;
        if (AppInfo.hasLocalDataPermissionCalendar()) {
            Uri calendars = Uri.parse(getCalendarUriBase() + path);

            try {
                managed = mContentResolver.query(calendars, projection, where, null, null);
            } catch (IllegalArgumentException e) {
                Log.w("Elterix", "Failed to get provider at ["
                        + calendars.toString() + "]");
            }
        }
        return managed;
    }

    /**
     * The two authorities are probed in a fixed order, and the first whose calendars query returns
     * a non-null cursor is cached. A query that throws counts as a miss, so the code falls through
     * to the next authority.
     */
    private String getCalendarUriBase() {
        if (sCalendarUriBase == null) {
            // Try the older calendar provider authority first.
            Uri calendars = Uri.parse("content://calendar/calendars");
            Cursor managedCursor = null;
            try {
                managedCursor = mContentResolver.query(calendars,null,null, null, null);
            } catch (Exception e) {
                // Ignore
            }
            if (managedCursor != null) {
                sCalendarUriBase = "content://calendar/";
                // The probe cursor is only a presence test, so it is closed at once.
                managedCursor.close();
            } else {
                // Fall back to the com.android.calendar authority.
                calendars = Uri.parse("content://com.android.calendar/calendars");
                try {
                    managedCursor = mContentResolver.query(calendars, null, null, null, null);
                } catch (Exception e) {
                    // Ignore
                }
                if (managedCursor != null) {
                    sCalendarUriBase = "content://com.android.calendar/";
                    managedCursor.close();
                }
            }
        }
        return sCalendarUriBase;
    }

    /**
     * Gets the list of event instances from the start of today up to the given number of
     * milliseconds from now.
     *
     * @param futureTimeDifference milliseconds from now to look ahead
     * @return the events found, empty if none, on failure or without the user's calendar permission
     */
    public List<EventDTO> getEventsNowToFuture(long futureTimeDifference) {
        List<EventDTO> events = new LinkedList<EventDTO>();

        String uriBase = getCalendarUriBase();

        // Both a resolved prefix and calendar permission are required; otherwise the empty list is
        // returned.
        if (uriBase != null && AppInfo.hasLocalDataPermissionCalendar()) {
            // The instances/when path takes the begin and end of the range in milliseconds as two
            // path segments, appended below in that order.
            Uri.Builder instancesUriBuilder = Uri.parse(uriBase + "/instances/when").buildUpon();
            long now = (new Date()).getTime();

            //! Go from beginning of day.
            Calendar cal = Calendar.getInstance();
            // Resets to local midnight so that earlier instances from today are included. For
            // example, called at 15:00 with 86,400,000, the range runs from 00:00 today to 15:00
            // tomorrow.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Begin must be appended before end; the two segments are read by position.
            ContentUris.appendId(instancesUriBuilder, cal.getTimeInMillis());
            ContentUris.appendId(instancesUriBuilder, now + futureTimeDifference);

            Cursor cur = null;

            try{
                // Make the query.
                cur = mContentResolver.query(instancesUriBuilder.build(),
                        new String[]{
                                "_id",
                                "title",
                                "begin",
                                "end",
                                "allDay",
                                "event_id",
                                "organizer",
                                "eventLocation",
                                "description"},
                        null,
                        null,
                        "startDay ASC, startMinute ASC");


                // Each instance row becomes an EventDTO and triggers its own attendee query, so
                // one range costs one extra provider query per instance.
                if (cur != null && cur.moveToFirst()) {
                    do {
                        EventDTO event = EventDTO.fromCursor(cur);
                        event.addAttendeesByEmails(getAttendees(event.getmEventId()));
                        events.add(event);
                    } while (cur.moveToNext());
                }
            } catch (Exception e){
                // Events added before the failure stay in the returned list.
                Log.e("Elterix", "Can't access calendar data " + e.toString());
            } finally{
                if(cur != null){
                    // Closed in finally so the cursor is released on success and on failure.
                    cur.close();
                }
            }
        }

        return events;
    }

    /**
     * Gets a list of calendar attendee e-mail addresses for a given event ID.
     *
     * @param eventId the event to look up
     * @return the attendee e-mail addresses
     */
    private List<String> getAttendees(long eventId){
        String uriBase = getCalendarUriBase();

        List<String> ret = new LinkedList<String>();

        if (uriBase != null) {
            // Attendees are not filtered in the path; the event_id selection below picks the rows
            // for this event.
            Uri.Builder attendeesUriBuilder = Uri.parse(uriBase + "/attendees").buildUpon();

            // Make the query.
            Cursor cur = mContentResolver.query(attendeesUriBuilder.build(),
                    new String[]{
                            "attendeeName",
                            "attendeeEmail",
                            "attendeeRelationship",
                            "attendeeType",
                            "attendeeStatus"},
                    "event_id=" + eventId,
                    null,
                    null);


            // The query above runs before this try, so an exception it throws leaves this method.
            // getEventsNowToFuture catches it in its own try.
            try {
                if (cur != null && cur.moveToFirst()) {
                    do {
                        // Looked up on every row; a -1 index means the provider lacks the column,
                        // and that row is skipped.
                        int index = cur.getColumnIndex("attendeeEmail");
                        if(index > -1){
                            String email = cur.getString(index);
                            // Null e-mails are dropped. Duplicates are kept in cursor order.
                            if (email != null) {
                                ret.add(email);
                            }
                        }
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Elterix", "Can't access attendees " + e.toString());
            } finally {
                if(cur != null){
                    cur.close();
                }
            }
        }

        return ret;
    }

}
