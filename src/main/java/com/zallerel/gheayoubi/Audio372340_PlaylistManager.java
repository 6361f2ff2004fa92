/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The status is also stored as a string in private shared preferences,
 * where other components can read it. onHandleIntent sends LOAD through loadPlaylist, which reads
 * the file and checks its age. It builds EXPAND from string-array resources applied to the static
 * current playlist, and hands SAVE to savePlaylist. CANCEL is caught in onStartCommand on the main
 * thread. It sets the volatile flag and the cancel modes on the loader and expander, which the
 * worker checks once its read or expand returns. The static currentPlaylist is replaced after each
 * successful load or expand, before the broadcast goes out.
 */
package com.zallerel.gheayoubi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372340_PlaylistManager extends IntentService
{
	private static final String mID = "com.zallerel.gheayoubi.Audio372340";

	/**
	 * With its trailing dot removed, this prefix is also the shared preferences file name used by
	 * setStatus and getStatus.
	 */
	public static final String ACTION_PREFIX = mID + ".PlaylistManager.",

	ACTION_PLAYLIST_ACTION = ACTION_PREFIX + "action.",

	ACTION_PLAYLIST_LOAD = ACTION_PLAYLIST_ACTION + "LOAD",
			ACTION_PLAYLIST_EXPAND = ACTION_PLAYLIST_ACTION + "EXPAND", ACTION_PLAYLIST_CANCEL = ACTION_PLAYLIST_ACTION
					+ "CANCEL", ACTION_PLAYLIST_SAVE = ACTION_PLAYLIST_ACTION + "SAVE",

	ACTION_PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR",
			ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",

	// Extras use a prefix without the activity ID
	PLAYLIST_MANAGER_EXTRA_PREFIX = "com.zallerel.gheayoubi.PlaylistManager.",

	EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;
	/**
	 * Being static, it outlives each service instance, so a later EXPAND or SAVE intent can use
	 * what an earlier LOAD set.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This is an in-memory copy of the persisted status; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio372340_PlaylistManager()
	{
		super("Audio372340_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; without the extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio372340_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the built playlist only when the read succeeded and the file is young enough;
	 * otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		try
		{
			fileLoader = new Playlist.PlaylistLoader();
			if (fileLoader != null)
			{
				// The time is taken before the read, so a slow read does not add to the measured
				// age.
				final long now = System.currentTimeMillis();

				fileLoader.read(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isFailed())
				{
					final long age = now - fileLoader.savedAtMillis;
					// Example: with a max age of 86,400,000 and a file saved 90,000,000 ms ago,
					// the file is STALE and null is returned. A negative age, from a save time in
					// the future, is also stale unless the limit is 0 or below.
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds))
					{
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here; the loaded broadcast is left to
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}

					setStatus(PlaylistStatus.STALE);
				}
				else if (fileLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (final FileNotFoundException exception)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException exception)
		{
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// A cancelled load returns null without changing the status, so the status set by the
		// caller remains.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored text names no
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a loader and written.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the writer in fileLoader lets CANCEL reach it, though onDestroy leaves it
			// alone while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null)
			{
				try
				{
					fileLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (final IOException exception)
				{
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// The preference file name is ACTION_PREFIX without its trailing dot. getStatus builds
		// the same name, so the two must stay in step.
		final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call from another component sees
				// the new state as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The current status tells receivers which failure occurred; the filename and playlist ID are
	 * added only when given.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING a write is not cancelled, so a save in progress can finish
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting()))
		{
			fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so intents are handled one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 86,400,000 ms, used only when the intent carries no max-age extra.
				final long oneDayMilliseconds = 24L * 60L * 60L * 1000L;
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDayMilliseconds);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns and overrides whatever status
					// loadPlaylist left.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The current playlist is set before sending, so a receiver calling
							// getCurrentPlaylist sees the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell a stale file from a missing or unreadable
						// one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String playlistID = currentPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resource
					// arrays are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (playlistExpander != null)
							{
								final String[] fileURLs = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The expanded playlist keeps the current playlist's ID, title and
								// metadata; only the tracks come from the resources.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.category = currentPlaylist.category;

								expandedPlaylist = playlistExpander.expand(fileURLs, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Expander cancellation is checked first, so a result built while cancelling
					// is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and a following SAVE writes it.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs on the same thread, so the status moves from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// With nothing loaded there is nothing to expand, so the error carries neither
					// filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue. This lets
	 * CANCEL act while another intent is still being handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancellation is handled here so it takes effect while another intent is being processed
			if (ACTION_PLAYLIST_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileLoader != null)
				{
					fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Asks the service to stop; onDestroy then repeats the cancel checks on the loader
				// and expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
