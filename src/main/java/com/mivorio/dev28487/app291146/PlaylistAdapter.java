/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist held in a
 * field, and setPlaylist swaps that field and redraws every row. onCreateViewHolder inflates the
 * layout resource given at construction and wraps it in a RowHolder. The holder looks up the
 * title, description and playing views once and registers itself as the row's click and
 * context-menu listener. onBindViewHolder fills those views, reading the current index and player
 * state from the playlist at bind time. Taps and menu requests go to the two listeners given at
 * construction, with the holder's adapter position.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist rows, made from the row layout that the screen gives: each item's title and
 * description (item_title, item_description), the current row highlighted and, while the player
 * plays it, marked (item_playing). A tap goes to the TrackClickListener; a long press opens the
 * context menu that the TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface TrackClickListener {
		/** position may be RecyclerView.NO_POSITION (-1) while the list is changing. */
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Resolved once in the constructor from the given context; every bind reuses this colour value
	 * instead of looking it up again.
	 */
	private final int currentRowColor;
	/**
	 * Not final, because setPlaylist replaces it. It may be null, and then the adapter reports
	 * zero rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		currentRowColor = ContextCompat.getColor(context, R.color.current_track);
	}

	/**
	 * The old and new lists are not compared, so notifyDataSetChanged redraws every row. Passing
	 * null empties the list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null when there is no playlist; otherwise the position goes to Playlist.getItem
	 * unchecked.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
		// only so the row root's layout params are resolved against it.
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// No null check on playlist is needed: with a null playlist getItemCount returns 0, so the
		// RecyclerView never asks for a bind.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The screens share this playlist object with the player, and redraw the list on each of its
		// state changes, so index and state are read fresh here.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
		// The playing view is made INVISIBLE rather than GONE, so it keeps its space and the row's
		// text does not shift when the mark toggles.
		holder.playing.setVisibility(current && playlist.playerState == AudioService.PlayerState.Playing
				? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playing;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.item_title);
			description = (TextView) row.findViewById(R.id.item_description);
			playing = row.findViewById(R.id.item_playing);
			row.setOnClickListener(this);
			// The screens register no view for context menus: each row does it here.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, not at bind time, so a row that moved since it was
			// bound reports where it is now.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// As with a tap, the position is read when the menu opens.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
