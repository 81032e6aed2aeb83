/*
 * Loads contact and URL pictures into ImageViews through a memory cache, a disk folder and network
 * downloads, and also fills maps of pictures for callers that need several at once. A display call
 * tags the view, shows a cached bitmap or a stub, and records one pending request per view; a
 * message to the main-thread handler then wakes a single loader thread, which reads the requested
 * files from disk and hands misses to a four-thread pool that downloads, scales and saves them.
 * Finished work is shown by a runnable posted to the main thread that walks all pending views
 * against the shared cache. The cache, keyed by file name, holds a status and a soft reference per
 * picture, and access to it is synchronized on the map itself. The instance must first be obtained
 * on a thread with a Looper, normally the main thread, because its handler binds to that thread.
 */
package com.elterix.contacts.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.xobnicloud.ElterixCloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * 
 * This class takes in requests for pictures. Then loads them from a thread
 * pool.
 * 
 * 
 */
public class ElterixCloudPooledImageLoader implements Handler.Callback {

	private static ElterixCloudPooledImageLoader sInstance;

	/**
	 * Core and maximum are both 4, so the pool never grows past four workers and every extra task
	 * waits in the priority queue; the keep-alive applies only to threads above the core count, so
	 * it does not shrink this pool.
	 */
	private static final int CORE_POOL_SIZE = 4;
	private static final int MAXIMUM_POOL_SIZE = 4;
	private static final int KEEP_ALIVE = 10;
	/**
	 * Serves two roles: the cache keeps at most 100 entries, and decoding halves a picture only
	 * while both halved sides would stay at 100 pixels or more.
	 */
	private static final int sMaxSize = 100;
	private static final int sStubId = R.drawable.default_image;

	/**
	 * Because core and maximum pool size are equal, every task beyond the four running ones waits
	 * in this queue and is taken in compareTo order. The executor puts each Runnable into the
	 * queue directly, so only Comparable tasks such as ElterixFutureTask may be submitted, or the
	 * queue throws ClassCastException.
	 */
	private static final PriorityBlockingQueue<Runnable> sJobsQueue = new PriorityBlockingQueue<Runnable>();
	/**
	 * Gives each pool thread a running number in its name and makes it the worker thread class
	 * below, which carries its own HTTP client and decode buffer.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			ElterixThread oneThread = new ElterixThread(r, "ImageThread #"
					+ mCount.getAndIncrement());
			// Priority 4 is one below Thread.NORM_PRIORITY, the same as the loader thread, so
			// picture work yields to the UI thread.
			oneThread.setPriority(4);
			return oneThread;
		}
	};

	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sJobsQueue, sThreadFactory);

	/**
	 * Both folders are refreshed by updateElterixCacheDir; contact pictures are stored under their
	 * id, URL pictures under the decimal hash of the URL.
	 */
	private File mCacheContactsDir;
	private File mCacheUrlDir;
	private Context mApplicationContext;
	private ElterixCloud mElterixCloud;
	/**
	 * Numbers each download task from 1 upward; the number is kept on the task but plays no part
	 * in queue order.
	 */
	private AtomicInteger runnableCounter = new AtomicInteger(0);

	private final Bitmap mStubFile;
	/**
	 * Handler(Callback) binds to the Looper of the constructing thread, so loading messages and
	 * displayer posts run on whichever thread first called getInstance.
	 */
	private final Handler mMainThreadHandler = new Handler(this);
	private LoaderThread mLoaderThread;
	/**
	 * True while a MESSAGE_REQUEST_LOADING is in flight, so many display calls send a single
	 * message; cleared by the main handler and by the displayer.
	 */
	private boolean mLoadingRequested;
	private boolean mProcessRequested;
	/**
	 * While true, the main handler ignores loading and display messages; requests keep collecting
	 * in the view map until resume.
	 */
	private boolean mPaused = false;
	/**
	 * Holds one pending request per view: a later display call for the same view replaces the
	 * earlier entry, and entries leave only once their view is settled from the cache.
	 */
	private final ConcurrentHashMap<ImageView, ImageRequestInfo> imageViewToKeyMapping = new ConcurrentHashMap<ImageView, ImageRequestInfo>();

	/**
	 * The thread that is used to do Disk IO for pictures
	 * 
	 */
	private class LoaderThread extends HandlerThread implements Handler.Callback {

