/*
 * Binds a Playlist to RecyclerView rows: the row count and each row's item come from the playlist,
 * and a null playlist shows no rows. Row views are inflated from the layout id given at
 * construction. Each holder gets its click and context-menu listeners once, when it is created,
 * and those listeners read the holder's current adapter position when the event fires, not the
 * position it was first bound at. setPlaylist swaps the data and rebinds every row, and the
 * selected row follows getCurrentIndex at each bind.
 */
package com.zallerel.gheayoubi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the track list: the title (or the URL when there is none), with the playlist's current
 * track selected. A tap reports the position; a long press opens a context menu that the
 * OnTrackContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu,int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            // titleView is null when the row layout has no view with this id; onBindViewHolder
            // checks for that before setting text.
            titleView=(TextView)itemView.findViewById(R.id.track_row_title);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Any row layout works here, because the title view is optional.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context,OnTrackClickListener clickListener,OnTrackContextMenuListener contextMenuListener,Playlist playlist,int rowLayoutRes)
    {
        this.inflater=LayoutInflater.from(context);
        this.clickListener=clickListener;
        this.contextMenuListener=contextMenuListener;
        this.playlist=playlist;
        this.rowLayoutRes=rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist=playlist;
        // Nothing records which positions changed, so every visible row is rebound and its text
        // and selection are read again.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public AudioItem getItem(int position)
    {
        return (playlist==null?null:playlist.getItem(position));
    }

    @Override
    public int getItemCount()
    {
        return (playlist==null?0:playlist.size());
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        final TrackViewHolder holder=new TrackViewHolder(inflater.inflate(rowLayoutRes,parent,false));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or an
                // update is pending, and the listener receives that value unchecked.
                if(clickListener!=null) clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });

        // Also makes the row long-clickable: a long press opens this menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position is read the same way as for a click, so it can also be -1.
                if(contextMenuListener!=null) contextMenuListener.onCreateTrackContextMenu(menu,holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder,int position)
    {
        AudioItem item=getItem(position);

        String text=null;
        if(item!=null) text=(item.title!=null && item.title.length()>0?item.title:item.url);
        if(holder.titleView!=null) holder.titleView.setText(text);

        // Selection is set on every bind, so a recycled row that was selected for an earlier
        // position is cleared when reused.
        holder.itemView.setSelected(playlist!=null && position==playlist.getCurrentIndex());
    }
}
