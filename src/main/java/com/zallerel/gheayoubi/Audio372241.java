/*
 * Shows a list of audio tracks in a RecyclerView and plays them through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and Audio372241_PlaylistManager loads, expands
 * and saves the list in the background. onStart binds both services and registers three local
 * broadcast receivers. onStop saves an expandable list, cancels the cache check, unbinds and
 * unregisters, so service and receiver state is live only between those two calls. The playlist
 * field is shared by the screen, its adapter and often the service, and isPlayingCurrentPlaylist
 * decides whether service state applies here. Shuffle and repeat modes persist in app preferences,
 * and ringtone actions pass through write-settings and storage permission steps.
 */
package com.zallerel.gheayoubi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio372241 extends AndromoActivity
        implements View.OnClickListener,PlaylistAdapter.OnTrackClickListener,PlaylistAdapter.OnTrackContextMenuListener
{
    // Theme helper
    private final static AndromoActivity.ThemeHelper themeHelper=new AndromoActivity.ThemeHelper();

    private  static boolean dialogsEnabled=true;

    // Audio support
    private final static String PLAYLIST_ID="Audio372241/playlist_840129_686881_372241";

    /**
     * Also read by CacheSyncTask.onPostExecute through its activity field, which redraws the
     * adapter when the cache state changed.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaylistState can read the first fully visible row and
     * refreshPlaylistAdapter can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in onServiceConnected and dropped only in onDestroy. It stays set
     * after onServiceDisconnected and after onStop, so code tests it for null rather than testing
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context-menu download, reset and delete actions
     * call it directly when it is set and otherwise start AudioCacheService with an intent;
     * cancelling a download needs it set.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheHolder;
    /**
     * The list this screen shows. It starts null, is built in onCreate for a fixed list, or
     * arrives through PLAYLIST_LOADED or PLAYLIST_EXPANDED for an expandable one.
     * onServiceConnected replaces it with the service's own instance when both describe the same
     * list.
     */
    private Playlist playlist;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. onStart and
     * playTrack bind only while it is false.
     */
    private boolean serviceBound;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toolbar background colour received in onToolbarSwatchReady, also applied to the music
     * controls row.
     */
    private int toolbarColor;

    // Audio track info
    private View trackInfoView;
    /**
     * The six trackInfo fields hold the text the track-info dialog shows. showTrackInfo fills them
     * and refreshTrackInfo reads them. They travel through the saved-instance bundle, so the
     * dialog can be rebuilt after a rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the live view in
     * onSaveInstanceState, applied by refreshTrackInfo after layout, and set to 0 for each new
     * lookup result.
     */
    int trackInfoScrollY;
    /**
     * The URL hasNotFailed compares against. A live stream whose URL equals it is shown from its
     * own item data without a new metadata fetch. Volatile, so a write on one thread is visible to
     * reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * The running lookup, if any. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo and clearTrackInfo when a lookup ends.
     */
    InfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved in the bundle, and a non-null value after
     * a restart marks a lookup as pending in onCreate. That makes onCreate load the stored list
     * with a maximum age of 0 instead of 24 hours.
     */
    AudioItem gettingTrackInfoItem;

    // Saved instance state
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable lists,
     * which are the ones that can be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * True when the track resources describe a list that must be expanded in the background. It
     * chooses between loading a stored copy and building the list straight from resources, and
     * decides whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh that has both a list and a service
     * starts track 0 if the service is idle or paused on another list. Both paths clear it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The refresh menu item, or null when the menu isn't built yet or the item was removed. The
     * spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;

    // Broadcast receivers and helpers
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The background cache check started on each cache service connection. onStop cancels it
     * before unbinding the service it reads.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Views cached on first lookup. onStop clears seekBar and trackTitleView, so they are found
     * again after the next start.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Default values
    int appNameResId=-1;
    /**
     * Tints for the player controls. applyThemeColors replaces them, but activeColor keeps this
     * default when textColor is -1 and no toolbar theme is set.
     */
    private int activeColor=-536870913;
    private int inactiveColor=-536870913;

    /**
     * Set before bindService in onStart and playTrack, so a second onStart before the connection
     * arrives doesn't bind again. Only onStop resets it, and only when the service was bound.
     */
    private boolean bindingPending=false;

    // Permissions requests
    private int permissionRequestCode=-1;
    private int pendingTrackIndex=-1;

    // Feature settings
    private boolean ringtoneEnabled=true;
    private boolean notificationEnabled=true;
    private boolean alarmEnabled=true;
    private boolean shareEnabled=true;
    private boolean shareMenuEnabled=true;

    // Player settings
    private PlayerType playerType=PlayerType.STREAM;

    // Screen rotation
    private int lastRotation=-1;

    /**
     * Single toast reused by showToast, so a new message replaces the text of the toast already
     * shown instead of stacking a second one.
     */
    private Toast toast=null;
    /**
     * The visibility that the next blink step will apply to the current-time view.
     */
    private boolean blinkState=false;

    // Threading
    private final Handler handler=new Handler();

    // Automatic track start
    private int autoPlayTrack=-1;

    /**
     * Receives the AudioService binder. On connect it updates the controls, reconciles the
     * screen's list with the service's, starts any requested track and refreshes the mode
     * indicators, in that order.
     */
    private ServiceConnection playerConnection=new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,IBinder service)
        {
            // The binder is taken as a ServiceBinder, and the service object comes from its
            // reference field.
            audioService=(AudioService)((ServiceBinder)service).reference.get();
            serviceBound=true;

            // Update the player
            updatePlayerUi();

            // If we're playing one of the current playlists's tracks,
            // but the player is in the Paused state, flash the time.
            if(audioService!=null && isPlayingCurrentPlaylist())
            {
                if(audioService.getState()==AudioService.State.Paused) startBlinking();
            }

            // There are three cases. If the service has no list, it takes this one. If it holds
            // the same list, the screen adopts the service's instance and the adapter shows it, so
            // the current index and play state stay in step. If it holds another list, that list
            // is left alone.
            if(playlist!=null && audioService!=null)
            {
                Playlist servicePlaylist=audioService.getPlaylist();

                if(servicePlaylist==null || servicePlaylist.size()==0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition=0;
                    audioService.setPendingStart(false);
                }
                else if(playlist.isSameAs(servicePlaylist))
                {
                    playlist=servicePlaylist;
                    audioService.startPosition=0;
                    audioService.setPendingStart(false);

                    PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();

                    if(adapter!=null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack from the launch intent wins over a pending refresh.
                // As in refreshAdapter, a service that is playing, or paused on this same list, is
                // not interrupted. Both are cleared, so a later reconnect (for example after onStop
                // and onStart) doesn't start the track again.
                boolean startNow=audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: AutoPlayTrack 3 with the service stopped plays track 3. With the
                // service playing any list, nothing starts, but the request is still used up.
                if(autoPlayTrack>=0)
                {
                    if(startNow) playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    pendingPlaylistRefresh=false;
                }
                else if(pendingPlaylistRefresh)
                {
                    if(startNow) playTrack(0);
                    pendingPlaylistRefresh=false;
                }
            }

            // Update the UI
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound=false;
        }
    };

    /**
     * Receives the AudioCacheService binder and starts a cache check of the current list.
     */
    private ServiceConnection cacheConnection=new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,IBinder service)
        {
            cacheService=(AudioCacheService)((ServiceBinder)service).reference.get();
            cacheServiceBound=true;
            // The shared cache file is selected, and the file named after this screen is merged
            // into it and deleted, before CacheSyncTask starts. The check therefore runs over the
            // merged entries.
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio372241_cache.dat");
            cacheTask=new CacheSyncTask();
            // The task reads playlist, cacheService, audioService and recyclerView through this
            // field.
            cacheTask.activity=Audio372241.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound=false;
            cacheHolder=null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so a paused player's
     * time flashes; BlinkController decides the timing. stopBlinking forces the view visible
     * again, because a stop can land on the invisible phase.
     */
    private BlinkController blinkTask=new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Switch to visible or invisible
            if(currentTimeView!=null)
            {
                currentTimeView.setVisibility(blinkState?View.VISIBLE:View.INVISIBLE);
                blinkState=!blinkState;
            }
        }
    });

    /**
     * Advances the seek bar and time once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop after one more run. A position of -1 shows
     * as 0:00.
     */
    private Runnable progressRunnable=new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService!=null)
            {
                if(seekBar!=null)
                {
                    int position=audioService.getPosition();

                    if(position!=-1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule the next update in 1 second (1000 millisecs).
                    if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable,1000);
                }
            }
        }
    };

    /**
     * Stores the text first, so it is saved and compared even when the title view isn't found. The
     * view is looked up lazily, because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title)
    {
        statusText=title;

        if(trackTitleView==null) trackTitleView=(TextView)findViewById(R.id.track_title);
        if(trackTitleView!=null) trackTitleView.setText(title);
    }

    /**
     * Builds the share text for one item. It takes the title, then whichever of album, artist and
     * year are non-empty, in that order and in parentheses, then the URL when the item is
     * shareable. Title "Intro" with artist "Band" gives "Intro (Band)"; adding album "Live" gives
     * "Intro (Live, Band)". An item with no title contributes only its URL.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text="";

        if(item!=null)
        {
            // Add the track title first
            String title=item.title;
            if(title!=null && title.length()>0)
            {
                String album=item.album;
                String artist=item.artist;
                String year=item.year;

                // Append available properties
                boolean hasAlbum=(album!=null && album.length()>0);
                boolean hasArtist=(artist!=null && artist.length()>0);
                boolean hasYear=(year!=null && year.length()>0);

                if(hasAlbum || hasArtist || hasYear)
                {
                    title+=" (";

                    if(hasAlbum)
                    {
                        title+=album;

                        if(hasArtist) title+=", "+artist;
                        if(hasYear) title+=", "+year;
                    }
                    else if(hasArtist)
                    {
                        title+=artist;
                        if(hasYear) title+=", "+year;
                    }
                    else if(hasYear) title+=year;

                    title+=")";
                }

                // Add the url of shareable tracks
                if(item.isShareable())
                {
                    if(title.length()>0) title+=" ";
                    title+=item.url;
                }

                text=title;
            }
            else
            {
                String url=item.url;
                if(url!=null && url.length()>0) text=item.url;
            }
        }

        return getString(R.string.listening_to,text);
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. When
     * the service is missing or on another list, everything (the title once the service is bound)
     * is reset and the seek bar is disabled, so a drag can't seek someone else's track.
     */
    private void updatePlayerUi()
    {
        //Initialize progress controls
        seekBar=(SeekBar)findViewById(R.id.seekbar);

        if(seekBar!=null)
        {
            // Is the player ready to update progress?
            // If the current playlist has changed, we can't update it.
            if(audioService==null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // The current track time isn't available
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Update status text; a text restored in onCreate stays until the service is bound
                if(audioService!=null) setTrackTitle(getString(R.string.no_track));

                // Clear player state
                stopBlinking();

                // Make the recycler view consume changes to playlist
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter!=null) adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // Position and duration are both in milliseconds, so the seek bar's progress
                    // values are the same positions that seekTo receives.
                    seekBar.setMax(audioService.getDuration());

                    // Update track title
                    if(trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position=audioService.getPosition();

                    if(position!=-1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration=audioService.getDuration();

                    // -1 means the duration isn't known, and it is shown as 0:00.
                    if(duration!=-1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else setTotalTimeText("0:00");

                    // If the player is currently playing music, start
                    // the progress timer.
                    if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable,1000);
                }
                else seekBar.setProgress(0);

                // Add the progress listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
                    {
                        // fromUser is true only for changes made by the user. Without this check,
                        // the setProgress calls from the progress timer and the POSITION_CHANGED
                        // broadcast would seek the player back to the position it just reported.
                        if(fromUser && audioService!=null)
                        {
                            // Seek the player to the progress spot
                            if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);

                            // Display the new position (millisecs)
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // Update player controls according to player state
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A playing service only counts when it plays this
     * screen's list, so playback started elsewhere leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying=(isPlaying && isPlayingCurrentPlaylist());

        if(playButton==null) playButton=(ImageButton)findViewById(R.id.play);

        if(playButton!=null)
        {
            if(isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);

        if(pauseButton!=null)
        {
            if(isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than lastFailedUrl. A null URL always returns false.
     */
    private boolean hasNotFailed(String url)
    {
        if(url!=null && !url.equals(lastFailedUrl)) return true;
        return false;
    }

    /**
     * Stores the request first, because the answer comes back in onActivityResult with request
     * code 50, which reads these fields to carry on. OK opens the system page for granting this
     * package permission to modify system settings. Cancel, Back or any other button clears the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode,int trackIndex)
    {
        permissionRequestCode=requestCode;
        pendingTrackIndex=trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog,int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //User accepted permission, so show system settings
                        Intent permissionIntent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.zallerel.gheayoubi"));
                        startActivityForResult(permissionIntent,50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Forget the pending request
                        permissionRequestCode=-1;
                        pendingTrackIndex=-1;
                        break;
                }
            }
        },new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode=-1;
                pendingTrackIndex=-1;
            }
        });
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message)
    {
        if(message!=null && message.length()>0)
        {
            // Display the message
            if(toast==null) toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);

            if(toast!=null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The second step of setting a tone, reached once writing system settings is allowed. The
     * request is stored, then one of three paths runs. If storage permission is already granted,
     * the tone is set at once and the request cleared. If a rationale is needed, a dialog asks
     * first and OK sends the system request. Otherwise the system request is sent directly, and
     * its answer comes to onRequestPermissionsResult with the same code.
     */
    private void ensureStoragePermissionAndSet(int requestCode,int trackIndex)
    {
        permissionRequestCode=requestCode;
        pendingTrackIndex=trackIndex;

        // Is the WRITE_EXTERNAL_STORAGE permission available?
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
        {
            // Permission not available; should we request it?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Ask the user to accept permission to set a ringtone
                showPermissionDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, set from requestCode when this method
                                // started.
                                ActivityCompat.requestPermissions(Audio372241.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode=-1;
                                pendingTrackIndex=-1;
                                break;
                        }
                    }
                },new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode=-1;
                        pendingTrackIndex=-1;
                    }
                });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
            }
        }
        else
        {
            // Permission is available
            switch(requestCode)
            {
                case 1:
                    setRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode=-1;
            pendingTrackIndex=-1;
        }
    }

    /**
     * Looked up lazily and cached; setCurrentTimeText works the same way on the current-time view.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView==null) totalTimeView=(TextView)findViewById(R.id.time_total);
        if(totalTimeView!=null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView==null) currentTimeView=(TextView)findViewById(R.id.time_current);
        if(currentTimeView!=null) currentTimeView.setText(text);
    }

    /**
     * Names a tone type for messages. Only the three RingtoneManager types used by the context
     * menu are valid; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameResId;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId=R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId=R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId=R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }

        return getString(nameResId);
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the drawable already shown. Every
     * other mode resets the shuffle drawable and tints it with inactiveColor. Nothing happens when
     * the indicator isn't in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator=(ImageButton)findViewById(R.id.indicator_shuffle);

        if(indicator!=null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS back to the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator=(ImageView)findViewById(R.id.indicator_repeat);

        if(indicator!=null)
        {
            switch(mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, then to the service's list, then to the
     * indicator and app preferences, and shows the toast last if one is given. The screen's list
     * is shuffled first so the service's list can be compared with it.
     */
    private void setPlaylistShuffle(Playlist.ShuffleMode mode,String toastText)
    {
        // Update the current playlist, if any
        if(playlist!=null)
        {
            playlist.shuffleMode=mode;

            if(mode==Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // If the service's list exists, update its shuffle mode and shuffle it
        Playlist currentList=null;
        if(audioService!=null) currentList=audioService.getPlaylist();

        if(currentList!=null)
        {
            currentList.shuffleMode=mode;

            if(mode==Playlist.ShuffleMode.SHUFFLE)
            {
                // Compare the known shuffled list order with the service's list order
                boolean isShuffled=(playlist==null?false:currentList.hasSameOrder(playlist));

                // If current order isn't shuffled, shuffle!
                if(!isShuffled) currentList.shuffle();
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(mode);

        // Save shuffle mode in app preferences
        SharedPreferences config=getAppPreferences();
        if(config!=null)
        {
            SharedPreferences.Editor editor=config.edit();

            if(editor!=null)
            {
                editor.putString("PLAYLIST_MODE",mode.name());
                editor.commit();
            }
        }

        if(toastText!=null && toastText.length()>0) showToast(toastText);
    }

    /**
     * Sets the repeat mode on the service through its setter and on the screen's list through its
     * field. It then updates the indicator and stores the mode name under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String toastText)
    {
        // Update playlist repeat mode
        if(audioService!=null) audioService.setRepeatMode(mode);
        if(playlist!=null) playlist.repeatMode=mode;

        updateRepeatIndicator(mode);

        // Save repeat mode in app preferences
        SharedPreferences config=getAppPreferences();
        if(config!=null)
        {
            SharedPreferences.Editor editor=config.edit();

            if(editor!=null)
            {
                editor.putString("REPEAT_MODE",mode.name());
                editor.commit();
            }
        }

        if(toastText!=null && toastText.length()>0) showToast(toastText);
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid, the
     * track isn't a live stream, and, for the ringtone type only, the device has a phone. The
     * first failed check shows a long toast. Otherwise SetRingtoneService is started with the
     * item, the list's folder and the tone type, and the work continues there.
     */
    private void setRingtone(int trackIndex,int ringtoneType)
    {
        // Is external storage available?
        String state=Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist!=null)
            {
                AudioItem item=null;

                if(playlist.isValidIndex(trackIndex)) item=playlist.getItem(trackIndex);

                if(item!=null)
                {
                    // Is this a radio stream?
                    if(item.source.isLive())
                    {
                        // Unable to set track as ringtone
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }

                    else if(isPhoneSupported() || ringtoneType!=RingtoneManager.TYPE_RINGTONE)
                    {
                        // Start the background service
                        Intent intent=new Intent(Audio372241.this,SetRingtoneService.class);
                        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.AUDIO_ITEM",item);
                        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // Not available on devices without a phone
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Unable to get track from list
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
        }
        else
        {
            // Need to have external storage to create the tone file
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the button code.
     * Dismissing with Back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                          DialogInterface.OnClickListener onClickListener,DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok,onClickListener).setNegativeButton(android.R.string.cancel,onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager for notifications from services to activity
        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372241_activity_title);

        // Inflate view stubs
        ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
        if(stub!=null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate()==null) stub.setVisibility(View.GONE);
        }

        // Initialize the player UI
        if(playButton==null) playButton=(ImageButton)findViewById(R.id.play);
        if(playButton!=null) playButton.setOnClickListener(this);
        if(pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
        if(pauseButton!=null) pauseButton.setOnClickListener(this);

        ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
        if(prevButton!=null) prevButton.setOnClickListener(this);

        ImageButton nextButton=(ImageButton)findViewById(R.id.next);
        if(nextButton!=null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator=(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator!=null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator=(ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator!=null) repeatIndicator.setOnClickListener(this);

        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // Adapter changes don't change the RecyclerView's own size, so layout can skip measuring
        // it again.
        recyclerView.setHasFixedSize(true);

        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not computed yet", so the app-name id is fetched only once per instance.
        if(appNameResId==-1)
        {
            appNameResId=ResourceUtils.getAppNameResId(this);
        }

        // Whether track info is being shown or retrieved
        boolean trackInfoPending=false;

        // Restore instance data
        if(savedInstanceState!=null)
        {
            showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending=showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastFailedUrl=savedInstanceState.getString("LastBad7Html");

            // Restore the item used to get track info
            gettingTrackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem!=null) trackInfoPending=true;

            // Always initialize the track info fields, because
            // they may be read before the dialog is initialized.
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");

            // Restore track info scroll position
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);

            // Restore UI
            statusText=savedInstanceState.getString("StatusText");
            // Shown right away; updatePlayerUi leaves it alone until the service is bound.
            if(statusText!=null) setTrackTitle(statusText);
            startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent=getIntent();
        if(intent!=null)
        {
            // -1 when the extra is missing.
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }

        pendingPlaylistRefresh=false;

        // Get the local playlist if not in the middle of getting the playlist
        if(!Audio372241_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded from its stored JSON copy; a fixed list is built
            // straight from the resource arrays.
            playlistExpandable=Playlist.isExpandable(this,R.array.Audio372241_track_types,R.array.Audio372241_track_files);

            if(playlistExpandable)
            {
                needRefreshAction=true;

                // Force the list to be reloaded while track info is shown or retrieved.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending?86400000L:0L);
            }
            else
            {
                // Create the playlist from the local version of the list.
                Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
                builder.playlistId=PLAYLIST_ID;
                builder=builder.fromResources(this,R.array.Audio372241_track_files,R.array.Audio372241_track_titles,R.array.Audio372241_track_descriptions,
                        R.array.Audio372241_track_types);
                builder.saveMode=Playlist.PlaylistSaveMode.AUTOMATIC;
                builder.shuffleMode=getShuffleMode();
                builder.repeatMode=getRepeatMode();
                builder.ownerName=getClass().getName();

                playlist=builder.build();

                // Refresh the adapter
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A fresh start without a bundle has no saved flags, so they are computed here; a
            // restore has already set them from the bundle.
            if(savedInstanceState==null)
            {
                playlistExpandable=Playlist.isExpandable(this,R.array.Audio372241_track_types,R.array.Audio372241_track_files);
                needRefreshAction=playlistExpandable;
            }

            // Expansion is still running, so show the progress spinner
            if(Audio372241_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Adjust volume buttons to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Create the ad
        LinearLayout adLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this,adLayout);

        // Get the current screen rotation
        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) lastRotation=display.getRotation();

        // Apply default theme colors
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this,adLayout);
    }

    /**
     * Asks Audio372241_PlaylistManager to load the stored JSON file. The answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        // Loads the playlist from internal storage. The parameter is the
        // maximum age in milliseconds of the stored copy of the list.
        Intent intent=new Intent("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.LOAD",null,this,Audio372241_PlaylistManager.class);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME","Audio372241_playlist.json");
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillisecs);
        startService(intent);
    }

    /**
     * A textColor of -1 means the colour comes from the toolbar theme. If the theme attribute
     * is 0, activeColor keeps its previous value. inactiveColor equals activeColor unless a
     * toolbar theme is present to blend with.
     */
    private void applyThemeColors(int textColor)
    {
        if(textColor==-1)
        {
            // Use the toolbar theme's colors
            int toolbarTheme=ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
            if(toolbarTheme!=0)
            {
                activeColor=ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this,toolbarTheme));
            }
        }
        else activeColor=textColor;

        inactiveColor=activeColor;

        // Resolved again because the branch above runs only for textColor -1, while the blend
        // applies to any textColor.
        int toolbarTheme=ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
        if(toolbarTheme!=0)
        {
            // Color for "inactive" track controls with less emphasis
            inactiveColor=ThemeUtils.blendColors(ThemeUtils.createThemedContext(this,toolbarTheme),activeColor);
        }

        // Set player controls color
        ImageView imageView=(ImageView)findViewById(R.id.play);
        if(imageView!=null) imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

        imageView=(ImageView)findViewById(R.id.pause);
        if(imageView!=null) imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

        TextView textView=(TextView)findViewById(R.id.track_title);
        if(textView!=null) textView.setTextColor(activeColor);

        textView=(TextView)findViewById(R.id.time_current);
        if(textView!=null) textView.setTextColor(activeColor);

        // Set drawable colors for track control buttons
        imageView=(ImageView)findViewById(R.id.prev);
        if(imageView!=null) imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

        imageView=(ImageView)findViewById(R.id.next);
        if(imageView!=null) imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

        imageView=(ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView!=null) imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);

        imageView=(ImageView)findViewById(R.id.indicator_repeat);
        if(imageView!=null) imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);

        textView=(TextView)findViewById(R.id.time_total);
        if(textView!=null) textView.setTextColor(activeColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio372241_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only under the material theme.
        return themeHelper.isTheme(this,"material");
    }

    /**
     * Saves what onCreate restores, under the same keys. The scroll offset is read from the live
     * dialog view, so it is saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(gettingTrackInfoItem!=null) outState.putParcelable("GettingTrackInfo",gettingTrackInfoItem);

        outState.putString("LastBad7Html",lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        if(showingTrackInfo && trackInfoView!=null)
        {
            View view=trackInfoView.findViewById(R.id.scrollview);
            if(view!=null)
            {
                // Save track info scroll position
                trackInfoScrollY=view.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        // Always save track info values, because they may be accessed for
        // restoring the description dialog before the dialog is initialized.
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);

        // Store UI
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the current audio player type from app preferences
        playerType=PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound && !bindingPending)
        {
            bindingPending=true;
            Intent audioIntent=new Intent("com.zallerel.gheayoubi.audio.action.START",null,this,AudioService.class);
            audioIntent.putExtra("com.zallerel.gheayoubi.extra.PLAYER_TYPE",0);
            bindService(audioIntent,playerConnection,Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if(!cacheServiceBound) cacheServiceBound=bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);

        // Create the broadcast receivers
        if(audioReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.zallerel.gheayoubi.broadcast.STATE_CHANGED");
            filter.addAction("com.zallerel.gheayoubi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zallerel.gheayoubi.broadcast.POSITION_CHANGED");
            filter.addAction("com.zallerel.gheayoubi.broadcast.TRACK_CHANGED");
            filter.addAction("com.zallerel.gheayoubi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver=new AudioServiceReceiver();
            if(audioReceiver!=null) localBroadcastManager.registerReceiver(audioReceiver,filter);
        }

        // Results from SetRingtoneService arrive through this receiver.
        if(ringtoneReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zallerel.gheayoubi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver=new SetRingtoneReceiver();
            if(ringtoneReceiver!=null) localBroadcastManager.registerReceiver(ringtoneReceiver,filter);
        }

        if(playlistReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver=new PlaylistManagerReceiver();
            if(playlistReceiver!=null) localBroadcastManager.registerReceiver(playlistReceiver,filter);
        }

        // Refresh the UI
        updatePlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save scroll position and playlist state
        savePlaylistState();

        retainingInstance=false;
    }

    @Override
    protected void onStop()
    {
        // Order matters here. The list is saved while playlist is still set, and the cache task is
        // cancelled before the cache service it reads is unbound. Receivers are removed so
        // broadcasts sent while stopped don't reach views.
        super.onStop();

        // Save playlist in the background
        if(playlistExpandable)
        {
            // Skipped while the manager is already saving or expanding, so a save doesn't start on
            // top of another save or an expansion.
            if(!Audio372241_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        // Cancel the cache sync task
        if(cacheTask!=null)
        {
            // cancel(true) interrupts the background work, and doInBackground also checks
            // isCancelled between tracks.
            cacheTask.cancel(true);
            cacheTask=null;
        }

        // Unbind the cache service
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound=false;
        }

        // Unbind the audio service
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound=false;
            // Reset together with serviceBound, so the next onStart binds again.
            bindingPending=false;
        }

        // Unregister broadcast receivers
        if(audioReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }

        if(ringtoneReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        if(playlistReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }

        // Cleanup title view
        trackTitleView=null;

        seekBar=null;

        // Stop any active action view animation
        stopRefreshAnimation();
    }

    /** Called when the activity is finished. */
    @Override
    protected void onDestroy()
    {
        // Cancel the track info task
        if(trackInfoTask!=null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }

        gettingTrackInfoItem=null;

        audioService=null;

        super.onDestroy();
    }

    /**
     * Writes to this activity's own preferences (getPreferences), not to the app preferences.
     * listIndex is the first fully visible row; when there is a list, playerState and currentTrack
     * record its state name and current index.
     */
    private void savePlaylistState()
    {
        if(layoutManager!=null)
        {
            int itemIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. 0 is stored instead, so restoring scrolls
            // to the top.
            if(itemIndex==RecyclerView.NO_POSITION) itemIndex=0;

            // Save the scroll position and player state in a preference file
            SharedPreferences prefs=getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor=(prefs==null?null:prefs.edit());

            if(editor!=null)
            {
                editor.putInt("listIndex",itemIndex);

                if(playlist!=null)
                {
                    editor.putString("playerState",playlist.playerState.name());
                    editor.putInt("currentTrack",playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /** Returns whether the current playlist is playing in the service */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M on, changing system settings needs a per-app grant, checked with
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Can always write to system settings for earlier versions
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports no phone type. A missing manager
     * counts as phone support.
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm!=null && tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    /**
     * Shows an indeterminate ProgressBar as the refresh item's action view. Before the menu
     * exists, it sets startProgressWhenReady instead, so onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation()
    {
        // If the menu items can't be accessed, show animation after they are
        if(refreshMenuItem!=null)
        {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressWhenReady=false;
        }
        else startProgressWhenReady=true;
    }

    /**
     * Also clears a deferred request, so a menu built later doesn't start a spinner for work that
     * has already finished.
     */
    private void stopRefreshAnimation()
    {
        // Hide the progress spinner in the action bar
        if(refreshMenuItem!=null) refreshMenuItem.setActionView(null);
        startProgressWhenReady=false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 resume the stored tone request for the stored track index, because the
     * grant result alone can't say which track. The stored request is cleared afterwards whatever
     * the outcome, including for codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        // If the request is denied, the result will be empty.
        boolean granted;

        switch(requestCode)
        {
            case 1:
                granted=(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED);
                if(granted) setRingtone(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                granted=(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED);
                if(granted) setRingtone(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                granted=(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED);
                if(granted) setRingtone(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Other request codes...
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }

        permissionRequestCode=-1;
        pendingTrackIndex=-1;
    }

    /**
     * 50 is the code requestWriteSettingsPermission used to open the system settings page. The
     * result code isn't checked; canWriteSettings is asked instead. On success, the stored request
     * still goes through the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        if(requestCode==50)
        {
            //Return from the system settings screen
            if(canWriteSettings())
            {
                //Permission was granted - perform the requested action if a code was stored
                if(permissionRequestCode!=-1 && pendingTrackIndex!=-1)
                {
                    ensureStoragePermissionAndSet(permissionRequestCode,pendingTrackIndex);
                }
            }
            else
            {
                //No permission so forget the saved code and track
                permissionRequestCode=-1;
                pendingTrackIndex=-1;
            }
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no background colour was found, so only the text colours are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,int textColor)
    {
        if(backgroundColor!=-1)
        {
            toolbarColor=backgroundColor;

            LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
            if(controls!=null) controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Only expandable lists react. EXPANDED starts a new expansion, and SAVED reloads the stored
     * copy if it is older than 24 hours; other states leave the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status=Audio372241_PlaylistManager.getStatus(this);

            if(status==PlaylistStatus.EXPANDED)
            {
                // Expand the current list
                expandPlaylist();
            }
            else if(status==PlaylistStatus.SAVED)
            {
                // Reload the stored list if it's more than 24 hours old
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A fixed file name, separate from the per-activity getPreferences file used for scroll state.
     * It holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.zallerel.gheayoubi.AudioActivity",MODE_PRIVATE);
    }

    /**
     * valueOf receives the stored name, or OFF when none is stored, so when preferences are
     * available the result comes from them. The fallbacks below apply only when preferences are
     * null. valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode=null;
        SharedPreferences config=getAppPreferences();

        // If the preference is set, return it
        if(config!=null)
        {
            repeatMode=Playlist.RepeatMode.valueOf(config.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // No preference is set, get it from the current playlist, the
        // audio service, or use the default repeat mode
        if(repeatMode==null)
        {
            if(playlist!=null) return playlist.repeatMode;
            else if(audioService!=null) return audioService.getRepeatModeSetting();
            else repeatMode=Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get shuffle mode from prefs
        Playlist.ShuffleMode shuffleMode=null;
        SharedPreferences config=getAppPreferences();

        // If the preference is set, return it
        if(config!=null)
        {
            shuffleMode=Playlist.ShuffleMode.valueOf(config.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // No preference is set, get it from the current playlist, the
        // audio service, or use the default shuffle mode
        if(shuffleMode==null)
        {
            if(playlist!=null) return playlist.shuffleMode;
            else if(audioService!=null) return audioService.getShuffleModeSetting();
            else shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Hands the manager an empty list carrying this screen's id, save mode, modes and owner, then
     * starts the EXPAND action with the four resource arrays. The manager replies with
     * PLAYLIST_EXPANDED or with an ERROR carrying ERROR_EXPANDING, and either one stops the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        // Gets the tracks from the resource lists in the background
        Intent intent=new Intent("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.EXPAND",null,this.getApplicationContext(),Audio372241_PlaylistManager.class);

        Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
        builder.playlistId=PLAYLIST_ID;
        builder.saveMode=Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.shuffleMode=getShuffleMode();
        builder.repeatMode=getRepeatMode();
        builder.ownerName=getClass().getName();

        // Set before startService, so the list is in place when the manager handles the intent.
        Audio372241_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILES_RES_ID",R.array.Audio372241_track_files);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio372241_track_titles);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio372241_track_descriptions);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio372241_track_types);

        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME","Audio372241_playlist.json");
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts playlist into the RecyclerView, creating the adapter once with this activity as click
     * and context-menu listener, then scrolls to the saved row. With both a list and a service, it
     * then handles an AutoPlayTrack request or a pending refresh.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView==null) return;

        if(recyclerView.getAdapter()==null)
        {
            // Create the adapter and set it to the recycler view
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio372241));
        }
        else
        {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if(adapter!=null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs=getPreferences(MODE_PRIVATE);
        if(prefs!=null)
        {
            // Scroll to the saved position
            int index=prefs.getInt("listIndex",0);
            if(layoutManager!=null) layoutManager.scrollToPosition(index);
        }

        if(playlist!=null && audioService!=null)
        {
            // Was a track requested to start automatically?
            if(autoPlayTrack>=0)
            {
                boolean playlistSame=playlist.isSameAs(audioService.getPlaylist());

                // A start is forced only when the service is idle (isStopped), or is paused on
                // another list. A service that is playing, or paused on this same list, is not
                // interrupted.
                if(audioService.isStopped() || (audioService.isPaused() && !playlistSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack=-1;
            }
            else
            {
                // With neither autoplay nor a pending refresh, it returns early and leaves the
                // flags as they are.
                if(!pendingPlaylistRefresh) return;

                boolean playlistSame=playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !playlistSame))
                {
                    playTrack(0);
                }
            }

            pendingPlaylistRefresh=false;
        }
    }

    /**
     * Sets the index on the screen's list, reads the item from the adapter, hands the list to the
     * service and sends it the play action with the index. Nothing happens without an item or a
     * service.
     */
    private void playTrack(int index)
    {
        // Set the current track in the playlist
        if(playlist!=null) playlist.setCurrentIndex(index);

        // Get the adapter and the selected item
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item=(adapter==null?null:adapter.getItem(index));

        // If the audio service is available, use it to play the track
        if(item!=null && audioService!=null)
        {
            // Set the service playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition=0;
            audioService.setPendingStart(false);

            // Build the intent
            Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.zallerel.gheayoubi.extra.TRACK_INDEX",index);
            startService(intent);
            // Clearing the cached view makes updatePlayerUi take the service's title for the new
            // track, since its title check passes when trackTitleView is null.
            trackTitleView=null;

            // Bind if not bound yet
            if(!serviceBound)
            {
                bindingPending=true;

                // Binding with the play intent lets onServiceConnected update the controls once
                // the connection arrives.
                bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
            }
            else updatePlayerUi();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    public void onTrackSelected(int position)
    {
        // The user selected a track in the list
        if(position<0) return;

        // Play the track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the list position and the group id carries the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,int position)
    {
        // Add track actions to the context menu
        if(playlist!=null && playlist.isValidIndex(position))
        {
            AudioItem currentItem=playlist.getItem(position);

            // Add context menu actions
            if(currentItem!=null)
            {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6,position,0,R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(ringtoneEnabled && isPhoneSupported())
            {
                menu.add(1,position,0,R.string.audio_context_menu_ringtone);//GroupID=1
            }
            if(notificationEnabled) menu.add(2,position,0,R.string.audio_context_menu_notification_sound);//GroupID=2
            if(alarmEnabled) menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);//GroupID=3
            if(shareEnabled) menu.add(4,position,0,R.string.audio_context_menu_share);//GroupID=4
        }
    }

    /**
     * Group ids pick the action and item ids give the position, as set in
     * onCreateTrackContextMenu. Handled groups return true, and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position=menuItem.getItemId();

        // This Activity manages the context menu, and this allows item selection detection.
        if(position!=ListView.INVALID_POSITION)
        {
            switch(menuItem.getGroupId())
            {
                // Tone groups first check the write-settings grant. Without it,
                // requestWriteSettingsPermission asks, and onActivityResult resumes the request;
                // with it, ensureStoragePermissionAndSet continues at once.
                case 1:
                    // Have permission to write settings? Then set the ringtone.
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings()) ensureStoragePermissionAndSet(1,position);
                        else requestWriteSettingsPermission(1,position);
                    }
                    return true;

                case 2:
                    // Have permission to write settings? Then set the notification sound.
                    if(notificationEnabled)
                    {
                        if(canWriteSettings()) ensureStoragePermissionAndSet(2,position);
                        else requestWriteSettingsPermission(2,position);
                    }
                    return true;

                case 3:
                    // Have permission to write settings? Then set the alarm sound.
                    if(alarmEnabled)
                    {
                        if(canWriteSettings()) ensureStoragePermissionAndSet(3,position);
                        else requestWriteSettingsPermission(3,position);
                    }
                    return true;

                // Shares the selected item's text, not the playing track's. Without shareEnabled
                // the case breaks out and still returns true.
                case 4:
                    // Share the item
                    if(shareEnabled)
                    {
                        Intent intent=null;

                        if(playlist!=null)
                        {
                            AudioItem item=playlist.getItem(position);

                            if(item!=null)
                            {
                                // Get the "Now playing" text
                                String nowPlaying=buildNowPlayingText(item);

                                // Use a basic message if there's no track
                                if(nowPlaying.length()==0)
                                {
                                    nowPlaying=getString(R.string.listening_to,ResourceUtils.getAppName(this,appNameResId));
                                }

                                intent=new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,nowPlaying);
                            }
                            else
                            {
                                // Unable to get track from list
                                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                            }
                        }
                        else Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();

                        if(intent!=null) startActivity(intent);
                        return true;
                    }
                    break;

                // showDialog(3) creates the progress dialog once and runs onPrepareDialog each
                // time it shows. onPrepareDialog starts the lookup for gettingTrackInfoItem.
                case 6:
                    // Show a progress dialog while the track info is retrieved
                    if(playlist!=null)
                    {
                        AudioItem item=playlist.getItem(position);

                        if(item!=null)
                        {
                            gettingTrackInfoItem=item;

                            // Get the information and display the dialog
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a remote, non-live track and plays it when it is ready. The PLAY
                // intent names the track, player type, list id, manager prefix and title, and
                // carries a PendingIntent that loads the stored list. Live and local items are
                // skipped.
                case 11:
                    // Download the track and play it
                    if(playlist!=null)
                    {
                        AudioItem item=playlist.getItem(position);

                        if(item!=null && item.isRemote() && !item.source.isLive())
                        {
                            String title=item.title;

                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system doesn't treat two of them with
                            // otherwise equal intents as the same one.
                            int requestCode=RequestCodes.next();
                            Intent intent=new Intent("com.zallerel.gheayoubi.audio.action.PLAY",null,this,AudioService.class);
                            intent.putExtra("com.zallerel.gheayoubi.extra.TRACK_INDEX",position);
                            intent.putExtra("com.zallerel.gheayoubi.extra.PLAYER_TYPE",0);
                            if(playlist!=null) intent.putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_ID",playlist.id);
                            intent.putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_MANAGER_PREFIX",Audio372241_PlaylistManager.getActionPrefix());
                            if(title!=null && !title.isEmpty()) intent.putExtra("com.zallerel.gheayoubi.extra.TITLE",title);

                            // Let the audio service load the playlist
                            Intent serviceIntent=Audio372241_PlaylistManager.createLoadIntent(this,"Audio372241_playlist.json");
                            PendingIntent pendingIntent=PendingIntent.getService(this,RequestCodes.next(),serviceIntent,0);
                            intent.putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_LOAD_INTENT",pendingIntent);

                            // Started when the download is ready
                            PendingIntent autoplayIntent=PendingIntent.getService(this,requestCode,intent,0);

                            if(autoplayIntent==null)
                            {
                                Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With a bound cache service the download is queued directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the URL and the autoplay intent.
                            if(cacheService!=null)
                            {
                                cacheService.enqueueDownload(item.url,false,true,autoplayIntent);
                            }
                            else
                            {
                                // Start the cache service
                                serviceIntent=new Intent("com.zallerel.gheayoubi.AudioCache.action.DOWNLOAD",null,getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.zallerel.gheayoubi.extra.FROM_URI",item.url);
                                serviceIntent.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY",true);
                                serviceIntent.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT",autoplayIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same route as group 11, but without autoplay.
                case 12:
                    // Download
                    if(playlist!=null)
                    {
                        AudioItem item=playlist.getItem(position);

                        if(item!=null && item.isRemote() && !item.source.isLive())
                        {
                            // Start the download
                            if(cacheService!=null)
                            {
                                cacheService.download(item.url);
                            }
                            else
                            {
                                Intent intent=new Intent("com.zallerel.gheayoubi.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                intent.putExtra("com.zallerel.gheayoubi.extra.FROM_URI",item.url);
                                intent.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY",false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if(playlist!=null && cacheService!=null)
                    {
                        AudioItem item=playlist.getItem(position);
                        if(item!=null) cacheService.cancelDownload(item.url);
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause here and stop in group 17 act only on the track the service is playing
                // from this list; other rows are ignored.
                case 16:
                    if(audioService!=null)
                    {
                        // Pause and stop apply only when this list is the service's list and the
                        // position is the service's current track.
                        if(playlist!=null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition=0;
                            audioService.setPendingStart(false);

                            Intent intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if(audioService!=null)
                    {
                        if(playlist!=null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition=0;
                            audioService.setPendingStart(false);

                            Intent intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restarts a track's progress. For the service's current track it also seeks to 0;
                // any other track only has its cache progress reset, which needs the cache
                // service. The list is redrawn when anything changed.
                case 18:
                    if(audioService!=null && playlist!=null)
                    {
                        boolean refresh=false;

                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition=0;
                            audioService.setPendingStart(false);

                            // Go to beginning of track
                            audioService.seekTo(0);

                            // Reset progress in cache item
                            if(cacheService!=null)
                            {
                                cacheService.setProgress(playlist.getUrl(position),0);
                            }

                            refresh=true;
                        }
                        else if(cacheService!=null)
                        {
                            // Reset progress in cache item
                            cacheService.setProgress(playlist.getUrl(position),0);
                            refresh=true;
                        }

                        if(refresh)
                        {
                            // Update the list view state
                            RecyclerView.Adapter adapter=recyclerView.getAdapter();
                            if(adapter!=null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service or, without one, through
                // a DELETE intent.
                case 19:
                    // Delete
                    if(playlist!=null)
                    {
                        AudioItem item=playlist.getItem(position);

                        if(item!=null)
                        {
                            // Delete the item from the audio cache
                            if(cacheService!=null)
                            {
                                cacheService.delete(item.url);
                            }
                            else
                            {
                                Intent intent=new Intent("com.zallerel.gheayoubi.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                                intent.putExtra("com.zallerel.gheayoubi.extra.FROM_URI",item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the cancelable progress dialog shown during a
     * lookup. showDialog creates each once, and onPrepareDialog runs every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;

        switch(id)
        {
            case 2:
                // Display track info
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                builder=new AlertDialog.Builder(this);

                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,int which)
                    {
                        // Cleared on OK and on cancel, so the dialog isn't restored after a
                        // rotation.
                        showingTrackInfo=false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo=false;
                    }
                }).create();

            case 3:
                // Show a progress dialog until the track info is retrieved
                ProgressDialog progressDialog=new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets its item and removes the dialog, so
                        // the next showDialog(3) builds a new one.
                        if(trackInfoTask!=null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;

                            // Reset the item used to get the track info
                            gettingTrackInfoItem=null;

                            // Hide the progress dialog
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, the fields are copied into the views. For dialog 3 the lookup starts. Live
     * streams use a metadata fetch unless their URL is lastFailedUrl, in which case the item's own
     * info is shown. Local tracks read the asset file, and remote tracks use RemoteInfoTask.
     * Failures are posted to the handler, so the dialog is removed after this preparation
     * finishes.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);

        if(id==2)//Track Info Dialog
        {
            refreshTrackInfo();
        }
        else if(id==3)//Show a progress dialog until the track info is retrieved
        {
            final AudioItem item=gettingTrackInfoItem;

            if(item!=null)
            {
                if(item.source.isLive())
                {
                    // Use Shoutcast meta data
                    if(hasNotFailed(item.url))
                    {
                        gettingTrackInfoItem=item;

                        trackInfoTask=new MetadataFetchTask(new Audio372241_MetadataCallback(this,item));

                        ((MetadataFetchTask)trackInfoTask).execute(item.url);
                    }
                    else handler.post(new Audio372241_ShowItemInfo(this,item));
                }
                else
                {
                    gettingTrackInfoItem=item;

                    // Receives the track info of local and remote tracks
                    TrackInfoListener listener=new Audio372241_TrackInfoCallback(this,item);

                    if(item.isLocal())
                    {
                        LocalInfoTask task=new LocalInfoTask(listener);

                        trackInfoTask=task;

                        try
                        {
                            String filename=item.url;
                            String folder=playlist.folder;
                            // The asset path is folder/url when the list has a folder: folder
                            // "audio" and url "a.mp3" give "audio/a.mp3". Otherwise the url alone
                            // is used.
                            if(folder!=null && !"".equals(folder)) filename=folder+"/"+filename;

                            // openFd throws IOException for a missing asset, which the catch below
                            // handles.
                            task.execute(getAssets().openFd(filename));
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask=null;

                            // Couldn't get the AssetFileDescriptor
                            gettingTrackInfoItem=null;

                            if(handler!=null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_load_track)+" "+item.title);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Get track info using RemoteInfoTask
                        RemoteInfoTask task=new RemoteInfoTask(listener);

                        trackInfoTask=task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // Couldn't get the AudioItem
                if(handler!=null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showToast(getString(R.string.unable_to_get_audio));
                        }
                    });
                }
            }
        }
    }

    /**
     * Refreshes the inflated track-info view from the trackInfo fields while the track-info dialog
     * is showing; otherwise it does nothing. onPrepareDialog(2) and the lookup results call it.
     */
    void refreshTrackInfo()
    {
        // Update the dialog contents with the metadata
        if(showingTrackInfo && trackInfoView!=null)
        {
            // Title
            TextView textView=(TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView!=null)
            {
                if(trackInfoTitle!=null && trackInfoTitle.length()>0) textView.setText(trackInfoTitle);
                else textView.setText(getString(R.string.track_has_no_title));
            }

            // Artist
            View headingLine=trackInfoView.findViewById(R.id.artist_heading);
            View horizontalLine=trackInfoView.findViewById(R.id.artist_line);

            textView=(TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist!=null && trackInfoArtist.length()>0)
            {
                if(headingLine!=null) headingLine.setVisibility(View.VISIBLE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.VISIBLE);
                if(textView!=null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(headingLine!=null) headingLine.setVisibility(View.GONE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.GONE);
                if(textView!=null) textView.setVisibility(View.GONE);
            }

            // Album
            headingLine=trackInfoView.findViewById(R.id.album_heading);
            horizontalLine=trackInfoView.findViewById(R.id.album_line);

            textView=(TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum!=null && trackInfoAlbum.length()>0)
            {
                if(headingLine!=null) headingLine.setVisibility(View.VISIBLE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.VISIBLE);
                if(textView!=null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(headingLine!=null) headingLine.setVisibility(View.GONE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.GONE);
                if(textView!=null) textView.setVisibility(View.GONE);
            }

            // Year
            headingLine=trackInfoView.findViewById(R.id.year_heading);
            horizontalLine=trackInfoView.findViewById(R.id.year_line);

            textView=(TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear!=null && trackInfoYear.length()>0)
            {
                if(headingLine!=null) headingLine.setVisibility(View.VISIBLE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.VISIBLE);
                if(textView!=null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(headingLine!=null) headingLine.setVisibility(View.GONE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.GONE);
                if(textView!=null) textView.setVisibility(View.GONE);
            }

            // Shoutcast status
            headingLine=trackInfoView.findViewById(R.id.shoutcast_heading);
            horizontalLine=trackInfoView.findViewById(R.id.shoutcast_line);

            textView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
            {
                if(headingLine!=null) headingLine.setVisibility(View.VISIBLE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.VISIBLE);
                if(textView!=null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(headingLine!=null) headingLine.setVisibility(View.GONE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.GONE);
                if(textView!=null) textView.setVisibility(View.GONE);
            }

            // Description
            headingLine=trackInfoView.findViewById(R.id.description_heading);
            horizontalLine=trackInfoView.findViewById(R.id.description_line);

            textView=(TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription!=null && trackInfoDescription.length()>0)
            {
                if(headingLine!=null) headingLine.setVisibility(View.VISIBLE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.VISIBLE);
                if(textView!=null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll to the saved scroll position
                    final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView!=null)
                    {
                        // Posted so the scroll applies after the text has been laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0,trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if(headingLine!=null) headingLine.setVisibility(View.GONE);
                if(horizontalLine!=null) horizontalLine.setVisibility(View.GONE);
                if(textView!=null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends a finished lookup: no task is running and no item is waiting for its info.
     */
    void clearTrackInfo()
    {
        trackInfoTask=null;
        gettingTrackInfoItem=null;
    }

    /**
     * Called once the trackInfo fields are set: a new dialog always opens at the top.
     */
    void applyTrackInfo()
    {
        trackInfoScrollY=0;
    }

    /**
     * Ends a lookup and shows its result. The task fields are cleared at once; the rest runs on
     * the handler, which removes the progress dialog, fills the fields and opens dialog 2. A null
     * or empty TrackData keeps only the item's title. Otherwise the metadata title follows after a
     * blank line, so "Station" and "Song" give "Station", a blank line, then "Song". The stream
     * text lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item,final TrackData metadata)
    {
        trackInfoTask=null;
        gettingTrackInfoItem=null;

        if(handler!=null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Hide the progress dialog
                    removeDialog(3);

                    // The empty check compares identity with TrackData.empty().
                    if(metadata==null || metadata==TrackData.empty())
                    {
                        trackInfoTitle=item.title;
                        trackInfoShoutcast="";
                    }
                    else
                    {
                        // Shoutcast track info
                        String newLine=System.getProperty("line.separator");

                        trackInfoTitle=item.title;
                        if(metadata.getTitle().length()>0) trackInfoTitle+=newLine+newLine+metadata.getTitle();

                        trackInfoShoutcast=getString(metadata.online!=0?R.string.metadata_status_online:R.string.metadata_status_offline)
                                +newLine+getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners)
                                +newLine+getString(R.string.metadata_peak_listeners,metadata.peakListeners)
                                +newLine+getString(R.string.metadata_max_listeners,metadata.maxListeners)
                                +newLine+getString(R.string.metadata_bitrate,metadata.bitrate);
                    }

                    // Reset the track info fields
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=item.description;
                    trackInfoScrollY=0;

                    // Show the info dialog, and remember to show it after a screen rotation
                    showingTrackInfo=true;
                    showDialog(2);

                    hasNotFailed(item.url);
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        // Handles the player buttons and indicators by view id; a null view is ignored.
        if(v==null) return;

        switch(v.getId())
        {
            default:
                break;

            // Play hands the screen's list to the service and starts its current index, or index 0
            // when there is no list.
            case R.id.play:
                if(audioService!=null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition=0;

                    Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

                    int currentTrack=(playlist!=null?playlist.getCurrentIndex():0);
                    intent.putExtra("com.zallerel.gheayoubi.extra.TRACK_INDEX",currentTrack);
                    intent.putExtra("com.zallerel.gheayoubi.extra.PLAYER_TYPE",0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if(audioService!=null)
                {
                    Intent intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if(audioService!=null)
                {
                    Intent intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the screen's list moves its index and the rows redraw, without starting
            // playback.
            case R.id.prev:
                // Previous track
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent=new Intent(audioService.getPrevAction(),null,this,audioService.getClass());
                    startService(intent);
                }
                else if(playlist!=null)
                {
                    // Move to the previous track
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                break;

            // Same split as prev: either the service advances, or the screen's list advances with
            // a manual reason.
            case R.id.next:
                // Next track
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
                    startService(intent);
                }
                else if(playlist!=null)
                {
                    // Advance to the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a toast.
            case R.id.indicator_shuffle:
                // Toggle the shuffle mode
                if(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                }
                else setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode=getRepeatMode();

                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Share is forced onto the action bar with an icon, or removed. The refresh item is kept only
     * when needRefreshAction is set; if so, a spinner requested earlier starts now. The base class
     * gets the inflater and false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);

        if(shareMenuEnabled)
        {
            MenuItem item=menu.findItem(R.id.share);
            if(item!=null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            // Get a reference for the refresh item
            refreshMenuItem=menu.findItem(R.id.refresh);

            if(startProgressWhenReady)//Start the progress spinner in the action bar.
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    /**
     * Before the menu shows, checks the radio items that match the stored shuffle and repeat
     * modes. A mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the corresponding item in the shuffle mode group
        MenuItem item=menu.findItem(R.id.shuffle_mode);

        if(item!=null)
        {
            SubMenu subMenu=item.getSubMenu();

            if(subMenu!=null)
            {
                item=subMenu.findItem(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(item!=null) item.setChecked(true);
            }
        }

        item=menu.findItem(R.id.repeat_mode);

        if(item!=null)
        {
            SubMenu subMenu=item.getSubMenu();

            if(subMenu!=null)
            {
                // Check the item in the repeat mode group corresponding to the mode
                Playlist.RepeatMode repeatMode=getRepeatMode();
                int menuId=R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        menuId=R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId=R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item=subMenu.findItem(menuId);
                if(item!=null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them and its result is
     * returned. Repeat items count as handled only when there is a list. Any item not handled here
     * returns the base class's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled=false;
        Intent intent;

        // Handle item selection
        switch(item.getItemId())
        {
            case R.id.shuffle_mode_on:
                // Set shuffle mode on
                setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE,null);
                break;

            case R.id.shuffle_mode_off:
                // Set shuffle mode off
                setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;

            case R.id.repeat_mode_off:
                // Set repeat mode off
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled=true;
                }
                break;

            case R.id.repeat_mode_all:
                // Set repeat mode to all
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled=true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set repeat mode to single
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled=true;
                }
                break;

            // Saves the scroll and state before the list is replaced by the new expansion.
            case R.id.refresh:
                // Save the current scroll position and playlist state
                savePlaylistState();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled=true;
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled=true;
                break;

            case R.id.stop:
                if(audioService!=null)
                {
                    Intent serviceIntent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(serviceIntent);
                }
                handled=true;
                break;

            // The share text prefers the service's track title, unless it is the no_track
            // placeholder, plus the URL for shareable items. Without a service track it uses the
            // screen's current item through buildNowPlayingText, and with neither it uses the app
            // name.
            case R.id.share:
                // Get the current track's title
                String nowPlaying="";

                if(audioService!=null && audioService.hasTrack())
                {
                    // Get the service's track title
                    String serviceTitle=audioService.getTitle();
                    if(serviceTitle!=null && serviceTitle.length()>0 && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying=getString(R.string.listening_to,serviceTitle);
                    }

                    // Add the url if it's shareable
                    AudioItem currentItem=audioService.getCurrentItem();
                    if(currentItem!=null && currentItem.isShareable())
                    {
                        if(nowPlaying.length()>0) nowPlaying+=" ";
                        nowPlaying+=currentItem.url;
                    }
                }
                else if(playlist!=null && playlist.getCurrentIndex()!=-1)
                {
                    nowPlaying=buildNowPlayingText(playlist.getCurrent());
                }

                // Use a basic message if there's no track
                if(nowPlaying.length()==0) nowPlaying=getString(R.string.listening_to,ResourceUtils.getAppName(this,appNameResId));

                intent=new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,nowPlaying);
                startActivity(intent);

                handled=true;
                break;

            default:
                break;
        }

        if(!handled)
        {
            // Send the event to Activity
            if(!super.onOptionsItemSelected(item)) return false;
        }

        return true;
    }

    /**
     * Publishes the list through the manager's static current playlist, then starts the SAVE
     * action with the JSON file name.
     */
    private void savePlaylist()
    {
        // Save it in the background
        Intent intent=new Intent("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.SAVE",null,this,Audio372241_PlaylistManager.class);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME","Audio372241_playlist.json");

        Audio372241_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Paired with stopBlinking: state broadcasts start it on Paused and stop it on other states.
     */
    private void startBlinking()
    {
        // Flash the current time
        if(blinkTask!=null) blinkTask.start();
    }

    /**
     * Stops and restores visibility only once the time view has been found; before that there is
     * nothing to restore.
     */
    private void stopBlinking()
    {
        // Clear player state
        if(blinkTask!=null && currentTimeView!=null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries the service's current track and play state into a newly loaded or expanded list
     * before the service gets it. At both call sites, playlist has just been set to newPlaylist.
     * If the service's list neither matches nor is the same as the new one, the service keeps its
     * list. When it matches, only the state is copied. Otherwise the index comes from the
     * service's list if it still points at the service's current item, or from searching the new
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track and state over to the new playlist, then hands it to the service
        if(audioService!=null && newPlaylist!=null)
        {
            Playlist servicePlaylist=audioService.getPlaylist();

            if(servicePlaylist!=null)
            {
                Playlist.checkState();

                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist)) return;

                    int index=servicePlaylist.getCurrentIndex();

                    if(index==-1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),audioService.getCurrentItem()))
                    {
                        // Find the service's current track in the new playlist
                        AudioItem item=audioService.getCurrentItem();

                        if(item!=null)
                        {
                            index=newPlaylist.indexOf(item);
                            // Example: if the new list moved the service's track from index 2 to
                            // 5, indexOf finds 5. If the item object differs but the URL is the
                            // same, indexOfUrl finds it instead.
                            if(index==-1) index=newPlaylist.indexOfUrl(item.url);
                        }
                        else index=-1;
                    }

                    if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playerState=audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition=0;
        }
    }

    /**
     * A background pass over the list that brings cache entries in line with the files on disk and
     * with the player. It returns whether anything changed, and onPostExecute redraws the list
     * only then. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio372241 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Update the cache state of the playlist's tracks
            boolean cacheChanged=false;

            // Without a list or a cache service, the pass changes nothing and returns false.
            if(activity.playlist!=null && activity.cacheService!=null)
            {
                boolean canCache=CacheSettings.isCacheEnabled();
                boolean canQueue=CacheSettings.isQueueEnabled();

                CacheItem.CacheState state=null;
                boolean needsUpdate,playing;
                AudioCacheService cacheService=activity.cacheService;
                Playlist playlist=activity.playlist;
                int numTracks=playlist.size();
                AudioService service=activity.audioService;

                // With a player service, the pass also updates the playing state of tracks;
                // without one, it only checks files.
                if(service!=null)
                {
                    // Is the current playlist playing?
                    playing=playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list isn't the service's, an empty item stands in as the current
                    // one, and with playing false every PLAYING or STREAMING entry is marked
                    // STOPPED below.
                    AudioItem currentItem=(playing?activity.audioService.getCurrentItem():AudioItem.empty());

                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop early.
                    for(int i=0;i<numTracks && !isCancelled();i++)
                    {
                        AudioItem item=playlist.getItem(i);
                        if(item==null) continue;

                        String url=item.url;
                        boolean isCurrent=item.isSameAs(currentItem);

                        if(cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem=cacheService.getItem(url);

                            // Kept entries whose file is gone, or can't be checked because caching
                            // is off, lose their downloaded mark.
                            if(cacheItem.keep)
                            {
                                // Check to see if the audio file was deleted
                                boolean fileOk=false;

                                if(canCache && cacheService!=null && cacheItem.file!=null && cacheItem.file.length()>0)
                                {
                                    String filename=cacheService.getPath(cacheItem.file);
                                    if(new File(filename).exists()) fileOk=true;
                                }

                                if(!fileOk)
                                {
                                    // Remove the item from the cache
                                    cacheService.setDownloaded(url,false);
                                    cacheChanged=true;
                                }
                            }
                            else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED)
                            {
                                // Check to see if the audio file was deleted
                                boolean fileOk=false;

                                if(canCache && cacheService!=null && cacheItem.file!=null && cacheItem.file.length()>0)
                                {
                                    String filename=cacheService.getPath(cacheItem.file);
                                    if(new File(filename).exists()) fileOk=true;
                                }

                                if(fileOk)
                                {
                                    cacheService.setDownloaded(url,true);
                                }
                                else
                                {
                                    // Remove the item from the cache
                                    cacheService.setStatus(url,CacheItem.CacheState.NONE);
                                }

                                // Redisplay this item in #activity
                                cacheChanged=true;
                            }

                            // Get the item's current state
                            state=cacheItem.state;

                            // With queueing on, a QUEUED remote, non-live track starts
                            // downloading.
                            if(canQueue && state==CacheItem.CacheState.QUEUED)
                            {
                                // If the queue is on, queued items should start downloading
                                if(item.isRemote() && !item.source.isLive())
                                {
                                    // Start downloading the file
                                    cacheService.download(item.url);
                                }
                            }
                            else if((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!playing || !isCurrent))
                            {
                                // Playing items that are no longer playing should be marked as stopped
                                cacheService.setStatus(url,CacheItem.CacheState.STOPPED);

                                // Redisplay this item in #activity
                                cacheChanged=true;
                            }
                        }

                        // Set the state of the item the audio service is playing or has paused
                        if(playing && isCurrent)
                        {
                            needsUpdate=true;

                            if(service.isPlaying())
                            {
                                if(service.isStreaming()) state=CacheItem.CacheState.STREAMING;
                                else state=CacheItem.CacheState.PLAYING;
                            }
                            else if(service.isPaused()) state=CacheItem.CacheState.PAUSED;
                            else needsUpdate=false;

                            // Update the cache item state
                            if(needsUpdate)
                            {
                                cacheService.setStatus(url,state);

                                // Redisplay this item in #activity
                                cacheChanged=true;
                            }
                        }
                    }
                }
                else
                {
                    // Check if the files exist, and update the cache items if they don't.
                    for(int i=0;i<numTracks && !isCancelled();i++)
                    {
                        AudioItem item=playlist.getItem(i);
                        if(item==null) continue;

                        String url=item.url;

                        if(cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem=cacheService.getItem(url);

                            if(cacheItem.keep)
                            {
                                // Check to see if the audio file was deleted
                                boolean fileOk=false;

                                if(canCache && cacheService!=null && cacheItem.file!=null && cacheItem.file.length()>0)
                                {
                                    String filename=cacheService.getPath(cacheItem.file);
                                    if(new File(filename).exists()) fileOk=true;
                                }

                                if(!fileOk)
                                {
                                    // Remove the item from the cache
                                    cacheService.setDownloaded(url,false);
                                    cacheChanged=true;
                                }
                            }
                            else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED)
                            {
                                // Check to see if the audio file was deleted
                                boolean fileOk=false;

                                if(canCache && cacheService!=null && cacheItem.file!=null && cacheItem.file.length()>0)
                                {
                                    String filename=cacheService.getPath(cacheItem.file);
                                    if(new File(filename).exists()) fileOk=true;
                                }

                                if(fileOk)
                                {
                                    cacheService.setDownloaded(url,true);
                                }
                                else
                                {
                                    // Remove the item from the cache
                                    cacheService.setStatus(url,CacheItem.CacheState.NONE);
                                }

                                // Redisplay this item in #activity
                                cacheChanged=true;
                            }
                        }
                    }
                }
            }

            // Boxed, because the untyped AsyncTask returns Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task doesn't redraw, since onStop may already have run.
            boolean cacheChanged=((Boolean)result).booleanValue();

            // If the cache state changed, update the adapter view
            if(!isCancelled() && cacheChanged)
            {
                if(activity.recyclerView!=null)
                {
                    RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                    if(adapter!=null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this screen's
     * list; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();

            // Ignore broadcasts unless this activity's playlist is playing
            if(!isPlayingCurrentPlaylist()) return;

            if("com.zallerel.gheayoubi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName=intent.getStringExtra("com.zallerel.gheayoubi.extra.STATE");
                intent.getIntExtra("com.zallerel.gheayoubi.extra.PLAYER_TYPE",0);

                // valueOf throws if the state extra is missing or isn't a State name.
                switch(AudioService.State.valueOf(stateName))
                {
                    default:
                        break;

                    // Stopped resets the seek bar, time and buttons and stops the flashing. It
                    // blanks the title unless the title is unset or is the no_track placeholder.
                    case Stopped:
                        if(seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);

                        if(seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Clear player state
                        stopBlinking();

                        // Don't clear the status text if explicitly set
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's title and the pause button before sound
                    // starts, with progress at 0.
                    case Preparing:
                        // Player loading
                        if(audioService!=null) setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);

                        // Clear the existing state, if any
                        stopBlinking();

                        // Show progress at the beginning
                        if(seekBar!=null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing rebuilds the whole player, which also restarts the one-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        // Clear the existing state, if any
                        stopBlinking();
                        break;

                    // Paused shows the play button and flashes the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start time blinking
                        startBlinking();
                        break;
                }

                // Update playlist view state
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter!=null) adapter.notifyDataSetChanged();
            }
            else if("com.zallerel.gheayoubi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. A real text is blanked while the
                // service is stopped and the title shows something other than the placeholder.
                String text=intent.getStringExtra("com.zallerel.gheayoubi.extra.NOW_PLAYING_TEXT");

                if(text==null || text.length()==0) text=getString(R.string.no_track);
                else
                {
                    if(audioService!=null)
                    {
                        AudioService.State state=audioService.getState();

                        if(state==AudioService.State.Stopped && statusText!=null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text="";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if("com.zallerel.gheayoubi.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only a seek bar that has already been found is updated; the value is a position
                // in milliseconds.
                if(seekBar!=null)
                {
                    // Update the progress bar
                    int seekPos=intent.getIntExtra("com.zallerel.gheayoubi.extra.SEEK_POSITION",0);
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if("com.zallerel.gheayoubi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.zallerel.gheayoubi.broadcast.ERROR".equals(action))
            {
                String errorMessage=intent.getStringExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE");

                // The error message replaces the title; a missing message changes nothing.
                if(errorMessage!=null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();

            if("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.zallerel.gheayoubi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED swap in the manager's current list with
     * the stored modes, sync it with the service and redraw. NOT_LOADED starts an expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();

            if("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist cachedPlaylist=(audioService!=null?audioService.getPlaylist():null);

                // Push the new playlist unless the service is playing another playlist
                boolean pushPlaylistToService=!(audioService==null || (cachedPlaylist!=null && !cachedPlaylist.isSameAs(playlist)));

                // Restore repeat and shuffle modes from the user's settings
                Playlist.RepeatMode repeatMode=getRepeatMode();
                // The user's stored modes override whatever modes the loaded list carries. They
                // are read before the list is swapped, so a getter that falls back takes the
                // screen's current list, never the loaded one.
                Playlist.ShuffleMode shuffleMode=getShuffleMode();

                // Update the adapter with the loaded playlist
                Playlist listPlaylist=Audio372241_PlaylistManager.getCurrentPlaylist();

                if(listPlaylist!=null)
                {
                    playlist=listPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the EXPANDED path, a loaded list is saved again through savePlaylist.
                    savePlaylist();

                    // Only when the check above allowed it, the service is given the list again
                    // with startPosition 0.
                    if(pushPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }

                    // Update the player views
                    updatePlayerUi();

                    // Flash the current time if the player is paused
                    if(audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()==AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist isn't available, so expand it
                expandPlaylist();
            }
            else if("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist cachedPlaylist=(audioService!=null?audioService.getPlaylist():null);

                // Push the new playlist unless the service is playing another playlist
                boolean pushPlaylistToService=!(audioService==null || (cachedPlaylist!=null && !cachedPlaylist.isSameAs(playlist)));

                // Restore repeat and shuffle modes from the user's settings
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getShuffleMode();

                // Update the adapter with the expanded playlist
                Playlist listPlaylist=Audio372241_PlaylistManager.getCurrentPlaylist();

                if(listPlaylist!=null)
                {
                    playlist=listPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(pushPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }
                }

                // Stop the progress spinner
                stopRefreshAnimation();
            }
            else if("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.zallerel.gheayoubi.Audio372241.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue=intent.getStringExtra("com.zallerel.gheayoubi.PlaylistManager.extra.STATUS");

                if(statusValue!=null)
                {
                    // valueOf throws for a status name that isn't a PlaylistStatus.
                    PlaylistStatus status=PlaylistStatus.valueOf(statusValue);

                    // Only ERROR_EXPANDING needs action here, because only an expansion shows the
                    // spinner; save and load errors are ignored.
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop showing the progress spinner
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
