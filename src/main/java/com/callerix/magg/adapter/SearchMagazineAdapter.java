/*
 * A three-column grid adapter that shows magazine covers from a search and opens the magazine
 * viewer when one is tapped. Whenever a list is supplied, it is padded with null entries to a
 * multiple of three. Those nulls bind as invisible cards of the same size, so a partial last row
 * keeps its layout.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Magazine;

import java.util.ArrayList;

public class SearchMagazineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int MAGAZINE_TYPE = 0;
    public static final int EMPTY_TYPE = 1;

    private Context context;
    private ArrayList<Magazine> magazines;
    private int screenWidth;

    /**
     * The constructor pads the caller's list in place, so the caller's own list grows by up to two
     * nulls.
     */
    public SearchMagazineAdapter(Context context, ArrayList<Magazine> magazines, int screenWidth) {
        this.context = context;
        this.magazines = magazines;
        this.screenWidth = screenWidth;
        addPlaceholders();
    }

    /**
     * For example, 7 magazines give 7 % 3 = 1, so two nulls are added to reach 9. A list of 6 or 0
     * is left unchanged, and an already padded list gains nothing more.
     */
    private void addPlaceholders() {
        int blanks = this.magazines.size() % 3;
        if (blanks != 0) {
            for (int i = 0; i < 3 - blanks; i++) {
                this.magazines.add(null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return magazines.get(position) == null ? EMPTY_TYPE : MAGAZINE_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case MAGAZINE_TYPE:
                View fragmentListCardMagazineViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_list, parent, false);
                return new ViewHolder(fragmentListCardMagazineViewHolder);
            case EMPTY_TYPE:
                // Empty slots inflate the same layout and holder as real cards; onBindViewHolder
                // hides their image and shadow instead.
                View fragmentEmptyCardMagazineViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_list, parent, false);
                return new ViewHolder(fragmentEmptyCardMagazineViewHolder);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final Magazine magazine = magazines.get(position);
        // The image takes a third of the screen after four grid margins, while the outer card
        // takes a plain third. For example, 1080 px with 12 px margins gives an image (1080 - 48)
        // / 3 = 344 px wide and (int)(344 * 256 / 192) = 458 px tall, inside a 360 px wide card.
        final int cardImageWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.magazine_card_grid_margin) * 4) / 3;
        final int cardImageHeight = (int) (cardImageWidth * 256f / 192f);
        final int cardLayoutWidth = screenWidth / 3;
        // The card is taller than its image by the bookshelf height, leaving room below the cover.
        final int cardLayoutHeight = cardImageHeight + context.getResources().getDimensionPixelSize(R.dimen.magazine_card_bookshelf_height);
        switch (viewHolder.getItemViewType()) {
            case MAGAZINE_TYPE:
                ViewHolder holder = (ViewHolder) viewHolder;
                holder.magazineCardLayout.getLayoutParams().width = cardLayoutWidth;
                holder.magazineCardLayout.getLayoutParams().height = cardLayoutHeight;
                holder.magazineCardImageLayout.getLayoutParams().width = cardImageWidth;
                holder.magazineCardImageLayout.getLayoutParams().height = cardImageHeight;
                Glide.with(context).load(magazine.image).error(R.drawable.img_page_placeholder).into(holder.magazineCardImage);
                // Visibility is reset to visible here because a recycled holder may last have been
                // bound as an empty slot, which hid these views.
                holder.magazineCardShadow.setVisibility(View.VISIBLE);
                holder.magazineCardImage.setVisibility(View.VISIBLE);
                // Only real magazines get a click listener; empty slots never set one.
                holder.magazineCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToMagazineViewerActivity(magazine);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_magazine_search");
                    }
                });
                break;
            case EMPTY_TYPE:
                holder = (ViewHolder) viewHolder;
                holder.magazineCardLayout.getLayoutParams().width = cardLayoutWidth;
                holder.magazineCardLayout.getLayoutParams().height = cardLayoutHeight;
                holder.magazineCardImageLayout.getLayoutParams().width = cardImageWidth;
                holder.magazineCardImageLayout.getLayoutParams().height = cardImageHeight;
                holder.magazineCardShadow.setVisibility(View.INVISIBLE);
                holder.magazineCardImage.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return magazines.size();
    }

    public void changeDataSet(ArrayList<Magazine> magazines) {
        this.magazines = magazines;
        // The new list is padded in place before the grid is told to redraw.
        addPlaceholders();
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView magazineCardShadow;
        private RelativeLayout magazineCardLayout;
        private RelativeLayout magazineCardImageLayout;
        private ImageView magazineCardImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            magazineCardShadow = (ImageView) itemView.findViewById(R.id.magazineCardShadow);
            magazineCardLayout = (RelativeLayout) itemView.findViewById(R.id.magazineCardLayout);
            magazineCardImageLayout = (RelativeLayout) itemView.findViewById(R.id.magazineCardImageLayout);
            magazineCardImage = (ImageView) itemView.findViewById(R.id.magazineCardImage);
        }
    }

    private void goToMagazineViewerActivity(Magazine magazine) {
        Intent intent = new Intent(context, MagazineViewerActivity.class);
        intent.putExtra("magg magazine tag", magazine);
        // The viewer always opens at position 0 with tab index 1.
        intent.putExtra("magg position tag", 0);
        intent.putExtra("magg activated tab tag", 1);
        context.startActivity(intent);
    }
}
