/*
 * Shows a reorderable strip of video thumbnails for the page editor and keeps the hosting
 * PageEditorActivity in step with it. Touching a card starts a drag through the
 * OnStartDragListener and pauses playback. onItemMove reorders the held path list live.
 * onItemMoveDone then compares the result with a snapshot of the last committed order and either
 * resumes playback or pushes the new order to the activity. Each ViewHolder polls the activity for
 * its card's video progress while its view is attached. The activity passed in must be a
 * PageEditorActivity, since several calls cast to it.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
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
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.view.ItemTouchHelperAdapter;
import com.callerix.magg.view.OnStartDragListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

public class PageEditorVideoAdapter extends RecyclerView.Adapter<PageEditorVideoAdapter.ViewHolder> implements ItemTouchHelperAdapter
{
    private Activity activity;
    private Context context;

    /**
     * Holds the caller's list itself, so the swaps in onItemMove reorder that same list in place.
     */
    private ArrayList<String> videoPaths = null;
    /**
     * Separate copy of the order as last committed; onItemMoveDone compares against it to tell a
     * real reorder from a drag that ended where it started.
     */
    private ArrayList<String> previousPaths = new ArrayList<>();

    /**
     * Must be set before any card is touched, since onTouch calls it without a null check.
     */
    private OnStartDragListener onStartDragListener;

    // Adapter Constructor
    public PageEditorVideoAdapter(Activity activity, ArrayList<String> paths)
    {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.videoPaths = paths;
        previousPaths.clear();
        previousPaths.addAll(paths);
    }

    public void setOnStartDragListener(OnStartDragListener onStartDragListener)
    {
        this.onStartDragListener = onStartDragListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_video, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Shared by every holder's updater, so each attached card asks the activity for progress about
     * a hundred times a second.
     */
    public final int UPDATING_INTERVAL_MS = 10; // update every 10 milliseconds

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position)
    {
        String videoPath = videoPaths.get(position);
        // Read by the holder's progress updater on each tick; each rebind keeps it in step with
        // the card's current slot.
        holder.position = position;

        Glide.with(context).load(videoPath).into(holder.pageEditorVideoCardImage);

        holder.pageEditorVideoCard.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Masking with 0xFF drops the pointer-index bits so only the action code is
                // compared, as getActionMasked would.
                if ((event.getAction() & 0xFF) == MotionEvent.ACTION_DOWN)
                {
                    // The drag begins on touch-down, and playback is paused; onItemMoveDone
                    // resumes it only when the order comes out unchanged.
                    onStartDragListener.onStartDrag(holder);

                    ((PageEditorActivity)activity).pauseVideo();

                    // Outside video mode, the activity is also moved to the position this card was
                    // bound at.
                    if(! ((PageEditorActivity)activity).isVideo())
                        ((PageEditorActivity)activity).moveToPhoto(position);
                }
                // Returning false leaves the event unconsumed, so it still passes on after this
                // listener.
                return false;
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return videoPaths.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // Moves one item by swapping it with each neighbour in turn. For example, moving from 1 to
        // 3 swaps (1,2) then (2,3), so the item lands at 3 and the two it passed shift down by
        // one.
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
                Collections.swap(videoPaths, i, i + 1);
        } else
        {
            for (int i = fromPosition; i > toPosition; i--)
                Collections.swap(videoPaths, i, i - 1);
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemMoveDone()
    {
        // List equality compares element by element in order, so a drag that ends at its start
        // only resumes playback.
        if( previousPaths.equals(videoPaths) )
        {
            ((PageEditorActivity)activity).resumeVideo();
        }
        else
        {
            // notify videoPaths has Changed
            notifyDataSetChanged();

            ((PageEditorActivity)activity).updateVideoPaths(videoPaths);

            // Refreshes the snapshot so the next drag is compared with this new order.
            previousPaths.clear();
            previousPaths.addAll(videoPaths);
        }
    }

    @Override
    public void onItemDismiss(int position)
    {

    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout pageEditorVideoCard;
        private CircleImageView pageEditorVideoCardImage;
        private ProgressBar pageEditorVideoCardProgress;

        /**
         * Bound slot of this card, written in onBindViewHolder and read by the updater on each
         * tick.
         */
        private int position = 0;

        private Handler handler;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            pageEditorVideoCard = itemView.findViewById(R.id.pageEditorVideoCard);
            pageEditorVideoCardImage = itemView.findViewById(R.id.pageEditorVideoCardImage);
            pageEditorVideoCardProgress = itemView.findViewById(R.id.pageEditorVideoCardProgress);

            // Uses the constructing thread's looper. While the item view is attached to a window,
            // the runnable reposts itself every UPDATING_INTERVAL_MS and reads the progress for
            // whatever position is currently bound.
            handler = new Handler();
            final Runnable updater = new Runnable()
            {
                @Override
                public void run()
                {
                    pageEditorVideoCardProgress.setProgress(getProgress(position));
                    handler.postDelayed(this, UPDATING_INTERVAL_MS);
                }
            };
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    // Removing first keeps a repeated attach from stacking a second chain of
                    // updates.
                    handler.removeCallbacks(updater);
                    handler.postDelayed(updater, UPDATING_INTERVAL_MS);
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    handler.removeCallbacks(updater);
                }
            });
        }

        /**
         * Delegates to the activity, which owns playback, for the progress at this position.
         */
        private int getProgress(int position)
        {
            return ((PageEditorActivity)activity).getVideoProgress(position);
        }
    }
}
