/*
 * Drives the grid where the user picks pages for a magazine. The selection, the playing position
 * and the duration totals all live in the host MagazinePageSelectorActivity: this adapter reads
 * them through casts and calls back into it to add or remove pages, play a video and toggle the
 * next button. A null entry in pages stands for a load-more placeholder card. With a
 * GridLayoutManager, a scroll listener fires onLoadMore near the end while hasMore is true; the
 * loading flag blocks repeat calls until setLoaded. Every card's width comes from the screen
 * width, and its height is 4/3 of that width.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

public class MagazinePageSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types. getItemViewType maps a null Page to LOAD_MORE_TYPE and any other page to
     * PAGE_TYPE.
     */
    private static final int PAGE_TYPE = 0;
    private static final int LOAD_MORE_TYPE = 1;

    private Activity activity;
    private Context context;
    public ArrayList<Page> pages;
    /**
     * Indexed in step with pages. It may be shorter, and then a card shows "-s" instead of a
     * length.
     */
    public ArrayList<Integer> pageLengths;
    /**
     * Combined with pixel sizes from getDimensionPixelSize, so it is expected in pixels.
     */
    private int screenWidth;

    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Paging starts once the last visible position is within this many items of the end. With 40
     * items and item 35 visible, 35 + 5 >= 40 triggers a load.
     */
    private int visibleThreshold = 5;
    /**
     * Set after a load is requested and cleared only by setLoaded, so one request goes out per
     * batch.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Public; the scroll listener returns early while this is false.
     */
    public boolean hasMore = false;

    public MagazinePageSelectorAdapter(Activity activity, ArrayList<Page> pages, ArrayList<Integer> pageLengths, int screenWidth, RecyclerView recyclerView) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.pages = pages;
        this.pageLengths = pageLengths;
        this.screenWidth = screenWidth;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // The paging listener is attached only if the RecyclerView already has a GridLayoutManager
        // when this constructor runs; otherwise scrolling never asks for more.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (hasMore == false)
                        return;

                    totalItemCount = gridLayoutManager.getItemCount();
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();

                    if (!loading && lastVisibleItem + visibleThreshold >= totalItemCount) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so nothing more is requested
                        // until setLoaded is called.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * The caller must call this after appending a batch, or the listener stays blocked.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        Page page = pages.get(position);

        if (page == null) {
            return LOAD_MORE_TYPE;
        } else {
            return PAGE_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch(viewType) {
            case LOAD_MORE_TYPE:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_page_selector_load_more, parent, false);

                return new LoadMoreHolder(view);
            }

            case PAGE_TYPE:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_page_selector, parent, false);

                return new ViewHolder(view);
            }

            // Only the two types above are ever produced by getItemViewType.
            default:
            {
                return null;
            }
        }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Page page = pages.get(position);
        // The card margin is taken six times off the screen width, and the rest is split across
        // GRID_COUNT columns. With 1080 px and a 10 px margin, 1020 px is divided by GRID_COUNT.
        int screenPadding = context.getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_card_margin);
        int screenMargin = screenPadding * 6;
        final int itemWidth = (screenWidth - screenMargin) / MagazinePageSelectorActivity.GRID_COUNT;

        switch(holder.getItemViewType()) {
            case PAGE_TYPE:
            {
                ViewHolder viewHolder = (ViewHolder) holder;
                // Guards against a lengths list that is shorter than pages, for instance while
                // lengths are still arriving through changeLengths.
                if (position < pageLengths.size()) {
                    viewHolder.magazinePageSelectorTime.setText(pageLengths.get(position) + "s");
                } else {
                    viewHolder.magazinePageSelectorTime.setText("-s");
                }
                viewHolder.magazinePageSelectorCard.getLayoutParams().width = itemWidth;
                // A 3:4 portrait card. A 340 px width gives (int) 453.33 = 453 px of height.
                viewHolder.magazinePageSelectorCard.getLayoutParams().height = (int) ((float) itemWidth * 1.3333333333f);

                Glide.with(context)
                        .load(page.preview_image)
                        .error(R.drawable.img_page_placeholder)
                        .into(viewHolder.magazinePageSelectorImage);

                // Only the card at the activity's current video position shows the highlight;
                // every other card hides it with INVISIBLE, which keeps its layout space.
                if (getCurrentVideoPosition() == position) {
                    viewHolder.magazinePageSelectedBackground.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.magazinePageSelectedBackground.setVisibility(View.INVISIBLE);
                }

                // Selection is matched by code. The badge shows the 1-based order in the
                // selection, so the third selected page reads "3".
                if (isPageSelected(page)) {
                    int index = getSelectedPageIndex(page);
                    viewHolder.magazinePageSelectorSelectedIndex.setText(String.valueOf(index + 1));
                    viewHolder.magazinePageSelectorIndexBackground.setBackgroundResource(R.drawable.library_video_selected_index_background);
                } else {
                    viewHolder.magazinePageSelectorSelectedIndex.setText("");
                    viewHolder.magazinePageSelectorIndexBackground.setBackgroundResource(R.drawable.library_video_index_background);
                }

                viewHolder.magazinePageSelectorCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentVideoPosition = getCurrentVideoPosition();

                        if (!isPageSelected(page)) {
                            // An unselected page is refused when the selection is already at
                            // MAX_PAGE_COUNT or when adding its length would exceed MAX_DURATION.
                            // Both cases show the same toast and return before any item is
                            // refreshed.
                            if (getSelectedPages().size() >= MagazinePageSelectorActivity.MAX_PAGE_COUNT || checkIfMagazineDurationInvalid(page)) {
                                Toast toast = PhoneController.makeToast(activity, context.getString(R.string.select_max_reached), Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            } else {
                                ((MagazinePageSelectorActivity) activity).addSelectedPage(page);
                                ((MagazinePageSelectorActivity) activity).collapseSlidingLayout();
                                ((MagazinePageSelectorActivity) activity).playVideo(position);

                                // Logs an analytics event only on a successful add.
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_my_page_magazine_editor");
                            }
                        } else {
                            // Tapping the selected page that is playing deselects it and jumps to
                            // the last page still selected. If none is left, or that page is not
                            // found in the grid by indexOf, the same position plays again.
                            if (currentVideoPosition == position) {
                                ((MagazinePageSelectorActivity) activity).removeSelectedPage(page);

                                int lastVideoPosition = getLastSelectedVideoPosition();

                                if (lastVideoPosition != -1)
                                    ((MagazinePageSelectorActivity) activity).playVideo(lastVideoPosition);
                                else
                                    ((MagazinePageSelectorActivity) activity).playVideo(position);
                            } else {
                                ((MagazinePageSelectorActivity) activity).collapseSlidingLayout();
                                ((MagazinePageSelectorActivity) activity).playVideo(position);
                            }
                        }

                        // currentVideoPosition was read before the click changed anything, so this
                        // clears the old highlight. The new position is then redrawn, every
                        // selected card is rebound so its badge number shifts, and the next button
                        // follows the selection count.
                        notifyItemChanged(currentVideoPosition);
                        notifyItemChanged(position);
                        updateSelectedVideos();
                        updateNextBtn();
                    }
                });
                break;
            }

            case LOAD_MORE_TYPE:
            {
                // A placeholder card gets the same size as a page card, so it lines up in the
                // grid.
                LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
                loadMoreHolder.magazinePageSelectorCard.getLayoutParams().width = itemWidth;
                loadMoreHolder.magazinePageSelectorCard.getLayoutParams().height = (int) ((float) itemWidth * 1.3333333333f);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * The list is replaced by reference, and the paging flags are left unchanged.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;

        notifyDataSetChanged();
    }

    public void changeLengths(ArrayList<Integer> pageLengths) {
        this.pageLengths = pageLengths;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView magazinePageSelectorImage;
        private TextView magazinePageSelectorTime;
        private RelativeLayout magazinePageSelectorCard;
        private View magazinePageSelectedBackground;
        private RelativeLayout magazinePageSelectorIndexBackground;
        private TextView magazinePageSelectorSelectedIndex;

        public ViewHolder(View view) {
            super(view);

            magazinePageSelectorCard = view.findViewById(R.id.magazinePageSelectorCard);
            magazinePageSelectorImage = view.findViewById(R.id.magazinePageSelectorImage);
            magazinePageSelectorTime = view.findViewById(R.id.magazinePageSelectorTime);
            magazinePageSelectedBackground = view.findViewById(R.id.magazinePageSelectedBackground);
            magazinePageSelectorIndexBackground = view.findViewById(R.id.magazinePageSelectorIndexBackground);
            magazinePageSelectorSelectedIndex = view.findViewById(R.id.magazinePageSelectorSelectedIndex);
        }

    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {

        private RelativeLayout magazinePageSelectorCard;

        public LoadMoreHolder(View view) {
            super(view);

            magazinePageSelectorCard = view.findViewById(R.id.magazinePageSelectorCard);
        }
    }

    /**
     * The current magazine total plus this page's length is compared with MAX_DURATION. A sum
     * exactly equal to the limit is still allowed.
     */
    private boolean checkIfMagazineDurationInvalid(Page page) {
        int magazineDuration = ((MagazinePageSelectorActivity) activity).getMagazineDuration();
        int pageDuration = ((MagazinePageSelectorActivity) activity).getPageDuration(page);

        int newDuration = magazineDuration + pageDuration;

        if (newDuration > MagazinePageSelectorActivity.MAX_DURATION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * After the selection order changes, this rebinds each selected page that is present in the
     * grid, so its badge shows its new number. Pages not in the grid (index -1) are skipped.
     */
    public void updateSwitchedSelectedPages() {
        for (int i = 0; i < getSelectedPages().size(); i++) {
            int position = getPageIndex(getSelectedPages().get(i));

            if (position != -1)
                notifyItemChanged(position);
        }
    }

    private int getCurrentVideoPosition() {
        return ((MagazinePageSelectorActivity) activity).getCurrentVideoPosition();
    }

    private ArrayList<Page> getSelectedPages() {
        return ((MagazinePageSelectorActivity) activity).getSelectedPages();
    }

    /**
     * Compares by code rather than by reference, so an equivalent Page object from a reload still
     * counts as selected.
     */
    private boolean isPageSelected(Page page) {
        ArrayList<Page> selectedPages = getSelectedPages();

        for (int i = 0; i < selectedPages.size(); i++) {
            Page selectedPage = selectedPages.get(i);

            if (selectedPage.code.equals(page.code))
                return true;
        }

        return false;
    }

    /**
     * Returns the 0-based position in the selection order, or -1.
     */
    private int getSelectedPageIndex(Page page) {
        for (int i = 0; i < getSelectedPages().size(); i++) {
            Page selectedPage = getSelectedPages().get(i);

            if (selectedPage.code.equals(page.code)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Skips null load-more slots before reading code.
     */
    private int getPageIndex(Page page) {
        for (int i = 0; i < this.pages.size(); i++) {
            if (this.pages.get(i) != null && this.pages.get(i).code.equals(page.code)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Looks up the most recently added selected page with indexOf, which relies on Page.equals
     * rather than the code comparison the other lookups use.
     */
    private int getLastSelectedVideoPosition() {
        if (getSelectedPages().size() > 0) {
            Page page = getSelectedPages().get(getSelectedPages().size() - 1);

            return pages.indexOf(page);
        } else {
            return -1;
        }
    }

    /**
     * Rebinds every selected page so the badge numbers stay consistent after an add or a removal.
     */
    private void updateSelectedVideos() {
        for (int i = 0; i < getSelectedPages().size(); i++) {
            Page page = getSelectedPages().get(i);

            int position = getIndex(page);

            notifyItemChanged(position);
        }
    }

    /**
     * Same search as getPageIndex, with the code comparison written the other way round.
     */
    private int getIndex(Page page) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) != null && page.code.equals(pages.get(i).code)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The next button is active only while at least one page is selected.
     */
    private void updateNextBtn() {
        if (getSelectedPages().size() > 0) {
            ((MagazinePageSelectorActivity) activity).activateNextBtn(true);
        } else {
            ((MagazinePageSelectorActivity) activity).activateNextBtn(false);
        }
    }

}
