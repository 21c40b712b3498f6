/*
 * Keeps one process-wide instance holding the GUI handler, application context, resources and
 * default shared preferences, and runs start-up work on a background task. That task creates two
 * executors and the database adapter, reads a gallery style attribute, and may start an initial PC
 * search. getInstance blocks on the task until it has finished once, so callers see those fields
 * set. Preference writes go to a three-thread pool, and database work goes to a single-thread
 * executor. When close has shut a pool down, work falls back to a new thread until open recreates
 * it.
 */
package de.mivivan.pref;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.R;
import de.mivivan.Security;
import de.mivivan.Services;
import de.mivivan.activities.PreferencesActivity;
import de.mivivan.db.DataBaseAdapter;
import de.mivivan.db.DataBaseEntry;
import de.mivivan.net.SocketMgr;
import de.mivivan.net.search.Connector;
import de.mivivan.net.search.WifiMgr;
import de.mivivan.thread.ManualIpFromPcTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreferencesMgr {
	
	/**
	 * Created when the class loads and empty until init fills it.
	 */
	private static PreferencesMgr instance = new PreferencesMgr();
	private static Handler guiHandler;
	private static Context applicationContext;
	private static Resources resources;
	/**
	 * Stays true until initTask.get() has returned once, so later getInstance calls stop waiting.
	 */
	private static boolean wait = true;
	
	private AsyncTask<Void, Void, Void> initTask;
	
	private SharedPreferences sharedPrefs;
	
	private ExecutorService dbExecutorService;
	private ExecutorService randomExecutor;
	
	private DataBaseAdapter dbAdapter;
	
	private int galleryBorder;
	
	
	public static PreferencesMgr getInstance(){
		// A null initTask means init has not run yet, so the instance is returned without waiting.
		// If get throws, wait stays true and the next call tries again.
		if(wait && instance.initTask != null){
			try{
				// wait for the database
				instance.initTask.get();
				wait = false;
			}catch (Exception e) {}
		}
        return instance;
    }
	
	public static Handler getGuiHandler() {
		return guiHandler;
	}
	
	public static Context getApplicationContext(){
		return applicationContext;
	}
	
	public static Resources getResources() {
		return resources;
	}
	
	private PreferencesMgr(){}
	
	/**
	 * Each step is guarded by a null check, so repeated calls reuse existing objects and create
	 * the task only once. sharedPrefs is set only on the call that first sets the application
	 * context.
	 */
	public void init(Application ctx){
		// handler
		if(guiHandler == null){
			guiHandler = new Handler();
		}
		// application context
		if(applicationContext == null){
			applicationContext = ctx.getApplicationContext();
			// initialize the services for the application  
			Services.init(applicationContext);
			Security.setPackageName(applicationContext.getPackageName());
			// Defaults must be in place before getBoolean(SCAN_ON_START) runs in the task below.
			// Existing user values are not overwritten.
			PreferenceManager.setDefaultValues(applicationContext, R.xml.preferences, true);
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		}
		// resources
		if(resources == null){
			resources = applicationContext.getResources();
		}
		
		// initialize database
		if(initTask == null){
			initTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					
					// create event pools
					dbExecutorService = Executors.newSingleThreadExecutor();
					// Three threads, so queued preference writes can run concurrently and are not
					// bound to run in the order they were posted.
					randomExecutor = Executors.newFixedThreadPool(3);
					
					// create adapter
					dbAdapter = new DataBaseAdapter(applicationContext);
					
					// preferences
					TypedArray attr = applicationContext.obtainStyledAttributes(R.styleable.MyGallery);
			        // Takes the first attribute of the MyGallery styleable from the theme, or 0 if
			        // it is unset. recycle then releases the TypedArray.
			        galleryBorder = attr.getResourceId(0, 0);
			        attr.recycle();
			        
			        // search pc
			        if(getBoolean(PreferencesActivity.SCAN_ON_START)){
						Connector.getInstance().initialSearch();
					}
					
					return null;
				}
			};
			AsyncTaskExecutionHelper.executeParallel(initTask);
		}
	}
	
	/**
	 * Expects the init task to have created both executors. Pools are rebuilt only if close shut
	 * them down.
	 */
	public void open(){
		if(dbExecutorService.isShutdown()){
			dbExecutorService = Executors.newSingleThreadExecutor();
		}
		if(randomExecutor.isShutdown()){
			randomExecutor= Executors.newFixedThreadPool(3);
		}
		ManualIpFromPcTask.startTask();
	}
	
	public void close(){
		// shutdown lets already queued jobs finish but accepts no new ones. Later submissions take
		// the new-thread fallbacks.
		dbExecutorService.shutdown();
		randomExecutor.shutdown();
		
		// close server socket
		SocketMgr.getInstance().setServerSocket(null);
	}
	
	public void postToBackgroundThread(Runnable r){
		if (!randomExecutor.isShutdown()) {
			randomExecutor.execute(r);
        } else {
            // just in case...
            new Thread(r).start();
        }
	}
	
    
    // ******************* Loader and saver
    public boolean getBoolean(String key){
		return sharedPrefs.getBoolean(key, false);
	}
	
	public String getString(String key){
		return sharedPrefs.getString(key, "");
	}
	
	public int getInt(String key){
		// A missing key yields -1, the same as a stored -1.
		return sharedPrefs.getInt(key, -1);
	}
	
	public int getGalleryBorder(){
		return galleryBorder;
	}
	
	// put (saver), it's similar to do commit!
	public void putBoolean(final String key, final boolean value){
		// The commit runs later on a pool thread, so a getter called right after may still return
		// the old value.
		postToBackgroundThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putBoolean(key, value);
				edit.commit();
			}
		});
	}
	
	public void putString(final String key, final String value){
		postToBackgroundThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putString(key, value);
				edit.commit();
			}
		});
		
	}
	
	public void putInt(final String key, final int value){
		postToBackgroundThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putInt(key, value);
				edit.commit();
			}
		});
	}
	
	// ************************* Database
	public void refreshSearchResultPersistableAdapter(){
        // Opens the adapter, pings the decrypted IP of every saved search result with its row id,
        // then closes the cursor and adapter. With an empty table, moveToFirst fails, isAfterLast
        // is true, and the loop is skipped.
        final Runnable r = new Runnable() {
			@Override
			public void run() {
				dbAdapter.open();
				Cursor srCursor = dbAdapter.fetchAll(DataBaseAdapter.TABLE_SEARCH_RESULT);
				srCursor.moveToFirst();
				// read all saved results
				while (!srCursor.isAfterLast()) {
					int rowId = srCursor.getInt(srCursor.getColumnIndexOrThrow(DataBaseAdapter.KEY_ROWID));
					String ip= Security.decrypt(srCursor.getString(srCursor.getColumnIndexOrThrow(DataBaseAdapter.KEY_IP)));
					// check if the pc is running
					WifiMgr.getInstance().startPinger(ip, false, rowId);
					srCursor.moveToNext();
				}
				srCursor.close();
				dbAdapter.close();
			}
		};
		// The single-thread executor runs open/use/close of the shared dbAdapter one job at a
		// time. A fallback thread runs outside that queue.
		if(dbExecutorService.isShutdown()){
			new Thread(r).start();
		}else{
			dbExecutorService.execute(r);
		}
	}
	
	public void createDbEntry(final DataBaseEntry entry){
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				dbAdapter.open();
				// The new row id is written back into the entry on the database thread, so it is
				// not yet set when createDbEntry returns.
				entry.setRowId(dbAdapter.create(entry));
				dbAdapter.close();
			}
		};
		if(dbExecutorService.isShutdown()){
			new Thread(r).start();
		}else{
			dbExecutorService.execute(r);
		}
	}
	
	public void deleteDbEntry(final DataBaseEntry entry){
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				dbAdapter.open();
				dbAdapter.delete(entry);
				dbAdapter.close();
			}
		};
		if(dbExecutorService.isShutdown()){
			new Thread(r).start();
		}else{
			dbExecutorService.execute(r);
		}
	}
	
	public void updateDbEntry(final DataBaseEntry entry){
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				dbAdapter.open();
				dbAdapter.update(entry);
				dbAdapter.close();
			}
		};
		if(dbExecutorService.isShutdown()){
			new Thread(r).start();
		}else{
			dbExecutorService.execute(r);
		}
	}
}
