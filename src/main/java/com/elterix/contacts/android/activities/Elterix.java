/*
 * Sets up process-wide state when the app process starts and exposes it through static members:
 * the contact database adapter, the sync controller, cache directories, an observable shared
 * between activities, and an analytics wrapper. onCreate has to run before the static helpers are
 * used, because handlePhoneBeingCharged, resetUserData and the directory getters read fields that
 * onCreate fills. AlarmManager drives the timed work: a session broadcast every two hours, a
 * one-shot disk cleanup a day after start, a daily tracking service, and contact updates that
 * scheduleUpdate, cancelUpdate and handlePhoneBeingCharged set or clear. App state is kept through
 * AppInfo, and uncaught exceptions are written to a stack trace file before being passed on.
 */
package com.elterix.contacts.android.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.elterix.contacts.android.activities.widget.SearchWidgetBig;
import com.elterix.contacts.android.provider.ContactDatabaseAdapter;
import com.elterix.contacts.android.service.DiskCacheCleanUpService;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.service.UpdateContactService;
import com.elterix.contacts.android.service.device.DeviceSmsObserverService;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;

/**
 * Android creates one instance per process; onCreate stores it in sElterix so static methods can
 * reach instance methods such as scheduleUpdate and clearCacheData.
 */
public class Elterix extends Application {

	/**
	 * Compared with the version AppInfo recorded; for a user not in LOGIN state a mismatch moves
	 * the app to SETUP, and resetUserData records this value after wiping data.
	 */
	public static final int CURRENT_DATA_VERSION = 4;

	public static final String TAG = "Elterix";

	/**
	 * Set in onCreate; static helpers that call through it, such as handlePhoneBeingCharged and
	 * resetUserData, fail with a NullPointerException if used before that.
	 */
	private static Elterix sElterix;
	public static SyncController sSyncController;
	public static ContactDatabaseAdapter sContactDatabase;

	public static final URI sPhotoTemplate = URI.create("file:///data/data/com.elterix/files/template.png");
	public static final String sContactFolder = "contacts";
	public static final String sUrlFolder = "urls";

	private PendingIntent mContactUpdatePendingIntent;
	
	private Intent mSmsObserverService;

	private static File sTempDirectory;
	private static File sContactTempDirectory;
	private static File sUrlPicTempDirectory;

	private static String sStackTraceFileName = "stacktrace.log";

	private static boolean sExternalStorageWriteable = false;
	
	/**
	 * Observers registered here are notified only by dispatchNotificatonForInterActivityObserver,
	 * not by changes reported through the system ContentResolver.
	 */
	private static ContentObservable interActivityContentObservable = new ContentObservable();
	
	/**
	 * Becomes true when updateAppState receives ERROR; within this class only
	 * setAppStateChangedNotification can clear it.
	 */
	private static boolean sAppStateChangeNotification = false;
	
	private static boolean sDebug = false;

	/**
	 * Created in onCreate on the main thread, so Statistics posts every tracking call to the main
	 * looper.
	 */
	private static Handler handler;
	
	public enum APPSTATE { LOGIN, SETUP, NORMAL, SYNC, ERROR }
	
