/*
 * Keeps one MediaPlayer per track. start() releases the old player, sets the new one up from an
 * asset descriptor or a URL and prepares it asynchronously; onPrepared then starts it unless a
 * pause arrived meanwhile. Each state change goes through setState, which mirrors it into the
 * playlist and broadcasts STATE_CHANGED. Track choice always goes through the Playlist
 * (setCurrentIndex, advance, moveToPrevious, getCurrent), so NEXT, PREV and completion follow its
 * modes. Lists loaded elsewhere reach the service through the static loadedPlaylists map, and the
 * PLAYLIST_LOADED receiver takes the waiting list out of it.
 */
package com.zallerel.gheayoubi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current item of its playlist with a MediaPlayer. The screens bind to it (action START)
 * and drive it with the PLAY, PAUSE, STOP, NEXT and PREV actions; it reports back through local
 * broadcasts. A PLAY for a list it does not hold asks that list's manager to load it first.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener
{
    public enum State
    {
        Stopped,Preparing,Playing,Paused
    }

    private static final String ACTION_PLAY="com.zallerel.gheayoubi.audio.action.PLAY";
    private static final String ACTION_PAUSE="com.zallerel.gheayoubi.audio.action.PAUSE";
    private static final String ACTION_STOP="com.zallerel.gheayoubi.audio.action.STOP";
    private static final String ACTION_NEXT="com.zallerel.gheayoubi.audio.action.NEXT";
    private static final String ACTION_PREV="com.zallerel.gheayoubi.audio.action.PREV";

    // Lists the playlist managers have loaded or expanded, by playlist id, until a pending start takes one.
    private static final Map<String,Playlist> loadedPlaylists=new HashMap<String,Playlist>();

    /** Position (ms) at which the next prepared track starts; used once, then 0 again. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private State state=State.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next releasePlayer. It guards every call that needs a
     * prepared player: resuming, position, duration and seeking.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Empty while no track is set; releasePlayer resets it.
     */
    private String title="";

    // A PLAY that waits for its list: the manager's PLAYLIST_LOADED broadcast starts it.
    private boolean pendingStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex=-1;
    private BroadcastReceiver loadReceiver;

    /** Called by a playlist manager (on its worker thread) with each list it has loaded. */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        if(loaded==null || loaded.id==null) return;

        // Guarded because managers write from their worker thread while the receiver removes
        // entries on the main thread.
        synchronized(loadedPlaylists)
        {
            // A later load of the same id replaces the earlier list.
            loadedPlaylists.put(loaded.id,loaded);
        }
    }

    /** Called by a playlist manager with the list it has just expanded: it takes the place of a loaded copy. */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        String action=(intent==null?null:intent.getAction());

        if(ACTION_PLAY.equals(action))
        {
            // A newer request replaces one still waiting for its list.
            pendingStart=false;

            int index=intent.getIntExtra("com.zallerel.gheayoubi.extra.TRACK_INDEX",-1);
            // A missing or negative index plays the first track.
            if(index<0) index=0;

            String playlistId=intent.getStringExtra("com.zallerel.gheayoubi.extra.PLAYLIST_ID");

            // A load is needed when no list is held, the id names another list, or the index lies
            // outside the held list. With no id, play() works on the held list and does nothing
            // when there is none.
            if(playlistId!=null && (playlist==null || !playlistId.equals(playlist.id) || !playlist.isValidIndex(index)))
            {
                String prefix=intent.getStringExtra("com.zallerel.gheayoubi.extra.PLAYLIST_MANAGER_PREFIX");
                PendingIntent loadIntent=intent.getParcelableExtra("com.zallerel.gheayoubi.extra.PLAYLIST_LOAD_INTENT");

                // Without a prefix or a load intent the request is dropped and nothing plays.
                if(prefix!=null && loadIntent!=null)
                {
                    pendingPlaylistId=playlistId;
                    pendingTrackIndex=index;
                    pendingStart=true;
                    // The receiver is registered before the load is requested, so a broadcast sent
                    // promptly is not missed.
                    waitForPlaylist(prefix);

                    try
                    {
                        loadIntent.send();
                    }
                    catch(PendingIntent.CanceledException e)
                    {
                        // The manager will not load, so clearing the flag keeps any later
                        // PLAYLIST_LOADED from starting playback.
                        pendingStart=false;
                    }
                }
            }
            else play(index);
        }
        else if(ACTION_PAUSE.equals(action)) pause();
        else if(ACTION_STOP.equals(action)) stop();
        else if(ACTION_NEXT.equals(action))
        {
            if(playlist!=null)
            {
                // playCurrent restarts from the beginning even when the advance lands on the track
                // that is already playing.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        else if(ACTION_PREV.equals(action))
        {
            if(playlist!=null)
            {
                playlist.moveToPrevious();
                playCurrent();
            }
        }

        // After killing the service the system does not recreate it with a null intent; a null
        // intent is still handled above as no action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();

        if(loadReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver=null;
        }

        super.onDestroy();
    }

    /** Listens for the manager's PLAYLIST_LOADED and then plays the waiting track on the loaded list. */
    private void waitForPlaylist(String prefix)
    {
        // Only one load is awaited at a time; a new wait drops the previous receiver.
        if(loadReceiver!=null) broadcastManager.unregisterReceiver(loadReceiver);

        loadReceiver=new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context,Intent intent)
            {
                String id=intent.getStringExtra("com.zallerel.gheayoubi.PlaylistManager.extra.PLAYLIST_ID");
                // Broadcasts for other lists are ignored and leave the receiver registered.
                if(id==null || !id.equals(pendingPlaylistId)) return;

                Playlist loaded;
                synchronized(loadedPlaylists)
                {
                    // Removed so that a list is handed over once. If the list was never stored,
                    // loaded is null: the wait still ends, but nothing plays.
                    loaded=loadedPlaylists.remove(id);
                }

                broadcastManager.unregisterReceiver(this);
                loadReceiver=null;

                // setPendingStart(false) from a screen in the meantime means the screen took over.
                if(pendingStart && loaded!=null)
                {
                    pendingStart=false;
                    setPlaylist(loaded);
                    play(pendingTrackIndex);
                }
            }
        };

        // The action is the manager's prefix followed by "broadcast.PLAYLIST_LOADED". The category
        // matches the one the manager's broadcasts are expected to carry.
        IntentFilter filter=new IntentFilter(prefix+"broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver,filter);
    }

    /** Plays the list's track at index; a paused track resumes, and a track already playing goes on. */
    private void play(int index)
    {
        // An index the list has no item for does nothing, and so does a missing list.
        AudioItem item=(playlist==null?null:playlist.getItem(index));
        if(item==null) return;

        // The index is set before the same-track check, so the list's current position is updated
        // even when the player goes on unchanged.
        playlist.setCurrentIndex(index);

        // Compares by URL, title and source, so an equal item from a reloaded list keeps the
        // running player. A Playing or Preparing track is left alone. A paused track resumes, or
        // goes back to Preparing when it is not yet prepared, so that onPrepared starts it.
        if(player!=null && AudioItem.isSameTrack(item,currentItem))
        {
            if(state==State.Paused)
            {
                if(prepared) player.start();
                setState(prepared?State.Playing:State.Preparing);
            }
            return;
        }

        start(item);
    }

    /** Starts the list's current track from the beginning, or stops when there is none (end of list). */
    private void playCurrent()
    {
        // Callers check playlist for null before calling this.
        AudioItem item=playlist.getCurrent();

        if(item!=null) start(item);
        else stop();
    }

    private void start(AudioItem item)
    {
        // releasePlayer also clears currentItem and title, which are set again below.
        releasePlayer();

        currentItem=item;
        title=(item.title!=null && item.title.length()>0?item.title:item.url);

        player=new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if(item.isLocal())
            {
                // The asset path is the list's folder, a slash, then the item's url; for example,
                // folder "songs" and url "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd=getAssets().openFd(playlist.folder+"/"+item.url);
                player.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
                // setDataSource has already taken the descriptor's range, so the descriptor is
                // closed before preparing.
                fd.close();
            }
            else player.setDataSource(item.url);

            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch(Exception e)
        {
            // A failure to open the asset or set the source ends here, so no TRACK_CHANGED is sent
            // for the item.
            fail(e.getMessage());
            return;
        }

        broadcast(new Intent("com.zallerel.gheayoubi.broadcast.TRACK_CHANGED"));

        Intent textIntent=new Intent("com.zallerel.gheayoubi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.zallerel.gheayoubi.extra.NOW_PLAYING_TEXT",title);
        broadcast(textIntent);

        // Preparing is the state onPrepared checks before it starts playback.
        setState(State.Preparing);
    }

    private void pause()
    {
        // Only Playing implies a started player; Stopped and Paused change nothing.
        if(state==State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
        // A track still loading stays paused once it is ready.
        else if(state==State.Preparing) setState(State.Paused);
    }

    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer()
    {
        if(player!=null)
        {
            player.release();
            player=null;
        }

        // Cleared even when there was no player, so getPosition and getDuration return -1
        // afterwards.
        prepared=false;
        currentItem=null;
        title="";
    }

    /** Stops, then reports the error; the screen shows it as its title. */
    private void fail(String detail)
    {
        // stop() runs first, so receivers get STATE_CHANGED with Stopped before the ERROR.
        stop();

        String message=getString(R.string.unable_to_load_track);
        if(detail!=null && detail.length()>0) message+=" ("+detail+")";

        Intent intent=new Intent("com.zallerel.gheayoubi.broadcast.ERROR");
        intent.putExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE",message);
        broadcast(intent);
    }

    private void setState(State newState)
    {
        state=newState;
        // The list keeps the last state the service set while it held that list.
        if(playlist!=null) playlist.playerState=newState;

        Intent intent=new Intent("com.zallerel.gheayoubi.broadcast.STATE_CHANGED");
        intent.putExtra("com.zallerel.gheayoubi.extra.STATE",newState.name());
        intent.putExtra("com.zallerel.gheayoubi.extra.PLAYER_TYPE",0);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared=true;

        if(startPosition>0) mp.seekTo(startPosition);
        // For example, startPosition 30000 starts the track 30 s in; the next track then starts at
        // 0 unless the value is set again.
        startPosition=0;

        // A pause that came while loading keeps the track paused.
        if(state==State.Preparing)
        {
            mp.start();
            setState(State.Playing);
        }
    }

    /** The track ended: the list moves on by its repeat and shuffle modes, and playback stops after the last track with repeat off. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(playlist==null)
        {
            stop();
            return;
        }

        // If the advance leaves no current item, playCurrent stops the service.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp,int what,int extra)
    {
        fail("MediaPlayer error "+what+", "+extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void setPendingStart(boolean pendingStart)
    {
        this.pendingStart=pendingStart;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // The player is not touched; the next PLAY, NEXT, PREV or completion uses the new list.
        this.playlist=playlist;
    }

    public State getState()
    {
        return state;
    }

    /** Position in ms, -1 when no track is ready. */
    public int getPosition()
    {
        return (prepared?player.getCurrentPosition():-1);
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration()
    {
        return (prepared?player.getDuration():-1);
    }

    public boolean hasTrack()
    {
        return prepared;
    }

    /** The now-playing text: the track's title, or its URL without one. */
    public String getTitle()
    {
        return title;
    }

    public boolean isPlaying()
    {
        return state==State.Playing;
    }

    public boolean isPaused()
    {
        return state==State.Paused;
    }

    /** The track comes over the network, not from the app's assets. */
    public boolean isStreaming()
    {
        // False when no track is set.
        return currentItem!=null && !currentItem.isLocal();
    }

    // True when the service is idle (Stopped): nothing plays or loads, so an auto-play may start.
    public boolean isStopped()
    {
        return state==State.Stopped;
    }

    public void seekTo(int position)
    {
        // A seek before the track is ready is dropped, not kept for later; startPosition covers
        // that case.
        if(!prepared) return;

        player.seekTo(position);

        Intent intent=new Intent("com.zallerel.gheayoubi.broadcast.POSITION_CHANGED");
        intent.putExtra("com.zallerel.gheayoubi.extra.SEEK_POSITION",position);
        broadcast(intent);
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a list the mode is not stored, and the getters below report OFF and SEQUENTIAL.
        if(playlist!=null) playlist.repeatMode=mode;
    }

    public Playlist.RepeatMode getRepeatModeSetting()
    {
        return (playlist!=null?playlist.repeatMode:Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleModeSetting()
    {
        return (playlist!=null?playlist.shuffleMode:Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }
}
