/*
 * Lists media folders as cards, each showing the folder name, its file count and an image loaded
 * from the folder's getFilePath(). A tap hands the folder back to the hosting activity, chosen by
 * the type given at construction: CustomMediaSelectActivity for the custom type, and
 * CameraActivity for the video and photo types. The folder list can be replaced later through
 * changeDataSet, which redraws every card.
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

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.activity.CustomMediaSelectActivity;
import com.callerix.magg.video.MediaFolder;

import java.util.ArrayList;

public class MediaFolderAdapter extends RecyclerView.Adapter<MediaFolderAdapter.ViewHolder> {
    /**
     * Selects which activity receives a tapped folder. The activity passed to the constructor must
     * be the class that matches the type, or the cast in the click handler fails.
     */
    public final static int CUSTOM_MEDIA_SELECT_TYPE = 0;
    public final static int DEFAULT_VIDEO_SELECT_TYPE = 1;
    public final static int DEFAULT_PHOTO_SELECT_TYPE = 2;

    private Activity activity;
    private Context context;
    private ArrayList<MediaFolder> folders;
    private int type = CUSTOM_MEDIA_SELECT_TYPE;

    public MediaFolderAdapter(Activity activity, ArrayList<MediaFolder> folders, int type) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.folders = folders;
        this.type = type;
    }

    @Override
    public MediaFolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        MediaFolderAdapter.ViewHolder viewHolder;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_media_folder, parent, false);
        viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaFolderAdapter.ViewHolder holder, int position) {
        // Captured as final so the anonymous listener can hand exactly this folder to the
        // activity.
        final MediaFolder folder = folders.get(position);

        holder.mediaFolderName.setText(folder.folderName);
        holder.mediaFolderCount.setText(String.valueOf(folder.filePaths.size()));
        Glide.with(context)
                .load(folder.getFilePath())
                .into(holder.mediaFolderImage);

        holder.mediaFolderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than the three constants makes a tap do nothing.
                if (type == CUSTOM_MEDIA_SELECT_TYPE) {
                    ((CustomMediaSelectActivity) activity).showMedia(folder);
                }
                else if (type == DEFAULT_VIDEO_SELECT_TYPE || type == DEFAULT_PHOTO_SELECT_TYPE) {
                    ((CameraActivity) activity).selectFolder(folder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Keeps the given list by reference and rebinds all cards, so getItemCount follows the new
     * list's size.
     */
    public void changeDataSet(ArrayList<MediaFolder> folders) {
        this.folders = folders;

        notifyDataSetChanged();
    }

    /**
     * Behaves like the single-argument overload: the list is swapped and every card is rebound.
     */
    public void changeDataSet(ArrayList<MediaFolder> folders, int attachedItemPosition) {
        this.folders = folders;

        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout mediaFolderCard;
        private ImageView mediaFolderImage;
        private TextView mediaFolderName;
        private TextView mediaFolderCount;

        public ViewHolder(View view) {
            super(view);

            mediaFolderCard = (LinearLayout) view.findViewById(R.id.mediaFolderCard);
            mediaFolderImage = (ImageView) view.findViewById(R.id.mediaFolderImage);
            mediaFolderName = (TextView) view.findViewById(R.id.mediaFolderName);
            mediaFolderCount = (TextView) view.findViewById(R.id.mediaFolderCount);
        }
    }
}
