/*
 * Shows the selected pages as a strip of thumbnails, each with a progress bar that follows
 * playback: bars before currentPosition are full, the current one shows currentProgress, and the
 * later ones are empty. A touch-down on a thumbnail asks the host MagazinePageSelectorActivity to
 * play that page unless it is already playing. Drag reordering arrives through
 * ItemTouchHelperAdapter. onItemMove swaps entries in the shared list, and onItemMoveDone compares
 * the result with the previousPages snapshot, reporting the new order to the activity only when it
 * differs.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.ItemTouchHelperAdapter;
import com.callerix.magg.view.OnStartDragListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MagazinePageSelectorThumbnailAdapter extends RecyclerView.Adapter<MagazinePageSelectorThumbnailAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private Activity activity;
    private Context context;
    private ArrayList<Page> pages;
    private int currentPosition;
    /**
     * A separate copy of the list taken at construction, at changeDataSet and after each reported
     * reorder. It is the baseline that onItemMoveDone compares against.
     */
    private ArrayList<Page> previousPages = new ArrayList<>();
    /**
     * The bar value treated as complete, read from a resource so that it matches the layout's
     * progress bar.
     */
    private int maxProgress;
    private int currentProgress = 0;
    /**
     * Public; set true on any touch-down and cleared when a drag finishes.
     */
    public boolean isDragging = false;
    private OnStartDragListener onStartDragListener;

    public MagazinePageSelectorThumbnailAdapter(Activity activity, ArrayList<Page> pages, int currentPosition) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.pages = pages;
        this.currentPosition = currentPosition;
        maxProgress = context.getResources().getInteger(R.integer.progress_bar_max);
        previousPages.clear();
        previousPages.addAll(pages);
    }

    public void setOnStartDragListener(OnStartDragListener onStartDragListener) {
        this.onStartDragListener = onStartDragListener;
    }

    @NonNull
    @Override
    public MagazinePageSelectorThumbnailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_viewer_thumbnail, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MagazinePageSelectorThumbnailAdapter.ViewHolder holder, int position) {
        final Page page = pages.get(position);

        // Null entries are left unbound.
        if (page == null) {
            return;
        }

        Glide.with(context)
                .load(page.preview_image)
                .into(holder.magazineViewerThumbnail);

        // With currentPosition 2, items 0 and 1 are full, item 2 shows currentProgress and items 3
        // onward are empty. A value of -1 means nothing is playing, so every bar is empty.
        if (currentPosition != -1) {
            if (position < currentPosition) {
                holder.magazineViewerVideoProgress.setProgress(maxProgress);
            } else if (position == currentPosition) {
                holder.magazineViewerVideoProgress.setProgress(currentProgress);
            } else {
                holder.magazineViewerVideoProgress.setProgress(0);
            }
        } else {
            holder.magazineViewerVideoProgress.setProgress(0);
        }

        // Returning false leaves the touch unconsumed, so dragging can still start from the same
        // gesture. The activity is updated only when this page is not already the playing one.
        holder.magazineViewerThumbnailCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    isDragging = true;
                    if (((MagazinePageSelectorActivity)activity).getCurrentVideoPosition() != ((MagazinePageSelectorActivity)activity).getPagePosition(page)) {
                        ((MagazinePageSelectorActivity)activity).collapseSlidingLayout();
                        ((MagazinePageSelectorActivity)activity).playVideo(((MagazinePageSelectorActivity)activity).getPagePosition(page));
                        ((MagazinePageSelectorActivity)activity).updatePageSelectorAdapter();
                    }
                }

                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void changePosition(int position) {
        this.currentPosition = position;

        notifyDataSetChanged();
    }

    /**
     * Rebinds just one row, which is enough for progress ticks within the same page; the
     * single-argument overloads redraw all rows because earlier bars must turn full.
     */
    public void updatePosition(int position, int progress) {
        this.currentPosition = position;
        this.currentProgress = progress;

        notifyItemChanged(position);
    }

    public void updatePosition(int position) {
        this.currentPosition = position;

        notifyDataSetChanged();
    }

    /**
     * The snapshot is reset so that the new list is not reported as a reorder.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;
        previousPages.clear();
        previousPages.addAll(pages);

        notifyDataSetChanged();
    }


    /**
     * Bubbles the moved page by adjacent swaps, and the caller sees the change because this is the
     * caller's own list. Moving 1 to 3 in [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B].
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Page page = pages.get(i);
                pages.set(i, pages.get(i + 1));
                pages.set(i + 1, page);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Page page = pages.get(i);
                pages.set(i, pages.get(i - 1));
                pages.set(i - 1, page);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onItemMoveDone() {
        // List.equals compares element by element with Page.equals, so a drag that ends where it
        // started reports nothing.
        boolean isSame = previousPages.equals(pages);

        if (isSame) {
            isDragging = false;
            return;
        } else {
            ((MagazinePageSelectorActivity) activity).updateSwitchedSelectedPages(pages);
            previousPages.clear();
            previousPages.addAll(pages);

            isDragging = false;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout magazineViewerThumbnailCard;
        private CircleImageView magazineViewerThumbnail;
        private ProgressBar magazineViewerVideoProgress;

        public ViewHolder(View view) {
            super(view);

            magazineViewerThumbnailCard = view.findViewById(R.id.magazineViewerThumbnailCard);
            magazineViewerThumbnail = view.findViewById(R.id.magazineViewerThumbnail);
            magazineViewerVideoProgress = view.findViewById(R.id.magazineViewerVideoProgress);
        }
    }
}
