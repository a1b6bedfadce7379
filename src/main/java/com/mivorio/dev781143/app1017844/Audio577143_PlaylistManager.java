/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records a status both in a volatile field and in
 * private SharedPreferences. The static isLoading, isSaving and isExpanding read the preferences,
 * so other components can query progress without a service instance. Results go out as local
 * broadcasts, and the latest loaded or expanded playlist is kept in a static field. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag the running loader or expander
 * while the worker is still busy.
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

public class Audio577143_PlaylistManager extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This prefix contains an extra "Audio577143." segment that the EXTRA_ keys lack, so actions
	 * and extras use different namespaces.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile. The persisted copy in preferences is what the static queries see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader or expander is assigned for each request, so cancellation only reaches the most
	 * recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches of onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * It is read by EXPAND and SAVE and exposed through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio577143_PlaylistManager() {
		// Call the constructor with a name for the worker thread
		super("Audio577143_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio577143_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return load;
	}

	/**
	 * Returns the playlist only if loading was neither cancelled nor failed and the playlist is
	 * fresh; otherwise it returns null. The status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed load leaves it at LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				// Load playlist
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A playlist older than the maximum age (if one is given) is treated as stale
					long ageMilliseconds = start - loader.timestamp;
					if (maxPlaylistAge <= 0 || !(ageMilliseconds < 0 || ageMilliseconds > maxPlaylistAge)) {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts the
	 * filename and returns early. Bad input or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent evt = new Intent();
					evt.setAction(BROADCAST_PLAYLIST_SAVED);
					evt.addCategory(Intent.CATEGORY_DEFAULT);
					evt.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(evt);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the persisted status is already updated when a broadcast
	 * sent right after this call goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name travels with the error, so receivers can tell which step failed. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent evt = new Intent();
		evt.setAction(BROADCAST_ERROR);
		evt.addCategory(Intent.CATEGORY_DEFAULT);
		evt.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			evt.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			evt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(evt);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the preferences rather than the field, so it works from any context. Enum.valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper relies on this manager, which is created before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone. Otherwise a running or queued
		// loader is marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isQueued()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isQueued()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends with ERROR_LOADING and an error broadcast, without
				// touching storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
				// Cancellation is checked after the load whatever its result, and it takes
				// priority over the not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
				// the loader failed without throwing.
				if (playlist == null) {
					Intent evt = new Intent();
					evt.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					evt.addCategory(Intent.CATEGORY_DEFAULT);
					evt.putExtra(EXTRA_STATUS, status.name());
					evt.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(evt);

					return;
				}

				if (playlist != null) {
					Intent evt = new Intent();
					evt.setAction(BROADCAST_PLAYLIST_LOADED);
					evt.addCategory(Intent.CATEGORY_DEFAULT);

					// The static playlist is stored before the broadcast, so receivers calling
					// getLoadedPlaylist see the new one.
					loadedPlaylist = playlist;
					evt.putExtra(EXTRA_FILENAME, filename);
					evt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(evt);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the last loaded playlist. The four resource ids default to 0
				// when absent.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				final String playlistId = playlist.id;
				Playlist newPlaylist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs both a non-empty filename and the flag. A null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new expander carries over the playlist's id, title, creator,
						// location, annotation and image. It then appends tracks built from four
						// parallel string arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.creator = playlist.creator;
							expander.location = playlist.location;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancellation that reached the expander while tracks were being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified and the static playlist is replaced before the
					// expanded broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);

					Intent evt = new Intent();
					evt.setAction(BROADCAST_PLAYLIST_EXPANDED);
					evt.addCategory(Intent.CATEGORY_DEFAULT);

					loadedPlaylist = newPlaylist;
					evt.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					broadcastManager.sendBroadcast(evt);

					// The save runs after the expanded broadcast, moving the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is currently held in the static field.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent handles intents one at a time, so CANCEL is acted on here instead, where
		// it can reach work already in progress. stopSelf leads to onDestroy. The intent is still
		// queued by super and reaches the no-op branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
}
