/*
 * Lets the user build a recipient list for an outgoing share or email, then hands the message to
 * an app the user picks. onCreate reads recipients, subject, text, stream and type from the
 * launching intent, or takes one address from a mailto: URI, and resolves each address to a local
 * contact through addSmtpAddress. Selected recipients live in mAddressees, keyed by address.
 * addAddressee and removeAddressee keep the avatar strip in step with that map and then call
 * updateSelectedContactsView and refreshListAdapter. refreshListAdapter hands a snapshot to a
 * ContactLoadingAsyncTask, which runs either a text search or an address-based suggestion lookup
 * off the UI thread and then installs a MultiComposeContactAdapter whose rows add contacts as TO
 * or CC through ToCcHelper.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.multicompose.ActivityChooserDialog;
import com.elterix.contacts.android.activities.multicompose.Addressee;
import com.elterix.contacts.android.activities.multicompose.AddresseeDialog;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.FormatUtils;
import com.elterix.contacts.android.util.IntentUtil;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;
import com.elterix.contacts.android.views.KeyboardAwareLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All recipient state is read and written on the UI thread; the background load receives a copied
 * list of the selection and its result is applied in onPostExecute.
 */
public class MultiComposeActivity extends Activity {

    /**
     * Maps contact GUIDs to the index of the email address to show for them
     */
    private final HashMap<String, Integer> mGuidToEmailIndexMap = new HashMap<String, Integer>();
    
    /**
     * Hash of addressees currently selected for this multi-compose session
     */
    private final HashMap<String, Addressee> mAddressees = new HashMap<String, Addressee>();
    
    /**
     * Subject of the share/email
     */
    private String mSubject = null;
    
    /**
     * Body text of the share/email
     */
    private String mBodyText = null;
    
    /**
     * Uri to a binary stream to send in the share/email
     */
    private Uri mStreamToSendUri = null;
    
    /**
     * Mime type of the share/email
     */
    private String mMimeType = null;
    
    /**
     * Its text chooses between search and suggestion mode in refreshListAdapter and decides the
     * list header; it is null until onCreate finds it, so the early recipient adds in onCreate run
     * with no query.
     */
    private EditText mSearchBox = null;
    
    /**
     * Attached only between onResume and onPause, so text changes while paused start no load;
     * clearSearchBox can also detach it around a programmatic clear.
     */
    private TextWatcher mSearchTextWatcher = null;
    
    /**
     * Image Loading Library
     */
    private ElterixCloudPooledImageLoader mImageLoader = null;
    
    /**
     * The root layout for soft keyboard visibility detection
     */
    private KeyboardAwareLinearLayout mRootLayout = null;
    
    /**
     * The most recently started load; refreshListAdapter cancels it before starting another, so
     * only the newest task reaches onPostExecute.
     */
    private ContactLoadingAsyncTask mContactLoadingAsyncTask = null;
    
    /**
     * The number of active loading tasks
     */
    private int mLoadingCount = 0;
    
