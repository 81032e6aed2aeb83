package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.views.RadioChooserDialog;
import com.elterix.contacts.xobnicloud.objects.V3Contact;
import com.elterix.contacts.xobnicloud.objects.V3Contact.Endpoint;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdit;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdit.IncludeEndpoint;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Activity for a user to manually edit the information in their contacts.
 */
public class EditContactActivity extends Activity {

	/**
	 * A set of known phone types. Only these values will be able to be set for a Contact End
	 * Point.
	 */
	private static final String[] sKnownPhoneTypes = {"main", "home", "office", "mobile", "fax"};

	// Active AsyncTask that is downloading a contact.
	private ContactDownloader mContactDownloader = null;

	// The id of the contact being edited.
	private String mId = null;

	// Original name to compare changes to.
	private String mOriginalName = null;

	// Set of original end point "scheme:value:type" values to compare changes to.
	private HashSet<String> mOriginalEndpoints = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_contact);
        
        // Get the Intent data and start downloading the current contact information.
        Uri uri = this.getIntent().getData();
		mContactDownloader = new ContactDownloader();
		// The contact id is taken from the host part of the intent data. The download runs off the
		// UI thread, and onPostExecute passes the result to showContact.
		mContactDownloader.execute(uri.getHost());

		// Add listener to the 'add phone number' button.
		Button addPhoneNumber = (Button) findViewById(R.id.edit_contact_add_phone_number);
		if(addPhoneNumber != null)
		{
			addPhoneNumber.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addPhoneNumber(null, "mobile");
				}
			});
		}

		// Add listener to the 'add email address' button.
		Button addEmailAddress = (Button) findViewById(R.id.edit_contact_add_email_address);
		if(addEmailAddress != null)
		{
			addEmailAddress.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addEmailAddress(null);
				}
			});
		}

		// Add listener to the 'save changes' button.
		Button saveButton = (Button) findViewById(R.id.edit_contact_save_changes);
		if(saveButton != null)
		{
			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Hide the soft keyboard before doing anything else.
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the loading screen replaces the edit layout.
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Start saving the changes.
					ContactUpdater updater = new ContactUpdater();
					updater.execute();
				}
			});
		}

		// Add listener to the 'simple' cancel button.
		Button cancelButton = (Button) findViewById(R.id.edit_contact_cancel);
		if(cancelButton != null)
		{
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Finish activity without making any server calls.
					finish();
				}
			});
		}

		// Add listener to the generic error button.
		Button errorButton = (Button) findViewById(R.id.error_button);
		if(errorButton != null)
		{
			errorButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	
					// Finish the activity.
					finish();
				}
			});
		}
    }

	/**
	 * Adds a phone number row to the UI.
	 * @param number Original number to add.
	 * @param type Type of number to use.
	 */
	private void addPhoneNumber(String number, String type)
	{
		LinearLayout layout =
				(LinearLayout) findViewById(R.id.edit_contact_phone_number_list);
		// A null type is replaced with "" so that phone rows always use the layout with a type
		// button. addEndPoint picks the layout only by whether type is null.
		addEndPoint(number, (type != null ? type : ""), layout);
	}

	/**
	 * Adds an email address row to the UI.
	 * @param address Original email address to add.
	 */
	private void addEmailAddress(String address)
	{
		LinearLayout layout =
				(LinearLayout) findViewById(R.id.edit_contact_email_address_list);
		// A null type selects the row layout without a type button.
		addEndPoint(address, null, layout);
	}

	/**
	 * Adds a contact end point (phone number or email address) row to the UI.
	 * @param value Value to add.
	 * @param type Type to add.
	 * @param parent Parent layout.
	 */
	private void addEndPoint(String value, String type, LinearLayout parent)
	{
		if(parent != null)
		{
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(((type != null) ? R.layout.edit_contact_row_with_type :
					R.layout.edit_contact_row), parent, false);

			// Set current value if present.
			if(value != null && value.length() > 0)
			{
				EditText edit = (EditText) row.findViewById(R.id.edit_contact_row_endpoint);
				if(edit != null)
				{
					edit.setText(value);
				}
			}

			Button typeButton = (Button) row.findViewById(R.id.edit_contact_row_type);
			if(typeButton != null)
			{
				// If a type is included, use that type as the current button text
				// and bind the type button listener.
				if(type != null)
				{
					// The type is shown in lower case. The saved type is read back from this
					// button text.
					typeButton.setText(type.toLowerCase());
					typeButton.setOnClickListener(mTypeButtonClickListener);
				}

				// ...otherwise hide the type button altogether.
				else
				{
					typeButton.setVisibility(View.GONE);
				}
			}

			Button removeButton = (Button) row.findViewById(R.id.edit_contact_row_remove);
			if(removeButton != null)
			{
				// The remove button holds a tag of this row and its parent for bookkeeping.
				removeButton.setTag(new ViewAndParentTag(row, parent));
				removeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Extract the tag and remove the row from its parent.
						ViewAndParentTag tag = (ViewAndParentTag) v.getTag();
						if(tag != null)
						{
							tag.getParent().removeView(tag.getView());
						}
					}
				});
			}

			// Rows are appended, so the list keeps the order in which the endpoints were added.
			parent.addView(row);
		}
	}

	/**
	 * Listener to handle showing a type chooser dialog.
	 */
	private final View.OnClickListener mTypeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Extract the button that was clicked.
			Button button = (Button) v;
			if(button == null)
			{
				Log.e("Elterix", "Edit activity - cannot cast view to button");
			}
			else
			{
				// Get the current type.
				String choice = button.getText().toString();
				choice = (choice != null ? choice : "");

				// Fill the types and get the current selection index.
				LinkedList<String> typesList = new LinkedList<String>();
				// The returned index points at includeType. For example, "pager" is not a known
				// type, so it is appended and 5 is returned in a six-entry list.
				int initialSelection = fillTypes(choice, typesList);

				// Make a string array of the types.
				String[] types = new String[typesList.size()];
				typesList.toArray(types);

				// Create the dialog and show it.
				RadioChooserDialog dialog = new RadioChooserDialog(
						EditContactActivity.this, "Phone Number", types, initialSelection);
				// The tag is the type button that opened the dialog, so the dismiss listener
				// updates that row and no other.
				dialog.setTag(v);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {

						// Get the selected type.
						RadioChooserDialog rcDialog = (RadioChooserDialog) dialog;
						// A cancelled dialog leaves the button text, and so the saved type,
						// unchanged.
						if(rcDialog != null && !rcDialog.isCanceled())
						{
							// Get the button that originally showed the dialog.
							Button button = (Button) rcDialog.getTag();
							String type = rcDialog.getSelectedChoice();
							if(button != null && type != null)
							{
								button.setText(type);
							}
						}
					}
				});
				dialog.show();
			}
		}
	};

	/**
	 * Fills the given linked list of types with the editable types and returns the index of
	 * the current type. If the current type is not one of the editable types then the
	 * current type is added to the end of the list so that it is shown as the current type.
	 * @param includeType Current end point type.
	 * @param types Linked list to be populated.
	 * @return Index of the current type.
	 */
	private int fillTypes(String includeType, LinkedList<String> types)
	{
		// Add all of the editable types to the list.
		int index = -1;
		for(int i = 0; i < sKnownPhoneTypes.length; i++)
		{
			// Remember the index of the current end point type.
			String type = sKnownPhoneTypes[i];
			types.add(type);
			if (type.equals(includeType))
			{
				index = i;
			}
		}

		// If the current end point type was not already in the editable types list,
		// add it in so it is shown as the current selection.
		if(index == -1)
		{
			// The index is taken before the add, so it points at the appended entry.
			index = types.size();
			types.add(includeType);
		}

		return index;
	}

	/**
	 * Show the retrieved contact information.
	 * @param contact Contact object to show.
	 */
	private void showContact(V3Contact contact)
	{
		if(contact != null)
		{
			// Remember the contact id.
			mId = contact.getId();

			// Create the original endpoints set.
			mOriginalEndpoints = new HashSet<String>();

			// Hide the loading layout.
			View loadingLayout = findViewById(R.id.loading_layout);
			if(loadingLayout != null)
			{
				loadingLayout.setVisibility(View.GONE);
			}

			// Fill the edit layout.
			View editLayout = findViewById(R.id.edit_contact_layout);
			if(editLayout != null)
			{
				// Show the name.
				EditText name = (EditText) editLayout.findViewById(R.id.edit_contact_name_edit);
				if(name != null && contact.getName() != null)
				{
					// mOriginalName stays null when the contact has no name, and saveEdits
					// compares against that.
					mOriginalName = contact.getName().getName();
					name.setText(mOriginalName);
				}

				// Fill in the endpoints.
				for(Endpoint ep : contact.getEndpoints())
				{
					// Only recognized schemes are shown.
					String epValue = ep.getEndPoint();
					if(epValue != null && epValue.length() > 0)
					{
						String scheme = null;
						LinearLayout layout = null;
						String type = null;
						String value = null;
						String [] epParts = epValue.split(":");
						if(epParts != null && epParts.length > 0)
						{
							scheme = epParts[0];
						}

						// Only smtp and tel endpoints are shown and recorded. Endpoints with any
						// other scheme are never put in the include or exclude lists, so saving
						// leaves them alone.
						if("smtp".equals(scheme))
						{
							layout = (LinearLayout) findViewById(R.id.edit_contact_email_address_list);
							// A missing value after the scheme becomes "" and is recorded that
							// way.
							value = (epParts.length > 1 ? epParts[1] : "");
						}
						else if("tel".equals(scheme))
						{
							layout = (LinearLayout) findViewById(R.id.edit_contact_phone_number_list);
							type = ep.getType();
							type = (type != null ? type.toLowerCase() : "");
							value = (epParts.length > 1 ? epParts[1] : "");
						}

						// Add the endpoint.
						if(layout != null)
						{
							addEndPoint(value, type, layout);

							// Record the added end point in "scheme:value:type" form so
							// that changes can be compared when saving.
							String formatedEndpoint =
									scheme + ":" +
									(value != null ? value : "") + ":" +
									(type != null ? type : "");
							// The recorded form must match the strings saveEdits builds from the
							// rows. Email uses an empty type and phone uses ep.getType() in lower
							// case (as its button shows it) or "".
							mOriginalEndpoints.add(formatedEndpoint);
						}
					}
				}

				// Show the edit layout.
				editLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// A null contact replaces the loading screen with the error page. Its button finishes
			// the activity.
			showError(R.string.edit_contact_error_could_not_download,
					R.string.generic_go_back);
		}
	}

	/**
	 * A class used mostly for remove buttons inside rows to have access to the row view and
	 * the rows parent.
	 */
	private class ViewAndParentTag
	{
		private final View mView;
		private final ViewGroup mParent;

		/**
		 * Constructor. Holds the parameters as class variables.
		 * @param view View this object contains.
		 * @param parent Parent Viewgroup to remove the view from.
		 */
		public ViewAndParentTag(View view, ViewGroup parent)
		{
			mView = view;
			mParent = parent;
		}

		public View getView()
		{
			return mView;
		}

		public ViewGroup getParent()
		{
			return mParent;
		}
	}

	/**
	 * Shows an error page with the given text message and button text.
	 * @param errorTextResId Resource id of the text to show on the error message.
	 * @param buttonTextResId Resource id of the button text.
	 */
	private void showError(int errorTextResId, int buttonTextResId)
	{
		TextView text = (TextView) findViewById(R.id.error_text);
		if(text != null)
		{
			text.setText(errorTextResId);
		}

		Button button = (Button) findViewById(R.id.error_button);
		if(button != null)
		{
			button.setText(buttonTextResId);
		}

		// Show the error layout.
		View errorLayout = findViewById(R.id.error_layout);
		if(errorLayout != null)
		{
			errorLayout.setVisibility(View.VISIBLE);
		}

		// Hide the loading layout.
		View loadingLayout = findViewById(R.id.loading_layout);
		if(loadingLayout != null)
		{
			loadingLayout.setVisibility(View.GONE);
		}

		// Hide the edit layout.
		View editLayout = findViewById(R.id.edit_contact_layout);
		if(editLayout != null)
		{
			editLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves all the edits on the page to the server.
	 * @return True if all edits were successfully saved, otherwise false.
	 */
	private Boolean saveEdits()
	{
		// If the name is different from the name originally displayed, we'll need to mark
		// the value to set the attribute to.
		String newName = null;
		EditText editText = (EditText) findViewById(R.id.edit_contact_name_edit);
		if(editText != null)
		{
			newName = editText.getText().toString();
			// A null newName means "unchanged", and then no name attribute is sent.
			if((mOriginalName != null &&
					mOriginalName.equals(newName)) ||
					(mOriginalName == null && newName.length() == 0))
			{
				newName = null;
			}
		}

		// Extract all of the phone number rows and process the new endpoints set.
		HashSet<String> newEndpoints = new HashSet<String>();
		LinearLayout phoneLayout =
				(LinearLayout) findViewById(R.id.edit_contact_phone_number_list);
		if(phoneLayout != null && phoneLayout.getChildCount() > 0)
		{
			for(int i = 0; i < phoneLayout.getChildCount(); i++)
			{
				View row = phoneLayout.getChildAt(i);
				if(row != null)
				{
					Button typeButton = (Button) row.findViewById(R.id.edit_contact_row_type);
					EditText numberEdit = (EditText) row.findViewById(R.id.edit_contact_row_endpoint);
					if(typeButton != null && numberEdit != null)
					{
						// We only want to deal with valid end points.
						String type = typeButton.getText().toString();
						String number = numberEdit.getText().toString();
						// Rows with an empty number are skipped. Clearing a field therefore causes
						// its original endpoint to be excluded.
						if(number != null && number.length() > 0)
						{
							String formatedEndpoint =
									"tel" + ":" +
											(number != null ? number : "") + ":" +
											(type != null ? type : "");
							newEndpoints.add(formatedEndpoint);
						}
					}
				}
			}
		}

		// Extract all of the email address rows and process the new endpoints set.
		LinearLayout emailLayout =
				(LinearLayout) findViewById(R.id.edit_contact_email_address_list);
		if(emailLayout != null && emailLayout.getChildCount() > 0)
		{
			for(int i = 0; i < emailLayout.getChildCount(); i++)
			{
				View row = emailLayout.getChildAt(i);
				if(row != null)
				{
					EditText emailEdit = (EditText) row.findViewById(R.id.edit_contact_row_endpoint);
					if(emailEdit != null)
					{
						// We only want to deal with valid end points.
						String email = emailEdit.getText().toString();
						// Rows with an empty address are skipped, the same as for phone numbers.
						if(email != null && email.length() > 0)
						{
							String formatedEndpoint =
									"smtp" + ":" + (email != null ? email : "") + ":";
							newEndpoints.add(formatedEndpoint);
						}
					}
				}
			}
		}

		// Look for unchanged endpoints in the original set and the new set.
		// Any unchanged in both need to be removed.
		LinkedList<String> commonEndpoints = new LinkedList<String>();
		// Matches are collected first and removed afterwards, because removing from a HashSet
		// while iterating over it throws ConcurrentModificationException.
		for(String endpoint : mOriginalEndpoints)
		{
			if(newEndpoints.contains(endpoint))
			{
				commonEndpoints.add(endpoint);
			}
		}
		for(String commonEndpoint : commonEndpoints)
		{
			// This changes mOriginalEndpoints in place. Afterwards it holds only the endpoints the
			// user removed or changed, and those become the exclude list.
			mOriginalEndpoints.remove(commonEndpoint);
			newEndpoints.remove(commonEndpoint);
		}

		// Create the final exclude list for the V3ContactEdit object from whatever is left at
		// this point.
		String [] excludeEndpoints = null;
		if(mOriginalEndpoints != null && mOriginalEndpoints.size() > 0)
		{
			excludeEndpoints = new String[mOriginalEndpoints.size()];
			int index = 0;
			for(String endpoint : mOriginalEndpoints)
			{
				String [] parts = endpoint.split(":");
				// Excludes are sent as "scheme:value" without the type. For example,
				// "tel:5551234:home" becomes "tel:5551234".
				excludeEndpoints[index] = parts[0] + ":" + parts[1];
				index++;
			}
		}

		// Create the final include list for the V3ContactEdit object from whatever is left at
		// this point.
		IncludeEndpoint [] includeEndpoints = null;
		// Only new or changed endpoints are left here, so an unchanged contact sends neither list.
		if(newEndpoints.size() > 0)
		{
			includeEndpoints = new IncludeEndpoint[newEndpoints.size()];
			int index = 0;
			for(String endpoint : newEndpoints)
			{
				String [] parts = endpoint.split(":");
				includeEndpoints[index] = new IncludeEndpoint(
						parts[0] + ":" + parts[1],
								(parts.length > 2 ? parts[2] : null));
				index++;
			}
		}

		// Create the V3ContactEdit.
		V3ContactEdit edit = new V3ContactEdit();
		edit.setId(mId);
		if(newName != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("name", newName);
			edit.setAttributes(attributes);
		}
		if(excludeEndpoints != null)
		{
			edit.setExcludeEndpoints(excludeEndpoints);
		}
		if(includeEndpoints != null)
		{
			edit.setIncludeEndpoints(includeEndpoints);
		}

		// The returned flag only says whether the edit was posted. ContactUpdater then waits for
		// the sync jobs and a refetch separately.
		RequestStatus status = Elterix.sSyncController.postV3ContactEdit(edit);
		return status.isSuccessful();
	}

	/**
	 * Async task to asynchronously download the contact information to allow it
	 * to be edited by the user. Worker thread allows us to show a
	 * 'loading' graphic while the download runs.
	 */
	private class ContactDownloader extends AsyncTask<String, Object, V3Contact> {

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(V3Contact result)
		{
			showContact(result);
		}

		/**
		 * @see android.os.AsyncTask#doInBackground(Params...)
		 */
		@Override
		protected V3Contact doInBackground(String... params) {

			String guid = null;
			if(params != null && params.length > 0)
			{
				guid = params[0];
			}

			// With no id the result is null, and showContact then shows the download error page.
			return (guid != null ? Elterix.sSyncController.getV3Contact(guid) : null);
		}

	}

	/**
	 * Async task to asynchronously save the contact updates and wait for a
	 * refresh from the server while showing 'loading' graphics.
	 */
	private class ContactUpdater extends AsyncTask<String, Object, Integer> {

		/**
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			// Show the loading screen and hide the edit layout.
			View loadingLayout = findViewById(R.id.loading_layout);
			if(loadingLayout != null)
			{
				TextView loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
				if(loadingText != null)
				{
					loadingText.setText(R.string.edit_contact_saving_changes);
				}
				loadingLayout.setVisibility(View.VISIBLE);
			}
			View editLayout = findViewById(R.id.edit_contact_layout);
			if(editLayout != null)
			{
				editLayout.setVisibility(View.GONE);
			}
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			// -1 is the success marker and closes the activity. Any other value is a string
			// resource id for the error page.
			if(result != -1)
			{
				showError(result, R.string.generic_finish);
			}
			else
			{
				finish();
			}
		}

		/**
		 * @see android.os.AsyncTask#doInBackground(Params...)
		 */
		@Override
		protected Integer doInBackground(String... params)
		{
			// Every path below reassigns result, so 0 is never returned.
			Integer result = 0;

			// Save things away.
			boolean success = saveEdits();

			// Get current time.
			Calendar cal = Calendar.getInstance();
			long startTime = cal.getTimeInMillis();

			// Wait for the update to finish.
			if(success)
			{
				boolean waiting = true;
				while(waiting)
				{
					try {
						// A failure while polling counts as still waiting, so it only ends through
						// the time limit.
						waiting = Elterix.sSyncController.hasRunningOrImmediatelyPendingJobs();
					}
					catch (Exception e) {
						waiting = true;
					}

					if(waiting)
					{
						// Give up after a minute of waiting.
						long currentTime = Calendar.getInstance().getTimeInMillis();
						// 60*1000 = 60000 ms since the save finished. After that, the wait is
						// reported as a timeout.
						if(currentTime - startTime > 60*1000)
						{
							waiting = false;
							success = false;
						}
						else
						{
							try
							{
								// The job state is polled every 2000 ms, so there are about 30
								// checks before the time limit.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								// An interrupt stops the wait and is reported the same way as a
								// timeout.
								waiting = false;
								success = false;
							}
						}
					}
				}

				// Fetch the updated contacts and wait for the fetch to finish.
				if(success)
				{
					// The permit count starts at zero, so tryAcquire blocks until the sync
					// controller releases the semaphore when the fetch ends.
					Semaphore lock = new Semaphore(0);
					Elterix.sSyncController.fetchContactUpdatesAsyncNotifyWhenFinished(lock);
					try
					{
						// Wait up to 60 seconds for the fetch.
						if(!lock.tryAcquire(60, TimeUnit.SECONDS))
						{
							result = R.string.edit_contact_error_could_not_download_updates;
						}
						else if(!Elterix.sSyncController.getLastContactFetchSuccessful())
						{
							result = R.string.edit_contact_error_could_not_download_updates;
						}
						else
						{
							result = -1;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						result = R.string.edit_contact_error_could_not_download_updates;
					}
				}
				else
				{
					// Reached when the job wait timed out or was interrupted.
					result = R.string.edit_contact_error_timeout_waiting_for_edits;
				}
			}
			else
			{
				// Reached when the edit post itself failed, and then no waiting is done.
				result = R.string.edit_contact_error_could_not_save;
			}

			return result;
		}

	}
}
