package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cursor adapter that searches through LocalDataHelper and binds its own
 * row layout instead of the default SimpleCursorAdapter one.
 */
public class EfficientContactAdatper extends SimpleCursorAdapter {

	/**
	 * Child views are found once in newView and stored as the row tag for reuse in bindView.
	 */
	public static class ViewHolder {
		/** The text. */
		TextView text;

		/** The title. */
		TextView title;

		/** The image. */
		ImageView image;
		
		ImageView phoneImage;
		ImageView emailImage;

		/** The guid. */
		String guid;
	}

	

	public LayoutInflater mInflater;
	

	/** The from data. */
	private static final String[] from = { "guid", "name", "title", "email", "phone" };
	private boolean mShowEndPointIndicator;


	private Activity mContext;

	private Pattern mQueryPattern;
	/**
	 * Matches only empty text, so with no query nothing is highlighted.
	 */
	private Pattern mEmptyPattern = Pattern.compile("^$");
	/**
	 * A single span built from the highlight colour, reused for every highlight.
	 */
	private BackgroundColorSpan mBackgroundColorSpan;

	private static final String EMPTY_STRING = "";

	public ElterixCloudPooledImageLoader imageLoader;
	
	/**
	 * Instantiates a new efficient contact adapter.
	 * 
	 * @param context
	 *            the context
	 * @param id
	 *            the row layout id
	 * @param c
	 *            the cursor
	 * @param to
	 *            the target view ids
	 */
	public EfficientContactAdatper(Activity context, int id, Cursor c, int[] to,boolean showEndPointIndicators) {
		super(context, id, c, from, to);
		mShowEndPointIndicator = showEndPointIndicators;
		mInflater = context.getLayoutInflater();
		mContext = context;
		imageLoader= ElterixCloudPooledImageLoader.getInstance(mContext);
		
		int color = context.getResources().getColor(R.color.elterix_highlight);
		this.mBackgroundColorSpan = new BackgroundColorSpan(color);
	}

	/**
	 *
	 * Change the string to match for the highlight. The first match at the
	 * start of a word is highlighted, ignoring case.
	 */
	public void changeSearchQuery(CharSequence constraint) {
		if (constraint != null && constraint.length() > 0) {
			// The query is matched literally, case-insensitively, and only at a word start. For
			// example, "an" matches "Dan Anders" at 4..6.
			mQueryPattern = Pattern.compile("\\b" + Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE);
		} else {
			mQueryPattern = mEmptyPattern;
		}
	}
	
	public void onClose() {
		// Drops the activity reference.
		mContext = null;
	}

	@Override
	protected synchronized void onContentChanged() {    
	    super.onContentChanged();
	}
	
