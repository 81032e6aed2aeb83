/*
 * Shows one calendar event. The event id comes from the host of the launching intent's data URI,
 * and CalendarProvider loads the event. Its name, a day header, the time range, the duration and
 * the location fill the base activity's text lines. Attendees with a matched contact are listed
 * under a "Participants" header, with the event description as a footer. The adapter stores each
 * contact's guid in the row's view holder and the contact on the row image's tag. Tapping a row
 * opens the contact view, and onContactClick shows a QuickAction popup.
 */
package com.elterix.contacts.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.CalendarProvider;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.EventDTO;
import com.elterix.contacts.android.provider.EventDTO.EventAttendee;
import com.elterix.contacts.android.util.InsertableAdapterExtender;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class DrillDownActivity extends BaseDrillDownActivity {

	private EventDTO mCurrentEvent;
	private QuickAction mQuickAction;
	private TextView mHeaderLabelSmall;
	private TextView mHeaderLabelBig;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri currentUri = getIntent().getData();
		String eventId = currentUri.getHost();

		CalendarProvider provider = new CalendarProvider();
		// Every later step in onCreate reads from this event.
		mCurrentEvent = provider.getEventByEventId(Long.parseLong(eventId));

		// ----------------------------------------
		// Line #1
		// ----------------------------------------

		getmLineTop().setText(mCurrentEvent.getmEventName());

		// ----------------------------------------
		// Line #2
		// ----------------------------------------

			long timeInMillis = mCurrentEvent.getmBegin();
			Calendar calendar = Calendar.getInstance();

			int todayDate = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			calendar.setTimeInMillis(timeInMillis);

			// One formatter is reused for the short weekday, then the day of month, the time range
			// and the duration; each applyPattern replaces the previous one, so this order
			// matters.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE");

			// With attachToRoot true, inflate returns the header label layout itself, and the
			// label lookups search the children just added to it.
			View header = getLayoutInflater().inflate(R.layout.calendar_drilldown_header, getmHeaderLabelLayout(),
						true);
			mHeaderLabelSmall = (TextView) header.findViewById(R.id.header_label_small);
			mHeaderLabelBig = (TextView) header.findViewById(R.id.header_label_big);

			if (calendar.get(Calendar.DAY_OF_MONTH) == todayDate && calendar.get(Calendar.MONTH) == month && year == calendar.get(Calendar.YEAR))
			{
				mHeaderLabelSmall.setText("Today");
			} else {
				mHeaderLabelSmall.setText(sdf.format(calendar.getTime()));
			}

			sdf.applyPattern("d");


			mHeaderLabelBig.setText(sdf.format(calendar.getTime()));


			// Start and end time
			sdf.applyPattern("h:mm a");
			// Both times use the default time zone, for example "9:00 AM to 10:30 AM".
			getmLineMiddlePrimary().setText(sdf.format(new Date(mCurrentEvent.getmBegin()))+" to "+sdf.format(new Date(mCurrentEvent.getmEnd())));

			TextView line2 = getmLineMiddleSecondary();

			if (mCurrentEvent.ismAllDay()) {
				line2.setText("(All day)");
			} else {
				long duration = (mCurrentEvent.getmEnd() - mCurrentEvent.getmBegin());
				// For example, 7,200,000 ms is exactly two hours and prints "2 hr". 5,400,000 ms
				// prints "1 hr, 30 min", and 2,700,000 ms prints "45 min". The hours are counted
				// here and quoted into the pattern, so 13 hours prints "13 hr", not a clock hour.
				if (duration > 0 && duration % (60 * 60 * 1000) == 0) {
					sdf.applyPattern("'" + duration / (60 * 60 * 1000) + " hr'");
				}
				else if (duration > (60 * 60 * 1000)) {
					// Here the duration is over an hour but not a whole number of hours: the hour
					// count is quoted into the pattern and only the minutes come from the
					// formatted date.
					sdf.applyPattern("'" + duration / (60 * 60 * 1000) + " hr,' mm 'min'");
				} else {
					// This covers anything up to an hour that is not exactly one hour; a zero
					// duration prints "00 min".
					sdf.applyPattern("mm 'min'");
				}
				// UTC makes new Date(duration) show its minutes as a plain offset from the epoch;
				// a zone with a half-hour offset would otherwise add 30 minutes.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				line2.setText("(" + sdf.format(new Date(duration)) + ")");
			}

		// ----------------------------------------
		// Line #3
		// ----------------------------------------

		TextView line3 = getmLineBottom();
		String location = mCurrentEvent.getmLocation();
		// Only null hides the bottom line; an empty location still shows an empty line.
		if (location != null) {
			line3.setText(location);
		} else {
			line3.setVisibility(View.GONE);
		}

		// ------------------------------------------
		// Attendees List
		// ------------------------------------------

		List<EventAttendee> attendeesForDisplay = new ArrayList<EventDTO.EventAttendee>(mCurrentEvent.getAttendees());
		// Attendees without a contact are removed from a copy, so the event's own attendee list
		// keeps them.
		Iterator<EventAttendee> attendeesIter = attendeesForDisplay.iterator();
		while (attendeesIter.hasNext()) {
			if (attendeesIter.next().getContact() == null) {
				attendeesIter.remove();
			}
		}
		
		CalenderAttendeesAdapter contactAdapter = new CalenderAttendeesAdapter(this, R.layout.result, attendeesForDisplay);

		InsertableAdapterExtender theRealAdapter = new InsertableAdapterExtender(contactAdapter);

		getListView().addHeaderView(createDaysHeaderView("Participants"), null, false);

		
		LinearLayout eventDescriptionLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.calendar_events_description, null);
		TextView eventDescriptionTextView = (TextView) eventDescriptionLayout
				.findViewById(R.id.event_description);
		eventDescriptionTextView.setText(mCurrentEvent.getmDescription());
		getListView().addFooterView(eventDescriptionLayout, null, false);
		
		
		setListAdapter(theRealAdapter);	

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Only attendee rows reach here, and their tag is the holder written in getView.
		final EventAttendeeViewHolder holder = (EventAttendeeViewHolder) v.getTag();

		Uri uri = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, holder.guid);
		Intent newIntent = new Intent(this, ElterixContactView.class);
		newIntent.setData(uri);
		startActivity(newIntent);
	}

	private View createDaysHeaderView(String header) {
		// The list is passed as parent but the view is not attached, so its layout parameters
		// resolve against the list.
		View groupHeaderView = getLayoutInflater().inflate(R.layout.calendar_row_header, getListView(), false);
		TextView text = (TextView) groupHeaderView.findViewById(R.id.text);
		text.setText(header);
		return groupHeaderView;
	}

	private class CalenderAttendeesAdapter extends ArrayAdapter<EventDTO.EventAttendee> {

		public ElterixCloudPooledImageLoader imageLoader;

		public CalenderAttendeesAdapter(Context context, int textViewResourceId, List<EventAttendee> objects) {
			super(context, textViewResourceId, objects);
			// The image loader is a shared instance obtained from the context.
			imageLoader = ElterixCloudPooledImageLoader.getInstance(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			EventAttendeeViewHolder holder = null;
			View rowView = convertView;

			// A null convertView means a fresh row; a recycled row keeps its holder in its tag.
			if (rowView == null) {
				rowView = getLayoutInflater().inflate(R.layout.result, null);
				holder = new EventAttendeeViewHolder();
				holder.name = (TextView) rowView.findViewById(R.id.text);
				holder.email = (TextView) rowView.findViewById(R.id.title);
				holder.image = (ImageView) rowView.findViewById(R.id.image);
				LinearLayout endpoints = (LinearLayout) rowView.findViewById(R.id.endpoints_indicator);
				// INVISIBLE hides the endpoints indicator but keeps its space in the row.
				endpoints.setVisibility(View.INVISIBLE);
				rowView.setTag(holder);
			} else {
				holder = (EventAttendeeViewHolder) convertView.getTag();
			}

			EventAttendee attendee = getItem(position);
			ContactDTO contact = attendee.getContact();

			if (contact != null) {
				CharSequence name = contact.getName();
				// The organizer check comes first, so an attendee who is both host and self shows
				// "(HOST)".
				if (attendee.getIsOrganizer()) {
					name = TextUtils.concat(name, "   ", Html.fromHtml("<font color=#aaaaaa>(HOST)</font>"));
				} else if (attendee.getIsSelf()) {
					name = TextUtils.concat(name, "   ", Html.fromHtml("<font color=#aaaaaa>(YOU)</font>"));
				} 
				holder.name.setText(name);
				holder.email.setText(attendee.getEmailAddress());

				imageLoader.displayImageByContactId(contact.getGuid(), holder.image, false, false);

				holder.guid = contact.getGuid();

				// onContactClick reads this tag to build the QuickAction.
				holder.image.setTag(contact);
			} else {
				// Attendees without a contact were already removed in onCreate, so this branch
				// only logs.
				Log.e("Elterix", "Empty contact for " + attendee.getEmailAddress());
			}

			return rowView;
		}
	}


	/**
	 * Caches a row's views and its contact guid so that rebinding and clicks avoid further
	 * lookups.
	 */
	public static class EventAttendeeViewHolder {
		TextView name;
		TextView email;
		ImageView image;

		String guid;
	}


	@Override
	public void onContactClick(View v)
	{
		// the clicked view is expected to contain the contact's image view,
		// which carries the contact as its tag

		ImageView iv = (ImageView)v.findViewById(R.id.image);
		if (iv != null)
		{
			ContactDTO contact = (ContactDTO) iv.getTag();

			if (contact != null)
			{
				/**
				 * no funny business here...
				 * create the quick action object and pop up the quick action window
				 */
				mQuickAction = new QuickAction(getApplication(), v, contact);
				// The popup appears only when the QuickAction offers at least one action for this
				// contact.
				if (mQuickAction.getNumActions() > 0) {
					mQuickAction.show();
				}
			}
		}
	}
}
