package com.syneren.kalimosodo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with the title and the description; the current
 * track's row is bold and in the accent colour. A tap plays a track, a long press opens the
 * track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * Told when a row is tapped.
	 */
	public interface OnItemClickListener {

		/**
		 * Called when the row at the position is tapped.
		 */
		void onItemClick(int position);
	}

	/**
	 * Builds the context menu of a row.
	 */
	public interface OnContextMenuListener {

		/**
		 * Fills the context menu of the row at the position; the chosen item goes to the
		 * activity's onContextItemSelected.
		 */
		void onItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * The playlist shown.
	 */
	Playlist playlist;

	/**
	 * Inflates the rows.
	 */
	private final LayoutInflater inflater;

	/**
	 * Told when a row is tapped.
	 */
	private final OnItemClickListener clickListener;

	/**
	 * Builds the context menu of a row.
	 */
	private final OnContextMenuListener contextMenuListener;

	/**
	 * The text colour of the current track.
	 */
	private final int currentColor;

	/**
	 * Creates the adapter.
	 *
	 * @param context             The context.
	 * @param clickListener       Told when a row is tapped.
	 * @param contextMenuListener Builds the context menu of a row.
	 * @param playlist            The playlist shown.
	 */
	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.currentColor = ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * Shows another playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.title.setTextColor(current ? currentColor : holder.titleColor);
	}

	/**
	 * A row.
	 */
	final class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		/**
		 * The track's title.
		 */
		final TextView title;

		/**
		 * The track's description.
		 */
		final TextView description;

		/**
		 * The title's colour when the track is not the current one.
		 */
		final int titleColor;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			titleColor = title.getCurrentTextColor();
			itemView.setOnClickListener(this);
			// A long press shows the context menu that this listener fills.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
				contextMenuListener.onItemContextMenu(menu, position);
			}
		}
	}
}
