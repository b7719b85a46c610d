/*
 * Shows the same twenty-color palette for picking a text color, shared by three editor screens.
 * The constructor decides which editor hosts the adapter from the activity's simple class name.
 * Both the highlight check and the click handler branch on that type to cast the activity and call
 * its getCurrentTextColor or changeTextColor. A swatch is selected when the parsed hex code at its
 * index equals the editor's current text color, and each tap redraws every swatch so the accent
 * border follows the choice.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.activity.MagazineCoverEditorActivity;
import com.callerix.magg.activity.PageEditorActivity;

import de.hdodenhof.circleimageview.CircleImageView;

public class PageEditorColorAdapter extends RecyclerView.Adapter<PageEditorColorAdapter.ViewHolder> {
    public static int[] colors = {R.color.black, R.color.grey, R.color.light_grey, R.color.white, R.color.red, R.color.pink, R.color.light_pink, R.color.orange, R.color.light_orange, R.color.yellow, R.color.light_yellow, R.color.brown, R.color.light_brown, R.color.beige, R.color.green, R.color.light_green, R.color.blue, R.color.sky_blue, R.color.purple, R.color.violet};
    public static String[] colorCodes = {"#000000", "#606060", "#C8C8C8", "#FFFFFF", "#FF5252", "#FF7777", "#FFCACA", "#E8842B", "#F5B358", "#FFF068", "#FFFCBE", "#7A5C39", "#C3A475", "#F0EBE0", "#198F65", "#48CD9E", "#2379DE", "#C8DBEC", "#903BD2", "#706FD3"};
    /**
     * Twenty entries each, in the same order as colors, so index i describes the same swatch
     * across all four arrays; this adapter's own binding reads only colors and colorCodes.
     */
    public static int[] colorBgs = {R.color.black_bg_set, R.color.grey_bg_set, R.color.light_grey_bg_set, R.color.white_bg_set, R.color.red_bg_set, R.color.pink_bg_set, R.color.light_pink_bg_set, R.color.orange_bg_set, R.color.light_orange_bg_set, R.color.yellow_bg_set, R.color.light_yellow_bg_set, R.color.brown_bg_set, R.color.light_brown_bg_set, R.color.beige_bg_set, R.color.green_bg_set, R.color.light_green_bg_set, R.color.blue_bg_set, R.color.sky_blue_bg_set, R.color.purple_bg_set, R.color.violet_bg_set};
    public static String[] colorBgCodes = {"#FFFFFF", "#FFFFFF", "#000000", "#000000", "#FFE9E9", "#FFFFFF", "#430C0C", "#FFF8F3", "#FFFFFF", "#43370C", "#302604", "#FFF7E9", "#FFFFFF", "#302604", "#FFFFFF", "#043020", "#FFFFFF", "#042530", "#FFFFFF", "#1A0430"};
    public static String transparent = "#00000000";

    /**
     * Records which editor hosts the adapter; it is set once in the constructor and picks the cast
     * used for every callback.
     */
    private final static int PAGE_EDITING_TYPE = 0;
    private final static int CUSTOM_PAGE_EDITING_TYPE = 1;
    private final static int COVER_EDITING_TYPE = 2;

    private int type = PAGE_EDITING_TYPE;
    private Activity activity;
    private Context context;

    public PageEditorColorAdapter(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        if (activity != null) {
            // Matching is on the simple class name, so an activity of any other class leaves type
            // at its default PAGE_EDITING_TYPE and is later cast to PageEditorActivity.
            String activityName = activity.getClass().getSimpleName();

            if (activityName.equals("PageEditorActivity")) {
                this.type = PAGE_EDITING_TYPE;
            }
            else if (activityName.equals("CustomPageEditorActivity")) {
                this.type = CUSTOM_PAGE_EDITING_TYPE;
            }
            else if (activityName.equals("MagazineCoverEditorActivity")) {
                this.type = COVER_EDITING_TYPE;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolder viewHolder;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_text_color, parent, false);
        viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        int color = colors[position];

        holder.pageEditorColor.setImageResource(color);

        // The highlight is decided per swatch at bind time by asking the host editor, so a text
        // color change made elsewhere shows only after the next rebind.
        if (Color.parseColor(colorCodes[position]) == getCurrentTextColor()) {
            holder.pageEditorColorBorder.setImageResource(R.drawable.text_color_accent_circle);
        }
        else {
            holder.pageEditorColorBorder.setImageResource(R.drawable.text_color_white_circle);
        }

        holder.pageEditorColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the chosen color to the editor type found in the constructor; each branch
                // casts to a different activity class.
                if (type == PAGE_EDITING_TYPE) {
                    ((PageEditorActivity) activity).changeTextColor(Color.parseColor(colorCodes[position]));
                }
                else if (type == CUSTOM_PAGE_EDITING_TYPE) {
                    ((CustomPageEditorActivity) activity).changeTextColor(Color.parseColor(colorCodes[position]));
                }
                else if (type == COVER_EDITING_TYPE) {
                    ((MagazineCoverEditorActivity) activity).changeTextColor(Color.parseColor(colorCodes[position]));
                }

                // Rebinding everything moves the accent border from the old swatch to the new one.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    private int getCurrentTextColor() {
        if (type == PAGE_EDITING_TYPE) {
            return ((PageEditorActivity) activity).getCurrentTextColor();
        }
        else if (type == CUSTOM_PAGE_EDITING_TYPE) {
            return ((CustomPageEditorActivity) activity).getCurrentTextColor();
        }
        else if (type == COVER_EDITING_TYPE) {
            return ((MagazineCoverEditorActivity) activity).getCurrentTextColor();
        }

        // Returned when type matches none of the three constants.
        return Color.WHITE;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageEditorColorBtn;
        private CircleImageView pageEditorColorBorder;
        private CircleImageView pageEditorColor;

        public ViewHolder(View view) {
            super(view);

            pageEditorColorBtn = (RelativeLayout) view.findViewById(R.id.pageEditorColorBtn);
            pageEditorColorBorder = (CircleImageView) view.findViewById(R.id.pageEditorColorBorder);
            pageEditorColor = (CircleImageView) view.findViewById(R.id.pageEditorColor);
        }
    }
}
