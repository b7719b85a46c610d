/*
 * Groups a user's pages into one row per calendar day for the last 30 days, today first. A day
 * with pages is bound as a video card showing its first page's preview image, and an empty day as
 * a plain day card. init builds the day buckets and sorts pages into them by parsing each page's
 * createdAt timestamp, and changeDataSet reruns it on a new list. getContentsHeight sums the card
 * heights of the same buckets so a caller can size the list.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.object.Page;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeComparator;

public class ProfileDayPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    private ArrayList<Page> pages;
    /**
     * Index 0 is today and index 29 is 29 days back; rebuilt by init.
     */
    private ArrayList<DayPage> dayPages = new ArrayList<>();

    public static final int VIDEO_TYPE = 0;
    public static final int DAY_TYPE = 1;
    public static final int LOAD_MORE_TYPE = 2;

    /**
     * Public flag; setLoaded resets it to false.
     */
    public boolean loading = false;

    public ProfileDayPageAdapter(Context context, ArrayList<Page> pages)
    {
        this.context = context;
        this.pages = pages;

        init();
    }

    private void init()
    {
        // Cleared first so a call from changeDataSet replaces the buckets instead of adding
        // another 30.
        dayPages.clear();

        // Initialize DataSets
        Date today = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();

        int initDays = 30;

        for(int i = 0;i < initDays;i++)
        {
            DayPage dayPage = new DayPage();
            // Resetting to today on each pass makes the offset absolute, so i = 3 gives today
            // minus three days rather than a running total. Each bucket date keeps the current
            // time of day, which is harmless because matching ignores time.
            cal.setTime(today);
            cal.add(Calendar.DAY_OF_YEAR, -i);

            dayPage.setDate(cal.getTime());
            dayPages.add(dayPage);
        }

        // Pages whose day falls outside the 30 buckets, or whose timestamp fails to parse, end up
        // in no bucket.
        for(int i = 0;i < pages.size();i++)
        {
            Page page = pages.get(i);
            // The 'Z' is matched only as a literal, so the zone is set to UTC to read the
            // timestamp as UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                Date tmpDate = sdf.parse(page.createdAt);
                DayPage dayPage = getDayPage(tmpDate);
                if(dayPage != null) dayPage.addPage(page);
            }
            catch (ParseException e)
            {
                // A malformed createdAt only logs the stack trace, and the loop carries on with
                // the next page.
                e.printStackTrace();
            }
        }
    }

    private DayPage getDayPage(Date date) {
        // Compares only the date part, so any time on the same day matches; returns the first
        // matching bucket or null.
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();

        for(int i = 0;i < dayPages.size();i++) {
            DayPage dayPage = dayPages.get(i);
            if (comparator.compare(date, dayPage.date) == 0) {
                return dayPage;
            }
        }

        return null;
    }

    @Override
    public int getItemViewType(int position)
    {
        // A bucket with pages becomes a video card and an empty one a day card.
        DayPage dayPage = dayPages.get(position);
        if(dayPage == null) return LOAD_MORE_TYPE;
        if(dayPage.pages.size() == 0) return DAY_TYPE;

        return VIDEO_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view;
        switch(viewType)
        {
            case LOAD_MORE_TYPE :
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_day_page_load_more, parent, false);
                return new LoadMoreHolder(view);
            case DAY_TYPE :
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_day_page_day, parent, false);
                return new DayHolder(view);
            case VIDEO_TYPE :
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_day_page_video, parent, false);
                return new VideoHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        DayPage dayPage = dayPages.get(position);
        switch(holder.getItemViewType())
        {
            case VIDEO_TYPE :
                VideoHolder videoHolder = (VideoHolder)holder;
                // Only the first page of the day supplies the preview image.
                Glide.with(context).load(dayPage.pages.get(0).preview_image).into(videoHolder.dayPageImage);
                videoHolder.dayPageDate.setText(StringConverter.getDayPageText(this.context, dayPage.date));
                break;
            case DAY_TYPE :
                DayHolder dayHolder = (DayHolder)holder;
                dayHolder.dayPageDate.setText(StringConverter.getDayPageText(this.context, dayPage.date));
                break;
            case LOAD_MORE_TYPE :
                break;
        }
    }

    @Override
    public int getItemCount() { return dayPages.size(); }

    public void setLoaded()
    {
        loading = false;
    }

    public void changeDataSet(ArrayList<Page> pages)
    {
        this.pages = pages;

        // Recomputes the buckets from the current date, so they shift if the day has changed since
        // the last build.
        init();

        notifyDataSetChanged();
    }

    private class VideoHolder extends RecyclerView.ViewHolder
    {
        private TextView dayPageDate;
        private ImageView dayPageImage;

        public VideoHolder(@NonNull View itemView)
        {
            super(itemView);

            dayPageDate = itemView.findViewById(R.id.dayPageDate);
            dayPageImage = itemView.findViewById(R.id.dayPageImage);
        }
    }

    private class DayHolder extends RecyclerView.ViewHolder
    {
        private TextView dayPageDate;

        public DayHolder(@NonNull View itemView)
        {
            super(itemView);

            dayPageDate = itemView.findViewById(R.id.dayPageDate);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder
    {
        public LoadMoreHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    private class DayPage
    {
        public ArrayList<Page> pages = new ArrayList<>();
        /**
         * Set once by init to a moment on that day.
         */
        public Date date;

        public void setDate(Date date)
        {
            this.date = date;
        }

        public void addPage(Page page)
        {
            this.pages.add(page);
        }
    }

    /**
     * Estimates the list's full height. With no pages it returns a single fixed height; otherwise
     * each bucket adds the video or day card height, so 2 days with pages out of 30 give 2 video
     * heights plus 28 day heights.
     */
    public int getContentsHeight()
    {
        if(pages == null || pages.size() == 0) {
            return context.getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);
        }

        int totalHeight = 0;

        for(int i = 0;i < dayPages.size();i++) {
            DayPage dayPage = dayPages.get(i);
            totalHeight += (dayPage.pages.size() > 0)?
                context.getResources().getDimensionPixelSize(R.dimen.profile_day_page_video_card_height) :
                context.getResources().getDimensionPixelSize(R.dimen.profile_day_page_day_card_height);
        }

        return totalHeight;
    }
}
