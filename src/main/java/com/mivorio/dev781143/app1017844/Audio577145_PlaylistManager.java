/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent's action string. Progress is written both to the volatile status field
 * and to private SharedPreferences, so the static isLoading/isExpanding/isSaving checks can read
 * it without a service instance. Results go out as local broadcasts that carry only a filename,
 * playlist id and status name, while the Playlist object itself is kept in the static
 * currentPlaylist. CANCEL intents are caught in onStartCommand on the main thread and set flags
 * that onHandleIntent checks after loading or expanding.
 */
package com.mivorio.dev781143.app1017844;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio577145_PlaylistManager extends IntentService {

   	static final String PACKAGE = "com.mivorio.dev781143.app1017844";

	/**
	 * Static, so it outlives any one service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it, and the EXPAND and SAVE actions
	 * read it as their input.
	 */
	static private Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/** Extra/Broadcast keys */
	
	static final 	String ACTION_PREFIX = PACKAGE + ".Audio577145.PlaylistManager.";

	private final static String PREFS_NAME = PACKAGE + ".Audio577145.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only compares ages
	 * when maxAge > 0; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(Audio577145_PlaylistManager.ACTION_LOAD, null,
                c, Audio577145_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE, 0L);
    	return i;
	}
	
	/**
	 * Extra keys are built from this base, which lacks the ".Audio577145" segment of
	 * ACTION_PREFIX, so EXTRA_FILENAME is PACKAGE + ".PlaylistManager.extra.FILENAME" while
	 * actions read PACKAGE + ".Audio577145.PlaylistManager.action...".
	 */
	private final static String ACTION_PREFIX_BASE = PACKAGE + ".PlaylistManager.";
	
	private final static String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	private final static String EXTRA_FILENAME = 
		ACTION_PREFIX_BASE + "extra.FILENAME";
	
	private final static String ACTION_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	
	private final static String EXTRA_MAX_AGE = 
		ACTION_PREFIX_BASE + "extra.MAX_AGE_MILLISECS";
	
	private final static String EXTRA_FILES_RES_ID = 
		ACTION_PREFIX_BASE + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = 
		ACTION_PREFIX_BASE + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
		ACTION_PREFIX_BASE + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = 
		ACTION_PREFIX_BASE + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = 
		ACTION_PREFIX_BASE + "extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = 
		ACTION_PREFIX_BASE + "extra.SAVE_AFTER_EXPANDING";

	private final static String EXTRA_STATUS = 
		ACTION_PREFIX_BASE + "extra.STATUS";
	
	private final static String ACTION_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public Audio577145_PlaylistManager() {
		super("Audio577145_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcastManager, so it must be set here; onCreate runs
		// before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//stop loading
		if (status != PlaylistStatus.SAVING) {
			// The loader is not cancelled while status is SAVING, so a save that is under way can
			// finish after destruction starts; the expander is cancelled whatever the status.
			if (loader != null && (loader.isRunning() || loader.isQueued())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private LocalBroadcastManager broadcastManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches a loader or
		// expander that the worker thread is still running; the CANCEL intent is then passed on to
		// super and ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			//cancelling
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//loading a playlist
				setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		/* max age defaults to 1 day */
        		long defaultMaxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
        		// Example: an intent from createLoadIntent gives 0 and no age check, while one
        		// without the extra gets DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
        		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, defaultMaxAgeMilliSecs); 
        		// A null filename is broadcast as an error with no filename extra, since
        		// broadcastError skips null values.
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
        		// Checked after loading returns, so a cancel during the load is reported as
        		// CANCELLED_LOADING even when a playlist came back; an expander left cancelled by
        		// an earlier request also counts.
        		if (cancelled || 
        				(loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled()) ) {
        			//cancelled while loading
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		// A null result covers stale, not-found, I/O error and cancelled or failed loads;
        		// loadPlaylist has already set the status, which the not-loaded broadcast carries,
        		// except cancelled or failed loads, which leave it at LOADING.
        		if (p != null) {

            		//broadcast intent - playlist loaded
            		broadcastPlaylistLoaded(p, filename);
        		} else {

            		//broadcast intent - playlist not loaded 
            		broadcastPlaylistNotLoaded(filename);
        		}
        		return;
			}
			if (ACTION_EXPAND.equals(action)) {
				//expand the contents of the current playlist 
				setStatus(PlaylistStatus.EXPANDING);
        		
        		final Playlist p = currentPlaylist;
        		
        		if (p == null) {
        			//nothing to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		
        		// Kept so later error broadcasts carry the id of the playlist that was being
        		// expanded.
        		String pid = p.id;
        		
        		Playlist expanded = null;

        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes the empty-string test; savePlaylist then ends in
        		// ERROR_SAVING for it.
        		boolean saveAfterExpanding = !"".equals(filename) && 
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        		
        		
        		if (cancelled) {
        			//we've already been cancelled
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, p.id);
        			return;
        		} else {
        			final Resources r = getResources();
        			if (r != null) {
        				expander = new Playlist.PlaylistExpander(p.id, p.title);
        				if (expander != null) {
        					final String[] files = r.getStringArray(filesResId);
        					final String[] titles = r.getStringArray(titlesResId);
        					final String[] descriptions = r.getStringArray(descsResId);
        					final String[] types = r.getStringArray(typesResId);

        					// Copies playback state so the expanded playlist resumes at the same
        					// track, position, shuffle and repeat settings.
        					expander.currentIndex = p.currentIndex;
        					expander.currentPosition = p.currentPosition;
        					expander.shuffleMode = p.shuffleMode; 
        					expander.repeatMode = p.repeatMode; 
        				
        					expanded = expander.addTracks(files, titles, descriptions, types).build();
        				}
        			}
        		}
        		// Cancellation during addTracks or build is caught here and wins over any built
        		// result.
        		if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, pid);
        			return;
        		}
        		
        		// Order here: status EXPANDED, AudioService notified, broadcast (which also
        		// replaces currentPlaylist), then an optional save, which moves the status on to
        		// SAVED or ERROR_SAVING.
        		if (expanded != null) {
        			//expanded
        			setStatus(PlaylistStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(expanded);
        			//broadcast intent - expanded 
        			broadcastPlaylistExpanded(expanded);
        			
        			if (saveAfterExpanding) {
        				savePlaylist(expanded, filename);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			//broadcast intent - not expanded
        			broadcastError(null, pid);
        		}
        		return;
			}
			if (ACTION_SAVE.equals(action)) {
				//save the current playlist
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));

				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				//handled in the onStartCommand method
				return;
			}
		}
	}
	
	/**
	 * A save succeeds only with a non-null playlist, a non-empty filename and no IOException, and
	 * then broadcasts SAVED; each of the other cases falls through to the ERROR_SAVING broadcast
	 * at the end.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean saved = false;
		if (p != null) {
			if (filename != null && !"".equals(filename)) {
				//saving to a file
				setStatus(PlaylistStatus.SAVING);
				// Stored in the shared loader field so onDestroy can see it; with status SAVING,
				// onDestroy leaves it running.
				loader = new Playlist.PlaylistLoader(p);
				if (loader == null) {
					return;
				}
    	    	try {					
					loader.save(this, filename);
					saved = true;
            		setStatus(PlaylistStatus.SAVED);
					//broadcast intent - playlist saved
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}				
		if (!saved) {
			//broadcast intent - playlist not saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}


	/**
	 * Set the status of the ongoing operation
	 * 
	 * @param newStatus: the new status
	 */
	
	private void setStatus(PlaylistStatus newStatus) {
		//set local status
		status = newStatus;
		//set status in shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The enum name is stored and commit() writes it synchronously, so getStatus in
				// other components sees the new value at once.
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
		
	}
	
	/**
	 * EXPANDING also counts as loading, and isSaving counts it as saving too; because the value
	 * lives in preferences, it stays whatever was last written until the next setStatus.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string names no
			// PlaylistStatus constant.
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	
	/**
	 * now is read before load, so time spent loading adds to the age. Example: maxAge 86,400,000
	 * and a timestamp 90,000,000 ms before now give age > maxAge, so the status is STALE and the
	 * result is null; a timestamp in the future gives age < 0 and is stale too.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
    		try {
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				return result;
    			}
    			long age = now - loader.timestamp;
    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			result = loader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService gets the playlist here, before currentPlaylist is set in
    			// broadcastPlaylistLoaded.
    			AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	
	/**
	 * Broadcast an error
	 * @param filename: the filename (if available)
	 * @param pid: the loaded playlist id (if available)
	 */
	private void broadcastError(String filename, String pid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell error causes apart, such as CANCELLED_LOADING
		// against ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (pid != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast the ACTION_PLAYLIST_SAVED intent with the supplied filename 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }


	/**
	 * Broadcast the ACTION_PLAYLIST_EXPANDED intent with the expanded playlist's id 
	 * @param expanded
	 */
	private void broadcastPlaylistExpanded(Playlist expanded) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist on
		// this broadcast get the expanded playlist.
		currentPlaylist = expanded;
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

		broadcastManager.sendBroadcast(broadcastIntent);
    }


	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason the playlist was not loaded, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (p != null) {
			Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		// Set before the broadcast so receivers find the loaded playlist through
    		// getCurrentPlaylist.
    		currentPlaylist = p;
    		
    		//the playlist itself stays in currentPlaylist; only its filename and id are sent
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    		broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
		
	
}
