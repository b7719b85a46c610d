/*
 * Lays out a user's magazines as a three-column grid of covers sized from the screen width, with
 * blank placeholder cells filling the last row. Placeholders are Magazine objects with id -1 that
 * init appends to the list the adapter holds. Each bind sizes the card, hides or shows the cover,
 * and wires tap and long-press handlers. A tap on a real cover opens MagazineViewerActivity and
 * logs an event, while a long press on any cell asks the owning ProfileMagazinesFragment to show
 * its dialog. getContentsHeight repeats the same size arithmetic to report the grid's total
 * height.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.fragment.ProfileMagazinesFragment;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Magazine;

import java.util.ArrayList;

public class ProfileMagazineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Cast to ProfileMagazinesFragment for the dialog and the current tab, so it must be one.
     */
    private Fragment fragment;

    private Context context;
    /**
     * Public, and the same list the caller passed, so the placeholders init adds land in the
     * caller's list too.
     */
    public ArrayList<Magazine> magazines;

    /**
     * Full width in pixels, used to derive the card size on each bind and in getContentsHeight.
     */
    private int screenWidth;

    public boolean loading = false;

    private static final int MAGAZINE_TYPE = 0;
    private static final int LOAD_MORE_TYPE = 1;

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout profileMagazineCard;
        private RelativeLayout profileMagazineLayout;
        private ImageView profileMagazineShadow;
        private ImageView profileMagazineThumbnail;
        private ImageView profileMagazineImage;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            profileMagazineCard = itemView.findViewById(R.id.profileMagazineCard);
            profileMagazineLayout = itemView.findViewById(R.id.profileMagazineLayout);
            profileMagazineShadow = itemView.findViewById(R.id.profileMagazineShadow);
            profileMagazineThumbnail = itemView.findViewById(R.id.profileMagazineThumbnail);
            profileMagazineImage = itemView.findViewById(R.id.profileMagazineImage);
        }
    }

    private class PlaceHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout profileMagazineCard;
        private RelativeLayout profileMagazineLayout;

        public PlaceHolder(@NonNull View itemView)
        {
            super(itemView);

            profileMagazineCard = itemView.findViewById(R.id.profileMagazineCard);
            profileMagazineLayout = itemView.findViewById(R.id.profileMagazineLayout);
        }
    }

    public ProfileMagazineAdapter(Fragment fragment, ArrayList<Magazine> magazines, int screenWidth)
    {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.magazines = magazines;
        this.screenWidth = screenWidth;
        init();
    }

    // Pads the list with placeholder magazines (id -1) so the grid rows are full
    private void init()
    {
        // For example, 7 magazines give mod 1, so two placeholders are added for 9. A size already
        // a multiple of 3 is left alone, which keeps repeat calls from adding more.
        int mod = magazines.size() % 3;
        if (mod != 0)
        {
            for (int i = 0; i < 3 - mod; i++)
            {
                Magazine magazine = new Magazine();
                magazine.setId(-1);
                magazines.add(magazine);
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        Magazine magazine = magazines.get(position);

        // A null entry counts as a load-more cell; placeholders with id -1 are ordinary magazine
        // cells.
        if (magazine == null) return LOAD_MORE_TYPE;
        return MAGAZINE_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view;

        switch (viewType)
        {
            // Both types use the same card layout and holder; only MAGAZINE_TYPE is bound below,
            // so a load-more cell keeps the layout's defaults.
            case LOAD_MORE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_profile_magazine, parent, false);
                return new ViewHolder(view);
            case MAGAZINE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_profile_magazine, parent, false);
                return new ViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        Magazine magazine = magazines.get(position);

        // Three cards share the width left after four grid margins, one on each side and two
        // between, and the height is the width times 4/3. For example, width 1080 and margin 12
        // give (1080 - 48) / 3 = 344 wide and 458 high after truncation.
        int magazineCardWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.profile_magazine_grid_margin) * 4) / 3;
        int magazineCardHeight = (int) (1.3333334f * (float) magazineCardWidth);

        switch (holder.getItemViewType())
        {
            case MAGAZINE_TYPE:
                ViewHolder viewHolder = (ViewHolder) holder;

                // for MagazineLayout
                viewHolder.profileMagazineLayout.getLayoutParams().height = magazineCardHeight;
                // for MagazineThumbnail
                viewHolder.profileMagazineThumbnail.getLayoutParams().width = magazineCardWidth;
                viewHolder.profileMagazineThumbnail.getLayoutParams().height = magazineCardHeight;
                // for MagazineImage
                viewHolder.profileMagazineImage.getLayoutParams().width = magazineCardWidth;
                viewHolder.profileMagazineImage.getLayoutParams().height = magazineCardHeight;

                // Placeholders keep their size so the row lines up, but their imagery is hidden.
                if(magazine.id == -1)
                {
                    viewHolder.profileMagazineShadow.setVisibility(View.INVISIBLE);
                    viewHolder.profileMagazineThumbnail.setVisibility(View.INVISIBLE);
                    viewHolder.profileMagazineImage.setVisibility(View.INVISIBLE);
                }
                else
                {
                    Glide.with(context).load(magazine.image).into(viewHolder.profileMagazineImage);
                    viewHolder.profileMagazineShadow.setVisibility(View.VISIBLE);
                    viewHolder.profileMagazineImage.setVisibility(View.VISIBLE);
                }

                viewHolder.profileMagazineCard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Taps on placeholders are ignored.
                        if(magazine.id != -1) {
                            goMagazine(magazine);

                            FirebaseLogEvent.getInstance(context).sendFirebaseEvent("go_my_magazine");
                        }
                    }
                });

                viewHolder.profileMagazineCard.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        ((ProfileMagazinesFragment)fragment).showProfileMoreDialog(magazine);

                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("long_click_edit_magazine");

                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
                break;
        }
    }

    private void goMagazine(Magazine magazine)
    {
        // Passes the magazine, position 0 and the fragment's current tab under these string keys.
        Intent intent = new Intent(this.context, MagazineViewerActivity.class);
        intent.putExtra("magg magazine tag", magazine);
        intent.putExtra("magg position tag", 0);
        intent.putExtra("magg activated tab tag", ((ProfileMagazinesFragment)fragment).getCurrentTab());
        // NEW_TASK is the flag Android requires when an activity is started from a non-Activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount()
    {
        return magazines.size();
    }


    /**
     * init pads the new list in place before the grid refreshes.
     */
    public void changeDataSet(ArrayList<Magazine> magazines)
    {
        this.magazines = magazines;
        init();
        notifyDataSetChanged();
    }

    public void setLoaded()
    {
        loading = false;
    }

    /**
     * Reports the grid's height in pixels, or a fixed height when there are no magazines.
     */
    public int getContentsHeight()
    {
        if(magazines == null || magazines.size() == 0)
        {
            return context.getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);
        }

        int totalHeight = 0;

        int magazineCardWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.profile_magazine_grid_margin) * 4) / 3;
        int magazineCardHeight = (int)(1.3333334f * (float)magazineCardWidth);

        int magazineBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.profile_magazine_bar_vertical_margin);
        int magazineBarHeight = context.getResources().getDimensionPixelSize(R.dimen.profile_magazine_bar_height);
        int magazineShadowHeight = context.getResources().getDimensionPixelSize(R.dimen.profile_magazine_shadow_height);
        // One row is the cover plus the bottom margin, bar and shadow below it.
        int magazineTotalHeight = magazineCardHeight + magazineBottomMargin + magazineBarHeight + magazineShadowHeight;

        // Counts full rows: 9 items give 3 rows, adding 3 row heights and, below, 2 gaps.
        int rowCount = magazines.size() / 3;
        totalHeight += rowCount * magazineTotalHeight; // row heights

        if(rowCount > 1) {
            totalHeight += (rowCount - 1) * context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin); // top margins except first row
        }

        // A partial last row, possible only if the list changed after init padded it, counts as
        // one more row plus its gap. For example, 4 items give 2 rows and 1 gap.
        if(magazines.size() % 3 != 0) {
            totalHeight += magazineTotalHeight + context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin); // row margin and heights
        }

        return totalHeight;
    }
}
