package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.social.api.facebook.util.StringUtils;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds contact rows from a cursor, highlights the first query match in the name and detail line,
 * and pauses image loading while the list flings.
 */
public class EfficientContactAdapter extends SimpleCursorAdapter implements AbsListView.OnScrollListener {

	/**
	 * Child views are looked up once in newView and kept as the row's tag, so bindView avoids
	 * repeated findViewById calls on recycled rows.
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
	 * Matches only an empty string, so a non-empty name or email gets no highlight when there is
	 * no query.
	 */
	private Pattern mEmptyPattern = Pattern.compile("^$");
	/**
	 * Created once from the highlight colour and reused for every row's highlight.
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
	public EfficientContactAdapter(Activity context,Handler handler, int id, Cursor c, int[] to, boolean showEndPointIndicator) {
		super(context, id, c, from, to);
		mShowEndPointIndicator = showEndPointIndicator;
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
			// The query is matched literally and only at a word start. For example, "jo" matches
			// "Mary Jones" at 5..7 but not "Bojo".
			mQueryPattern = Pattern.compile("\\b" + Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE);
		} else {
			mQueryPattern = mEmptyPattern;
		}
		// The raw text is kept for the digits-only phone comparison, which does not use the
		// pattern.
		currentSearchString = constraint;
	}
	
	public void onClose() {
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
		
		// Plain text and end truncation are set first so a recycled row does not keep an earlier
		// contact's highlight or start truncation when this name has no match.
		holder.text.setText(name, TextView.BufferType.SPANNABLE);
		holder.text.setEllipsize(TextUtils.TruncateAt.END);
		
		// The pattern stays null until changeSearchQuery first runs; until then names show without
		// a highlight.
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
				// Integer half of the length. For example, a 21-character name gives 10, so a
				// match at 12..15 ellipsizes at the start and a match at 8..12 at the end.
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
			// INVISIBLE keeps the icon's space, so the other row content does not shift.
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
		// With a null parent, the layout_ attributes on the row layout's root are not applied.
		View rowView = mInflater.inflate(R.layout.result, null);

		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) rowView.findViewById(R.id.text);
		holder.title = (TextView) rowView.findViewById(R.id.title);

		holder.image = (ImageView) rowView.findViewById(R.id.image);
		
		holder.phoneImage = (ImageView) rowView.findViewById(R.id.phoneImage);
		holder.emailImage = (ImageView) rowView.findViewById(R.id.emailImage);
		
		// Applied once per inflated row; recycled rows keep this visibility.
		if(!mShowEndPointIndicator){
			LinearLayout endPointIndicatorsLinearLayout = (LinearLayout) rowView.findViewById(R.id.endpoints_indicator);
			endPointIndicatorsLinearLayout.setVisibility(View.INVISIBLE);
		}
		
		rowView.setTag(holder);

		return rowView;
	}

	/**
	 *
	 * Shows the first email, title or phone number that matches the query,
	 * highlighted where possible; otherwise falls back to the first email or
	 * the title.
	 */
	private void getFirstMatchingInfoWithSpannable(ContactDTO contact, TextView firstMatchedView)
	{
		boolean hasEmail = contact.getEmails() != null && contact.getEmails().size() > 0;
		boolean hasPhone = contact.getPhoneNumbers() != null && contact.getPhoneNumbers().size() > 0;
		
		String title = contact.getTitle();
		String firstMatch = null;

		int matchStart = 0, matchEnd = 0;

		if (mQueryPattern != null) {
			// Emails are tried first, then the title, then phones; the first match wins and stops
			// the search.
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
			// The title is tried only when no email matched.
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
			
			//phone numbers are compared with everything but their digits stripped
			if(hasPhone && firstMatch == null && currentSearchString != null && currentSearchString.length() > 0){
				List<HashMap<String,String>> phones = contact.getPhoneNumbers();
				for (int i=0; i<phones.size(); i++) {
					String phone = phones.get(i).get("number");
					String justNumeric = StringUtils.getOnlyNumerics(phone);
					
					// The query is compared raw against the digits. For example, "555" matches
					// "(555) 123-4567", but "555-1" never matches because of the hyphen.
					if(justNumeric.contains(currentSearchString)){
						firstMatch = phone;
						
						// Zero indices give no highlight and select END ellipsizing below.
						matchStart = 0;
						matchEnd = 0;
						
						firstMatchedView.setText(phone);
						
						break;
					}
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
			// text left from a recycled row.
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

		// The span must satisfy 0 <= start <= end <= length of the text.
		wordToSpan.setSpan(this.mBackgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return wordToSpan;
	}

	/**
	 * 
	 * @see android.widget.FilterQueryProvider#runQuery(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// The pattern is set on the filter thread before the query runs, so bindView highlights
		// against the new constraint.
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
    
    /**
     * A null or empty value disables phone matching.
     */
    private CharSequence currentSearchString;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pause image loading while the list is flinging
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			this.imageLoader.pause();
		}
		else
		{
			this.imageLoader.resume();
		}
	}
	
	/**
	 * Required by OnScrollListener; no per-scroll work is done.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}
}
