/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Each row gets
 * the item's title and, while an AudioCacheApi is set, the item's state label and saved progress.
 * The playlist and the cache can be swapped after construction, and each swap calls
 * notifyDataSetChanged so every visible row is bound again. Click and context-menu listeners are
 * attached once per holder in onCreateViewHolder and look up the position when the event fires, so
 * they follow the row after it is recycled or moved.
 */
package cloud.torviria.tunaijitahfid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the item's title and, when a cache is given, its cache or play
 * status and saved position. A tap goes to the click listener; a long press opens the row's
 * context menu through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu contextMenu, int position);
  }

  /**
   * Looks up the title and status views once per inflated row, so binding does no view search;
   * both ids must exist in the layout given as rowLayoutResId.
   */
  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView status;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.row_title);
      status = (TextView) itemView.findViewById(R.id.row_status);
    }
  }

  private final Context context;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;
  private final int rowLayoutResId;
  private Playlist playlist;
  private AudioCacheApi cacheApi;

  /**
   * Both listeners are called without a null check, so they must be non-null; playlist and
   * cacheApi may be null and are handled in getItem, getItemCount and onBindViewHolder.
   */
  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
      OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi cacheApi,
      int rowLayoutResId) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.cacheApi = cacheApi;
    this.rowLayoutResId = rowLayoutResId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public void setCacheApi(AudioCacheApi cacheApi) {
    this.cacheApi = cacheApi;
    notifyDataSetChanged();
  }

  /**
   * Returns null when no playlist is set, so onBindViewHolder deals with a missing item rather
   * than a missing list.
   */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder =
        new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read when the click happens, not captured at creation, because one
        // holder is reused for different positions.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : "");
    // With no cache, or no item, the status is blanked so a recycled row does not keep an earlier
    // item's text.
    if (cacheApi == null || item == null) {
      holder.status.setText("");
      return;
    }
    // The progress is the saved playback position, shown after the status when there is one.
    String text = cacheApi.getItemState(item.fileUrl).getLabel(context);
    int progress = cacheApi.getItemProgress(item.fileUrl);
    // For example, with progress 65000 the text is the state label, a space and 1:05; with
    // progress 0 the label is shown alone.
    holder.status.setText(progress > 0 ? text + " " + TimeFormat.formatPosition(progress) : text);
  }
}
