/*
 * Shows a row of round thumbnails for video file paths, with one selected position that starts at
 * the first video. Tapping a card makes it the selected one, tells the UploadEnterTextActivity to
 * switch to that video, and rebinds every card so each holder's isSelected flag is refreshed. Each
 * holder runs its own Handler loop every few milliseconds. The loop reads the activity's playback
 * progress into that card's bar, and the bar is shown only on the selected card. The loop stops
 * when the card detaches from the window and restarts when it reattaches, so the activity passed
 * in must be an UploadEnterTextActivity.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.UploadEnterTextActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UploadEnterTextVideoAdapter
        extends RecyclerView.Adapter<UploadEnterTextVideoAdapter.ViewHolder>
{

    private ArrayList<String> videoPaths;
    private Activity activity;
    private Context context;
    private int selectedPos;

    public UploadEnterTextVideoAdapter(Activity activity, ArrayList<String> videoPaths, int selectedPos) {
        this.activity = activity;
        // The application context is used for Glide, while the activity is kept for the casts that
        // switch video and read progress.
        this.context = activity.getApplicationContext();
        this.videoPaths = videoPaths;
        this.selectedPos = 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_upload_enter_text_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        String videoFilePath = videoPaths.get(position);
        // Recomputed on every bind because holders are recycled, and the polling runnable reads
        // this flag on each tick.
        holder.isSelected = position == selectedPos;

        Glide.with(context)
                .load(videoFilePath)
                .into(holder.uploadEnterTextVideoCardImage);

        holder.uploadEnterTextVideoCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, and the full rebind below clears
                // isSelected on the card that was selected before.
                selectedPos = position;
                ((UploadEnterTextActivity) activity).switchVideo(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoPaths.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout uploadEnterTextVideoCardLayout;
        CircleImageView uploadEnterTextVideoCardImage;
        ProgressBar uploadEnterTextVideoCardProgress;
        boolean isSelected = false;

        public ViewHolder(View itemView) {
            super(itemView);
            uploadEnterTextVideoCardLayout = itemView.findViewById(R.id.uploadEnterTextVideoCardLayout);
            uploadEnterTextVideoCardImage = itemView.findViewById(R.id.uploadEnterTextVideoCardImage);
            uploadEnterTextVideoCardProgress = itemView.findViewById(R.id.uploadEnterTextVideoCardProgress);
            handler = new Handler();
            // This first post happens before the card is attached. If the tick finds no window
            // yet, it does not repost, and the attach callback starts the loop instead.
            handler.postDelayed(UpdateVideoProgress, UPDATING_INTERVAL_MS);
            // Polling runs only while the card is attached to a window.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before posting keeps at most one pending tick per holder when
                    // attach fires repeatedly.
                    handler.removeCallbacks(UpdateVideoProgress);
                    handler.postDelayed(UpdateVideoProgress, UPDATING_INTERVAL_MS);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacks(UpdateVideoProgress);
                }
            });
        }

        public void setProgress(int progress) {
            uploadEnterTextVideoCardProgress.setProgress(progress);
        }

        /**
         * Field initializers, including the runnable below, run before the constructor body, so
         * the constructor can already post UpdateVideoProgress.
         */
        private Handler handler;
        // Polls the activity's playback progress while this card is the selected one
        private Runnable UpdateVideoProgress = new Runnable()
        {
            public void run()
            {
                if (isSelected) {
                    uploadEnterTextVideoCardProgress.setVisibility(View.VISIBLE);
                    setProgress(((UploadEnterTextActivity)activity).getProgress());
                } else {
                    uploadEnterTextVideoCardProgress.setVisibility(View.INVISIBLE);
                }
                // Reposts itself every tick while attached, including for unselected cards, which
                // just keep the bar hidden.
                if (itemView.getWindowToken() != null) {
                    handler.postDelayed(this, UPDATING_INTERVAL_MS);
                }
            }
        };
    }

    /**
     * At 10 ms each attached card polls about 100 times a second.
     */
    public final int UPDATING_INTERVAL_MS = 10;
}