    /**
     * True while the user drags the list; updateSelectedContactsView returns without doing
     * anything then, and the scroll listener calls it again once dragging stops.
     */
    private boolean mListScrolling = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multi_compose);

        mImageLoader = ElterixCloudPooledImageLoader.getInstance(this);
        
      	String[] toRecipients = null;
      	String[] ccRecipients = null;
      	String[] bccRecipients = null;
      	Intent intent = getIntent();
        if(intent != null) {
	    	Bundle extras = intent.getExtras();
	    	if(extras != null) {
	    		toRecipients = extras.getStringArray(Intent.EXTRA_EMAIL);
	    		ccRecipients = extras.getStringArray(Intent.EXTRA_CC);
	    		bccRecipients = extras.getStringArray(Intent.EXTRA_BCC);
	    		mSubject = extras.getString(Intent.EXTRA_SUBJECT);
	    		mBodyText = extras.getString(Intent.EXTRA_TEXT);
	    		mStreamToSendUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
	    		mMimeType = intent.getType();
	    	} else {
	    		// Can receive mailto: intent
	    		Uri data = intent.getData();
	    		if(data != null && data.getScheme() != null) {
		    		// Appending the colon lets the scheme be compared in its URI form, e.g. scheme
		    		// "mailto" becomes "mailto:".
		    		String scheme = data.getScheme() + ":";
		            if (scheme.equals("mailto:")) {
		            	String emails = data.toString();
		                // MailTo.parse takes the whole URI text; only its to part is used, and it
		                // becomes a one-element TO array.
		                String to = MailTo.parse(emails).getTo();
		                if(to != null) {
		                	toRecipients = new String[]{to};
		                }
		            }
	    		}
	    	}
        }
        
        // Append the signature to the body text
        mBodyText = (mBodyText != null? mBodyText: "") + "\n\n" + getString(R.string.multicompose_signature);
        
        // Add the initial recipients
        if(toRecipients != null && toRecipients.length > 0) {
			// Each address is looked up as a local contact. An address without a matching contact
			// is not added, but it still triggers a strip update and a list reload. mSearchBox and
			// mRootLayout are still null here, so these refreshes run with no query and treat the
			// keyboard as hidden.
			for(String recipient : toRecipients) {
				addSmtpAddress(recipient, Addressee.Type.TO);
			}
		}

        // Because mAddressees is keyed by address, an address given under several types keeps the
        // type of its last addition.
        if(ccRecipients != null && ccRecipients.length > 0) {
			for(String recipient : ccRecipients) {
				addSmtpAddress(recipient, Addressee.Type.CC);
			}
		}

        if(bccRecipients != null && bccRecipients.length > 0) {
			for(String recipient : bccRecipients) {
				addSmtpAddress(recipient, Addressee.Type.BCC);
			}
		}
        
        // Force an update if there were no contacts on initial load
        if(mAddressees.size() == 0) {
        	// If no recipient was added, this makes sure the strip is hidden and a first list load
        	// starts; with no query and no selection it runs the plain search.
        	updateSelectedContactsView();
        	refreshListAdapter();
        }
        
        // Keyboard visibility changes re-run updateSelectedContactsView, which hides the selection
        // strip while the keyboard is shown.
        mRootLayout = (KeyboardAwareLinearLayout) findViewById(R.id.multi_compose_root_layout);
        if(mRootLayout != null) {
        	mRootLayout.addSoftKeyboardVisibleChangedListener(new KeyboardAwareLinearLayout.SoftKeyboardVisibleChangedListener() {
				@Override
				public void OnSoftKeyboardVisibleChanged(boolean bVisible) {
					updateSelectedContactsView();
				}
			});
        }
        
        // Only onTextChanged acts: while attached, each edit cancels the running load and starts a
        // new one with the current text.
        mSearchTextWatcher = new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshListAdapter();
		    }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
		
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};

		// Look at the Searchbox
        mSearchBox = (EditText) findViewById(R.id.multi_compose_search_box);
        if(mSearchBox != null) {
        	// The hint embeds the user's contact count, formatted through FormatUtils.
        	mSearchBox.setHint(String.format("Search %s contacts", FormatUtils.numberFormat(AppInfo.getUserContactCount())));
        }
        
        // Handle the "Next" button
        View nextButton = findViewById(R.id.navigation_bar_next);
        if(nextButton != null) {
        	nextButton.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
        			// Compose out to the app chooser
        			final Intent msg = new Intent(Intent.ACTION_SEND);
        			
        			// Without an incoming type, the send intent uses a wildcard type so that it is
        			// not limited to one kind of content.
        			if( mMimeType != null ) {
        				msg.setType(mMimeType);
        			} else {
        				msg.setType("*/*");
        			}
        			
        			// mailToList joins only the TO addresses. recipientCount puts a comma before
        			// each address after the first, e.g. a, b and c give "a,b,c".
        			StringBuffer mailToList = new StringBuffer();
        			int recipientCount = 0;
        			
        			if(mAddressees.size() > 0) {
        				// Lists for each addressee type
        				final LinkedList<String> toRecipients = new LinkedList<String>();
        				final LinkedList<String> ccRecipients = new LinkedList<String>();
        				final LinkedList<String> bccRecipients = new LinkedList<String>();
		            	// Recipient order inside each list follows the HashMap's iteration order,
		            	// not the order in which recipients were selected.
		            	for(Addressee addressee : mAddressees.values()) {
		            		switch(addressee.getAddresseeType()) {
		            			case TO:
		            				if(++recipientCount > 1) {
		            					mailToList.append(",");
		            				}
		            				mailToList.append(addressee.getSmtpAddress());
		            				toRecipients.add(addressee.getSmtpAddress());
		            				break;
		            			case CC:
		            				ccRecipients.add(addressee.getSmtpAddress());
		            				break;
		            			case BCC:
		            				bccRecipients.add(addressee.getSmtpAddress());
		            				break;
		            			default:
		            				break;
		            		}
		            	}
		            	
		            	// Each extra is added only when its list is non-empty, so the receiving
		            	// app never gets an empty recipient array.
		            	if(toRecipients.size() > 0) {
		            		final String[] toRecipientArray = new String[toRecipients.size()];
		            		toRecipients.toArray(toRecipientArray);
		            		msg.putExtra(Intent.EXTRA_EMAIL, toRecipientArray);
		            	}
		            	
		            	if(ccRecipients.size() > 0) {
		            		final String[] ccRecipientArray = new String[ccRecipients.size()];
		            		ccRecipients.toArray(ccRecipientArray);
		            		msg.putExtra(Intent.EXTRA_CC, ccRecipientArray);
		            	}
		            	
		            	if(bccRecipients.size() > 0) {
		            		final String[] bccRecipientsArray = new String[bccRecipients.size()];
		            		bccRecipients.toArray(bccRecipientsArray);
		            		msg.putExtra(Intent.EXTRA_BCC, bccRecipientsArray);
		            	}
		    		}
        			
        			// Create a mailto intent for the TO recipients, used to intersect the chooser results
        			final Intent msgSendTo = IntentUtil.createSendToEmailIntent(mailToList.toString());
        			
        			// Add other intent extras
		            if( mSubject != null )
		            	msg.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		            if( mBodyText != null )
		            	msg.putExtra(Intent.EXTRA_TEXT, mBodyText);
		            if( mStreamToSendUri != null )
		            	msg.putExtra(Intent.EXTRA_STREAM, mStreamToSendUri);
		            
		            // Both the send intent and the mailto intent go to the chooser's list creator,
		            // while the send intent is the one the dialog holds for launching.
		            final List<Intent> intersectingIntents = new ArrayList<Intent>();
		            intersectingIntents.add(msg);
		            intersectingIntents.add(msgSendTo);
		            final ActivityChooserDialog.ResolverListCreator listCreatorIntersect = new ActivityChooserDialog.ResolverListCreator(intersectingIntents, 1);
		            
		            // Populate exclusion list
		            final HashSet<String> excludeList = new HashSet<String>();
		            // Keeps this activity out of the choices offered by the dialog.
		            excludeList.add(MultiComposeActivity.class.getName());
		            
		            // Display the share dialog
		            final ActivityChooserDialog dialog = new ActivityChooserDialog(MultiComposeActivity.this, msg, listCreatorIntersect, excludeList, MultiComposeActivity.this.getPackageManager());
		            
		            // Defer processing the dialog close
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
		            		// The listener runs for both a pick and a cancel. Only a non-cancelled
		            		// dialog with a resolved activity launches it, and the activity
		            		// finishes only in that case, so cancelling returns the user to the
		            		// recipient list.
		            		final ActivityChooserDialog activityChooserDialog = (ActivityChooserDialog) dialog;
		            		if(!activityChooserDialog.isCanceled()) {
		            			ResolveInfo info = activityChooserDialog.getResult();
			            		if(info != null) {
			            			ActivityInfo activity = info.activityInfo;
				            		// The dialog's intent is pointed at the chosen component, and
				            		// the received type is set again when there was one.
				            		Intent intent = activityChooserDialog.getIntent();
				            		intent.setClassName(activity.packageName, activity.name);
				            		if( mMimeType != null ) {
				                		intent.setType(mMimeType);
				                	}
				            		startActivity(intent);
				            		finish();
			            		}
		            		}
		            	}
		            });
					
					dialog.show();
				}
			});
        }
        
        ListView list = (ListView)findViewById(R.id.multi_compose_list);
        if(list != null ){
        	list.setOnScrollListener(new AbsListView.OnScrollListener() {
				
        		@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// A touch drag hides the keyboard and freezes strip updates; any other state,
					// such as fling or idle, unfreezes them and refreshes the strip.
					if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
						// If we're touch scrolling, don't want the keyboard visible
						collapseKeyboard();
						mListScrolling = true;
					} else {
						mListScrolling = false;
						updateSelectedContactsView();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Do nothing
				}
			});
            
        }
        
        Button cancelButton = (Button) findViewById(R.id.multi_compose_cancel_loading_button);
        if(cancelButton != null) {
        	cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mContactLoadingAsyncTask != null) {
						// Cancelling still runs onCancelled, which lowers mLoadingCount and restores
						// the list header.
						mContactLoadingAsyncTask.cancel(true);
						// Clearing the field means the next refreshListAdapter does not cancel
						// this task a second time.
						mContactLoadingAsyncTask = null;
					}
				}
				
			});
        }
        
        TextView goBackText = (TextView) findViewById(R.id.multi_compose_no_results_go_back);
        if(goBackText != null) {
        	goBackText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Emptying the box fires the text watcher when it is attached, which reloads
					// the list without a query.
					if(mSearchBox != null) {
						mSearchBox.setText("");
					}
				}
			});
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Pairs with onPause so that the watcher is attached only while the activity is in the
    	// foreground.
    	if(mSearchBox != null) {
    		mSearchBox.addTextChangedListener(mSearchTextWatcher);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Removing the watcher here keeps text restored or changed while paused from starting
    	// loads.
    	if(mSearchBox != null) {
    		mSearchBox.removeTextChangedListener(mSearchTextWatcher);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates the about menu; item handling is delegated in onOptionsItemSelected.
    	MenuInflater inflater = new MenuInflater(this);
    	inflater.inflate(R.menu.about_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
         // UIUtils gets the first chance at the item; the framework default runs only when it
         // returns false.
         return UIUtils.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds an addressee only when the local lookup for this single address yields a contact. The
     * cursor is closed even if fromCursor throws.
     */
    private void addSmtpAddress(String smtpAddress, Addressee.Type type) {
		ContactDTO contact = null;
		Addressee addressee = null;
		Cursor contactCursor = LocalDataHelper.getContactListBySmtpAddress(MultiComposeActivity.this, new String[]{smtpAddress});
		if(contactCursor != null) {
			try {
				contact = ContactDTO.fromCursor(contactCursor);
			} finally {
				contactCursor.close();
			}
		}
		
		if(contact != null) {
			addressee = new Addressee(contact, smtpAddress);
			addressee.setAddresseeType(type);
		}
		
		// If the addressee is valid, add it to the addressees store
		if(addressee != null) {
			addAddressee(addressee);
		} else {
			// An address with no contact adds nothing, but the strip and list are still refreshed.
			updateSelectedContactsView();
			refreshListAdapter();
		}
    }
    
    /**
     * The key is the addressee's chosen address, so adding an address that is already a key
     * replaces that map entry.
     */
    private void addAddressee(Addressee addressee) {
		mAddressees.put(addressee.getSmtpAddress(), addressee);
		
		// Add an image view
		LinearLayout multiContactLayout = (LinearLayout) findViewById(R.id.multi_compose_multiple_contacts_layout);
		if(multiContactLayout != null) {
			// Inflated with attachToRoot false so the strip supplies layout parameters, while the
			// view is added explicitly further down.
			View addresseeView = getLayoutInflater().inflate(R.layout.multi_compose_display_image, multiContactLayout, false);
			// The addressee is stored as the tag so the click handler and removeAddressee can find
			// it by object identity.
			addresseeView.setTag(addressee);
			
			ImageView imageView = (ImageView) addresseeView.findViewById(R.id.multi_compose_display_image);
			if(imageView != null) {
				// The avatar is loaded by contact GUID, not by the chosen address.
				mImageLoader.displayImageByContactId(addressee.getContactGuid(), imageView, false, false);
			}
			
			// Handle a "click" to display the addressee dialog
			addresseeView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// The dialog reports its outcome only on dismiss, so all updates happen in the
					// dismiss listener.
					final Addressee addressee = (Addressee)v.getTag();
					if(addressee != null) {
						AddresseeDialog dialog = new AddresseeDialog(v.getContext(), addressee);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								AddresseeDialog addresseeDialog = (AddresseeDialog)dialog;
								if(addresseeDialog != null) {
									Addressee addressee = addresseeDialog.getAddressee();
									switch(addresseeDialog.getResult()) {
										// Removal drops both the map entry and the avatar view,
										// then refreshes.
										case AddresseeRemoved:
											removeAddressee(addressee);
											break;
										case AddressChanged:
											updateSelectedContactsView();
											
											// Update the addressee
											String oldKey = getAddresseeKey(addressee);
											if(oldKey != null && !oldKey.equals(addressee.getSmtpAddress())) {
												mAddressees.remove(oldKey);
												mAddressees.put(addressee.getSmtpAddress(), addressee);
											}
											
											refreshListAdapter();
											break;
										default:
											// None
											break;
									}
								}
							}
						});
						dialog.show();
					}
				}
			});
			
			multiContactLayout.addView(addresseeView);
		}
		
		// Clear the search box
		clearSearchBox(false);
		// The search box was just cleared with its watcher detached, so no load started; the
		// refreshListAdapter call below starts one.
		collapseKeyboard();
		
		// Refresh the selected contacts
		updateSelectedContactsView();
		refreshListAdapter();
	}
    
    /**
     * Returns null when none of the contact's emails is a key mapped to this exact instance; an
     * equal but different Addressee object does not match.
     */
    private String getAddresseeKey(Addressee addressee) {
    	/* 
    	 * Walks through the contact's email address to find the matching key in the hash.
    	 * The contact retains a view of all contact information, so we have to walk
    	 * the collection until we find the correct object match.
    	 */
		String key = null;
		List<String> emails = addressee.getContact().getEmails();
		for(String email : emails) {
			if(mAddressees.containsKey(email) && mAddressees.get(email) == addressee) {
				key = email;
				break;
			}
		}
		
		return key;
    }
    
    private void removeAddressee(Addressee addressee) { 
    	//Remove addressee from the list
    	String smtpAddress = addressee.getSmtpAddress();
		// Tries the current address first, then falls back to the identity search, which covers an
		// addressee whose address changed after it was stored.
		if(mAddressees.containsKey(smtpAddress)) {
			mAddressees.remove(smtpAddress);
		} else {
			String key = getAddresseeKey(addressee);
			if(key != null) {
				mAddressees.remove(key);
			}
		}
		
		//Remove addressee image
		LinearLayout multiContactLayout = (LinearLayout) findViewById(R.id.multi_compose_multiple_contacts_layout);
		if(multiContactLayout != null) {
			// The loop stops at the first view whose tag is this exact object, so the index shift
			// caused by removeViewAt never affects later iterations.
			for(int i = 0; i < multiContactLayout.getChildCount(); i++) {
				View addresseeView = multiContactLayout.getChildAt(i);
				if(addresseeView != null && addresseeView.getTag() == addressee) {
					multiContactLayout.removeViewAt(i);
					break;
				}
			}
		}
		
		// Refresh the selected contacts
		updateSelectedContactsView();
		refreshListAdapter();
    }
	
    /**
     * With force false, the watcher is removed around setText so the clear starts no reload; with
     * force true, an attached watcher sees the change.
     */
    private void clearSearchBox(boolean force) {
    	if(mSearchBox != null) {
    		if(!force && mSearchTextWatcher != null) {
    			mSearchBox.removeTextChangedListener(mSearchTextWatcher);
    		}
    		mSearchBox.setText("");
    		if(!force && mSearchTextWatcher != null) {
    			mSearchBox.addTextChangedListener(mSearchTextWatcher);
    		}
    	}
    }
    
    private void collapseKeyboard() {
		if(mSearchBox != null) {
			// The keyboard is hidden using the search box's window token.
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	mgr.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
		}
	}
    
    /**
     * Hides the strip when the keyboard is up or nothing is selected; otherwise shows it, and
     * shows the name card only for exactly one addressee.
     */
    private void updateSelectedContactsView() {
		if(!mListScrolling) {
        	final View selectedContactsView = findViewById(R.id.multi_compose_selected_contacts);
			
			boolean keyboardVisible;
			if(mRootLayout != null) {
				keyboardVisible = mRootLayout.getSoftKeyboardVisible();
			} else {
				keyboardVisible = false;
			}
		
        	final int addresseeCount = mAddressees.size();
			
			if(keyboardVisible || addresseeCount == 0) {
				selectedContactsView.setVisibility(View.GONE);
			} else {
				selectedContactsView.setVisibility(View.VISIBLE);
				
				// If there's a single contact, show the box for that contact name
				View singleContactContainer = findViewById(R.id.multi_compose_single_contact_container);
				if(addresseeCount == 1) {
					Addressee addressee = null;
					// With exactly one entry, the loop simply takes the map's only value.
					for(Addressee addresseeEntry : mAddressees.values()) {
						addressee = addresseeEntry;
					}
					
					final TextView emailView = (TextView) singleContactContainer.findViewById(R.id.multi_compose_single_contact_email);
					final TextView descriptionView = (TextView) singleContactContainer.findViewById(R.id.multi_compose_single_contact_description);
					
					if(emailView != null) {
						emailView.setText(addressee.getSmtpAddress());
					}
					
					if(descriptionView != null) {
						ContactDTO contact = addressee.getContact();
						StringBuilder descriptionBuilder = new StringBuilder();
						// The description is the name, plus the title in parentheses when the
						// title is non-empty, e.g. name N and title T give "N (T)".
						descriptionBuilder.append(contact.getName());
						
						String title = contact.getTitle();
						if(title != null && title.length() > 0) {
							descriptionBuilder.append(" (").append(title).append(')');
						}
						
						descriptionView.setText(descriptionBuilder.toString());
					}
					
					// Make the single contact container visible
					singleContactContainer.setVisibility(View.VISIBLE);
				} else {
					singleContactContainer.setVisibility(View.GONE);
				}
			}
		}
	}
    
    /**
     * While any load is active, the loading view replaces the header. Otherwise the header is
     * hidden during a search, and it labels the list when there is no query, with "..." added once
     * recipients exist.
     */
    private  void updateListHeader() {
    	final TextView listHeader = (TextView) findViewById(R.id.multi_compose_list_header);
    	View loadingView = findViewById(R.id.multi_compose_loading_layout);
    	// mLoadingCount can exceed 1 because a new task starts before a cancelled one reports
    	// back; the loading view stays until each started task has posted or been cancelled.
    	if(mLoadingCount > 0) {
    		loadingView.setVisibility(View.VISIBLE);
    		listHeader.setVisibility(View.GONE);
    	} else {
    		String searchQuery = null;
    		if(mSearchBox != null) {
    			final Editable searchText = mSearchBox.getText();
    			if(searchText != null) {
    				searchQuery = searchText.toString();
    			}
    		}
    		
	    	if(searchQuery != null && searchQuery.length() > 0) {
	    		listHeader.setVisibility(View.GONE);
	    	} else {
	    		if(mAddressees.size() > 0) {
	    			listHeader.setText("FREQUENTLY EMAILED WITH...");
	    		} else {
	    			listHeader.setText("FREQUENTLY EMAILED");
	    		}
	    		
	    		listHeader.setVisibility(View.VISIBLE);
	    	}
	    	loadingView.setVisibility(View.GONE);
    	}
    }
    
    private void refreshListAdapter() {
    	
    	// If a search task is running, cancel it
    	if(mContactLoadingAsyncTask != null) {
    		// A cancelled task reaches onCancelled instead of onPostExecute, so its result never
    		// replaces the list.
    		mContactLoadingAsyncTask.cancel(true);
    	}
    	
    	List<String> currentSmtpAddresses = null;
    	// currentSmtpAddresses stays null when nothing is selected, which makes the task run a
    	// search instead of suggestions.
    	if(mAddressees.size() > 0) {
    		currentSmtpAddresses = new LinkedList<String>();
    		for(Addressee addressee : mAddressees.values()) {
    			currentSmtpAddresses.add(addressee.getSmtpAddress());
    		}
    	}
    	
    	String searchQuery = null;
    	if(mSearchBox != null) {
    		final Editable searchBoxText = mSearchBox.getText();
    		if(searchBoxText != null) {
    			searchQuery = searchBoxText.toString();
    		}
    	}
    	
    	// The addressee values are copied into a new list, so the background task does not iterate
    	// the live map.
    	ContactLoadingSyncTaskData data = new ContactLoadingSyncTaskData(searchQuery, currentSmtpAddresses, new ArrayList<Addressee>(mAddressees.values()));
    	mContactLoadingAsyncTask = new ContactLoadingAsyncTask();
    	mContactLoadingAsyncTask.execute(data);
    }
    
    /**
     * A null or empty query becomes "*". The GUIDs of selected contacts are excluded from the
     * results. The result carries no email-index map and passes on the original, possibly null,
     * query, which the adapter uses for matching.
     */
    private ContactLoadingAsyncTaskResult getSearchResultsCursor(String searchQuery, List<Addressee> addressees) {
    	String query;
    	if(searchQuery != null && searchQuery.length() > 0) {
    		query = searchQuery;
    	} else {
    		query = "*";
    	}
    	
    	String[] excludeGuids = null;
    	if(addressees.size() > 0) {
			excludeGuids = new String[addressees.size()];
			int index = 0;
			for(Addressee addressee : addressees) {
				excludeGuids[index] = addressee.getContactGuid();
				index++;
			}
		}
    	
    	Cursor cursor = LocalDataHelper.searchContactDataExcludingGuidsAndManageCursor(this, null, query, -1, 0, excludeGuids);
    	return new ContactLoadingAsyncTaskResult(cursor, null, searchQuery);
    }
    
    /**
     * Asks the sync controller for addresses suggested from the current selection and drops any
     * that belong to already-selected contacts. The remaining addresses are resolved to local
     * contacts, and their rows are copied into a MatrixCursor in the order the suggestions came
     * back. Falls back to a plain search when the request fails or no rows remain.
     */
    private ContactLoadingAsyncTaskResult getAutoSuggestCursor(List<String> smtpAddresses, List<Addressee> addressees) {
    	MatrixCursor orderedContactsCursor = null;
    	final HashMap<String, Integer> guidToEmailIndexMap = new HashMap<String, Integer>();
		RequestStatus status = new RequestStatus();
		List<String> autoSuggestResults = Elterix.sSyncController.fetchAutoSuggestForAddresses(smtpAddresses, status);
		if(status.isSuccessful() && autoSuggestResults != null) {
		
			// Create a hash of the results
			HashSet<String> autoSuggestHash = new HashSet<String>(autoSuggestResults);
			
			// Remove addresses in the results that are already selected as addressees
			for(Addressee addressee : addressees) {
				// Every email of a selected contact is removed, not only the one in use, so a
				// chosen person does not reappear under another address.
				for(String smtpAddress : addressee.getContact().getEmails()) {
					if(autoSuggestHash.contains(smtpAddress)) {
						autoSuggestHash.remove(smtpAddress);
					}
				}
			}
			
			// Get contacts for the remaining results
			if(autoSuggestHash.size() > 0) {
				String[] autoSuggestArray = new String[autoSuggestHash.size()];
				autoSuggestHash.toArray(autoSuggestArray);
				Cursor contactsCursor = LocalDataHelper.getContactListBySmtpAddress(this, autoSuggestArray);
				if(contactsCursor != null) {
					try {
						final HashMap<String, Integer> smtpToPositionMap = new HashMap<String, Integer>();
						
						contactsCursor.moveToFirst();
						while(!contactsCursor.isAfterLast()) {
							ContactDTO contact = ContactDTO.fromCursor(contactsCursor);
							String guid = contact.getGuid();
							List<String> contactSmtpAddresses = contact.getEmails();
							if(guid != null && contactSmtpAddresses != null && contactSmtpAddresses.size() > 0) {
								// Only the first of a contact's emails that is in the suggestion
								// set is recorded. Its index goes into guidToEmailIndexMap so the
								// row shows that address, e.g. a match on the second email stores
								// index 1.
								for(int i = 0; i < contactSmtpAddresses.size(); i++) {
									String smtpAddress = contactSmtpAddresses.get(i);
									if(autoSuggestHash.contains(smtpAddress)) {
										// The cursor position is saved per matched address so that
										// rows can later be copied in suggestion order.
										smtpToPositionMap.put(smtpAddress, contactsCursor.getPosition());
										guidToEmailIndexMap.put(guid, Integer.valueOf(i));
										break;
									}
								}
							}
							contactsCursor.moveToNext();
						}
						
						// Create an ordered list cursor
						orderedContactsCursor = new MatrixCursor(contactsCursor.getColumnNames());
						
						// Go through the results in suggestion order and copy the matching rows
						for(String smtpAddress : autoSuggestResults) {
							// Suggestions with no recorded position, such as addresses with no
							// local contact or a contact's second matching email, are skipped, so
							// each contact appears at most once.
							if(smtpToPositionMap.containsKey(smtpAddress)) {
								int position = smtpToPositionMap.get(smtpAddress).intValue();
								contactsCursor.moveToPosition(position);
								LocalDataHelper.createCursorFromContactList(orderedContactsCursor, contactsCursor);
							}
						}
					} finally {
						// Closing the source cursor is possible because its matching rows were
						// already copied into the MatrixCursor.
						contactsCursor.close();
					}
				}
			}
		} else {
			Log.e("MultiCompose", "Failed to fetch auto suggest results");
		}
		
		ContactLoadingAsyncTaskResult result;
		// An empty ordered cursor also falls back, so a successful request with no usable rows
		// still fills the list.
		if(orderedContactsCursor == null || orderedContactsCursor.getCount() == 0) {
			result = getSearchResultsCursor(null, addressees);
		} else {
			// The MatrixCursor's lifetime is tied to the activity through startManagingCursor.
			startManagingCursor(orderedContactsCursor);
			result = new ContactLoadingAsyncTaskResult(orderedContactsCursor, guidToEmailIndexMap, null);
		}
		
		return result;
    }
    
    /**
     * Only the name column is bound automatically; bindView fills in the address, the image and
     * the toggle helper.
     */
    private void updateContactListFromCursor(Cursor contactCursor, String searchQuery) {
    	final String [] from = new String[] {"name"};
        final int [] to = new int[] {R.id.multi_compose_contact_row_name};

        MultiComposeContactAdapter myAdapter = new MultiComposeContactAdapter(this, R.layout.multi_compose_contact_row, contactCursor, from, to, searchQuery);

        final ListView contactList = (ListView) findViewById(R.id.multi_compose_list);
        if(contactList != null) {
        	contactList.setAdapter(myAdapter);
        	// The list and the no-results panel are shown as opposites, based on the adapter's row
        	// count.
        	contactList.setVisibility(myAdapter.getCount() == 0? View.GONE: View.VISIBLE);
        }
		
		View noResults = findViewById(R.id.multi_compose_no_results_layout);
		if(noResults != null) {
			noResults.setVisibility(myAdapter.getCount() == 0? View.VISIBLE: View.GONE);
			
			if(myAdapter.getCount() == 0) {
				final TextView noResultsText = (TextView) findViewById(R.id.multi_compose_no_results_text);
				if(noResultsText != null) {
					// The message quotes the box's current text, not the query the results were
					// loaded with.
					noResultsText.setText("No people results for \"" + mSearchBox.getText() + "\"");
				}
			}
		}
    }
	
    /**
     * Attached as the tag of each list row. It tracks the row's current addressee and keeps the TO
     * and CC toggles in step with mAddressees.
     */
    private class ToCcHelper {
		private Addressee mAddressee;
		
		private final ToggleButton mToButton;
		private final ToggleButton mCcButton;
		
		public ToCcHelper(ToggleButton toButton, ToggleButton ccButton) {
			mToButton = toButton;
			mCcButton = ccButton;
			
			// The checked listener only restyles each toggle; adding a recipient happens in the
			// click listeners.
			mToButton.setOnCheckedChangeListener(mCheckedChangedListener);
			mCcButton.setOnCheckedChangeListener(mCheckedChangedListener);
			
			mToButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addAddresseeToMultiCompose(mAddressee, Addressee.Type.TO);
				}
			});
			
			mCcButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addAddresseeToMultiCompose(mAddressee, Addressee.Type.CC);
				}
			});
		}
		
		/**
		 * Called from bindView on each bind, so a recycled row's toggles are recomputed for the
		 * address it now shows.
		 */
		public void setAddressee(Addressee addressee) {
			mAddressee = addressee;
			updateChecked();
		}
		
		private void updateChecked() {				
			final String smtpAddress = mAddressee != null ? mAddressee.getSmtpAddress() : null;
			boolean toChecked = false;
			boolean ccChecked = false;
			
			// Looks up only the row's chosen address, and BCC shows as CC. Once that address is
			// selected, both toggles stop being clickable, so the row cannot add it again.
			if(mAddressees.containsKey(smtpAddress)) {
				Addressee addressee = mAddressees.get(smtpAddress);
				switch(addressee.getAddresseeType()) {
					case BCC:
						// Treat it like CC
					case CC:
						ccChecked = true;
						break;
					case TO:
						toChecked = true;
						break;
					default:
						// Neither
						break;
				}
			}
			
			mToButton.setChecked(toChecked);
			mCcButton.setChecked(ccChecked);
			
			mToButton.setClickable(!toChecked && !ccChecked);
			mCcButton.setClickable(!toChecked && !ccChecked);
		}
		
		private final CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A checked toggle gets the dark background resource and one text color; an
				// unchecked one gets the light resource and another.
				if(isChecked) {
					buttonView.setBackgroundResource(R.drawable.multi_compose_button_dark);
					buttonView.setTextColor(Color.parseColor("#d5d5d5"));
				} else {
					buttonView.setBackgroundResource(R.drawable.multi_compose_button_light);
					buttonView.setTextColor(Color.parseColor("#808080"));
				}
			}
		};
		
		/**
		 * Rejects a null addressee, and handles an empty address and an address already in
		 * mAddressees in the same else branch with the same toast.
		 */
		private void addAddresseeToMultiCompose(Addressee addressee, Addressee.Type addresseeType) {
			if(addressee != null) {
				final String smtpAddress = addressee.getSmtpAddress();
				if(smtpAddress != null && smtpAddress.length() > 0 && !mAddressees.containsKey(smtpAddress)) {
					// The type is set on the row's Addressee object, which becomes the stored
					// entry; the next bind gives the row a new object.
					addressee.setAddresseeType(addresseeType);
					addAddressee(addressee);
					updateChecked();
				} else {
					Toast.makeText(MultiComposeActivity.this, "Contact does not have an email address", Toast.LENGTH_SHORT).show();
					Log.e("Elterix", "Multicompose - Attempting to add addressee with no SMTP");
				}
			} else {
				Toast.makeText(MultiComposeActivity.this, "Could not add addressee", Toast.LENGTH_SHORT).show();
				Log.e("Elterix", "Multicompose - Attempting to add null addressee");
			}
		}
		
		/**
		 * Adds the row's addressee as a TO recipient
		 * when the list item is clicked.
		 */
		private void rowClicked() {
			if(mAddressee != null) {
				final String smtpAddress = mAddressee.getSmtpAddress();
				
				// This check keeps a click on an already-selected row silent, instead of reaching
				// the else branch of addAddresseeToMultiCompose.
				if(!mAddressees.containsKey(smtpAddress)) {
					addAddresseeToMultiCompose(mAddressee, Addressee.Type.TO);
				}
			} else {
				Toast.makeText(MultiComposeActivity.this, "Contact does not have an email address", Toast.LENGTH_SHORT).show();
				Log.e("Elterix", "Multicompose - Clicked row with no addressee");
			}
		}
    }
    
    /**
     * Snapshot of the search query, selected addresses and addressees, taken on the UI thread for a
     * background load.
     */
    private class ContactLoadingSyncTaskData {
    	private final List<String> mSmtpAddresses;
    	private final String mSearchQuery;
    	private final List<Addressee> mSelectedAddressees;
    	
    	public ContactLoadingSyncTaskData(String searchQuery, List<String> smtpAddresses, List<Addressee> addressees) {
    		mSmtpAddresses = smtpAddresses;
    		mSearchQuery = searchQuery;
    		mSelectedAddressees = addressees;
    	}
    	
    	public List<String> getSmtpAddresses() {
    		return mSmtpAddresses;
    	}
    	
    	public String getSearchQuery() {
    		return mSearchQuery;
    	}
    	
    	public List<Addressee> getAddressees() {
    		return mSelectedAddressees;
    	}
    }
    
    /**
     * onPreExecute, onPostExecute and onCancelled run on the UI thread and pair up around
     * mLoadingCount; doInBackground runs the queries.
     */
    private class ContactLoadingAsyncTask extends AsyncTask<ContactLoadingSyncTaskData, Integer, ContactLoadingAsyncTaskResult> {
		
    	@Override
    	protected void onPreExecute() {
    		// Counting up before the work starts makes updateListHeader show the loading view at
    		// once.
    		mLoadingCount++;
    		updateListHeader();
    	}
    	
		@Override
		protected ContactLoadingAsyncTaskResult doInBackground(ContactLoadingSyncTaskData... params) {
			List<String> smtpAddresses = null;
			String searchQuery = null;
			List<Addressee> addressees = new ArrayList<Addressee>();
			
			// Missing or null parameters fall back to a search with no query and no excluded
			// contacts.
			if(params != null && params.length > 0 && params[0] instanceof ContactLoadingSyncTaskData) {
				ContactLoadingSyncTaskData data = params[0];
				if(data != null) {
					smtpAddresses = data.getSmtpAddresses();
				 	searchQuery = data.getSearchQuery();
				 	addressees = data.getAddressees();
				}
			}
			
			// Without a search query, suggest contacts based on the current addressees
			ContactLoadingAsyncTaskResult result;
			// Suggestions are used only when there is no query and at least one address is
			// selected; otherwise a search runs.
			if((searchQuery == null || searchQuery.length() == 0) && smtpAddresses != null && smtpAddresses.size() > 0) {
				result = getAutoSuggestCursor(smtpAddresses, addressees);
			} else {
				result = getSearchResultsCursor(searchQuery, addressees);
			}
			
			return result;
		}
		
    	@Override
    	protected void onPostExecute(ContactLoadingAsyncTaskResult result) {
    		// The map is cleared before copying, so indexes from earlier suggestions never mix
    		// with new ones; search results carry no map.
    		mGuidToEmailIndexMap.clear();
    		if(result != null) {
    			final HashMap<String, Integer> guidToEmailIndexMap = result.getGuidToEmailIndexMap();
    			if(guidToEmailIndexMap != null) {
    				mGuidToEmailIndexMap.putAll(result.getGuidToEmailIndexMap());
    			}
    			updateContactListFromCursor(result.getCursor(), result.getSearchQuery());
    		}
    		mLoadingCount--;
    		updateListHeader();
    	}
    	
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		// Balances the increment from onPreExecute for tasks cancelled by refreshListAdapter
    		// or by the cancel button.
    		mLoadingCount--;
    		updateListHeader();
    	}
	}
	
	/**
	 * Immutable result passed from doInBackground to onPostExecute: the cursor, the optional
	 * email-index map, and the query that was used.
	 */
	private class ContactLoadingAsyncTaskResult {
		private final Cursor mCursor;
		private final HashMap<String, Integer> mGuidToEmailIndexMap;
		private final String mSearchQuery;
		
		public ContactLoadingAsyncTaskResult(Cursor cursor, HashMap<String, Integer> guidToEmailIndexMap, String searchQuery) {
			mCursor = cursor;
			mGuidToEmailIndexMap = guidToEmailIndexMap;
			mSearchQuery = searchQuery;
		}
		
		public Cursor getCursor() {
			return mCursor;
		}
		
		public HashMap<String, Integer> getGuidToEmailIndexMap() {
			return mGuidToEmailIndexMap;
		}
		
		public String getSearchQuery() {
			return mSearchQuery;
		}
	}
	
	/**
	 * Binds contact rows and picks the address each row shows: matched against the search query in
	 * search mode, or by suggestion index otherwise.
	 */
	private class MultiComposeContactAdapter extends SimpleCursorAdapter {
		
		private final Pattern mSearchPattern;
		
		public MultiComposeContactAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String searchQuery) {
			super(context, layout, c, from, to);
			
			if(searchQuery != null) {
				// Pattern.quote makes the query literal, and \b anchors it to a word start,
				// case-insensitively, e.g. query "an" matches in "anna@x" and "x.an@y" but not in
				// "joan".
				mSearchPattern = Pattern.compile("\\b" + Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
			} else {
				mSearchPattern = null;
			}
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {      
			super.bindView(view, context, cursor);
			ContactDTO contact = ContactDTO.fromCursor(cursor);
			String guid = contact.getGuid();
			String emailAddress = null;
			List<String> emailAddresses = contact.getEmails();
			
			// In search mode the first email is the default; the loop below changes it only when
			// the name does not match.
			if(mSearchPattern != null) {
				if(emailAddresses.size() > 0) {
					emailAddress = emailAddresses.get(0);
				}
				
				boolean matchFound = false;
				
				String contactName = contact.getName();
				
				if(contactName != null && contactName.length() > 0) {
					Matcher nameMatch = mSearchPattern.matcher(contactName);
					matchFound = nameMatch.find();
				}
				
				// If the name didn't match, show the first email address that does
				if(!matchFound) {
					for(String emailAddressCandidate : emailAddresses) {
						Matcher emailMatch = mSearchPattern.matcher(emailAddressCandidate);
						if(emailMatch.find()) {
							emailAddress = emailAddressCandidate;
							break;
						}
					}
				}
			} else {
				// In suggestion mode the index from mGuidToEmailIndexMap chooses the suggested
				// address. A missing GUID uses index 0, and an index past the end of the list
				// leaves no address.
				int index = 0;
				if(mGuidToEmailIndexMap.containsKey(guid)) {
					index = mGuidToEmailIndexMap.get(guid).intValue();
				}
					  
				if(emailAddresses.size() >  index) {
					emailAddress = emailAddresses.get(index);
				}
			}
			
			if(emailAddress != null) {
				TextView detailView = (TextView) view.findViewById(R.id.multi_compose_contact_row_details);
				if(detailView != null) {
					detailView.setText(emailAddress);
				}
			
				ToCcHelper tag = (ToCcHelper)view.getTag();
				if(tag != null) {
					// A new Addressee is built on each bind, so the toggles act on the address
					// shown in this row.
					Addressee addressee = new Addressee(contact, emailAddress);
					tag.setAddressee(addressee);
				}
			} else {
				// A recycled row must not keep the address and addressee of the contact it showed
				// before.
				TextView detailView = (TextView) view.findViewById(R.id.multi_compose_contact_row_details);
				if(detailView != null) {
					detailView.setText(null);
				}
				ToCcHelper tag = (ToCcHelper)view.getTag();
				if(tag != null) {
					tag.setAddressee(null);
				}
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.multi_compose_contact_row_image);
		        if(imageView != null) {
		        	// The image is loaded by GUID on every bind, whether or not an address was
		        	// found.
		        	mImageLoader.displayImageByContactId(guid, imageView, false, false);
		        }
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Runs only when a row view is created; recycled rows keep the ToCcHelper and click
			// listener set here, and bindView only updates them.
			View view = super.newView(context, cursor, parent);
			
			ToggleButton toButton = (ToggleButton) view.findViewById(R.id.multi_compose_contact_row_to_button);
			ToggleButton ccButton = (ToggleButton) view.findViewById(R.id.multi_compose_contact_row_cc_button);
			
			if(toButton != null && ccButton != null) {
				ToCcHelper tag = new ToCcHelper(toButton, ccButton);
				view.setTag(tag);
			}
			
			// Clicking a row adds the contact as a TO recipient
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToCcHelper toCcHelper = (ToCcHelper)v.getTag();
					if(toCcHelper != null) {
						toCcHelper.rowClicked();
					}
				}
			};
			view.setOnClickListener(clickListener);
			
			return view;
		}
	}
}
