package id.pritafen.bethariasonata;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List adapter of a playlist: one row per item with its title, description and now-playing
 * state. A tap on a row and the context menu of a long-pressed row go to the screen.
 */
public class ItemCallbacks extends RecyclerView.Adapter<ItemCallbacks.RowHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row. The menu items carry the position as their
     * item id, which onContextItemSelected reads back.
     */
    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    Playlist playlist;

    public ItemCallbacks(Context context, ItemClickListener clickListener,
                         ContextMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * The item shown at the given position, or null.
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist, or the same one again.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        final RowHolder holder = new RowHolder(row);
        // The position is read at the time of the tap; NO_POSITION (-1) is passed on and the
        // screens ignore it.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                                                  ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (holder.titleView != null)
        {
            holder.titleView.setText((item != null) ? item.title : "");
        }
        if (holder.descriptionView != null)
        {
            holder.descriptionView.setText((item != null) ? item.description : "");
        }
        // The current row is marked; the indicator shows while its track is playing, preparing
        // or paused.
        boolean current = (playlist != null) && playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        if (holder.nowPlayingView != null)
        {
            boolean active = current && (playlist.state != null)
                    && (playlist.state != AudioService.PlaybackState.Stopped);
            holder.nowPlayingView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The views of one row; a view the row layout does not have is null.
     */
    public static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final TextView descriptionView;
        final TextView dateView;
        final TextView statusView;
        final View nowPlayingView;

        RowHolder(View row)
        {
            super(row);
            titleView = (TextView) row.findViewById(R.id.title_text);
            descriptionView = (TextView) row.findViewById(R.id.description_text);
            dateView = (TextView) row.findViewById(R.id.date_text);
            statusView = (TextView) row.findViewById(R.id.status_text);
            nowPlayingView = row.findViewById(R.id.now_playing);
        }
    }
}