	@Override
	public void onCreate() {
		super.onCreate();

		sElterix = this;

		// Installed first so failures in the rest of onCreate are logged too; the handler's
		// constructor captures the previous default handler at this point, before it is replaced,
		// so it can chain to it.
		Thread.setDefaultUncaughtExceptionHandler(new com.elterix.contacts.android.activities.Elterix.CustomExceptionHandler());

		AppInfo.initAppInfo(this);
		// Must run before anything reads the temp directories, since the getters throw while they
		// are unset.
		setTempDirectory(this);
		sContactDatabase = ContactDatabaseAdapter.getInstance(getApplicationContext());
		sSyncController = SyncController.initInstance(this);
		
		// Start the signon process
		refreshSession();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elterix.contacts.android.contacts.session_refreshed");
		registerReceiver(mSessionRefreshListener, filter);

		// SET UP THE SCHEDULED UPDATE JOB
		Intent i = new Intent(this, UpdateContactService.class);
		// Kept in a field so scheduleUpdate and cancelUpdate refer to the same PendingIntent;
		// AlarmManager.cancel matches alarms by an equal intent.
		mContactUpdatePendingIntent = PendingIntent.getService(this, 0, i, 0);

		Intent intent = new Intent(this, DiskCacheCleanUpService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 15 * 1000;

		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

		// One-shot alarm one day plus 15 seconds after now on the boot clock, e.g. elapsedRealtime
		// 1,000,000 ms gives 1,000,000 + 15,000 + 86,400,000 = 87,415,000; a later set with an
		// equal intent replaces it, so each process start pushes the cleanup back by a day.
		alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 24 * 60 * 60 * 1000 + firstTime, pendingIntent);
		
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// The platform may return null or an empty string here; the value is stored as returned.
		String mPhoneNumber = tMgr.getLine1Number();
		
		AppInfo.storeUserPhoneNumber(mPhoneNumber);

		// Start SMS Observer
		mSmsObserverService = new Intent(this, DeviceSmsObserverService.class);
		startService(mSmsObserverService);
		
		// Runs after AppInfo is initialised because it reads the stored data version and app
		// state.
		handleDataVersionUpgradeIfNecessary();

		//Set up google analytics
		GoogleAnalyticsTracker traker = GoogleAnalyticsTracker.getInstance();
		traker.start("UA-0000000-0", this);
		// Must be assigned before the first trackPageView call below, which posts to it.
		handler = new Handler();
		myStatistics = new Statistics(traker);
		myStatistics.trackPageView("/AndroidClient/Start/");
		myStatistics.trackPageView("/AndroidClient/Start/" + AppInfo.getVersionNumber(getApplicationContext()));
		
		// Schedule daily Updates to record unique users.
		setTracking();
		
		//If user is not signed in explicitly set state 
		if(!AppInfo.isUserLoggedIn()){
			updateAppState(APPSTATE.LOGIN);
		}
	}
	 
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public boolean isAppReady() {
		return AppInfo.isUserLoggedIn();
	}

	/**
	 * The argument is an absolute wall-clock time in milliseconds since the epoch, not a delay;
	 * RTC_WAKEUP wakes the device when it is reached.
	 */
	public void scheduleUpdate(long miliSeconds) {
		cancelUpdate();
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

		alarmService.set(AlarmManager.RTC_WAKEUP, miliSeconds, mContactUpdatePendingIntent);
	}

	public void cancelUpdate() {
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmService.cancel(mContactUpdatePendingIntent);
	}

