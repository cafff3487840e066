/*
 * Binds each track of a Playlist to a row with its title and description, plus an indicator icon
 * for the current index only while the playlist's playbackState is Playing or Paused. Each holder
 * gets its tap and long-press listeners once, at creation, and they read the holder's position
 * when the event fires. setPlaylist swaps the list and redraws every row, and a null playlist
 * shows no rows.
 */
package com.music.newpunjabisongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with its title and description, and marks the current
 * track while it plays or is paused. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * The position can be RecyclerView.NO_POSITION (-1) if the row left the adapter before the tap
	 * was handled.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView indicator;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			indicator = (ImageView) row.findViewById(R.id.row_indicator);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Null means an empty list; getItemCount then returns 0, so onBindViewHolder is never reached
	 * with a null playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is replaced, so every row is rebound rather than diffed.
		notifyDataSetChanged();
	}

	/** @return The track at a position, or null */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not captured here, because a holder is reused
				// for other positions.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// playbackState is volatile and set by the service, so it is read once to keep the test
		// and the icon choice consistent.
		final AudioService.PlaybackState state = playlist.playbackState;
		if (playlist.isCurrentIndex(position) && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
			holder.indicator.setImageResource(state == AudioService.PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
			holder.indicator.setVisibility(View.VISIBLE);
		}
		else {
			// Recycled holders may still show an icon from an earlier row, so it is hidden
			// explicitly.
			holder.indicator.setVisibility(View.GONE);
		}
	}
}