	/**
	 * This is the meat of this adapter. Where the view is actually assembled and
	 * the data for it bound. This method gets called once for each row that is
	 * required.
	 * 
	 * @see android.widget.SimpleCursorAdapter#bindView(android.view.View,
	 *      android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Get the view holder out of the tag
		ViewHolder holder = (ViewHolder) view.getTag();

		// get the contact dto
		ContactDTO contact = ContactDTO.fromCursor(cursor);

		// Change the main title.
		String name = contact.getName();
		
		// Plain text and end truncation are set first so a recycled row loses any earlier highlight
		// and start truncation when this name has no match.
		holder.text.setText(name, TextView.BufferType.SPANNABLE);
		holder.text.setEllipsize(TextUtils.TruncateAt.END);
		
		// The pattern is null until changeSearchQuery first runs; the name then stays plain.
		if(name == null || mQueryPattern == null){
		}else{
			Matcher matcher =  mQueryPattern.matcher(name);

			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();

				// choose the right highlight
				Spannable wordToSpan = createSpannable(name, start, end);

				holder.text.setText(wordToSpan);
				
				int nameLength = name.length();
				// For example, a 10-character name gives 5; a match at 6..9 ellipsizes at the
				// start so the matched tail stays visible.
				nameLength = nameLength / 2;

				if (start > nameLength && end > nameLength) {
					//match lies in the second half, so keep the end visible
					holder.text.setEllipsize( TextUtils.TruncateAt.START  );
				} else {
					holder.text.setEllipsize( TextUtils.TruncateAt.END  );
				}

			}	
		}
		
		getFirstMatchingInfoWithSpannable(contact, holder.title);
		holder.guid = contact.getGuid();

		int numberOfPhone = 0;
		int numberOfEmails = 0; 
		
		if(contact.getPhoneNumbers() == null){
			numberOfPhone = 0;
		}else{
			numberOfPhone = contact.getPhoneNumbers().size();
		}

		if(contact.getEmails() == null){
			numberOfEmails = 0;
		}else{
			numberOfEmails = contact.getEmails().size();
		}
		
		if(numberOfPhone > 0){
			holder.phoneImage.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the icon's space so row content stays aligned.
			holder.phoneImage.setVisibility(View.INVISIBLE);
		}
		
		if(numberOfEmails > 0){
			holder.emailImage.setVisibility(View.VISIBLE);
		}else{
			holder.emailImage.setVisibility(View.INVISIBLE);
		}
		
		// Tag the image view with the contact
		holder.image.setTag(R.id.SearchableContact, contact);
		
		imageLoader.displayImageByContactId(contact.getGuid(), holder.image, false, false);
	}

	/**
	 *
	 * Creates a blank row layout with its view holder; bindView then fills
	 * in the data for each row.
	 * 
	 * @see android.widget.SimpleCursorAdapter#newView(android.content.Context,
	 *      android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// A null parent means the root element's layout_ attributes are not applied.
		View rowView = mInflater.inflate(R.layout.result, null);

		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) rowView.findViewById(R.id.text);
		holder.title = (TextView) rowView.findViewById(R.id.title);

		holder.image = (ImageView) rowView.findViewById(R.id.image);
		
		holder.phoneImage = (ImageView) rowView.findViewById(R.id.phoneImage);
		holder.emailImage = (ImageView) rowView.findViewById(R.id.emailImage);
		
		// Applied once per inflated row; recycled rows keep it.
		if(!mShowEndPointIndicator){
			LinearLayout endPointIndicatorsLinearLayout = (LinearLayout) rowView.findViewById(R.id.endpoints_indicator);
			endPointIndicatorsLinearLayout.setVisibility(View.INVISIBLE);
		}
		
		rowView.setTag(holder);

		return rowView;
	}

	/**
	 *
	 * Shows the first email or title that matches the query, highlighted;
	 * otherwise falls back to the first email or the title.
	 */
	private void getFirstMatchingInfoWithSpannable(ContactDTO contact, TextView firstMatchedView)
	{
		boolean hasEmail = contact.getEmails() != null && contact.getEmails().size() > 0;
		String title = contact.getTitle();
		String firstMatch = null;

		int matchStart = 0, matchEnd = 0;

		if (mQueryPattern != null) {
			// The first matching email wins; the title is checked only if no email matched. Phone
			// numbers are never searched here.
			if (hasEmail) {
				List<String> emails = contact.getEmails();
				for (int i=0; i<emails.size(); i++) {
					String email = emails.get(i);
					Matcher matcher = mQueryPattern.matcher(email);

					if (matcher.find()) {
						matchStart = matcher.start();
						matchEnd = matcher.end();

						firstMatch = email;
						Spannable wordToSpan = createSpannable(email, matchStart, matchEnd);
						firstMatchedView.setText(wordToSpan);

						break;
					}
				}
			}
			if (title != null && firstMatch == null) {
				Matcher matcher = mQueryPattern.matcher(title);

				if (matcher.find()) {
					matchStart = matcher.start();
					matchEnd = matcher.end();

					firstMatch = title;
					Spannable wordToSpan = createSpannable(title, matchStart, matchEnd);
					firstMatchedView.setText(wordToSpan);
				}
			}
		}

		if (firstMatch != null) {
			//See how far in we are if we start to chop off the letters 
			//with ellipse.
			int matchLength = firstMatch.length();
			matchLength = matchLength / 2;

			if (matchStart > matchLength && matchEnd > matchLength) {
				//match lies in the second half, so keep the end visible
				firstMatchedView.setEllipsize( TextUtils.TruncateAt.START  );
			} else {
				firstMatchedView.setEllipsize( TextUtils.TruncateAt.END  );
			}
		} else {
			// With no match, the first email is preferred over the title; the empty string clears
			// text from a recycled row.
			if (hasEmail) {
				String email = contact.getEmails().get(0);
				firstMatchedView.setText(email);
			} else if (title != null) {
				firstMatchedView.setText(title);
			} else {
				firstMatchedView.setText(EMPTY_STRING);
			}
			
			firstMatchedView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 *
	 * Create the spannable strings for highlighting
	 * @param wordToSpanned the text to highlight in
	 * @param start start of the highlight
	 * @param end end of the highlight
	 * @return the highlighted text
	 */
	private Spannable createSpannable(String wordToSpanned, int start, int end) {
		Spannable wordToSpan = new SpannableString(wordToSpanned);

		// The span needs 0 <= start <= end <= length of the text.
		wordToSpan.setSpan(this.mBackgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return wordToSpan;
	}

	/**
	 * 
	 * @see android.widget.FilterQueryProvider#runQuery(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// The pattern is updated before the query, so rows bound from the new cursor highlight the
		// new constraint.
		changeSearchQuery(constraint);
		Cursor cr = null;
		if (getFilterQueryProvider() != null) {
			cr = getFilterQueryProvider().runQuery(constraint);
		} else {
			if(constraint == null ){
				constraint = "*"; //wildcard query when no search string is set
			}
			
			cr = LocalDataHelper.searchAndManageContactData(mContext, null, constraint.toString(), "200",null);
		}

		return cr;
	}
}
