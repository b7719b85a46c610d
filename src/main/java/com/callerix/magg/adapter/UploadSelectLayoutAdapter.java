/*
 * Lists the layouts a user can choose from, where null entries stand for load-more slots. The
 * selection lives in UploadSelectLayoutActivity: the adapter asks isSelectedPos when binding and
 * calls selectLayout on a tap, so it never stores the selection itself. Each layout card shows a
 * title, a thumbnail decoded at a fixed card size, and either a selected marker or a "new" label.
 * Tapping a card that is not selected selects it, rebinds all cards so the markers move, and logs
 * an analytics event. Tapping the card that is already selected does nothing.
 */
package com.callerix.magg.adapter;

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
import com.bumptech.glide.request.RequestOptions;
import com.callerix.magg.R;
import com.callerix.magg.activity.UploadSelectLayoutActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Layout;

import java.util.ArrayList;

public class UploadSelectLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private UploadSelectLayoutActivity activity;
    private Context context;
    private ArrayList<Layout> layouts;
    public static final int LAYOUT_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;

    public UploadSelectLayoutAdapter(UploadSelectLayoutActivity activity, ArrayList<Layout> layouts) {
        this.activity = activity;
        // The application context serves resources, Glide and analytics, while the typed activity
        // is kept for the selection calls.
        this.context = activity.getApplicationContext();
        this.layouts = layouts;
    }

    @Override
    public int getItemViewType(int position) {
        Layout layout = layouts.get(position);
        // Null entries become the load-more type, which binding leaves empty.
        if (layout == null) return LOAD_MORE_TYPE;
        else return LAYOUT_TYPE;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch(viewType) {
            case LAYOUT_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_select_layout, parent, false);
                return new ViewHolder(view);
            case LOAD_MORE_TYPE:
                // The load-more slot inflates the same card layout as a real layout.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_select_layout, parent, false);
                return new ViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // For a load-more slot this is null, and only the LAYOUT_TYPE branch reads it.
        final Layout layout = layouts.get(position);
        switch (holder.getItemViewType()) {
            case LAYOUT_TYPE:
                ViewHolder viewHolder = (ViewHolder) holder;

                viewHolder.uploadSelectLayoutTitle.setText(layout.title);

                // Glide decodes the thumbnail at the card's pixel size from dimension resources
                // rather than at the image's full size.
                int uploadSelectLayoutCardImageWidth
                        = context.getResources().getDimensionPixelSize(R.dimen.upload_select_layout_card_width);
                int uploadSelectLayoutCardImageHeight
                        = context.getResources().getDimensionPixelSize(R.dimen.upload_select_layout_image_height);
                Glide.with(context).load(layout.thumbnail)
                        .apply(new RequestOptions().override(uploadSelectLayoutCardImageWidth, uploadSelectLayoutCardImageHeight))
                        .into(viewHolder.uploadSelectLayoutCardImage);

                // The selected marker and the "new" label are never both visible, so a selected
                // layout hides its label even when is_new is true.
                if (activity.isSelectedPos(position)) {
                    viewHolder.uploadSelectLayoutCardSelected.setVisibility(View.VISIBLE);
                    viewHolder.uploadSelectLayoutCardNewText.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.uploadSelectLayoutCardSelected.setVisibility(View.INVISIBLE);
                    // Every branch sets both views' visibility, because a recycled holder may
                    // still show the state of an earlier position.
                    if (layout.is_new) viewHolder.uploadSelectLayoutCardNewText.setVisibility(View.VISIBLE);
                    else viewHolder.uploadSelectLayoutCardNewText.setVisibility(View.INVISIBLE);
                }

                viewHolder.uploadSelectLayoutCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guard stops a repeat tap on the selected card from reselecting it,
                        // rebinding everything or logging the event again.
                        if (!activity.isSelectedPos(position)) {
                            activity.selectLayout(position);
                            // Rebinding every card is what moves the marker off the previously
                            // selected card, since only the activity knows the old position.
                            notifyDataSetChanged();
                            FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_layout");
                        }
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                // Do nothing
                break;
        }
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }

    /**
     * The new list replaces the old one by reference, and every card is then rebound against the
     * activity's current selection.
     */
    public void changeDataSet(ArrayList<Layout> layouts) {
        this.layouts = layouts;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout uploadSelectLayoutCard;
        private ImageView uploadSelectLayoutCardImage;
        private ImageView uploadSelectLayoutCardSelected;
        private TextView uploadSelectLayoutTitle;
        private TextView uploadSelectLayoutCardNewText;

        public ViewHolder(View itemView) {
            super(itemView);
            uploadSelectLayoutCard = itemView.findViewById(R.id.uploadSelectLayoutCard);
            uploadSelectLayoutCardImage = itemView.findViewById(R.id.uploadSelectLayoutCardImage);
            uploadSelectLayoutCardSelected = itemView.findViewById(R.id.uploadSelectLayoutCardSelected);
            uploadSelectLayoutTitle = itemView.findViewById(R.id.uploadSelectLayoutTitle);
            uploadSelectLayoutCardNewText = itemView.findViewById(R.id.uploadSelectLayoutCardNewText);
        }
    }
}
