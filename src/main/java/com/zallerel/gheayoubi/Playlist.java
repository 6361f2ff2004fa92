/*
 * Holds a playlist and moves through it for the player, and also builds, saves, loads and expands
 * such lists. Playlist keeps the tracks, the current index and an optional shuffled order. advance
 * and moveToPrevious walk playOrder(), which supplies either the list order or the shuffled order,
 * and reshuffles when that order no longer fits the list's size. PlaylistBuilder makes a list from
 * resource arrays, PlaylistExpander does the same while fetching remote M3U entries, and
 * PlaylistLoader writes a list to a JSON file and reads it back, current index and order included.
 */
package com.zallerel.gheayoubi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current position. Positions (getItem, getCurrentIndex, the
 * adapter rows) always follow the list order. shuffle() changes only the play order, which
 * advance and moveToPrevious follow while shuffleMode is SHUFFLE; in SEQUENTIAL mode they follow
 * the list order.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,ONE_TRACK,ALL_TRACKS
    }

    /** MANUAL is a Next request; COMPLETED is the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL,COMPLETED
    }

    /** The list is saved by the screens and managers on their own (after loading or expanding). */
    public enum PlaylistSaveMode
    {
        AUTOMATIC
    }

    private static final String TAG="Playlist";
    /**
     * Default for folder. fromJson overwrites it with null when a saved file has no folder.
     */
    private static final String FOLDER="audio";
    private static final Charset UTF8=Charset.forName("UTF-8");

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artworkUrl;
    public String author;
    public String category;
    public String language;
    /** Assets folder of the local tracks. */
    public String folder=FOLDER;
    /** Class name of the owning screen. */
    public String ownerName;
    /**
     * Starts as Stopped. PlaylistLoader does not save it, so a list that was read back is Stopped
     * again.
     */
    public AudioService.State playerState=AudioService.State.Stopped;
    public RepeatMode repeatMode=RepeatMode.OFF;
    public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items=new ArrayList<AudioItem>();
    /**
     * setCurrentIndex keeps this at -1 or a list position; the move methods take it from the play
     * order.
     */
    private int currentIndex=-1;
    // Play order for SHUFFLE mode (positions into items); null until shuffle() runs.
    private int[] order;

    /**
     * Package-private, so code outside the package gets its lists from the builder, the expander
     * or the loader.
     */
    Playlist()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, -1 included, give null instead of throwing; getCurrent and getUrl
        // rely on this.
        return (isValidIndex(index)?items.get(index):null);
    }

    public boolean isValidIndex(int index)
    {
        return index>=0 && index<items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index outside the list makes no track current. */
    public void setCurrentIndex(int index)
    {
        currentIndex=(isValidIndex(index)?index:-1);
    }

    public AudioItem getCurrent()
    {
        return getItem(currentIndex);
    }

    public String getUrl(int index)
    {
        AudioItem item=getItem(index);
        return (item==null?null:item.url);
    }

    public int indexOf(AudioItem item)
    {
        for(int i=0;i<items.size();i++)
        {
            // Compares with AudioItem.isSameAs, so when the list holds duplicates the first one
            // wins.
            if(items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url)
    {
        if(url==null) return -1;

        for(int i=0;i<items.size();i++)
        {
            // Exact string comparison; the first track with that URL is returned.
            if(url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** Same playlist id (a list without an id is only the same as itself). */
    public boolean isSameAs(Playlist other)
    {
        if(other==null) return false;
        if(other==this) return true;

        // Two different lists that both lack an id are never the same.
        return id!=null && id.equals(other.id);
    }

    /** Same object, or same id with the same tracks in the same list order. */
    public boolean matches(Playlist other)
    {
        if(other==this) return true;
        // Sizes are compared first so the loop can index other.items without running past its end.
        if(!isSameAs(other) || other.size()!=size()) return false;

        for(int i=0;i<items.size();i++)
        {
            if(!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** Same play order (an unshuffled list plays in list order). */
    public boolean hasSameOrder(Playlist other)
    {
        // In SHUFFLE mode without a fitting order, playOrder() shuffles that list first, so this
        // comparison can create a new order.
        return other!=null && Arrays.equals(playOrder(),other.playOrder());
    }

    /** Makes a new random play order that starts with the current track, which stays current. */
    public void shuffle()
    {
        List<Integer> positions=new ArrayList<Integer>();
        for(int i=0;i<items.size();i++)
        {
            // The current track is held out of the shuffle and put back in front, so playing on
            // from it reaches every other track once. Example: five tracks with current index 2
            // might give [2, 4, 0, 3, 1]; with no current track, all five are shuffled.
            if(i!=currentIndex) positions.add(i);
        }
        Collections.shuffle(positions);
        if(currentIndex!=-1) positions.add(0,currentIndex);

        int[] newOrder=new int[positions.size()];
        for(int i=0;i<newOrder.length;i++) newOrder[i]=positions.get(i);
        // Replaced whole rather than changed in place, because playOrder hands this array out.
        order=newOrder;
    }

    // True when the position is this list's current track (the one the service plays, pauses, stops or rewinds).
    public boolean isCurrentIndex(int position)
    {
        // The -1 check keeps position -1 from matching when no track is current.
        return position!=-1 && position==currentIndex;
    }

    /**
     * Steps back in play order. From the first track it wraps to the last with ALL_TRACKS and
     * otherwise stays on the first; with no current track it goes to the first.
     */
    public void moveToPrevious()
    {
        int[] playOrder=playOrder();
        if(playOrder.length==0) return;

        // Position of the current track within the play order, or -1 when no track is current.
        int step=stepOf(playOrder,currentIndex);
        // At step 0 without ALL_TRACKS nothing is assigned, so the first track stays current.
        if(step==-1) currentIndex=playOrder[0];
        else if(step>0) currentIndex=playOrder[step-1];
        else if(repeatMode==RepeatMode.ALL_TRACKS) currentIndex=playOrder[playOrder.length-1];
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the current track unless the reason is
     * MANUAL. After the last track ALL_TRACKS wraps to the first; otherwise no track is current
     * (index -1), which tells the player to stop. With no current track it goes to the first.
     */
    public void advance(AdvanceReason reason)
    {
        // The last condition means a list with no current track falls through and starts at the
        // first track even in ONE_TRACK mode.
        if(repeatMode==RepeatMode.ONE_TRACK && reason!=AdvanceReason.MANUAL && currentIndex!=-1) return;

        int[] playOrder=playOrder();
        if(playOrder.length==0)
        {
            currentIndex=-1;
            return;
        }

        int step=stepOf(playOrder,currentIndex);
        // Example in list order with three tracks: from index 1 it goes to 2; from 2 it goes to 0
        // with ALL_TRACKS and to -1 otherwise.
        if(step==-1) currentIndex=playOrder[0];
        else if(step<playOrder.length-1) currentIndex=playOrder[step+1];
        else if(repeatMode==RepeatMode.ALL_TRACKS) currentIndex=playOrder[0];
        else currentIndex=-1;
    }

    private int[] playOrder()
    {
        // A missing order, or one whose length no longer matches the item count, is rebuilt around
        // the current track.
        if(shuffleMode==ShuffleMode.SHUFFLE && (order==null || order.length!=items.size())) shuffle();
        // The stored order array itself is returned, so callers may only read it; list order is a
        // fresh 0..n-1 array on each call.
        if(shuffleMode==ShuffleMode.SHUFFLE) return order;

        int[] sequential=new int[items.size()];
        for(int i=0;i<sequential.length;i++) sequential[i]=i;
        return sequential;
    }

    /**
     * Linear search; returns -1 when the index is -1 or absent from the order.
     */
    private static int stepOf(int[] playOrder,int index)
    {
        for(int i=0;i<playOrder.length;i++)
        {
            if(playOrder[i]==index) return i;
        }
        return -1;
    }

    /**
     * Lists shared with AudioService are changed on the main thread only; this logs a call from
     * any other thread.
     */
    public static void checkState()
    {
        // Only warns; the call still goes ahead.
        if(Looper.myLooper()!=Looper.getMainLooper()) Log.w(TAG,"Playlist used off the main thread: "+Thread.currentThread().getName());
    }

    /**
     * Returns whether the list is "expandable": it holds a remote playlist ("playlist" type), so
     * the playlist manager expands it instead of it being built from the resources directly.
     */
    public static boolean isExpandable(Context context,int typesRes,int filesRes)
    {
        Resources resources=context.getResources();
        String[] types=resources.getStringArray(typesRes);
        String[] files=resources.getStringArray(filesRes);

        // Only positions present in both arrays are checked.
        for(int i=0;i<types.length && i<files.length;i++)
        {
            if("playlist".equals(types[i])) return true;
        }
        return false;
    }

    private static AudioItem newItem(String file,String title,String description,String type)
    {
        AudioItem item=new AudioItem();
        item.url=file;
        item.title=title;
        item.description=description;
        // The resource type is upper-cased with the root locale to name a Source constant, so
        // "remote" gives Source.REMOTE. A type with no matching constant makes valueOf throw
        // IllegalArgumentException.
        item.source=AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT));
        return item;
    }

    private static String at(String[] array,int index)
    {
        // Gives null for a missing array or an index past its end, so the title and description
        // arrays may be shorter than the file array.
        return (array!=null && index<array.length?array[index]:null);
    }

    /** Builds a list straight from the track resource arrays, or an empty one for the manager to expand. */
    public static class PlaylistBuilder
    {
        public String playlistId;
        public PlaylistSaveMode saveMode=PlaylistSaveMode.AUTOMATIC;
        public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode=RepeatMode.OFF;
        public String ownerName;

        private final String title;
        private final List<AudioItem> items=new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context)
        {
            // The list is titled after the screen that builds it.
            CharSequence screenTitle=(context instanceof Activity?((Activity)context).getTitle():null);
            // A context that is not an Activity, or an Activity without a title, leaves the list
            // untitled.
            title=(screenTitle==null?null:screenTitle.toString());
        }

        public PlaylistBuilder fromResources(Context context,int filesRes,int titlesRes,int descriptionsRes,int typesRes)
        {
            Resources resources=context.getResources();
            String[] files=resources.getStringArray(filesRes);
            String[] titles=resources.getStringArray(titlesRes);
            String[] descriptions=resources.getStringArray(descriptionsRes);
            String[] types=resources.getStringArray(typesRes);

            // Makes one item per file. types is indexed directly, so it needs an entry for each
            // file, while missing titles and descriptions become null.
            for(int i=0;i<files.length;i++)
            {
                items.add(newItem(files[i],at(titles,i),at(descriptions,i),types[i]));
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist=new Playlist();
            playlist.id=playlistId;
            playlist.title=title;
            playlist.ownerName=ownerName;
            playlist.repeatMode=repeatMode;
            playlist.shuffleMode=shuffleMode;
            // The item list is copied and the items themselves are shared, so later builder calls
            // do not change this list.
            playlist.items.addAll(items);
            // currentIndex is still -1 here, so the whole list is shuffled.
            if(shuffleMode==ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's files directory:
     * {"savedAtMillis":long,"playlist":{"id","title","description","album","artist","artworkUrl",
     * "author","category","language","folder","ownerName","repeatMode","shuffleMode",
     * "currentIndex","order":[int]?,"items":[{"title","album","artist","year","description","url",
     * "source"}]}} (null strings are left out). Setting cancelMode to CANCELLED stops a read (the
     * loader then reports isCancelled) or a write not yet begun (write throws
     * InterruptedIOException and leaves the old file).
     */
    public static class PlaylistLoader
    {
        public enum CancelMode
        {
            NONE,CANCELLED
        }

        /**
         * Volatile so that a cancel set on another thread is seen by a read or write already
         * running.
         */
        public volatile CancelMode cancelMode=CancelMode.NONE;
        /**
         * Time of the last successful read or write; it stays unchanged when one is cancelled or
         * fails.
         */
        public long savedAtMillis;

        private Playlist playlist;
        /**
         * Flags for other threads to poll, each cleared in a finally block.
         */
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist=playlist;
        }

        public boolean isCancelled()
        {
            return cancelMode==CancelMode.CANCELLED;
        }

        /** The file was there but held no readable list. */
        public boolean isFailed()
        {
            return failed;
        }

        public boolean isReading()
        {
            return reading;
        }

        public boolean isWriting()
        {
            return writing;
        }

        /** The list read last, or the one given to the constructor. */
        public Playlist createPlaylist(Context context)
        {
            // Null when no list was passed in and no read has succeeded yet.
            return playlist;
        }

        public void read(Context context,String file) throws IOException
        {
            reading=true;
            // Reset so an earlier failure does not outlive a new attempt; a cancelled read leaves
            // it false.
            failed=false;
            InputStream in=null;
            try
            {
                // A missing file throws FileNotFoundException to the caller instead of setting
                // failed.
                in=new FileInputStream(new File(context.getFilesDir(),file));

                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                byte[] buffer=new byte[8192];
                int count;
                while((count=in.read(buffer))!=-1)
                {
                    // Cancellation is checked after each chunk and again before parsing; returning
                    // leaves playlist and savedAtMillis as they were.
                    if(isCancelled()) return;
                    bytes.write(buffer,0,count);
                }
                if(isCancelled()) return;

                JSONObject root=new JSONObject(new String(bytes.toByteArray(),UTF8));
                Playlist result=fromJson(root.getJSONObject("playlist"));
                if(result==null) return;

                // Read before playlist is replaced, so a missing timestamp throws into the handler
                // below and the old list is kept.
                savedAtMillis=root.getLong("savedAtMillis");
                playlist=result;
            }
            catch(JSONException e)
            {
                // Malformed JSON or a missing required key lands here, and the loaded list is
                // dropped.
                Log.w(TAG,"Unreadable playlist file "+file,e);
                failed=true;
            }
            finally
            {
                if(in!=null) in.close();
                reading=false;
            }
        }

        public void write(Context context,String file) throws IOException
        {
            writing=true;
            try
            {
                // Without a list to write, this throws before any file is touched.
                if(playlist==null) throw new IOException("No playlist to write");

                long now=System.currentTimeMillis();
                JSONObject root=new JSONObject();
                root.put("savedAtMillis",now);
                root.put("playlist",toJson(playlist));
                // Last cancellation point. Opening the FileOutputStream truncates the old file,
                // and the write then runs to the end.
                if(isCancelled()) throw new InterruptedIOException("Cancelled");

                OutputStream out=new FileOutputStream(new File(context.getFilesDir(),file));
                try
                {
                    out.write(root.toString().getBytes(UTF8));
                }
                finally
                {
                    out.close();
                }
                // Set only after the bytes have been written and the stream closed.
                savedAtMillis=now;
            }
            catch(JSONException e)
            {
                // JSON errors reach the caller as IOException, the one checked type that write
                // declares.
                throw new IOException(e);
            }
            finally
            {
                writing=false;
            }
        }

        private JSONObject toJson(Playlist list) throws JSONException,InterruptedIOException
        {
            JSONObject json=new JSONObject();
            json.put("id",list.id);
            json.put("title",list.title);
            json.put("description",list.description);
            json.put("album",list.album);
            json.put("artist",list.artist);
            json.put("artworkUrl",list.artworkUrl);
            json.put("author",list.author);
            json.put("category",list.category);
            json.put("language",list.language);
            json.put("folder",list.folder);
            json.put("ownerName",list.ownerName);
            json.put("repeatMode",list.repeatMode.name());
            json.put("shuffleMode",list.shuffleMode.name());
            // The current index is saved in either mode; order is left out when no shuffle has
            // made one.
            json.put("currentIndex",list.currentIndex);

            int[] listOrder=list.order;
            if(listOrder!=null)
            {
                JSONArray orderJson=new JSONArray();
                for(int position:listOrder) orderJson.put(position);
                json.put("order",orderJson);
            }

            JSONArray itemsJson=new JSONArray();
            // Iterates over a copied array rather than the live list, and checks for cancellation
            // before each item.
            for(AudioItem item:list.items.toArray(new AudioItem[0]))
            {
                if(isCancelled()) throw new InterruptedIOException("Cancelled");

                JSONObject itemJson=new JSONObject();
                itemJson.put("title",item.title);
                itemJson.put("album",item.album);
                itemJson.put("artist",item.artist);
                itemJson.put("year",item.year);
                itemJson.put("description",item.description);
                itemJson.put("url",item.url);
                // The source is saved by its enum name, which fromJson turns back into a constant
                // with valueOf.
                itemJson.put("source",item.source==null?null:item.source.name());
                itemsJson.put(itemJson);
            }
            json.put("items",itemsJson);
            return json;
        }

        // Returns null when cancelled.
        private Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist list=new Playlist();
            // string() turns a missing or JSON-null key into null, so files without a field still
            // load; folder then becomes null too, not the default.
            list.id=string(json,"id");
            list.title=string(json,"title");
            list.description=string(json,"description");
            list.album=string(json,"album");
            list.artist=string(json,"artist");
            list.artworkUrl=string(json,"artworkUrl");
            list.author=string(json,"author");
            list.category=string(json,"category");
            list.language=string(json,"language");
            list.folder=string(json,"folder");
            list.ownerName=string(json,"ownerName");
            // Both modes are required; a missing key throws JSONException.
            list.repeatMode=RepeatMode.valueOf(json.getString("repeatMode"));
            list.shuffleMode=ShuffleMode.valueOf(json.getString("shuffleMode"));

            JSONArray itemsJson=json.getJSONArray("items");
            for(int i=0;i<itemsJson.length();i++)
            {
                // A cancel between items discards the partly built list.
                if(isCancelled()) return null;

                JSONObject itemJson=itemsJson.getJSONObject(i);
                AudioItem item=new AudioItem();
                item.title=string(itemJson,"title");
                item.album=string(itemJson,"album");
                item.artist=string(itemJson,"artist");
                item.year=string(itemJson,"year");
                item.description=string(itemJson,"description");
                item.url=string(itemJson,"url");
                String source=string(itemJson,"source");
                item.source=(source==null?null:AudioItem.Source.valueOf(source));
                list.items.add(item);
            }

            JSONArray orderJson=json.optJSONArray("order");
            // A saved order is kept only when it covers every item. Otherwise it stays null, and
            // playOrder makes a new one when SHUFFLE needs it.
            if(orderJson!=null && orderJson.length()==list.items.size())
            {
                int[] listOrder=new int[orderJson.length()];
                for(int i=0;i<listOrder.length;i++) listOrder[i]=orderJson.getInt(i);
                list.order=listOrder;
            }
            // Set after the items are in place so the range check sees the whole list; an
            // out-of-range saved index becomes -1.
            list.setCurrentIndex(json.getInt("currentIndex"));
            return list;
        }

        private static String string(JSONObject json,String name) throws JSONException
        {
            // isNull is true both for an absent key and for an explicit JSON null.
            return (json.isNull(name)?null:json.getString(name));
        }
    }

    /**
     * Fills a list from the track resource arrays in a playlist manager: each "playlist" entry is
     * fetched over HTTP as an M3U file and its entries (remote files) take its place; the other
     * entries pass through as they stand. build() gives null when a fetch failed or the expansion
     * was cancelled.
     */
    public static class PlaylistExpander
    {
        public String description;
        public String album;
        public String artist;
        public String artworkUrl;
        public String author;
        public String category;
        public String language;

        private final String id;
        private final String title;
        private final List<AudioItem> items=new ArrayList<AudioItem>();
        /**
         * Lifecycle flags read by other threads. started and running are set when expand begins,
         * running clears when it ends, and completed is set only when every entry was handled
         * without a cancel.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean completed;
        /**
         * Connection of the fetch in progress, kept so that cancel on another thread can
         * disconnect it; null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id,String title)
        {
            this.id=id;
            this.title=title;
        }

        /** Not started yet. */
        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Stops the expansion, also while a fetch is waiting for the network. */
        public void cancel()
        {
            cancelled=true;
            // Reads the field once, since fetch may clear it at the same time. Disconnecting makes
            // the blocked request throw, which ends expand with completed still false.
            HttpURLConnection current=connection;
            if(current!=null) current.disconnect();
        }

        public PlaylistExpander expand(String[] files,String[] titles,String[] descriptions,String[] types)
        {
            started=true;
            running=true;
            try
            {
                for(int i=0;i<files.length;i++)
                {
                    // Checked before each entry; a cancelled run returns with completed false.
                    if(cancelled) return this;

                    // A playlist entry puts its fetched tracks in its own place, each with the
                    // entry's description; the title array is not used for them.
                    if("playlist".equals(types[i])) fetch(files[i],at(descriptions,i));
                    else items.add(newItem(files[i],at(titles,i),at(descriptions,i),types[i]));
                }
                // Reached only when no fetch threw; a cancel during the last fetch still leaves
                // completed false.
                completed=!cancelled;
            }
            catch(IOException e)
            {
                // One failed fetch ends the whole expansion. The items gathered so far stay in the
                // list, but build returns null.
                Log.w(TAG,"Unable to expand playlist "+id,e);
            }
            finally
            {
                running=false;
            }
            return this;
        }

        public Playlist build()
        {
            // A list is built only from a complete expansion. Its modes stay OFF and SEQUENTIAL,
            // and no track is current.
            if(!completed || cancelled) return null;

            Playlist playlist=new Playlist();
            playlist.id=id;
            playlist.title=title;
            playlist.description=description;
            playlist.album=album;
            playlist.artist=artist;
            playlist.artworkUrl=artworkUrl;
            playlist.author=author;
            playlist.category=category;
            playlist.language=language;
            playlist.items.addAll(items);
            return playlist;
        }

        // Reads an (extended) M3U file: "#EXTINF:length,Title" names the next URL line.
        private void fetch(String playlistUrl,String entryDescription) throws IOException
        {
            URL base=new URL(playlistUrl);
            HttpURLConnection current=(HttpURLConnection)base.openConnection();
            // Stored before the request so that cancel can break off connecting and reading.
            connection=current;
            try
            {
                current.setConnectTimeout(15000);
                current.setReadTimeout(15000);
                int code=current.getResponseCode();
                // Any status other than 200 fails the whole expansion.
                if(code!=HttpURLConnection.HTTP_OK) throw new IOException("HTTP "+code+" for "+playlistUrl);

                BufferedReader reader=new BufferedReader(new InputStreamReader(current.getInputStream(),UTF8));
                String nextTitle=null;
                String line;
                // A cancel stops reading at the next line without an error; expand then sees
                // cancelled.
                while((line=reader.readLine())!=null && !cancelled)
                {
                    // Strips a byte-order mark, which can start a UTF-8 file and would otherwise
                    // hide a leading "#".
                    line=line.replace("\uFEFF","").trim();
                    if(line.length()==0) continue;

                    if(line.startsWith("#EXTINF:"))
                    {
                        int comma=line.indexOf(',');
                        // For "#EXTINF:123,Song name" the title is "Song name"; without a comma no
                        // title is kept.
                        nextTitle=(comma==-1?null:line.substring(comma+1).trim());
                    }
                    else if(!line.startsWith("#"))
                    {
                        // A relative line is resolved against the playlist URL, so "a.mp3"
                        // replaces the playlist's last path segment. A line that is not a valid
                        // URL throws MalformedURLException, which is an IOException.
                        String url=new URL(base,line).toString();
                        // Without an EXTINF title, the URL's last path segment names the track.
                        if(nextTitle==null || nextTitle.length()==0) nextTitle=Uri.parse(url).getLastPathSegment();

                        AudioItem item=newItem(url,nextTitle,entryDescription,"remote");
                        items.add(item);
                        // Cleared so that a title applies only to the URL right after it.
                        nextTitle=null;
                    }
                }
            }
            finally
            {
                // Cleared before disconnecting, so cancel no longer reaches this connection.
                connection=null;
                current.disconnect();
            }
        }
    }
}
