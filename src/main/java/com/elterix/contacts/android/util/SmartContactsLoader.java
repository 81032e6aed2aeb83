package com.elterix.contacts.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elterix.contacts.android.activities.HomeActivity;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.ElterixCloudNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SmartContactsLoader {

	private static final int NUM_NETWORK_CONTACTS_NEEDED = 8;
	private static final int NO_SELECTED_CONTACT_INDEX = -1;
	private static int STATE_LOAD_QUICKLY = 0, STATE_LOAD_NEXT = 1, STATE_LOAD_NETWORK = 2; // modes
	static int i = 0;
	private Cursor mCursor;
	private int requiredNumberOfImages = 12;// TODO broken this out to interface to pass in
	//need 2 additional images to prevent running our of contacts using the network
	private int safetyPicsMargin = 2;
	
	
	/**
	 * the current available TileImageInfoContainer for drill down, init()
	 * will create this TileImageInfoContainer
	 */
	private List<TileImageInfoContainer> currentTileImageInfoContainerList = 
		    new ArrayList<TileImageInfoContainer>();
	/**
	 * The traversal of the drill down order, store an array of contact
	 * positions. e.g. [5,12,3,4,0,...] the first contact to zoom is
	 * the 6th picture on the grid, followed by 13th picture, 4th picture...
	 */
	private List<Integer> contactTraversal = new ArrayList<Integer>();
	/**
	 * Contacts that we have seen so far, 
	 */
	private HashSet <String> seenContacts = new HashSet<String>();
	/** The total number of contacts in the contact cursor **/
	private int totalContactsAvailableForDrillDown = 0;
	
	/**
	 * This holds the network cursor's own count so clearSessions can restore the drill-down
	 * budget.
	 */
	private int originalContactsWithNetworkWithPicsCount = 0;
	private boolean initSuccess = false;
	
	/**
	 * The class that is use to download bitmap
	 */
	private ElterixCloudPooledImageLoader mImageLoader;
	private Map<String,Bitmap> idsToLoad = new HashMap<String,Bitmap>();
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	private List<String> mFirstLoadIds;

	private int mode;

	private long mTimeOut = 10L;
	
	public SmartContactsLoader(Activity context, HomeActivity.TileImageAdapter adapter,
			int totalPics, int tileImageBitmapSize) {
		mImageLoader = ElterixCloudPooledImageLoader.getInstance(context.getApplicationContext());
		// One 16 KB scratch buffer is reused by every decode that passes these options.
		decodeOptions.inTempStorage = new byte[16 * 1024]; // 16kb
	}

	public boolean isInitSuccessful() {
		return initSuccess;
	}

	public boolean init(List<String> idsToDisplay) {
		clearSessions();
		freeResources();
		mode = STATE_LOAD_QUICKLY;
		mFirstLoadIds = idsToDisplay;

		mCursor = Elterix.sSyncController.fetchContactNetworkWithPics("500");
		if(Elterix.getIsDebug()) Log.i("Elterix", "Starting a new init()");
		if ( mCursor == null) {
			// no network saved on local db
			// the save network doesn't include any 
			//contacts with pictures, so then get everybody that 
			//has a picture
			mCursor = LocalDataHelper.getContactWithPics(null, true, false, "500");
		}
		else {
			//we have a network in the local db, so only ask for those with
			//pictures that are from the local network
			
			// for drill down deplete when we trying to zoom into a contact.
			// to create the Smart exploding pictures
			//NOTE: a small network (20 or fewer) is topped up with everybody that has a picture
			totalContactsAvailableForDrillDown = originalContactsWithNetworkWithPicsCount = 
				mCursor.getCount();
			// A network of 20 or fewer is merged with every contact that has a picture, with the
			// network rows first.
			if (totalContactsAvailableForDrillDown <= 20) {
				// the take the network cursor and add this to the pics
				//gotten without a network
				Cursor picsOnly = LocalDataHelper.getContactWithPics(null, true, false, "500");
				if (picsOnly != null) {
					Cursor[] cursors = new Cursor[] {
							mCursor, picsOnly};
					mCursor = new MergeCursor(cursors);
				}
			}
		}
		// An empty or missing cursor leads to a download attempt, and init succeeds only if that
		// attempt reports pictures.
		if (mCursor != null && mCursor.getCount() > 0) {
			if(Elterix.getIsDebug()) Log.i("Elterix", "The total contact pictures "+mCursor.getCount());
			initSuccess = true;
		}
		else {
			if (mCursor != null) {
				mCursor.close();
			}
			// need to download picture
			// have to use network result
			initSuccess = this.downloadMorePicsAndUpdateCursor();
		}

		return initSuccess;
	}

	public void clearSessions() {
		currentTileImageInfoContainerList.clear();
		contactTraversal.clear();
		seenContacts.clear();
		// Called at the start of init, this restores the count the previous init captured; init
		// overwrites it only when a network cursor exists.
		totalContactsAvailableForDrillDown = originalContactsWithNetworkWithPicsCount;
		//restore all the contacts from network
	}
	/**
	 * Build and return the next list of tiles to display
	 *
	 */
	public final List<TileImageInfoContainer> getNextList() {
		// Before a successful init, the current list is returned as is, possibly empty.
		if ( !initSuccess) {
			return currentTileImageInfoContainerList;
		}
		boolean makeSuccess = false;
		// Modes: QUICKLY loads the ids given to init, NEXT builds a random batch, and NETWORK
		// tries a drill-down.
		int nextMode = mode; // the mode for users next interaction
		if (mode == STATE_LOAD_QUICKLY && mFirstLoadIds != null) {
			//TODO, update the service to 
			//background loading it
			makeSuccess = createInitialBatchFromIds();
			nextMode = STATE_LOAD_NEXT;
		}
		if ( mode == STATE_LOAD_NETWORK) {
			// TODO, if we fail to do a drill down, we create another batch.
			// next time if we want to do a drill down, we want to
			// use the old cursor, not the newly created batch..
			if (totalContactsAvailableForDrillDown > 0) {
				makeSuccess = drillDownToOneContact();
			}
			nextMode = STATE_LOAD_NEXT;
		}
		// A NEXT-mode call, or a quick load or drill-down that failed, falls back to a fresh
		// random batch, and the next call then tries a drill-down. A successful drill-down sets
		// NEXT, so the call after it builds a batch again.
		if (mode != STATE_LOAD_NEXT && makeSuccess) {
			Log.i("Elterix", "drill down success");
		} else {
			// try to create a batch of contacts
			if(Elterix.getIsDebug()) Log.i("Elterix", "Can't drill down, so creating batch");
			makeSuccess = this.createBatchOfContacts();
			nextMode = STATE_LOAD_NETWORK;
		}
		// The mode is committed before any fallback download, so the next call follows it either
		// way.
		mode = nextMode;
		// A failed batch triggers a download and a second batch from the refreshed cursor; the
		// list returned is whatever that second batch left.
		if (!makeSuccess) {
			if(Elterix.getIsDebug()) Log.i("Elterix", "ran out of contacts, try to download more pics");
			//Need to refresh the cursor
			boolean getMoreSuccess = this.downloadMorePicsAndUpdateCursor();
			if (getMoreSuccess) {
				//TODO what do we do if we fail here?
				this.createBatchOfContacts();
			}
			
		}
		return currentTileImageInfoContainerList;
	}
	
	/**
	 * Download only the pictures we don't have yet and create a bitmap container
	 * for each one.
	 */
	private boolean createInitialBatchFromIds() {
		boolean loadedPictures = false;
		this.currentTileImageInfoContainerList.clear();
		this.idsToLoad.clear();
		// mFirstLoadIds is the list passed to init, so clearing it below empties the caller's list
		// too.
		for ( String guid : mFirstLoadIds) {
			idsToLoad.put(guid, null);
		}
		mFirstLoadIds.clear();
		mImageLoader.loadBatchPictureQuickly(idsToLoad, decodeOptions,
				requiredNumberOfImages, 4);
		//now use the picture list and create the containers
		//we only care about the pictures...
		
		int totalPicsAvailable = createTileImageContainersForPictures(idsToLoad, requiredNumberOfImages);
		idsToLoad.clear();
		
		// The traversal is rebuilt only when at least one picture loaded.
		if (totalPicsAvailable > 0) {
			createRandomizeTraversal();
			loadedPictures = true;
		}
		
		return loadedPictures;
	}

	/**
	 * Get a list of DTOs from the contact cursor and create a TileImageInfoContainer for each
	 * dto with name and bit mask
	 * @return true if successfully retrieving a batch of contacts
	 */
	private boolean createBatchOfContacts() {
		boolean didCreateEnoughBatch = false;
		this.currentTileImageInfoContainerList.clear();
		if (mCursor == null)
			return false;
		// This asks for 2 more than the 12 tiles, because some picked contacts may come back
		// without a bitmap.
		List<ContactDTO> allContacts = this.getRandomizeContactListFromCursor(mCursor, requiredNumberOfImages+safetyPicsMargin);
		if(Elterix.getIsDebug()) Log.i("Elterix", "Random contact list from cutsor, the contact size: "+allContacts.size() );

		if (allContacts.size() > 0) {
			List<TileImageInfoContainer> temporaryList = 
				new ArrayList<TileImageInfoContainer>();
			for (int i = 0; i < allContacts.size(); i++) {
				String guid = allContacts.get(i).getGuid();
				TileImageInfoContainer currentContainer = new TileImageInfoContainer();
				temporaryList.add(currentContainer);
				currentContainer.setmGuid(guid);
				String name = allContacts.get(i).getName();
				currentContainer.setName(name);
				currentContainer.setSelected(false);
				currentContainer.setShowName(false);
				idsToLoad.put(guid, null);
			}
			//now we should try to get the images
			mImageLoader.generateBatchPic(idsToLoad, decodeOptions, requiredNumberOfImages,
					mTimeOut);
			int totalPicsAvailable = 0;
			for (TileImageInfoContainer container : temporaryList) {
				Bitmap bm = idsToLoad.get(container.getmGuid());
				if ( bm != null) {
					container.setmBitmap(bm);
					currentTileImageInfoContainerList.add(container);
					totalPicsAvailable++;
				}
			}
			// The quick loader is asked only for the shortfall: e.g. 9 bitmaps found leaves 3.
			if ( totalPicsAvailable < requiredNumberOfImages) {
				//TEST: NOTE avoiding to return too quickly, 
				//we try to give it to the user so that the image will be slightly less
				// TODO allow quickly async 
				
				//TODO could reuse ElterixCloudImageLoader.parseBatchBitmap here
				
				mImageLoader.loadBatchPictureQuickly(idsToLoad, decodeOptions, 
						requiredNumberOfImages-totalPicsAvailable, 4);
				// Drop guids whose tile already has a bitmap, so the call below adds tiles only
				// for contacts that were still missing.
				for (TileImageInfoContainer container : temporaryList) {
					if (container.getmBitmap() != null ) {
						idsToLoad.remove(container.getmGuid());
						// remove them so that only the missing parts are there !
					}
				}
				//now use the picture list and create the containers
				//we only care about the pictures...
				
				createTileImageContainersForPictures(idsToLoad, requiredNumberOfImages-totalPicsAvailable);
			}
			idsToLoad.clear();
			if(Elterix.getIsDebug()) Log.i("Elterix", "Done with pictures download, total pic is now "+currentTileImageInfoContainerList.size());
			createRandomizeTraversal();
			// This accepts a full grid, a short pick (fewer than 12 contacts came off the cursor),
			// or any bitmap from the first pass. Example: 14 picked, none from the first pass and
			// 5 from the second gives false.
			if ( currentTileImageInfoContainerList.size() == 
				requiredNumberOfImages || (currentTileImageInfoContainerList.size() < 
						requiredNumberOfImages && allContacts.size() < 
						requiredNumberOfImages) || totalPicsAvailable > 0) {
				didCreateEnoughBatch = true;
			}	
		}
		
		return didCreateEnoughBatch;
	}
	/**
	 * Get one of the contact from the current available currentTileImageInfoContainerList
	 * do a network query and create a new bit mask for it to show on the UI
	 * @return true for success, false for fail
	 */
	private boolean drillDownToOneContact() {
		boolean enoughNetworkFound = false;
		//TEST tottal hack, keep trying to traverse the network, until we found one with enough network around
		while ( !enoughNetworkFound && contactTraversal.size() > 0) {
					//TODO wrap this into a nice class to include checks
					int possibleContactZoomPosition = contactTraversal.remove(0);
					// Positions beyond the current list size are skipped rather than used.
					if ( possibleContactZoomPosition >= currentTileImageInfoContainerList
							.size()) {
						//end of the list, recreate the list?
						//TODO fix this
						enoughNetworkFound = false;
						continue;
					}
					TileImageInfoContainer selectedContactInfoContainer = 
						currentTileImageInfoContainerList.get(possibleContactZoomPosition);
					
					//TODO may want to also do check if the bitmap image is currently exploded:))
					
					String contactToTraverse = selectedContactInfoContainer
							.getmGuid();
					
					// The contact counts as seen even if it is then skipped for lacking a picture
					// or a large enough network.
					seenContacts.add(contactToTraverse);
					if ( selectedContactInfoContainer.getmBitmap() == null) {
						// nothing to explode without a picture
						continue;
					}
					// now we will get the network for the contact selected
					List<ContactDTO> networkContactWithPics = getNetworkContactWithPics(contactToTraverse);
					// Fewer than 8 network contacts with pictures cannot fill the 8 tiles around
					// the selected block.
					if ( networkContactWithPics.size() < NUM_NETWORK_CONTACTS_NEEDED ) {
						// TODO better luck next time?
						continue;
					}
					//now do a drill down where one contact is selected explode to make into four images
					String logTxt = "Selected position is "+possibleContactZoomPosition +
					"and guid is "+contactToTraverse;
					if(Elterix.getIsDebug()) Log.i("Elterix", logTxt);
					// a heuristic to do the smart drill down		
					SelectedContactPosition selectedContactPosition = 
						new SelectedContactPosition(possibleContactZoomPosition);
					Bitmap[] explodedBmp = this.explodePicturesForDisplay(selectedContactInfoContainer
							.getmBitmap());
					List<TileImageInfoContainer> tempImageInfoContainers = 
						new ArrayList<TileImageInfoContainer>();
					List<TileImageInfoContainer> contactsThatNeedPicture = 
						new ArrayList<TileImageInfoContainer>();
					// Every position 0..11 maps to a 2x2 block. With 12 tiles, exactly 4 belong to
					// the selected contact and 8 draw from the network list, which the size check
					// above guarantees holds at least 8.
					for (int i = 0, contactsCount = 0; i < requiredNumberOfImages; i++) {
						// generate the result, some are from the network
						TileImageInfoContainer currentContainer = new TileImageInfoContainer();
						tempImageInfoContainers.add(currentContainer);
						if (selectedContactPosition.isSelectedContactPosition(i)) {
							// the selected contact has higher DRILL_DOWN factor than
							// the rest of the contacts and we will only fill up the?
							// quadrant
							currentContainer.setSelected(true);
							currentContainer.setmGuid(contactToTraverse);
							currentContainer.setName(selectedContactInfoContainer.getName());
							//pick the correct subpicture and set it
							if ( i == selectedContactPosition.topLeft && explodedBmp != null) {
								currentContainer.setmBitmap(explodedBmp[0]);
								currentContainer.setShowName(false);
							}
							else if ( i == selectedContactPosition.topRight && explodedBmp != null) {
								currentContainer.setmBitmap(explodedBmp[1]);
								currentContainer.setShowName(false);
							}
							else if ( i == selectedContactPosition.bottomLeft && explodedBmp != null) {
								currentContainer.setmBitmap(explodedBmp[2]);
								currentContainer.setShowName(true);
							}else if ( i == selectedContactPosition.bottomRight && explodedBmp != null) {
								currentContainer.setmBitmap(explodedBmp[3]);
								currentContainer.setShowName(false);
							}
						} else {
							//if the total size of the networkWithPic is greater than requiredNumberOfImages
							//we will use it...
							String guid = networkContactWithPics.get(contactsCount++).getGuid();
							
							if(Elterix.getIsDebug()) Log.i("Elterix", "Requesting pic for "+guid);
							idsToLoad.put(guid, null);
							currentContainer.setmGuid(guid);
							currentContainer.setSelected(false);
							contactsThatNeedPicture.add(currentContainer);
						}
					}
					
					mImageLoader.generateBatchPic(idsToLoad, decodeOptions, 
							NUM_NETWORK_CONTACTS_NEEDED, mTimeOut);
					int totalPicsAvailable = 0;
					for ( TileImageInfoContainer container : contactsThatNeedPicture) {
						Bitmap returnedBitmap = idsToLoad.get(container
								.getmGuid());
						if (returnedBitmap != null) {
							container.setmBitmap(returnedBitmap);
							totalPicsAvailable++;
						}
						
					}
					idsToLoad.clear();
					//if there are enough contacts paths
					if ( totalPicsAvailable == NUM_NETWORK_CONTACTS_NEEDED) {
						currentTileImageInfoContainerList.clear();
						currentTileImageInfoContainerList.addAll(tempImageInfoContainers);
						enoughNetworkFound = true;
						break;
					}
			
		}
		if ( contactTraversal.size() == 0 && !enoughNetworkFound) {
			//TODO Take network contact and randomize them
			Log.i("Elterix", "No more contact to traverse, let's go to init()");
			return false;
		}
		else {
			// After a success the traversal is emptied, so the next drill-down needs a new batch
			// to rebuild it. Each success uses up one of totalContactsAvailableForDrillDown.
			contactTraversal.clear();
			totalContactsAvailableForDrillDown --;
			return true;
		}
		
	}

	/** 
	 * explode the currentBitmap to 4 smaller pieces 
	 * 0|1
	 * -|-
	 * 2|3
	 */
	private Bitmap[] explodePicturesForDisplay(Bitmap bm) {
		Bitmap[] results = new Bitmap[4];
		
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		Bitmap modifiedBitmap = bm;
		// Center-crop to a square before quartering. Example: 200x100 keeps x 50..149, giving a
		// 100x100 square and four 50x50 pieces.
		if (width > height) {
			// landscape
			modifiedBitmap = Bitmap.createBitmap(bm, width / 2 - height / 2, 0, height, height);
		} else if (height > width) {
			// portrait
			modifiedBitmap = Bitmap.createBitmap(bm, 0, height / 2 - width / 2, width, width);
		}
		
		width = modifiedBitmap.getWidth();
		height = modifiedBitmap.getHeight();
		
		// The halves use integer division, so an odd side drops its last row or column: 101x101
		// gives four 50x50 pieces.
		results[0] = Bitmap.createBitmap(modifiedBitmap, 0, 0, width / 2,
				height / 2);
		results[1] = Bitmap.createBitmap(modifiedBitmap, width / 2, 0, width / 2,
				height / 2);
		results[2] = Bitmap.createBitmap(modifiedBitmap, 0, height / 2, width / 2,
				height / 2);
		results[3] = Bitmap.createBitmap(modifiedBitmap, width / 2, height / 2,
				width / 2, height / 2);
		return results;
	}
	
	/** MUST DO THIS ONCE WE HAVE THE NEW PICTURES 
	 * Randomize the contact position first so that there is no rhythm and the
	 * similar faces aren't so close together
	 **/
	private void createRandomizeTraversal() {
		// randomize the start position
		contactTraversal.clear();
		int totalImages = currentTileImageInfoContainerList.size();
		if (totalImages > 0) {
			int startingPoint = new Random().nextInt(totalImages);
			for (int i=0; i < totalImages; i++) {
				// Inserting at the front reverses the rotation, and each position appears exactly
				// once. Example: 4 tiles with start 1 add 1, 2, 3, 0 and leave [0,3,2,1].
				contactTraversal.add(0, (i+startingPoint)%totalImages);
			}
		}
	}

	/**
	 * Return up to size randomly chosen unseen ContactDTOs from the contact cursor
	 * 
	 * @param c
	 * @param size
	 *            the maximum number of contacts to pick
	 */
	private List<ContactDTO> getRandomizeContactListFromCursor(
			Cursor c,
			int size) {
		int currentCount = c.getCount();
		int minSize = Math.min(currentCount, size);
		List<String> allIds = new ArrayList<String>();
		HashSet<String> chosenContacts = new HashSet<String>();
		for (int i = 0; i < minSize; i++) {
			String id = getNextUnseenContacts(c, chosenContacts);
			if ( id == null) {
				break;
			}
			allIds.add(id);
			chosenContacts.add(id);
		}
		// Batch picks are marked seen only once drill-downs are used up, so until then later
		// batches may repeat contacts.
		if ( totalContactsAvailableForDrillDown  == 0 )
			seenContacts.addAll(chosenContacts);
		return LocalDataHelper.getContactListByBaseRowId(null,
				allIds);
	}


	private String getNextUnseenContacts(
			Cursor c,
			HashSet<String> alreadyChosenContacts) {

		Random rand = new Random();
		
		// A merged cursor can hold the same contact twice, so its distinct ids are counted.
		HashSet<String> distinctIds = new HashSet<String>();
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			distinctIds.add(LocalDataHelper.getContactRowIdFromCursor(mCursor));
		}
		// This compares against mCursor, not c, and the only caller passes mCursor. Once seen plus
		// already-chosen reach the number of distinct ids, null ends the pick early.
		if (seenContacts.size() == distinctIds.size() ||
				(alreadyChosenContacts.size() + seenContacts.size() >= distinctIds.size())) {
			// the size of the total cursor and the seenHashSet is the same, we
			// are running out of contact!
			return null;
		}
		int current = 1, max = c.getCount();
		while(true) {
			int position = rand.nextInt(max);
			String id = Integer.toString(position);
			if ( position >= c.getCount() ) {
				return id;
			}
			//not good way to this
			c.moveToPosition(position);
			current++;
			
			id = LocalDataHelper.getContactRowIdFromCursor(c);
			if (!seenContacts.contains(id) && !alreadyChosenContacts.contains(id)) {
				// we haven't seen it so far
				return id;
			}
		}
	}
	/**
	 * Try to download pictures and update the cursor, and return true and
	 * false to indicate an error
	 */
	private boolean downloadMorePicsAndUpdateCursor() {
		boolean updateSuccessful = false;
		int totalPicDownloaded = downloadMorePics();
		if ( totalPicDownloaded > 0 ) {
			// The old cursor is closed only once new pictures are reported; otherwise it is kept.
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = LocalDataHelper.getContactWithPics(null, true, false,
					"500");
			updateSuccessful = true;
		}		
		return updateSuccessful;
	}
	
	/**
	 * Request pictures for random contacts whose pictures are unknown
	 */
	private int downloadMorePics() {
		// We query the local database for the contact without pictures
		Cursor c = null;
		int count = 0;
		try {
			// randomizing the request, so that if we haven't downloaded all
			// picture,
			// than we have better chance to hit other contacts
			c = LocalDataHelper.getContactWithUnknownPics(null);
			if (c != null) {
				Random rand = new Random();
				List<String> allIdsToDownload = LocalDataHelper.getRandomContactsInRange(0,
						c.getCount(), requiredNumberOfImages, rand, seenContacts, c);
				if ( allIdsToDownload.size() > 0) {
					for ( String id : allIdsToDownload) {
						idsToLoad.put(id, null);
					}
					//might be large ...
					mImageLoader.generateBatchPic(idsToLoad, decodeOptions, allIdsToDownload.size(), 10);
					for (Bitmap bm : idsToLoad.values()) {
						if (bm != null) {
							count++;
						}
					}
					idsToLoad.clear();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}


	/**
	 * Fetch the network of contactGuid and filter the contact without pictures
	 * 
	 * @param selectedContactGuid
	 */
	private List<ContactDTO> getNetworkContactWithPics(String selectedContactGuid) {
		if(Elterix.getIsDebug()) Log.i("Elterix", "Fetch network for "+selectedContactGuid);
		RequestStatus status = new RequestStatus();
		ElterixCloudNetwork networkForContact = Elterix.sSyncController.fetchNetworkForContact(selectedContactGuid, false, 100, status);
		List<String> allIds = new ArrayList<String>();
		Cursor networkCursor = null;
		if (networkForContact != null && networkForContact.getAllNetworks() != null) {
			for (ElterixCloudNetwork.ContactNetwork oneResult : networkForContact.getAllNetworks()) {
				allIds.add(oneResult.guid);
			}
		}
		Random rand = new Random();
		List<ContactDTO> allContacts = new ArrayList<ContactDTO>();
		try {
			networkCursor = LocalDataHelper.getContactListByIds(null, allIds);
			if (networkCursor == null)
				return new ArrayList<ContactDTO>();
			networkCursor.moveToFirst();
			while (!networkCursor.isAfterLast()) {
				ContactDTO aDTO = ContactDTO.fromCursor(networkCursor);
				// Skip contacts without a picture, and skip the selected contact itself, since it
				// already fills its own block.
				if ( aDTO.getHasPicture() && !aDTO.getGuid().equals(selectedContactGuid)) {
					//add to the contact list:))))
					if(Elterix.getIsDebug()) Log.i("Elterix", "Adding into Request list "+aDTO.getGuid());
					//randomly insert into the returning array
					if ( allContacts.size() > 0 ) {
						// Inserting at a random index in 0..size shuffles the list as it grows.
						allContacts.add(rand.nextInt(allContacts.size()+1), aDTO);
					}
					else {
						allContacts.add(aDTO);
					}
				}
				networkCursor.moveToNext();
			}
		} finally {
			if (networkCursor != null) {
				networkCursor.close();
			}
		}

		// keep at most the 8 needed contacts plus the safety margin,
		// dropping random ones
		int difference = allContacts.size() - NUM_NETWORK_CONTACTS_NEEDED-safetyPicsMargin;
		
		// Example: 15 matches lose 5 random entries, leaving 10.
		while ( difference > 0) {
			int removePos = rand.nextInt(allContacts.size());
			allContacts.remove(removePos);
			difference--;
		}
		return allContacts;
	}

	private static class SelectedContactPosition {
		int topLeft, topRight, bottomLeft, 
			bottomRight;
		/**
		 * The grid is read as 4 columns by 3 rows, so each bottom cell sits 4 after its top cell.
		 * The chosen block always contains selectedPosition. Positions above 11 get -1 for all
		 * four, so no tile matches.
		 */
		SelectedContactPosition(int selectedPosition) {
			if (selectedPosition > NO_SELECTED_CONTACT_INDEX) {
				if (selectedPosition == 0) {
					topLeft = 0;
					topRight = 1;
					bottomLeft = 4;
					bottomRight = 5;
				} else if (selectedPosition == 1 || selectedPosition == 2 ||
						selectedPosition == 5 || selectedPosition == 6) {
					topLeft = 1;
					topRight = 2;
					bottomLeft = 5;
					bottomRight = 6;
				} else if (selectedPosition == 3) {
					topLeft = 2;
					topRight = 3;
					bottomLeft = 6;
					bottomRight= 7;
				}  else if (selectedPosition == 4 || selectedPosition == 8) {
					topLeft = 4;
					topRight = 5;
					bottomLeft = 8;
					bottomRight = 9;
				} else if ( selectedPosition == 7 || selectedPosition == 11) {
					topLeft = 6;
					topRight = 7;
					bottomLeft = 10;
					bottomRight = 11;
				}
				else if ( selectedPosition == 9 || selectedPosition == 10 ) {
					topLeft = 5;
					topRight = 6;
					bottomLeft = 9;
					bottomRight = 10;
				}
				else {
					topLeft = NO_SELECTED_CONTACT_INDEX;
					topRight = NO_SELECTED_CONTACT_INDEX;
					bottomLeft = NO_SELECTED_CONTACT_INDEX;
					bottomRight = NO_SELECTED_CONTACT_INDEX;
				}
			}
		}
		
		public boolean isSelectedContactPosition(int currentPosition) {
			return currentPosition == topLeft || currentPosition == topRight ||
			currentPosition == bottomLeft || currentPosition == bottomRight;
		}
	}
	
	/**
	 * Frees held resources
	 */
	public void freeResources() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
	
	/** Attempt to create the TileImageInfoContainer from the bitmap with max number requested
	 * Return the numbers of tileImageInfoContainer that are successfully created **/
	private int createTileImageContainersForPictures(Map<String, Bitmap> ids, int maxPics) {
		int totalPicsAvailable = 0;
		Iterator <String> guidIter = ids.keySet().iterator();
		// HashMap order is unspecified, so when more bitmaps than maxPics are present, which ones
		// become tiles is arbitrary.
		while ( guidIter.hasNext() && totalPicsAvailable < maxPics) {
			String guid = guidIter.next();
			Bitmap bitmap = ids.get(guid);
			if (bitmap != null) {
				TileImageInfoContainer currentContainer = new TileImageInfoContainer();
				currentTileImageInfoContainerList.add(currentContainer);
				currentContainer.setmBitmap(bitmap);
				currentContainer.setmGuid(guid);
				currentContainer.setSelected(false);
				currentContainer.setShowName(false);
				totalPicsAvailable ++;
			}
		}
		return totalPicsAvailable;
	}

	/**
	 * One tile of the grid: a contact guid with its bitmap
	 *
	 */
	public static class TileImageInfoContainer {
		private String mGuid;
		private Bitmap mBitmap;
		private boolean isSelected;
		private String name;
		private boolean showName;
		
		TileImageInfoContainer() {
			this(null, null);
		}
		TileImageInfoContainer (String guid, Bitmap thumbnail) {
			mGuid = guid;
			mBitmap = thumbnail;
		}
		public String getmGuid() {
			return mGuid;
		}
		public void setmGuid(String mGuid) {
			this.mGuid = mGuid;
		}
		public Bitmap getmBitmap() {
			return mBitmap;
		}
		public void setmBitmap(Bitmap mBitmap) {
			this.mBitmap = mBitmap;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isShowName() {
			return showName;
		}
		public void setShowName(boolean showName) {
			this.showName = showName;
		}
		
	}

}
