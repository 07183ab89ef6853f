/*
 * Binds a Playlist to a list whose row layout must be a single TextView, because getView casts the
 * row to one. With a null playlist getCount is 0, so nothing is drawn. setPlaylist swaps the
 * source and asks for a redraw. Item ids are plain positions.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one per track, its title (or URI), the current track in
 * bold.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. inflate with attachToRoot false gives the row the
        // parent's layout params without adding it to the parent.
        TextView row = (TextView)(convertView != null
            ? convertView : inflater.inflate(rowLayout, parent, false));
        AudioItem item = playlist.getItem(position);
        String title = item.getTitle();
        row.setText(title != null && title.length() > 0 ? title : item.getUri());
        // The typeface is set on every call, both bold and normal, because a recycled row may
        // still be bold from the track it showed before.
        row.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
