/*
 * Shows a palette of round color swatches for picking a page background in
 * CustomPageEditorActivity. Each swatch is drawn from the colors resource array, while the hex
 * string at the same index in colorCodes is the value that gets compared and applied. The swatch
 * whose parsed code equals the activity's current background color gets the accent border. A tap
 * sends that color to the activity and redraws every swatch so the border moves.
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

import de.hdodenhof.circleimageview.CircleImageView;

public class PageEditorBackgroundColorAdapter extends RecyclerView.Adapter<PageEditorBackgroundColorAdapter.ViewHolder> {
    /**
     * Parallel to colorCodes: both hold twenty entries and onBindViewHolder reads them with the
     * same position, so adding or reordering an entry in one requires the same change in the
     * other.
     */
    public static int[] colors = {R.color.black, R.color.grey, R.color.light_grey, R.color.white, R.color.red, R.color.pink, R.color.light_pink, R.color.orange, R.color.light_orange, R.color.yellow, R.color.light_yellow, R.color.brown, R.color.light_brown, R.color.beige, R.color.green, R.color.light_green, R.color.blue, R.color.sky_blue, R.color.purple, R.color.violet};
    public static String[] colorCodes = {"#000000", "#606060", "#C8C8C8", "#FFFFFF", "#FF5252", "#FF7777", "#FFCACA", "#E8842B", "#F5B358", "#FFF068", "#FFFCBE", "#7A5C39", "#C3A475", "#F0EBE0", "#198F65", "#48CD9E", "#2379DE", "#C8DBEC", "#903BD2", "#706FD3"};

    private Activity activity;
    private Context context;

    public PageEditorBackgroundColorAdapter(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public PageEditorBackgroundColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        PageEditorBackgroundColorAdapter.ViewHolder viewHolder;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_text_color, parent, false);
        viewHolder = new PageEditorBackgroundColorAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageEditorBackgroundColorAdapter.ViewHolder holder, final int position) {
        int color = colors[position];

        holder.pageEditorColor.setImageResource(color);

        // The comparison uses the full int from Color.parseColor, so a six-digit code is opaque
        // and matches only an opaque background with exactly those RGB values. If the background
        // is not in the palette, no swatch is highlighted.
        if (Color.parseColor(colorCodes[position]) == getCurrentBackgroundColor()) {
            holder.pageEditorColorBorder.setImageResource(R.drawable.text_color_accent_circle);
        }
        else {
            holder.pageEditorColorBorder.setImageResource(R.drawable.text_color_white_circle);
        }

        holder.pageEditorColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomPageEditorActivity) activity).changeBackgroundColor(Color.parseColor(colorCodes[position]));

                // A full refresh is needed because the previously highlighted swatch, at some
                // other position, must lose its accent border.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    private int getCurrentBackgroundColor() {
        // The stored activity must be a CustomPageEditorActivity, because both this lookup and the
        // click handler cast to it.
        return ((CustomPageEditorActivity) activity).getCurrentBackgroundColor();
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