		/**
		 * The only message this thread handles; its handler is separate from the main one, so this
		 * value may overlap the main-thread codes.
		 */
		private static final int MESSAGE_LOAD_FROM_LOCAL = 0;
		private Handler mLoaderThreadHandler;
		/**
		 * Reused across rounds; obtainImageRunnableToLoad clears and refills it at the start of
		 * each round, and only this thread touches it.
		 */
		private final ArrayList<ImageRequestInfo> mRequestsToLoad = new ArrayList<ImageRequestInfo>();
		private BitmapFactory.Options options;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
			setPriority(Thread.NORM_PRIORITY - 1);
			// Used only on the loader thread; getBitmapFromStreams rewrites the sample size and
			// bounds flag on each decode, and the 16 KB temp buffer is reused instead of allocated
			// per decode.
			options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16384];
		}

		/**
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading() {
			// HandlerThread.getLooper waits until the thread has prepared its looper, so the
			// handler is built lazily on the first request, after the main handler has started the
			// thread.
			if (mLoaderThreadHandler == null) {

				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(MESSAGE_LOAD_FROM_LOCAL);
		}

		/**
		 * Receives the above message, loads photos and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// MESSAGE_PHOTOS_LOADED is sent even when nothing was found, so the main thread reruns
			// the displayer, which puts views still waiting back in line for the next round.
			loadPhotosFromLocalDevice();
			mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			return true;
		}

		/**
		 * Loads the requested photos from local storage and queues downloads
		 * for the ones that could not be found.
		 */
		private void loadPhotosFromLocalDevice() {
			// Takes only requests whose holder is NEEDED and flips them to LOADING, so a picture
			// already being read or downloaded is not queued again by a later round.
			obtainImageRunnableToLoad(mRequestsToLoad);
			int count = mRequestsToLoad.size();
			if (count == 0) {
				return;
			}

			Iterator<ImageRequestInfo> iter = mRequestsToLoad.iterator();
			while (iter.hasNext()) {
				ImageRequestInfo info = iter.next();
				String fileName = info.fileName;

				File f = new File(info.folderName, fileName);
				// A file that exists but fails to decode stays in the list and is downloaded like
				// a missing one.
				if (f.exists()) {
					Bitmap bmp = readImageFromLocalStorage(f, options);
					if (bmp != null) {
						// cacheBitmap marks the holder AVAILABLE; the removed request is shown
						// later by the displayer, not here.
						synchronized (cache) {
							cacheBitmap(fileName, bmp);
						}
						iter.remove();
					}
				}
			}
			// Only disk misses remain, and each becomes a pool task: 5 requests with 3 readable
			// files give 2 downloads.
			count = mRequestsToLoad.size();
			for (int i = 0; i < count; i++) {
				ImageRequestInfo info = mRequestsToLoad.get(i);
				ElterixImageRunnableForES newImage = new ElterixImageRunnableForES(
						info);
				ElterixFutureTask futureTask = new ElterixFutureTask(newImage);
				// purge drops queued futures that were cancelled, such as timed-out batch waits,
				// before the new task enters the queue.
				Clean(futureTask);

				queuePhoto(futureTask);
			}
		}
	}

	/**
	 * Builds a view-less download for one id, stored under the id in the contact folder with
	 * needToSave set, so a success is reported through LocalDataHelper.markContactHasPic; no
	 * broadcast is sent.
	 */
	private ElterixFutureTask enqueueImageDownload(String guid) {
		ElterixImageRunnableForES newImageCallable = new ElterixImageRunnableForES(
				AppInfo.getImageURL(guid), mCacheContactsDir, guid,
				null, false, false, true);
		ElterixFutureTask onePicDownload = new ElterixFutureTask(newImageCallable);
		queuePhoto(onePicDownload);
		return onePicDownload;
	}
	
	public static class GuidBitmapMapper {
		Bitmap bitmap;
		String guid;
	}

	/**
	 * Wraps a download so the pool's priority queue can order it; comparison is delegated to the
	 * wrapped callable, and get returns the callable's bitmap.
	 */
	public static class ElterixFutureTask extends FutureTask<Bitmap> implements
			Comparable<ElterixFutureTask> {

		private ElterixImageRunnableForES mCallable;

		public ElterixFutureTask(ElterixImageRunnableForES callable) {
			super(callable);
			mCallable = callable;
		}

		@Override
		public int compareTo(ElterixFutureTask another) {
			return mCallable.compareTo(another.getCallable());
		}

		public ElterixImageRunnableForES getCallable() {
			return mCallable;
		}

	}

	/**
	 * Pool worker that owns one HTTP client and one decode options object, reused by every task it
	 * runs; tasks pick them up through Thread.currentThread in call.
	 */
	private static class ElterixThread extends Thread {
		HttpManager httpManager = new HttpManager(false, HttpManager.sFastParams);
		private BitmapFactory.Options options = new BitmapFactory.Options();
		
		public ElterixThread(Runnable r, String name) {
			super(r, name);
			options.inTempStorage = new byte[16384];
		}
		
		@Override
		public void run() {
			// super.run runs the pool's worker loop and returns only when this worker exits, so
			// the client is shut down once per thread, not once per task.
			super.run();
			httpManager.shutdown();
		}

		private HttpManager getHttpManager() {
			return httpManager;
		}
		
		private BitmapFactory.Options getBitmapOptions() {
			return options;
		}
	}

	/**
	 * One picture request run on the pool: it downloads, decodes at reduced size, saves to disk
	 * when it can, updates the cache holder and asks the main thread to refresh views.
	 */
	public class ElterixImageRunnableForES implements Callable<Bitmap>,
			Comparable<ElterixImageRunnableForES> {

		private int currentRunnableNumber = 0;
		public String url;
		public long mCreationtime;
		public ImageView imageView;
		public boolean ignoreLocal;
		private String localFilename;
		private boolean needToSave;
		private File folderName;
		private boolean needToSaveAndBroadcast;
		private BitmapFactory.Options options;
		HttpManager httpManager;

		public ElterixImageRunnableForES(String url, File folderName, String fileName,
				ImageView imageView, boolean ignoreLocal, boolean needToSaveAndBroadcast,
				boolean needToSave) {
			this.url = url;
			this.imageView = imageView;
			this.ignoreLocal = ignoreLocal;
			this.needToSaveAndBroadcast = needToSaveAndBroadcast;
			// Creation time drives queue order in compareTo; two requests made in the same
			// millisecond compare equal.
			mCreationtime = System.currentTimeMillis();
			localFilename = fileName;
			this.needToSave = needToSave;
			this.folderName = folderName;
			currentRunnableNumber = runnableCounter.addAndGet(1);

		}

		public ElterixImageRunnableForES(ImageRequestInfo info) {
			this(info.url, info.folderName, info.fileName, info.imageView,
					info.ignoreLocal, info.needToBroadcast, info.needToSave);
		}

		public int getCurrentRunnableNumber() {
			return currentRunnableNumber;
		}

		/**
		 * Requests that both carry views are equal exactly when their views are equal; otherwise
		 * equality is identity, which matches hashCode below.
		 */
		@Override
		public boolean equals(Object o) {

			ElterixImageRunnableForES theOther = (ElterixImageRunnableForES) o;
			// Requests for the same ImageView are considered equal
			if (imageView != null && theOther.imageView != null) {
				return imageView.equals(theOther.imageView);
			}

			return super.equals(o);
		}

		@Override
		public int hashCode() {
			if (imageView != null) {
				return imageView.hashCode();
			}
			return super.hashCode();
		}

		@Override
		public Bitmap call() throws Exception {
			// Off the pool, for example when the task is run directly, a private client and
			// options are made and the client is shut down in the finally block.
			boolean didCreateLocalHttpManager = false;
			Thread currentThread = Thread.currentThread();
			if (currentThread instanceof ElterixThread) {
				options = ((ElterixThread) currentThread).getBitmapOptions();
				httpManager = ((ElterixThread) currentThread).getHttpManager();
			} else {
				options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16384];
				didCreateLocalHttpManager = true;
				httpManager = new HttpManager(false, HttpManager.sFastParams);
			}
			
			
			Bitmap bmp;
			try {
				bmp = getBitmap(url, folderName, localFilename, ignoreLocal,
						httpManager, options);
			} finally {
				if (didCreateLocalHttpManager) {
					httpManager.shutdown();
				}
			}

			// The holder may have been evicted or cleared while the task waited, so it is
			// recreated under the lock before its status changes.
			BitmapHolder bitmapHolder;
			synchronized (cache) {
				bitmapHolder = cache.get(localFilename);
				if (bitmapHolder == null) {
					bitmapHolder = new BitmapHolder();
					cache.put(localFilename, bitmapHolder);
				}
			}

			if (bmp != null) {
				if (bitmapHolder != null) {
					bitmapHolder.status = BitmapHolder.STATUS_AVAILABLE;
					bitmapHolder.bitmapRef = new SoftReference<Bitmap>(bmp);
				}

				// Only contact-id requests set needToSave, so URL pictures never touch the contact
				// record.
				if (needToSave) {
					LocalDataHelper.markContactHasPic(mApplicationContext,
							localFilename, true);
				}

				if (needToSaveAndBroadcast) {
					Elterix.notifyDatabaseChange();
				}
				if (imageView != null) {
					String tag = (String) imageView
							.getTag(R.id.ElterixCloudImageLoader);
					// Reads as (tag matches or tag is null); a view whose tag now names another
					// file has been reused for a different picture, so no refresh is posted.
					if (tag != null && tag.equals(localFilename) || tag == null) {
						if (imageView != null) {
							// An attempt to check if an ImageView has registered
							// before it's removed.
							// It's not working perfectly but reduces some extra
							// calls
							processLoadedImages();
						}
					} else {
						Log.i("Elterix", "ImageView changed, not posting pic for url "
								+ localFilename);
					}
				}
			} else {
				// A failed download marks the key NONE; updateViewWithCacheBitmap leaves NONE as
				// is, and obtainImageRunnableToLoad and generateBatchPic skip it, so the key is
				// not retried until its entry is evicted or cleared.
				bitmapHolder.status = BitmapHolder.STATUS_NONE;
			}

			return bmp;
		}

		/**
		 * The priority queue takes the smallest first and a newer request returns -1, so the most
		 * recent runs first: of tasks created at 1000 and 2000 ms, the 2000 one runs first.
		 * Requests for one view give 0, leaving their order to the queue.
		 */
		@Override
		public int compareTo(ElterixImageRunnableForES another) {
			if (this.imageView != null && another.imageView != null
					&& (this.imageView == another.imageView)) {
				if (Elterix.getIsDebug()) {
					Log.i("Elterix", "ImageView is the same " + url);
				}
				return 0;
			}
			if (this.mCreationtime > another.mCreationtime) {
				return -1;
			}
			if (this.mCreationtime < another.mCreationtime) {
				return 1;
			}
			if (Elterix.getIsDebug()) {

				Log.i("Elterix", "Comparison is the same! " + url);
				Log.i("Elterix", "this.mCreationTime = "
						+ this.mCreationtime
						+ " another.mCreationTime "
						+ another.mCreationtime);
			}

			return 0;
		}
	}


	/**
	 * An access-ordered LinkedHashMap with removeEldestEntry acts as an LRU of at most 100
	 * holders: the 101st insert evicts the least recently read or written key. Because get also
	 * reorders entries, every access must hold the map's lock.
	 */
	public static final Map<String, BitmapHolder> cache = new LinkedHashMap<String, BitmapHolder>(
			sMaxSize, 0.75f, true) {

		private static final long serialVersionUID = -2150425009407836612L;

		@Override
		protected boolean removeEldestEntry(
				java.util.Map.Entry<String, BitmapHolder> eldest) {
			return size() > sMaxSize;
		}
	};

	/**
	 * The stub is decoded in two passes like any picture: first bounds only, then pixels at the
	 * sample size that keeps both sides at 100 pixels or more.
	 */
	private ElterixCloudPooledImageLoader(Context context) {
		mApplicationContext = context;
		mElterixCloud = new ElterixCloud();
		updateElterixCacheDir();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 0;
		BitmapFactory.decodeResource(context.getResources(), sStubId, options);
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		// For a 450x300 image the loop halves once to 225x150 with scale 2, then stops because
		// 150/2 is below 100, so the image is decoded at about 225x150.
		int scale = 1;
		
        while (true) {
            if (width_tmp / 2 < sMaxSize || height_tmp / 2 < sMaxSize)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
		mStubFile = BitmapFactory.decodeResource(context.getResources(), sStubId, options);
		
		
	}

	/**
	 * Only the first call's context counts, and its application context is kept because the
	 * singleton lives as long as the process; the first call also fixes the thread of the main
	 * handler.
	 */
	public static ElterixCloudPooledImageLoader getInstance(Context context) {
		if (sInstance == null) {

			synchronized (ElterixCloudPooledImageLoader.class) {
				if (sInstance == null) {
					sInstance = new ElterixCloudPooledImageLoader(
							context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	/**
	 * Calls to this function force the loader to update the directories it
	 * saves pictures to.
	 */
	public void updateElterixCacheDir() {
		// Requests made after this use the new folders, while tasks already queued keep the folder
		// they were built with.
		mCacheContactsDir = Elterix.getContactTempDirectory();
		mCacheUrlDir = Elterix.getUrlTempDirectory();
	}

	/**
	 * This method directly takes the ids and ouputs bitmaps so if you want a
	 * nice group of pics for a bmp, this method will do. The method listed
	 * below may need to be called to the construction for a group of contacts
	 * besides clicking on individual contact for faster load.
	 * 
	 * It will only read from local disk and the memory cache, not from the ES
	 * data server
	 * @param allIds
	 * @param options
	 */
	public void loadBatchPictureQuickly(Map<String, Bitmap> allIds,
			BitmapFactory.Options options, int max, long maxTimeOut) {

		// Fills null values in the caller's map in three passes and keeps existing ones; the map
		// may gain keys it did not hold, taken from the memory cache and from random disk files.
		// Any exception is logged and the map keeps what was collected so far.
		try {
			int picsCollected = 0;
			// It is possibly the storage that was chose has changed.
			updateElterixCacheDir();
			// This pass reads every missing id from disk with no limit from max, but its count
			// carries into the later passes.
			Iterator<String> fileNameIter = allIds.keySet().iterator();
			// First iteration should give us a relative good number of pictures
			// in cache
			while (fileNameIter.hasNext()) {
				String id = fileNameIter.next();
				if (allIds.get(id) != null) {
					continue;
				}

				File f = new File(mCacheContactsDir, id);
				Bitmap bitmap = readImageFromLocalStorage(f, options);
				if (bitmap != null) {
					allIds.put(id, bitmap);
					picsCollected++;
				}

			}

			// second iteration should look at the cache in memory
			synchronized (cache) {
				// Iterates a copy because get on the access-ordered map moves entries, which would
				// break an iterator over the live key set.
				for (String guid : new HashSet<String>(cache.keySet())) {
					if (allIds.get(guid) != null) {
						continue;
					}
					BitmapHolder bitmapHolder = cache.get(guid);
					// Entries whose soft reference the GC has cleared are skipped.
					if (bitmapHolder.status == BitmapHolder.STATUS_AVAILABLE) {
						if (bitmapHolder.bitmapRef != null) {
							Bitmap bitmap = bitmapHolder.bitmapRef.get();
							if (bitmap == null) {
								continue;
							}
							allIds.put(guid, bitmap);
							picsCollected++;
							if (picsCollected >= max) {
								break;
							}
						}
					}
				}

			}

			// In the last iteration, we just randomly select from cache folder
			String[] children = mCacheContactsDir.list();
			// list returns null when the folder is missing, and the resulting exception is caught
			// below.
			int childrenSize = children.length;

			if (childrenSize > 0) {
				// Each time we select form within different range
				Random rand = new Random();
				// The random start wraps around: with 10 files and start 7, files 7, 8, 9, 0 and
				// onward to 6 are tried until max is reached.
				int startIndex = rand.nextInt(childrenSize);
				for (int j = 0; j < children.length && picsCollected < max; j++) {
					String currentGuid = children[(startIndex + j) % childrenSize];
					if (allIds.get(currentGuid) != null) {
						continue;
					}
					File f = new File(mCacheContactsDir, currentGuid);
					Bitmap bitmap = readImageFromLocalStorage(f, options);
					if (bitmap != null) {
						allIds.put(currentGuid, bitmap);
						picsCollected++;
					}
				}
			}

		} catch (Exception e) {
			Log.e("Elterix", e.toString());
		}
	}

	public void generateBatchPic(Map<String, Bitmap> allIds,
			BitmapFactory.Options options, int max, long maxTimeOut) {
		// Fills the caller's map for up to max ids, in key order, from memory, then disk, then
		// downloads, and afterwards waits for the downloads one at a time; maxTimeOut is in
		// seconds.
		int totalPicRetrieved = 0;
		List<ElterixFutureTask> allFutureTasks = new ArrayList<ElterixFutureTask>();

		Iterator<String> idIter = allIds.keySet().iterator();
		while (idIter.hasNext() && totalPicRetrieved < max) {
			String guid = idIter.next();
			// A missing holder is created as NEEDED; keys marked NONE after a failed download are
			// skipped entirely.
			BitmapHolder bitmapHolder = getBitmapHolderFromCache(guid);
			boolean imageLoaded = false;
			if (bitmapHolder.status != BitmapHolder.STATUS_NONE) {
				if (bitmapHolder.status != BitmapHolder.STATUS_AVAILABLE) {
					if (bitmapHolder.bitmapRef != null) {
						Bitmap bitmap = bitmapHolder.bitmapRef.get();
						if (bitmap != null) {
							totalPicRetrieved++;
							allIds.put(guid, bitmap);
							imageLoaded = true;
						}
					}
				}
				if (!imageLoaded) {
					File f = new File(mCacheContactsDir, guid);
					Bitmap bitmap = readImageFromLocalStorage(f, options);
					if (bitmap != null) {
						synchronized (cache) {
							cacheBitmap(guid, bitmap);
						}
						allIds.put(guid, bitmap);
						totalPicRetrieved++;
						imageLoaded = true;
					}
				}
				if (!imageLoaded) {
					// Downloads are queued at once and run on the pool while later keys are still
					// being checked.
					allFutureTasks.add(enqueueImageDownload(guid));
				}
			}
		}

		// Now we either have all the bitmaps from cache, download from the
		// network or in waiting stage

		for (int j = 0; j < allFutureTasks.size() && totalPicRetrieved < max; j++) {
			ElterixFutureTask oneTask = allFutureTasks.get(j);
			try {
				// The first wait uses the full limit, later ones the shorter limit set in finally;
				// the result is stored under the task's file name, which is the id.
				Bitmap bitmap = oneTask.get(maxTimeOut, TimeUnit.SECONDS);
				if (bitmap != null) {
					allIds.put(oneTask.getCallable().localFilename, bitmap);
					totalPicRetrieved++;
				}
			} catch (TimeoutException e) {
				Log.i("Elterix", "Waiting for image timed out");
			} catch (InterruptedException e) {
				Log.e("Elterix", e.toString());
				break;
			} catch (ExecutionException e) {
				Log.e("Elterix", e.toString());
			} finally {
				// cancel(true) interrupts a running download; a cancelled task still in the queue
				// is dropped by the next purge in Clean.
				if (!oneTask.isDone()) {
					// If this pic cannot come back, then we'd better cancel
					// this one task
					oneTask.cancel(true);
					if (Elterix.getIsDebug()) {
						Log.i("Elterix", "Cancel one task");
					}
				}
				// Each later wait gets a shorter limit, in seconds like the first. For example, 16
				// becomes 8 and then 4, and any value below 8 becomes 4.
				maxTimeOut = (maxTimeOut >= 8) ? (maxTimeOut / 2) : 4;
			}
		}

	}

	public void displayImageByContactId(String id, ImageView imageView,
			boolean ignoreLocal, boolean needToBroadcast) {
		// The id doubles as the file name in the contact folder, and needToSave is set so a
		// success updates the contact record.
		displayImageInternal(AppInfo.getImageURL(id), mCacheContactsDir, id,
				imageView, ignoreLocal, needToBroadcast, true);
	}

	public void displayImageByUrl(String url, ImageView imageView,
			boolean ignoreLocal, boolean needToBroadcast) {
		// URL pictures go under the decimal string of url.hashCode in the URL folder and never
		// update the contact record; a null URL is ignored.
		if (url != null) {
			displayImageInternal(url, mCacheUrlDir,
					Integer.toString(url.hashCode()), imageView, ignoreLocal,
					needToBroadcast, false);
		}
	}

	private void displayImageInternal(String url, File folderName,
			String fileName, ImageView imageView, boolean ignoreLocal,
			boolean needToBroadcast, boolean needToSave) {
		// For null input nothing changes and the view keeps its current image.
		if (url == null || fileName == null || imageView == null) {
			return;
		}

		// The tag is set first so the cache check and later downloads can tell whether the view
		// still wants this file.
		imageView.setTag(R.id.ElterixCloudImageLoader,
				fileName);
		boolean imageLoaded = updateViewWithCacheBitmap(fileName, imageView);
		// A cache hit drops any older pending request for this view, so the displayer cannot later
		// show a previous picture over it.
		if (imageLoaded) {
			imageViewToKeyMapping.remove(imageView);
		}

		// ignoreLocal queues a request even after a cache hit, replacing any earlier one for this
		// view.
		if (!imageLoaded || ignoreLocal) {
			ImageRequestInfo newImageRequestInfo = new ImageRequestInfo(url,
					folderName, fileName, imageView, ignoreLocal,
					needToBroadcast, needToSave);
			imageViewToKeyMapping.put(imageView, newImageRequestInfo);
			requestLoading();
		}
	}

	/**
	 * Returns true when the view was settled from the cache, including when its tag names another
	 * key and the stub is set; false means it shows the stub while the key waits to load. Expects
	 * the view's tag to be set, as displayImageInternal does first.
	 */
	private boolean updateViewWithCacheBitmap(String key, ImageView imageView) {
		boolean imageLoaded = true;
		BitmapHolder bitmapHolder = getBitmapHolderFromCache(key);
		if (bitmapHolder.status != BitmapHolder.STATUS_AVAILABLE) {

			// LOADING and NEEDED both become NEEDED, so the next loading round picks the key up;
			// NONE stays NONE and the view keeps the stub.
			if (bitmapHolder.status != BitmapHolder.STATUS_NONE) {
				// status has been reset to needed
				bitmapHolder.status = BitmapHolder.STATUS_NEEDED;
			}
			imageLoaded = false;
			imageView.setImageBitmap(mStubFile);
		} else {
			Bitmap currentPic = null;
			if (bitmapHolder.bitmapRef != null) {
				currentPic = bitmapHolder.bitmapRef.get();
			}
			if (currentPic != null) {
				Log.i("Elterix", "Not fetching picture for " + key);
				if (imageView.getTag(R.id.ElterixCloudImageLoader).equals(
						key)) {
					imageView.setImageBitmap(currentPic);
				} else {
					imageView.setImageBitmap(mStubFile);
				}
			} else {
				// Can't find the map from the cache, set back status to needed
				imageLoaded = false;
				bitmapHolder.status = BitmapHolder.STATUS_NEEDED;
				imageView.setImageBitmap(mStubFile);
			}
		}
		return imageLoaded;
	}

	/**
	 * Returns a holder for any key, inserting a NEEDED one for a new key; that insert can evict
	 * the least recently used entry.
	 */
	private BitmapHolder getBitmapHolderFromCache(String key) {
		synchronized (cache) {
			BitmapHolder bitmapHolder = cache.get(key);
			if (bitmapHolder == null) {
				bitmapHolder = new BitmapHolder();
				cache.put(key, bitmapHolder);
			}
			return bitmapHolder;
		}
	}

	/**
	 * Each caller shown already holds the cache lock, and getBitmapHolderFromCache takes it again
	 * reentrantly, so the status and reference change together.
	 */
	private void cacheBitmap(String key, Bitmap bitmap) {
		BitmapHolder bmpHolder = getBitmapHolderFromCache(key);
		bmpHolder.bitmapRef = new SoftReference<Bitmap>(bitmap);
		bmpHolder.status = BitmapHolder.STATUS_AVAILABLE;
	}

	private void queuePhoto(ElterixFutureTask futureTask) {
		// The executor hands the task to a new worker while fewer than four exist and otherwise
		// adds it to the priority queue.
		sExecutor.execute(futureTask);
		if (Elterix.getIsDebug()) {
			Log.i("Elterix", "Enqueue pic download "
					+ futureTask.getCallable().url);
			Log.i("Elterix", "-------------Queue size is " + sJobsQueue.size());
		}
	}

	/**
	 * Removes the given task from the executor queue and purges cancelled
	 * tasks.
	 * 
	 * @param newImage
	 */
	public void Clean(ElterixFutureTask newImage) {
		sExecutor.remove(newImage);
		sExecutor.purge();
	}

	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}

	}

	public void clearPendingTasks() {
		// Drops queued tasks only; running downloads finish. Futures removed this way never
		// complete, so a batch wait on one ends by timeout, and their holders stay LOADING until a
		// display check resets them.
		sJobsQueue.clear();
	}

	/**
	 * Downloads the picture from the given url, saves it to the given folder
	 * and returns the decoded bitmap, or null if the download failed.
	 * 
	 * @param url
	 * @param httpManager
	 * @return
	 */
	private Bitmap getBitmap(final String url, File folderName,
			String localFileName, boolean ignoreLocal, HttpManager httpManager,
			BitmapFactory.Options options) {
		// Writes the file only on HTTP 200; any other status returns null. The saved file holds
		// the already downsampled bitmap, not the downloaded bytes.
		File f = new File(folderName, localFileName);
		Bitmap bitmap = null;

		if (Elterix.getIsDebug()) {
			Log.i("Elterix", "Fetching pic from " + url);
		}
		HttpGet request = new HttpGet(url);
		try {
			final long startTime = System.currentTimeMillis();
			bitmap = mElterixCloud.downloadPictures(httpManager, request,
					new ResponseHandler<Bitmap>() {

						@Override
						public Bitmap handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							long resTime = System.currentTimeMillis();
							if (Elterix.getIsDebug()) {
								Log.i("PicTest1",
										"*******Image request response took: "
												+ (resTime - startTime) + " for " + url);
							}
							Bitmap bitmap = null;
							OutputStream os = null;
							ByteArrayOutputStream out = null;
							boolean hasInputStream = false;
							int statusCode = response.getStatusLine()
									.getStatusCode();
							if (statusCode == HttpStatus.SC_OK) {

								// Buffering keeps the body in memory so decodeStream can open two
								// streams over it, one for bounds and one for pixels.
								HttpEntity entity = response.getEntity();
								// Buffered so that the content can be read
								// more than once
								BufferedHttpEntity bufferredHttpEntity = new BufferedHttpEntity(
										entity);

								if (entity != null) {
									long saveStartTime;
									try {

										saveStartTime = System
												.currentTimeMillis();
										// The file is opened before decoding, so a folder that
										// cannot be written throws IOException here and the catch
										// decodes without saving.
										os = new FileOutputStream(f);

										// Save it to local storage if
										// storage is available
										bitmap = decodeStream(
												bufferredHttpEntity, options);
										// PNG is lossless, so the stored copy keeps the scaled
										// pixels exactly, whatever format was downloaded.
										bitmap.compress(Bitmap.CompressFormat.PNG,
												100, os);

										long saveEndTime = System
												.currentTimeMillis();
										if (Elterix.getIsDebug()) {
											Log.i("Elterix",
													"Saving and decoding took "
															+ (saveEndTime - saveStartTime));
										}

									} catch (IOException ioe) {
										Log.e("Elterix",
												"Using in memory bitmap option due to: "
														+ ioe.toString());
										bitmap = decodeStream(
												bufferredHttpEntity, options);
									} finally {
										if (bufferredHttpEntity != null) {
											bufferredHttpEntity.getContent()
													.close();
											bufferredHttpEntity.consumeContent();
										}

										if (os != null) {
											os.close();
										}
										if (hasInputStream) {
											out.close();
										}
										entity.consumeContent();
									}
								}

							}
							return bitmap;
						}

					});
			long endTime = System.currentTimeMillis();

			if (Elterix.getIsDebug()) {
				Log.i("Elterix", "--- Downloading and parse pic "
						+ ((endTime - startTime)) + " for " + url);
			}
		} catch (Exception ex) {
			// Any failure in the download or in the handler is logged, the request is aborted and
			// null is returned.
			Log.e("Elterix", "Downloading pictures failed " + ex.toString());
			request.abort();
		}
		return bitmap;
	}

	/**
	 * A missing file returns null without an exception; two streams are opened because the decode
	 * reads the file twice, and getBitmapFromStreams closes both.
	 */
	private Bitmap readImageFromLocalStorage(File f,
			BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (f.exists()) {
			FileInputStream fis1 = null;
			FileInputStream fis2 = null;

			try {

				fis1 = new FileInputStream(f);
				fis2 = new FileInputStream(f);

				bitmap = getBitmapFromStreams(fis1, fis2, options);

			} catch (IOException ioe) {
				Log.e("Elterix", "Problem with decoding file " + ioe.toString());
			}
		}
		return bitmap;
	}

	private Bitmap decodeStream(BufferedHttpEntity bufferredEntity,
			BitmapFactory.Options options) {
		Bitmap bitmap = null;

		try {
			bitmap = getBitmapFromStreams(bufferredEntity.getContent(),
					bufferredEntity.getContent(), options);
		} catch (IOException ioe) {
			Log.e("Elterix", "Problem with decoding file " + ioe.toString());
		}

		return bitmap;
	}

	/**
	 * Writes inJustDecodeBounds and inSampleSize on the options it receives, replacing a caller's
	 * own values for them. The first stream is read for size only, the second is decoded at the
	 * computed sample; running out of memory or any other error returns null, and both streams are
	 * closed either way.
	 */
	private Bitmap getBitmapFromStreams(InputStream fis1, InputStream fis2,
			BitmapFactory.Options options) {
		Bitmap bitmap = null;

		try {
			options.inJustDecodeBounds = true;
			options.inSampleSize = 0;

			BitmapFactory.decodeStream(fis1, null, options);

			int width_tmp = options.outWidth;
            int height_tmp = options.outHeight;
            int scale = 1;
            
            // Same halving as the constructor: 800x600 gives scale 4, since halving 200x150 again
            // would bring 150 down to 75.
            while (true) {
                if (width_tmp / 2 < sMaxSize || height_tmp / 2 < sMaxSize)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(fis2, null, options);
		} catch (OutOfMemoryError e) {
			Log.e("Elterix", "Out of memeory, won't show pic");

		} catch (Exception e) {
			LogUtil.logMessage(this, e.getMessage());
		} finally {
			try {
				if (fis2 != null) {
					fis2.close();
				}

				if (fis1 != null) {
					fis1.close();
				}
			} catch (Exception e) {
				LogUtil.logMessage(this, e.getMessage());
			}
		}
		return bitmap;
	}

	/**
	 * Clears all the pending tasks that need to be downloaded.
	 */
	public void clearAllPendingTasks() {
		sJobsQueue.clear();
	}

	/**
	 * Per-key cache entry. New holders start NEEDED; the loader moves NEEDED to LOADING, a
	 * finished task sets AVAILABLE or NONE, and a display check returns LOADING, or AVAILABLE with
	 * a cleared reference, to NEEDED.
	 */
	private static class BitmapHolder {

		/**
		 * The bitmap is being loaded from local storage or over the network.
		 */
		private static final int STATUS_LOADING = 3;

		/**
		 * There is no bitmap for this key.
		 */
		private static final int STATUS_NONE = 2;

		/**
		 * The bitmap is available for this key.
		 */
		private static final int STATUS_AVAILABLE = 1;

		/**
		 * Status of the bitmap request
		 */
		public int status = STATUS_NEEDED;

		private static final int STATUS_NEEDED = 5;

		/**
		 * Soft, so the GC may clear it under memory pressure even while status is AVAILABLE;
		 * readers check for null.
		 */
		public SoftReference<Bitmap> bitmapRef;
	}

	/**
	 * Snapshot of one display call, kept per view in the pending map and copied into a pool task
	 * when the disk read misses.
	 */
	private static class ImageRequestInfo {
		String fileName;
		String url;
		ImageView imageView;
		boolean ignoreLocal;
		boolean needToBroadcast;
		boolean needToSave;
		File folderName;

		public ImageRequestInfo(String url, File folder, String fileName,
				ImageView imageView, boolean ignoreLocal,
				boolean needToBroadcast, boolean needToSave) {
			this.url = url;
			this.fileName = fileName;
			this.imageView = imageView;
			this.ignoreLocal = ignoreLocal;
			this.needToBroadcast = needToBroadcast;
			this.needToSave = needToSave;
			folderName = folder;
		}
	}

	/**
	 * about to start loading photos.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;

	/**
	 * Message sent to the UI thread to process pictures that are loaded any
	 * loading of the pictures from local storage is finished.
	 */
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";

	/**
	 * Runs on the main thread through post; retries every pending view against the cache, removes
	 * the settled ones and clears mLoadingRequested. Views still waiting stay in the map, their
	 * keys set back to NEEDED unless marked NONE.
	 */
	private class BitmapDisplayerAll implements Runnable {

		@Override
		public void run() {
			// ConcurrentHashMap iterators tolerate concurrent puts and support remove, so entries
			// added during the walk do not break it.
			synchronized (cache) {
				Iterator<ImageView> iterator = imageViewToKeyMapping.keySet()
						.iterator();
				while (iterator.hasNext()) {
					ImageView imageView = iterator.next();

					ImageRequestInfo info = imageViewToKeyMapping
							.get(imageView);
					boolean imageLoaded = updateViewWithCacheBitmap(
							info.fileName, imageView);
					if (imageLoaded) {
						iterator.remove();
					}
				}
				// Clearing the flag here lets the next display call send a fresh loading message.
				mLoadingRequested = false;
			}
		}

	}

	/**
	 * Runs on the loader thread; the NEEDED to LOADING switch happens under the cache lock, so
	 * each holder is claimed by one round. Requests whose holder was evicted are skipped.
	 */
	private void obtainImageRunnableToLoad(
			ArrayList<ImageRequestInfo> requestsToLoad) {
		requestsToLoad.clear();

		for (ImageRequestInfo info : imageViewToKeyMapping.values()) {
			String key = info.fileName;
			synchronized (cache) {
				BitmapHolder holder = cache.get(key);

				if (holder != null && holder.status == BitmapHolder.STATUS_NEEDED) {
					holder.status = BitmapHolder.STATUS_LOADING;
					requestsToLoad.add(info);
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Clearing the flag first lets display calls after this point send another message; while
		// paused the request is dropped, and resume sends a new one if views are waiting.
		case MESSAGE_REQUEST_LOADING: {
			mLoadingRequested = false;
			if (!mPaused) {
				// The loader thread is started on first use and then reused for all rounds.
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			return true;
		}
		// Sent by the loader thread after each disk pass.
		case MESSAGE_PHOTOS_LOADED: {
			if (!mPaused) {
				processLoadedImages();
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * This method is used so that we don't post too many runnable requests to
	 * the main thread to finish processing
	 */
	private void processLoadedImages() {
		// Handler.post runs the displayer on the main looper, so pool threads can call this while
		// views are changed only on the main thread.
		if (!mProcessRequested) {
			BitmapDisplayerAll bdAll = new BitmapDisplayerAll();
			mMainThreadHandler.post(bdAll);
		}
	}

	/**
	 * Requests the loader thread to load the specified photo IDs.
	 */
	private void requestLoading() {
		// Keeps at most one loading message in flight.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * Only the main handler's work stops; queued and running pool tasks go on filling the cache,
	 * and a finished download still posts the displayer, since processLoadedImages does not read
	 * this flag.
	 */
	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		// Loading restarts only when views are waiting.
		if (!imageViewToKeyMapping.isEmpty()) {
			requestLoading();
		}
	}

}