	private BroadcastReceiver mSessionRefreshListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// We can ignore our receipt of the broadcast.
		}
	};

	private PendingIntent sessionAlarm;

	/**
	 * The first broadcast is due immediately and then every two hours; RTC alarms do not wake the
	 * device, so one falling due while asleep is delivered when it wakes.
	 */
	public void refreshSession() {
		// Cancels the alarm held from any earlier call before a new one is set, so repeated calls
		// do not stack.
		stopSession();

		Intent intent = new Intent("com.elterix.contacts.android.contacts.session_refreshed");
		sessionAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

		long firstTime = System.currentTimeMillis();
		long refreshInterval = AlarmManager.INTERVAL_HOUR * 2;

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, firstTime, refreshInterval, sessionAlarm);
	}

	public void stopSession() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sessionAlarm);
	}

	public static void registerContentObserver(ContentObserver obs) {
		interActivityContentObservable.registerObserver(obs);
	}

	public static void unregisterContentObserver(ContentObserver obs) {
		interActivityContentObservable.unregisterObserver(obs);
	}

	/**
	 * Calls onChange on each observer registered at that moment, passing selfChange through
	 * unchanged.
	 */
	public static void dispatchNotificatonForInterActivityObserver(boolean selfChange) {
		interActivityContentObservable.dispatchChange(selfChange);
	}

	public static void notifyDatabaseChange() {
		sContactDatabase.notifyDataChanged();
	}

	/**
	 * Uses the external cache folder when storage is mounted, otherwise the internal cache dir;
	 * mkdirs creates missing parents, and the two subfolders then need only mkdir, which is a
	 * no-op if they exist.
	 */
	public static void setTempDirectory(Context context) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			sTempDirectory = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/com.elterix/cache/");
		else
			sTempDirectory = context.getCacheDir();
		if (!sTempDirectory.exists())
			sTempDirectory.mkdirs();
		//Contact Pictures temp storage
		sContactTempDirectory = new File(sTempDirectory.toString()+"/"+sContactFolder);
		sContactTempDirectory.mkdir();
		//Url Pictures temp storage
		sUrlPicTempDirectory = new File(sTempDirectory.toString()+"/"+sUrlFolder);
		sUrlPicTempDirectory.mkdir();
		
		// Called after the directories exist so the image loader picks up the folders just chosen.
		ElterixCloudPooledImageLoader.getInstance(context).updateElterixCacheDir();	
	}

	/**
	 * Worked cases: last update 30 hours ago exceeds 24 hours, so an update runs in 15 minutes;
	 * last update 10 hours ago gives 24 − 10 = 14 hours until the next one; unplugging cancels the
	 * scheduled update.
	 */
	public static void handlePhoneBeingCharged(boolean charging) {
		if (charging) {
			long currentTime = System.currentTimeMillis();
			long updateTimeFrequency = 24 * 60 * 60 * 1000;

			long lastSyncDifference = currentTime - AppInfo.getLastContactUpdateTime();
			// A difference of exactly 24 hours takes the else branch with a delay of 0, scheduling
			// the update for now.
			if (lastSyncDifference > updateTimeFrequency) {
				// We shall schedule a sync for earlier
				long miliSeconds = 15 * 60 * 1000; // 15 minutes
				sElterix.scheduleUpdate(currentTime + miliSeconds);
				Log.i(TAG, "Sync scheduled to run in " + miliSeconds);

			} else {

				long miliSeconds = (updateTimeFrequency - lastSyncDifference);

				sElterix.scheduleUpdate(currentTime + miliSeconds);
				Log.i(TAG, "Sync scheduled to run in " + miliSeconds);
			}
		} else {
			sElterix.cancelUpdate();
			Log.i(TAG, "Scheduled Sync cancelled");
		}
	}

	public static File getTempDirectory() {
		Log.i(TAG,"---------------File is temporary file "+sTempDirectory);
		// Throws when setTempDirectory has not run in this process.
		if (sTempDirectory == null)
			throw new RuntimeException(
					"TempDirectory not set.  If in a unit test, please call Elterix.setTempDirectory first.");
		return sTempDirectory;
	}
	
	public static File getContactTempDirectory() {
		Log.i(TAG,"Storage folder for contacts pics "+sContactTempDirectory);
		if (sContactTempDirectory == null)
			throw new RuntimeException(
					"TempDirectory not set.  If in a unit test, please call Elterix.setTempDirectory first.");
		return sContactTempDirectory;
	}
	
	public static File getUrlTempDirectory() {
		Log.i(TAG,"---------------File is temporary file "+sUrlPicTempDirectory.getAbsolutePath());
		if (sUrlPicTempDirectory == null)
			throw new RuntimeException(
					"TempDirectory not set.  If in a unit test, please call Elterix.setTempDirectory first.");
		return sUrlPicTempDirectory;
	}
	
	public static String getsStackTraceFileName() {
		// Yields the temp directory path followed by /stacktrace.log, so the crash log follows
		// whichever storage setTempDirectory chose.
		return getTempDirectory().getAbsolutePath()+"/"+sStackTraceFileName;
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only or any other state yields false, and the
	 * result is also cached in sExternalStorageWriteable.
	 */
	public static boolean checkExternalStorage() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			sExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			sExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all
			// we need to know is we can neither read nor write
			sExternalStorageWriteable = false;
		}
		return sExternalStorageWriteable;
	}
	
	public static void setDebug(boolean isDebug){
		sDebug = isDebug;
	}
	
	public static boolean getIsDebug(){
		return sDebug;
	}
	
	public static void setAppStateChangedNotification(boolean notification){
		sAppStateChangeNotification = notification;
	}
	
	public static boolean getAppStateChangedNotification(){
		return sAppStateChangeNotification;
	}
	
	public static APPSTATE getAppState(){
		return AppInfo.getAppState();
	}
	
	public static void updateAppState(APPSTATE appState){
		// ERROR also raises the notification flag before the state is stored; other states leave
		// the flag as it is.
		if(appState.equals(APPSTATE.ERROR)){
			setAppStateChangedNotification(true);
		}
		AppInfo.storeAppState(appState);
	}

	public static void onUserLogin(Context context) {
		AppInfo.clearCache();

		SearchWidgetBig.updateAllWidgets(context);
	}

	public static void onUserLogout(Context context){
		// The pending contact update is cancelled before data is wiped, so it cannot run against a
		// half-reset database.
		sSyncController.cancelContactUpdate();
		resetUserData();
		updateAppState(APPSTATE.LOGIN);
		SearchWidgetBig.updateAllWidgets(context);
	}
	
	public static void resetUserData() {
		sElterix.clearCacheData();
		sContactDatabase.dropContactData();
		AppInfo.destroyAppInfo();		
		// Recording the current version after the wipe keeps the next start from treating the
		// empty data as an upgrade needing SETUP.
		AppInfo.setCurrentDataVersion(CURRENT_DATA_VERSION);
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "Low memory detected, cleaning up images");
		// In-memory caches are dropped first, then cached files on disk, before asking for a
		// garbage collection.
		clearCacheData(); // Immediately clear out the maps
		clearDiskCacheData();
		System.gc();// Initiate garbage collection
	}

	public void clearDiskCacheData() {
		File cacheDir;
		// Clear external storage cache
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/com.elterix/cache/");
			// The same external folder setTempDirectory uses; the internal cache dir below is
			// cleared whether or not external storage is mounted.
			deleteFilesInFolder(cacheDir);
		}
		// Clear phone's storage cache
		cacheDir = getCacheDir();
		deleteFilesInFolder(cacheDir);
	}

	private void deleteFilesInFolder(File cacheDir) {
		// A path that is not a directory, including one that does not exist, is left untouched.
		if (cacheDir.isDirectory()) {
			// Files are deleted; subfolders such as contacts and urls are emptied and kept.
			String[] children = cacheDir.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(cacheDir, children[i]);
				if (child.isDirectory()) {
					deleteFilesInFolder(child);
				} else {
					child.delete();
				}
			}
		}
	}

	public void clearCacheData() {
		SyncController.clearCache();
		ElterixCloudPooledImageLoader.clearCache();
	}

	private void handleDataVersionUpgradeIfNecessary() {
		int previouslyRecordedVersionNum = AppInfo.getCurrentDataVersion();
		//If user hasn't logged in there is no update to be done here
		if (previouslyRecordedVersionNum != CURRENT_DATA_VERSION && AppInfo.getAppState() != APPSTATE.LOGIN) {
			updateAppState(Elterix.APPSTATE.SETUP);
			AppInfo.setCurrentDataVersion(CURRENT_DATA_VERSION);
		}
	}

	private static Statistics myStatistics ;
	public static Statistics getTraker(){
		return myStatistics;
	}
	
	public static class Statistics {

		private final GoogleAnalyticsTracker traker;
		public Statistics(GoogleAnalyticsTracker traker){
			this.traker = traker;
		}
		public void trackPageView(final String url){
			try{
				// The try covers only posting; exceptions thrown later by the tracker inside run()
				// are not caught here.
				handler.post(new Runnable() {
	
					@Override
					public void run() {
						traker.trackPageView(url);
						// Sends queued hits right after each page view rather than waiting for a
						// batch.
						traker.dispatch();
					}
				});
			}catch(Exception e){
				Log.e(TAG, "Usage tracking failed" + e.toString());
			}

		}
		
	}
	
	// Runs the tracking service once a day
	public void setTracking(){
		try{
			Intent myIntent = new Intent(this, TrackingService.class);
			// With request code 0 and no flags an equal intent returns the same PendingIntent, so
			// setRepeating replaces the earlier schedule and each start restarts it 10 seconds
			// out.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	                Calendar calendar = Calendar.getInstance();
	                calendar.setTimeInMillis(System.currentTimeMillis());
	                calendar.add(Calendar.SECOND, 10); //Start 10 seconds after the app is launched
	                // INTERVAL_DAY is 24 hours, so the tracking service repeats daily starting 10
	                // seconds from now.
	                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
		catch(Exception e){
			Log.e(TAG, "Tracking to get unique users failed" + e.toString());
		}
	}

	public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

		private Thread.UncaughtExceptionHandler defaultUEH;

		public CustomExceptionHandler() {
			this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			final Time currentTime = new Time();
			currentTime.setToNow();
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			// A timestamp line is written ahead of the trace so the log shows when the crash
			// happened.
			printWriter.append("\n"+currentTime.toString()+"\n");
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			writeToFile(stacktrace);
			// Passes the exception to the handler captured at construction so the platform's
			// normal crash handling still runs after logging.
			defaultUEH.uncaughtException(t, e);
		}

		private void writeToFile(String stacktrace) {
			try {
				File outFile = new File(getsStackTraceFileName());
				// Opening without append truncates the file, so only the most recent crash trace
				// is kept.
				FileOutputStream fos = new FileOutputStream(outFile);
				try {
					fos.write(stacktrace.getBytes());
				} finally {
					fos.close();
				}
			} catch(Exception e) {
				Log.e(TAG, "Writing stacktrace failed "+e.toString());
			}
		}

	}


}
