/*
 * Lists music tracks for the page editor in a RecyclerView, where null entries stand for load-more
 * placeholder rows. The selected track is not stored here: each bind and each tap asks the host
 * activity for its selected music. When type is 0 that host is PageEditorActivity, and when it is
 * 1 it is CustomPageEditorActivity. A tap on the selected track asks the activity to remove it,
 * and a tap on any other track asks it to play that one; in both cases the affected rows are
 * redrawn. For any other type value no activity is asked, so rows always look unselected and taps
 * only redraw rows.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Music;

import java.util.ArrayList;

public class PageEditorMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller by reference; each null item becomes a LOAD_MORE_TYPE row.
     */
    public ArrayList<Music> musicList;
    public boolean loading;
    public boolean hasMore = false;
    public final static int MUSIC_TYPE = 0;
    public final static int LOAD_MORE_TYPE = 1;
    private Activity activity;
    private Context context;
    /**
     * Written on taps and reset by removeSelectedPosition, but binding decides the selected look
     * from the activity's music, not from this index.
     */
    private int selectedPosition = -1;
    private RecyclerView recyclerView;
    /**
     * Chooses the host: 0 for PageEditorActivity, 1 for CustomPageEditorActivity. The activity
     * passed in must match, or the casts fail.
     */
    private int type;

    public PageEditorMusicAdapter(Activity activity, ArrayList<Music> musicList, RecyclerView recyclerView, int type) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.musicList = musicList;
        this.recyclerView = recyclerView;
        this.type = type;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout pageEditorMusicCard;
        private ImageView pageEditorMusicImage;
        private LoadingDots pageEditorMusicPlaying;
        private TextView pageEditorMusicTitle;
        private TextView pageEditorMusicTitleBold;
        private ImageView pageEditorMusicCheck;
        private ImageView pageEditorNewMusicBadge;

        public ViewHolder(View v) {
            super(v);
            this.pageEditorMusicCard = (LinearLayout) v.findViewById(R.id.pageEditorMusicCard);
            this.pageEditorMusicImage = (ImageView) v.findViewById(R.id.pageEditorMusicImage);
            this.pageEditorMusicPlaying = (LoadingDots) v.findViewById(R.id.pageEditorMusicPlaying);
            this.pageEditorMusicTitle = (TextView) v.findViewById(R.id.pageEditorMusicTitle);
            this.pageEditorMusicTitleBold = (TextView) v.findViewById(R.id.pageEditorMusicTitleBold);
            this.pageEditorMusicCheck = (ImageView) v.findViewById(R.id.pageEditorMusicCheck);
            this.pageEditorNewMusicBadge = (ImageView) v.findViewById(R.id.pageEditorNewMusicBadge);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private LinearLayout pageEditorMusicCard;

        public LoadMoreHolder(View v) {
            super(v);
            this.pageEditorMusicCard = (LinearLayout) v.findViewById(R.id.pageEditorMusicCard);
        }
    }

    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemViewType(int position) {
        return musicList.get(position) == null ? LOAD_MORE_TYPE : MUSIC_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case LOAD_MORE_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_music_load_more, parent, false);
                return new LoadMoreHolder(v);
            case MUSIC_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_music, parent, false);
                return new ViewHolder(v);
        }
        // Reached only for a view type other than the two getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // For a placeholder row music is null, and only the MUSIC_TYPE branch reads it.
        Music music = musicList.get(position);
        switch (holder.getItemViewType()) {
            case MUSIC_TYPE:
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.pageEditorMusicTitle.setText(music.title);
                viewHolder.pageEditorMusicTitleBold.setText(music.title);

                // Matching is by id, so a different Music object for the same track still counts
                // as selected.
                Music currentMusic = null;
                if (this.type == 0)
                    currentMusic = ((PageEditorActivity) this.activity).getSelectedMusic();
                else if (this.type == 1)
                    currentMusic = ((CustomPageEditorActivity) this.activity).getSelectedMusic();
                if (currentMusic != null && currentMusic.id == music.id) {
                    // The selected look swaps the icon for the playing dots, swaps the plain title
                    // for the bold one, and changes the background and check mark. The else branch
                    // restores every one of these, which a recycled holder needs.
                    viewHolder.pageEditorMusicImage.setVisibility(View.INVISIBLE);
                    viewHolder.pageEditorMusicPlaying.setVisibility(View.VISIBLE);
                    viewHolder.pageEditorMusicTitle.setVisibility(View.INVISIBLE);
                    viewHolder.pageEditorMusicTitleBold.setVisibility(View.VISIBLE);
                    viewHolder.pageEditorMusicCard.setBackgroundResource(R.drawable.page_editor_music_background_selected);
                    viewHolder.pageEditorMusicCheck.setImageResource(R.drawable.btn_circle_check);
                    viewHolder.pageEditorMusicTitleBold.setSelected(true);
                }
                else {
                    viewHolder.pageEditorMusicImage.setVisibility(View.VISIBLE);
                    viewHolder.pageEditorMusicPlaying.setVisibility(View.INVISIBLE);
                    viewHolder.pageEditorMusicTitle.setVisibility(View.VISIBLE);
                    viewHolder.pageEditorMusicTitleBold.setVisibility(View.INVISIBLE);
                    viewHolder.pageEditorMusicCard.setBackgroundResource(R.drawable.page_editor_music_background_unselected);
                    viewHolder.pageEditorMusicCheck.setImageResource(R.drawable.page_editor_music_unchecked);
                    viewHolder.pageEditorMusicTitleBold.setSelected(false);
                }

                if (music.is_new)
                    viewHolder.pageEditorNewMusicBadge.setVisibility(View.VISIBLE);
                else
                    viewHolder.pageEditorNewMusicBadge.setVisibility(View.INVISIBLE);

                viewHolder.pageEditorMusicCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       // The selection is read again at tap time because it may have changed since
                       // this row was bound.
                       Music currentMusic = null;
                        if (PageEditorMusicAdapter.this.type == 0)
                            currentMusic = ((PageEditorActivity) PageEditorMusicAdapter.this.activity).getSelectedMusic();
                        else if (PageEditorMusicAdapter.this.type == 1)
                            currentMusic = ((CustomPageEditorActivity) PageEditorMusicAdapter.this.activity).getSelectedMusic();

                       // A tap on the track that is already selected deselects it.
                       if (currentMusic != null && currentMusic.id == music.id || currentMusic != null && currentMusic.id == music.id) {
                           if (PageEditorMusicAdapter.this.type == 0)
                               ((PageEditorActivity) PageEditorMusicAdapter.this.activity).removeMusic();
                           else if (PageEditorMusicAdapter.this.type == 1)
                               ((CustomPageEditorActivity) PageEditorMusicAdapter.this.activity).removeMusic();

                           // Only this row needs a redraw, since it was the only selected one.
                           notifyItemChanged(position);
                       }
                       else {
                           // Finds the previous selection by id, giving -1 when nothing was
                           // selected or the track is not in this list.
                           int originalPosition = getMusicPosition(currentMusic);
                           // These calls only schedule rebinds, which read the activity's selected
                           // music when they run after this handler returns, so they see the state
                           // playMusic below leaves.
                           notifyItemChanged(originalPosition);
                           notifyItemChanged(position);
                           selectedPosition = position;
                           if (PageEditorMusicAdapter.this.type == 0) {
                               ((PageEditorActivity) PageEditorMusicAdapter.this.activity).playMusic(music);
                               // Each host logs its own event name, so picks in the two editors
                               // are counted apart.
                               FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_music");
                           }
                           else if (PageEditorMusicAdapter.this.type == 1) {
                               ((CustomPageEditorActivity) PageEditorMusicAdapter.this.activity).playMusic(music);
                               FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_music_custom");
                           }
                       }
                    }
                });
                break;
            // Placeholder rows need no binding; their look comes from the inflated layout alone.
            case LOAD_MORE_TYPE:

                break;
        }
    }

    /**
     * Linear search by id that skips placeholder nulls; returns the first match, or -1 for a null
     * argument or no match.
     */
    private int getMusicPosition(Music music) {
        if (music == null) return -1;

        for (int i = 0; i < musicList.size(); i++) {
            if (musicList.get(i) != null && musicList.get(i).id == music.id)
                return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

    public void changeDataSet(ArrayList<Music> musicList) {
        this.musicList = musicList;
        // Clearing the recycled pool before the full redraw means no holder bound for the old list
        // is reused.
        recyclerView.getRecycledViewPool().clear();
        notifyDataSetChanged();
    }

    /**
     * Clears the stored index and redraws every row, so each one reads the activity's selected
     * music again.
     */
    public void removeSelectedPosition() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }
}
