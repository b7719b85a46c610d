/*
 * Shows each page of a supplied list as a circular thumbnail, loading the page's overlay_image
 * with Glide into a card_selected_video row. The list is held by reference and replaced wholesale
 * through changeDataSet, which redraws every row.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.object.Page;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MagazineEditorSelectedPageAdapter extends RecyclerView.Adapter<MagazineEditorSelectedPageAdapter.ViewHolder> {

    private Activity activity;
    private Context context;
    private ArrayList<Page> pages;

    public MagazineEditorSelectedPageAdapter(Activity activity, ArrayList<Page> pages) {
        this.activity = activity;
        // The application context is kept for Glide, so image loads are bound to the application
        // rather than to this activity's lifecycle.
        this.context = activity.getApplicationContext();
        this.pages = pages;
    }

    @NonNull
    @Override
    public MagazineEditorSelectedPageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_selected_video, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MagazineEditorSelectedPageAdapter.ViewHolder holder, int position) {
        Page page = pages.get(position);

        Glide.with(context)
                .load(page.overlay_image)
                .into(holder.selectedVideoImage);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Replaces the reference rather than copying it, so later edits by the caller to that list
     * show up on the next bind.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the Page's hashCode, so two pages that hash alike report the same id.
        return pages.get(position).hashCode();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout selectedVideoLayout;
        CircleImageView selectedVideoImage;

        public ViewHolder(View view) {
            super(view);

            selectedVideoLayout = view.findViewById(R.id.selectedVideoLayout);
            selectedVideoImage = view.findViewById(R.id.selectedVideoImage);
        }

    }

}
