/*
 * Lists the tracks of one playlist that Audio372340_PlaylistManager loads from a saved file, or
 * expands from resource arrays when no usable file exists. onCreate asks the service for the list,
 * and a local broadcast receiver, registered from onStart to onStop, takes the manager's current
 * playlist into the RecyclerView. A track's context menu stores the item and shows progress dialog
 * 3. onPrepareDialog(3) then starts one of three lookups: station metadata for a live stream, tags
 * from an asset file, or tags from a remote file. Each callback fills the trackInfo fields and
 * shows dialog 2, which refreshTrackInfo renders. The lookup and dialog state is written to the
 * bundle in onSaveInstanceState and read back in onCreate, so a rotation reopens the right dialog.
 */
package com.zallerel.gheayoubi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A track list without player controls. The list comes from Audio372340_PlaylistManager, and
 * each track offers its info from the context menu.
 */
public class Audio372340 extends AndromoActivity
        implements PlaylistAdapter.OnTrackClickListener,PlaylistAdapter.OnTrackContextMenuListener
{
    // Theme helper
    private final static AndromoActivity.ThemeHelper themeHelper=new AndromoActivity.ThemeHelper();

    /**
     * Given to the builder as the playlistId of a newly expanded list.
     */
    private final static String PLAYLIST_ID="Audio372340/playlist_840129_686881_372340";
    /**
     * The same file name goes with both the load and the expand request, so a list saved after
     * expanding is the one found by the next load.
     */
    private final static String PLAYLIST_FILENAME="Audio372340_playlist.json";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the first LOADED or EXPANDED broadcast. Every method that reads it checks for
     * null first.
     */
    private Playlist playlist;

    // Audio track info
    private View trackInfoView;
    /**
     * The trackInfo strings are written directly by the callbacks and rendered by
     * refreshTrackInfo. A null or empty value hides its section, except the title, which shows a
     * placeholder.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved with the state, reset to 0 by
     * applyTrackInfo and applied after layout by refreshTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Stream URL whose status page last failed with ERROR_IO or ERROR_NOT_STATUS_PAGE.
     * onPrepareDialog skips the fetch for that URL and shows the item info instead. volatile makes
     * a write from the fetch callback visible to the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * The running lookup, if any. It is cancelled in onDestroy and by cancelling the progress
     * dialog, and forgotten by clearTrackInfo.
     */
    InfoTask trackInfoTask;
    /**
     * Set just before showDialog(3) and read by onPrepareDialog(3). A non-null value in the saved
     * state means the lookup had not finished.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True from the moment dialog 2 is requested until OK or cancel closes it.
     */
    boolean showingTrackInfo;

    /**
     * Non-null exactly while the receiver is registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created during construction on the main thread, so everything posted to it runs there.
     */
    private final Handler handler=new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate has already set audio_main, so the views below can be found.
        super.onCreate(savedInstanceState);

        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372340_activity_title);

        // The music_controls stub is left uninflated: this screen has no player controls
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // Lets the RecyclerView skip measuring itself again when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info is being shown or retrieved
        boolean trackInfoPending=false;

        // Restore instance data, under the keys onSaveInstanceState writes
        if(savedInstanceState!=null)
        {
            // Reopening dialog 2 after a rotation counts as pending too, which affects the age
            // limit of the load below.
            showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending=showingTrackInfo;
            // The key name is used as it stands. onSaveInstanceState writes the same key.
            lastFailedUrl=savedInstanceState.getString("LastBad7Html");

            // A saved item means the lookup was still running. The restored progress dialog
            // starts it again.
            gettingTrackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
            // onPrepareDialog(3) runs again for the restored progress dialog and starts a new
            // lookup from this item.
            if(gettingTrackInfoItem!=null) trackInfoPending=true;

            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which happens when dialog 2 was not open at
            // save time.
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
        }

        // A saved copy up to 24 hours old is used. While track info is shown or retrieved, a
        // saved copy of any age is used, so the list does not change under the dialog.
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending?86400000L:0L);
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, received while
     * playlistReceiver is registered, between onStart and onStop.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        // An explicit intent to the manager service. No data URI is set; only the extras describe
        // the request.
        Intent intent=new Intent(Audio372340_PlaylistManager.ACTION_PLAYLIST_LOAD,null,this,Audio372340_PlaylistManager.class);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_FILENAME,PLAYLIST_FILENAME);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Gives the manager an empty list, then asks it to fill the list from the resource arrays and
     * save it. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The builder makes an empty list with this id and the activity class as owner. AUTOMATIC
        // is the save mode it is given.
        Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
        builder.playlistId=PLAYLIST_ID;
        builder.saveMode=Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.ownerName=getClass().getName();

        // Only the resource ids and the file name travel in the intent
        Audio372340_PlaylistManager.setCurrentPlaylist(builder.build());

        // The application context is used as the package context for the component. The target
        // service class is the same as in startPlaylistLoad.
        Intent intent=new Intent(Audio372340_PlaylistManager.ACTION_PLAYLIST_EXPAND,null,getApplicationContext(),Audio372340_PlaylistManager.class);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_FILES_RES_ID,R.array.Audio372340_track_files);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_TITLES_RES_ID,R.array.Audio372340_track_titles);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,R.array.Audio372340_track_descriptions);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,R.array.Audio372340_track_types);
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_FILENAME,PLAYLIST_FILENAME);
        // Asks the manager to write the list to PLAYLIST_FILENAME once it is filled.
        intent.putExtra(Audio372340_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,true);
        startService(intent);
    }

    /**
     * Shows playlist in the list and scrolls to the row saved by onPause.
     */
    private void refreshPlaylistAdapter()
    {
        // The adapter is created on the first list only. Later lists are handed to the same
        // adapter.
        if(recyclerView.getAdapter()==null)
        {
            // The activity acts as context, as the tap listener and as the context-menu listener.
            // Each row uses audio_list_row_audio372340.
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio372340));
        }
        else ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);

        // Runs on every list broadcast, so each reload jumps back to the row saved by the last
        // onPause, or to row 0 when none was saved.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex",0));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The receiver is dropped in onStop, so broadcasts sent while the screen is stopped are
        // not received.
        if(playlistReceiver==null)
        {
            IntentFilter filter=new IntentFilter(Audio372340_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
            filter.addAction(Audio372340_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(Audio372340_PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver=new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver,filter);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the scroll position; NO_POSITION (no row fully visible) is stored as the top
        int itemIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
        if(itemIndex==RecyclerView.NO_POSITION) itemIndex=0;

        SharedPreferences.Editor editor=getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex",itemIndex);
        // commit writes synchronously, so the index is stored before onPause returns.
        editor.commit();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancel the track info task
        if(trackInfoTask!=null)
        {
            // cancel(true) also interrupts the task's worker if it is running. The callback
            // objects can still refer to this activity.
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }

        // The item was already written by onSaveInstanceState when state is saved, so clearing it
        // here does not affect a restore.
        gettingTrackInfoItem=null;

        super.onDestroy();
    }

    /**
     * Everything written here is read back in onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The key is written only for a pending lookup. On restore, getParcelable then returns
        // null, and no lookup restarts.
        if(gettingTrackInfoItem!=null) outState.putParcelable("GettingTrackInfo",gettingTrackInfoItem);

        outState.putString("LastBad7Html",lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // The scroll is read only while dialog 2 is open and its view exists. Otherwise the key is
        // left out, and onCreate falls back to 0.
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

        // Always saved, because the restored dialog reads them before any lookup
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, because onCreate casts that view to RecyclerView.
        setContentView(R.layout.audio_main);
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
        return getString(R.string.Audio372340_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base onCreate enables Up only when this array is not empty.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered only when the theme's resource name contains material.
        return themeHelper.isTheme(this,"material");
    }

    /**
     * There is no player here, so a tapped track only becomes the highlighted one.
     */
    @Override
    public void onTrackSelected(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored, as is a tap
        // before any list has arrived.
        if(position<0 || playlist==null) return;

        playlist.setCurrentIndex(position);
        // A full refresh lets both the previously highlighted row and the new one redraw.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The item id carries the track position and the group id the action (6, track info).
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,int position)
    {
        // An invalid position or a missing list leaves the menu empty, and nothing is shown.
        if(playlist!=null && playlist.isValidIndex(position))
        {
            AudioItem currentItem=playlist.getItem(position);

            if(currentItem!=null)
            {
                menu.setHeaderTitle(currentItem.title);
                // Example: a long press on row 4 adds an item with group 6 and id 4.
                // onContextItemSelected reads the 4 back as the track position.
                menu.add(6,position,0,R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position set in onCreateTrackContextMenu.
        int position=menuItem.getItemId();

        // INVALID_POSITION is -1. Items of other groups go to the base handling.
        if(position!=ListView.INVALID_POSITION && menuItem.getGroupId()==6)
        {
            // Show a progress dialog while the track info is retrieved
            if(playlist!=null)
            {
                AudioItem item=playlist.getItem(position);

                if(item!=null)
                {
                    // onPrepareDialog(3) starts the lookup from this field
                    gettingTrackInfoItem=item;
                    // The first call builds the dialog through onCreateDialog. Every show then
                    // runs onPrepareDialog(3), which starts the lookup.
                    showDialog(3);
                }
            }
            // The selection counts as handled even when the list or item is missing.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dialog ids: 2 is the track-info dialog and 3 is the progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            // trackInfoView is replaced each time dialog 2 is built, including when a restored
            // dialog is built after a rotation.
            case 2:
                // Display track info
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);

                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,int which)
                    {
                        // Once the flag is false, refreshTrackInfo stops writing into the view,
                        // and the next save records the dialog as closed.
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

            // removeDialog(3) discards this dialog at the end of each lookup, so a new one is
            // built for the next lookup.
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
                        // Only a running task is cancelled together with the pending item. With no
                        // task, cancelling just dismisses the dialog.
                        if(trackInfoTask!=null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            gettingTrackInfoItem=null;
                            // Removing the dialog means the next showDialog(3) builds a fresh
                            // dialog and prepares it again.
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
     * Fills the track-info dialog (id 2) from the trackInfo fields, or starts the lookup behind
     * the progress dialog (id 3). It runs again when a dialog is restored after a rotation.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);

        if(id==2)
        {
            refreshTrackInfo();
        }
        else if(id==3)
        {
            // The field is copied to a final local so the callbacks below keep this item even if
            // the field changes.
            final AudioItem item=gettingTrackInfoItem;

            // Posted rather than run here, so removeDialog(3) happens after showDialog has
            // finished showing the dialog.
            if(item==null)
            {
                // Couldn't get the AudioItem
                handler.post(new ShowTrackInfoError(this));
            }
            else if(item.source.isLive())
            {
                // Station data, unless this stream's status page already failed
                if(item.url!=null && !item.url.equals(lastFailedUrl))
                {
                    trackInfoTask=new MetadataFetchTask(new MetadataCallback(this,item));
                    ((MetadataFetchTask)trackInfoTask).execute(item.url);
                }
                else handler.post(new ShowItemInfo(this,item));
            }
            else
            {
                // The same listener serves both tag lookups. It shows dialog 2 with whatever tags
                // come back, or blanks when none do.
                TrackInfoListener listener=new TrackInfoCallback(this,item);

                if(item.isLocal())
                {
                    LocalInfoTask task=new LocalInfoTask(listener);
                    trackInfoTask=task;

                    try
                    {
                        // Asset paths are relative to the list folder. After a rotation the
                        // list may not be loaded yet, and the name is then used as is.
                        String filename=item.url;
                        String folder=(playlist!=null?playlist.folder:null);
                        // Example: folder music and url a.mp3 give music/a.mp3. A null or empty
                        // folder leaves a.mp3 as is.
                        if(folder!=null && !"".equals(folder)) filename=folder+"/"+filename;

                        // openFd throws an IOException when the asset is missing, and also when it
                        // is stored compressed in the package. Both cases end in the catch.
                        task.execute(getAssets().openFd(filename));
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        // Couldn't get the AssetFileDescriptor
                        clearTrackInfo();
                        handler.post(new ShowTrackInfoError(this));
                    }
                }
                else
                {
                    // Any item that is neither live nor local is looked up by its url.
                    RemoteInfoTask task=new RemoteInfoTask(listener);
                    trackInfoTask=task;
                    task.execute(item.url);
                }
            }
        }
    }

    /**
     * Refreshes the inflated track-info view from the trackInfo fields while the track-info
     * dialog is showing; otherwise it does nothing.
     */
    void refreshTrackInfo()
    {
        // trackInfoView is null until dialog 2 has been built once, and the flag is false once the
        // dialog is closed.
        if(showingTrackInfo && trackInfoView!=null)
        {
            TextView textView=(TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView!=null)
            {
                // Unlike the other sections, a missing title shows placeholder text instead of
                // hiding.
                if(trackInfoTitle!=null && trackInfoTitle.length()>0) textView.setText(trackInfoTitle);
                else textView.setText(getString(R.string.track_has_no_title));
            }

            showTrackInfoSection(R.id.artist_heading,R.id.artist_line,R.id.artist_text,trackInfoArtist);
            showTrackInfoSection(R.id.album_heading,R.id.album_line,R.id.album_text,trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading,R.id.year_line,R.id.year_text,trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading,R.id.shoutcast_line,R.id.shoutcast_text,trackInfoShoutcast);

            // The saved scroll is applied only when the description section is visible. Otherwise
            // the view keeps its current scroll.
            if(showTrackInfoSection(R.id.description_heading,R.id.description_line,R.id.description_text,trackInfoDescription))
            {
                // Scroll to the saved position once the dialog has been laid out
                final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView!=null)
                {
                    // Before layout a ScrollView clamps scrollTo to its child's size, which is
                    // still zero. Posting lets the offset apply after the dialog is measured.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The field is read when the runnable runs, not when it is posted.
                            scrollView.scrollTo(0,trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a heading, its rule and its text when value is not empty; hides all three otherwise.
     * Returns whether the section is shown.
     */
    private boolean showTrackInfoSection(int headingId,int lineId,int textId,String value)
    {
        // Example: a value of 1999 makes all three views VISIBLE, while null or an empty string
        // makes them GONE and returns false.
        boolean shown=(value!=null && value.length()>0);
        int visibility=(shown?View.VISIBLE:View.GONE);

        View headingLine=trackInfoView.findViewById(headingId);
        if(headingLine!=null) headingLine.setVisibility(visibility);

        View horizontalLine=trackInfoView.findViewById(lineId);
        if(horizontalLine!=null) horizontalLine.setVisibility(visibility);

        TextView textView=(TextView)trackInfoView.findViewById(textId);
        if(textView!=null)
        {
            // Hidden text views keep their old text. Only shown values are written.
            if(shown) textView.setText(value);
            textView.setVisibility(visibility);
        }

        return shown;
    }

    /**
     * Ends a finished lookup: no task is running and no item is waiting for its info.
     */
    void clearTrackInfo()
    {
        // The task is only forgotten here, not cancelled. Its callbacks call this method once they
        // have a result.
        trackInfoTask=null;
        gettingTrackInfoItem=null;
    }

    /**
     * Called once the trackInfo fields are set: a new dialog always opens at the top.
     */
    void applyTrackInfo()
    {
        // Resetting the offset makes a new result open at the top instead of the previous dialog's
        // position.
        trackInfoScrollY=0;
    }

    /**
     * Clears the lookup state at once and does the dialog work on the main thread through handler.
     */
    void showTrackInfo(final AudioItem item,final TrackData metadata)
    {
        // The lookup state is cleared on the calling thread before the post. From then on, the
        // progress dialog's cancel listener finds no task to cancel.
        clearTrackInfo();

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Hide the progress dialog
                removeDialog(3);

                trackInfoTitle=item.title;

                // Without metadata the Shoutcast section is left empty, which hides it
                if(metadata==null || metadata==TrackData.empty())
                {
                    trackInfoShoutcast="";
                }
                else
                {
                    // On Android the separator is a single newline.
                    String newLine=System.getProperty("line.separator");

                    // Example: an item titled Morning Show with a current song Song A becomes
                    // Morning Show, a blank line, then Song A. An empty song title leaves the item
                    // title alone.
                    if(metadata.getTitle().length()>0) trackInfoTitle+=newLine+newLine+metadata.getTitle();

                    // Five lines: online or offline from a non-zero online value, current and
                    // unique listeners, peak listeners, the listener limit, then the bitrate, each
                    // formatted by its string resource.
                    trackInfoShoutcast=getString(metadata.online!=0?R.string.metadata_status_online:R.string.metadata_status_offline)
                            +newLine+getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners)
                            +newLine+getString(R.string.metadata_peak_listeners,metadata.peakListeners)
                            +newLine+getString(R.string.metadata_max_listeners,metadata.maxListeners)
                            +newLine+getString(R.string.metadata_bitrate,metadata.bitrate);
                }

                // Station data has no artist, album or year, so these sections are hidden.
                trackInfoArtist="";
                trackInfoAlbum="";
                trackInfoYear="";
                trackInfoDescription=item.description;
                applyTrackInfo();

                // Show the info dialog, and remember to show it after a screen rotation
                showingTrackInfo=true;
                // showDialog(2) runs onPrepareDialog(2), which renders the fields just set.
                showDialog(2);
            }
        });
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            // The receiver handles three actions. Anything else the filter lets through is
            // ignored.
            String action=intent.getAction();

            if(Audio372340_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST.equals(action)
                    || Audio372340_PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST.equals(action))
            {
                // Show the manager's list
                Playlist listPlaylist=Audio372340_PlaylistManager.getCurrentPlaylist();

                // A null playlist leaves the current list and adapter untouched.
                if(listPlaylist!=null)
                {
                    playlist=listPlaylist;
                    refreshPlaylistAdapter();
                }
            }
            else if(Audio372340_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
            {
                // The saved list is stale or missing, so expand it again (and save it)
                expandPlaylist();
            }
        }
    }

    /**
     * Bound to one item. Track data is shown for that item; only some errors are kept.
     */
    static final class MetadataCallback implements MetadataFetchTask.Callback {
        final Audio372340 audio;
        final AudioItem item;

        MetadataCallback(Audio372340 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackDataFetched(TrackData trackData) {
            audio.showTrackInfo(item, trackData);
        }

        @Override
        public final void onFetchError(String url, int code) {
            // The lookup ends at once, and the error toast is queued for the UI thread.
            audio.clearTrackInfo();
            audio.runOnUiThread(new ShowTrackInfoError(audio));
            // only the stream URLs of the errors "host unreachable" and "not a status page" are kept,
            // so they are not asked again
            switch (code) {
            default:
                return;
            case MetadataFetchTask.ERROR_IO:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            }
            // The empty case labels fall through, so ERROR_IO and ERROR_NOT_STATUS_PAGE both reach
            // this line. Any other code returns at default first.
            audio.lastFailedUrl = url;
        }
    }

    /**
     * Receives the result of a LocalInfoTask or RemoteInfoTask for one item: it drops the progress
     * dialog, copies the tags (blank when none) and opens dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio372340 audio;
        final AudioItem item;

        TrackInfoCallback(Audio372340 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.clearTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with the artist, album and year sections
            // hidden.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.applyTrackInfo();
            audio.showingTrackInfo = true;
            // The flag is set first, so an existing view is updated. showDialog(2) then refreshes
            // again through onPrepareDialog.
            audio.refreshTrackInfo();
            audio.showDialog(2);
        }
    }

    /**
     * Used for a live item with no URL, or one whose URL is lastFailedUrl: only the title and
     * description are shown.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio372340 audio;
        final AudioItem item;

        ShowItemInfo(Audio372340 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.clearTrackInfo();
            // This refresh repaints an existing view with the previous values. onPrepareDialog(2),
            // run by showDialog(2), then renders the new ones.
            audio.refreshTrackInfo();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.applyTrackInfo();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Runs on the main thread through handler or runOnUiThread. It removes the progress dialog and
     * shows a long toast, and leaves the lookup fields as they are.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio372340 audio;

        ShowTrackInfoError(Audio372340 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
