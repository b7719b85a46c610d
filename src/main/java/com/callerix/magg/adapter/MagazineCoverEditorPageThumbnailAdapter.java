/*
 * Shows page preview thumbnails in a strip and lets the user reorder them by dragging, driven by
 * ItemTouchHelperAdapter callbacks. onItemMove rotates entries in the pages list the adapter was
 * given, so the caller's list is reordered in place. previousPages is a separate copy taken at
 * construction, on changeDataSet and when a drag ends, and onItemMoveDone compares against it to
 * tell whether the order changed. isDragging is public: a touch down on a card sets it, and
 * onItemMoveDone clears it.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.ItemTouchHelperAdapter;
import com.callerix.magg.view.OnStartDragListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

public class MagazineCoverEditorPageThumbnailAdapter extends RecyclerView.Adapter<MagazineCoverEditorPageThumbnailAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private Activity activity;
    private Context context;

    private ArrayList<Page> pages;
    /**
     * A separate list holding the same Page objects, so later swaps in pages leave it unchanged
     * and equals can compare the two orders.
     */
    private ArrayList<Page> previousPages = new ArrayList<>();
    public boolean isDragging = false;

    private OnStartDragListener onStartDragListener;

    public MagazineCoverEditorPageThumbnailAdapter(Activity activity, ArrayList<Page> pages) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.pages = pages;

        previousPages.clear();
        previousPages.addAll(pages);
    }

    public void setOnStartDragListener(OnStartDragListener onStartDragListener) {
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_magazine_viewer_thumbnail, parent, false);

        return new ViewHolder(view);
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

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Page page = pages.get(position);
        // A null entry leaves the recycled holder with whatever it showed before.
        if (page == null) {
            return;
        }

        Glide.with(context).load(page.preview_image).into(holder.magazineViewerThumbnail);
        // Each bind resets the progress bar to 0 and hides it.
        holder.magazineViewerVideoProgress.setProgress(0);
        holder.magazineViewerVideoProgress.setVisibility(View.INVISIBLE);

        holder.magazineViewerThumbnailCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_MASK strips the pointer index bits, so only the first finger going down
                // matches. Returning false leaves the event to the drag handling.
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    isDragging = true;
                }

                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;

        previousPages.clear();
        previousPages.addAll(pages);

        notifyDataSetChanged();
    }

    // Drag and Drop
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift every item between the two positions instead of exchanging the
        // ends; moving 0 to 3 in [A, B, C, D] gives [B, A, C, D], then [B, C, A, D], then [B, C,
        // D, A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(pages, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(pages, i, i - 1);
            }
        }

        // One move notification matches the rotation done above.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onItemMoveDone() {
        // List.equals compares element by element using Page.equals, so an unchanged order only
        // clears the flag.
        if (previousPages.equals(pages)) {
            isDragging = false;
            return;
        }

        // The snapshot is refreshed so the next drag is compared with this order.
        previousPages.clear();
        previousPages.addAll(pages);

        isDragging = false;
    }
}
