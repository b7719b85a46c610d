/*
 * Lets the user pick videos ("pages") from their own feed and arrange them into a magazine, either
 * a new one that is handed on to the cover selector or an existing one from the intent that is
 * saved back with a PUT. onCreate reads the mode, sizes the preview, wires a grid of all pages and
 * a horizontal, draggable strip of selected pages, then loads the first batch; the grid's
 * load-more callback fetches further batches by cursor. After each batch a background MediaPlayer
 * measures page lengths one at a time into pageLengths, which is index-aligned with pages. A
 * second MediaPlayer plays the previewed page, and a handler runnable polls its progress every 10
 * ms to drive the strip.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.MagazinePageSelectorAdapter;
import com.callerix.magg.adapter.MagazinePageSelectorThumbnailAdapter;
import com.callerix.magg.fragment.MagazineMinimumUploadDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.OnLoadMoreListener;
import com.callerix.magg.view.OnStartDragListener;
import com.callerix.magg.view.SimpleItemLongTouchHelperCallback;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods are the hooks that other objects holding this activity call, including the
 * two adapters built with it in setRecycler.
 */
public class MagazinePageSelectorActivity extends AppCompatActivity {
    //mode
    public static final int CREATING_MODE = 0;
    public static final int EDITING_MODE = 1;

    /**
     * Key for the Magazine extra both on the way in and in the result intent built by
     * finishWithChanges.
     */
    public static final String MAGAZINE_TAG = "magg magazine tag";
    public static final String MAGAZINE_DURATION_TAG = "magg magazine duration tag";

    /**
     * Created in setLayout on the UI thread; runs ProgressRunnable until onDestroy removes it.
     */
    private Handler handler;

    private RelativeLayout magazinePageSelectorBackBtn;
    private TextView magazinePageSelectorNextBtn;
    private SlidingUpPanelLayout magazinePageSelectorSlidingLayout;
    private RelativeLayout magazinePageSelectorTextureLayout;
    private TextureView magazinePageSelectorTexture;
    private RecyclerView magazinePageSelectorRecycler;
    private ProgressBar magazinePageSelectorProgress;
    private RelativeLayout magazinePageSelectorLoadFailedLayout;
    private LinearLayout magazinePageSelectorInfoLayout;
    private TextView magazinePageSelectorInfoText;
    private RecyclerView magazinePageSelectorThumbnailRecycler;


    private User user;

    /**
     * Grid data, filled by getPages and extended by getMorePages; lookups skip null entries.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Entry i is the length of pages[i] in whole seconds, or 0 if it could not be measured;
     * entries are appended strictly in order, so its size is the number of pages measured so far.
     */
    private ArrayList<Integer> pageLengths = new ArrayList<>(); //length: seconds
    /**
     * Holds clones of grid pages, so entries are matched to grid pages by code rather than by
     * reference.
     */
    private ArrayList<Page> selectedPages = new ArrayList<>();

    /**
     * Sum of the selected pages' measured lengths, set by updatePageInfoText and passed to the
     * cover selector.
     */
    private int magazineDuration = 0;

    /**
     * Cursor state copied from each feed response; a key that is missing or null leaves the
     * previous value in place.
     */
    private int pageCount = 0;
    private boolean pageHasBefore;
    private boolean pageHasAfter;
    private int pageFirstId;
    private int pageLastId;
    /**
     * Built only when the last response had has_before true; it asks for the batch before last_id.
     */
    private String paginationUrl;

    /**
     * Index into pages of the page being previewed, or -1 when none is playing.
     */
    private int currentVideoPosition = -1;
    private MagazinePageSelectorAdapter magazinePageSelectorAdapter;
    private MagazinePageSelectorThumbnailAdapter magazinePageSelectorThumbnailAdapter;
    private ItemTouchHelper magazinePageSelectorThumbnailHelper;

    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;

    /**
     * Preview player, drawn onto surface; durationPlayer is a separate player used only for
     * measuring lengths.
     */
    private MediaPlayer player;
    private Surface surface;
    private MediaPlayer durationPlayer;

    private int mode = CREATING_MODE;

    /**
     * Set only in editing mode; passedMagazineDuration defaults to 0 when the extra is absent.
     */
    private Magazine passedMagazine;
    private int passedMagazineDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_page_selector);

        hideActionBar();
        // Must run before the next-button check below, because it is what sets mode.
        getInfo();

        magazinePageSelectorBackBtn = findViewById(R.id.magazinePageSelectorBackBtn);
        magazinePageSelectorNextBtn = findViewById(R.id.magazinePageSelectorNextBtn);
        magazinePageSelectorSlidingLayout = findViewById(R.id.magazinePageSelectorSlidingLayout);
        magazinePageSelectorTextureLayout = findViewById(R.id.magazinePageSelectorTextureLayout);
        magazinePageSelectorTexture = findViewById(R.id.magazinePageSelectorTexture);
        magazinePageSelectorRecycler = findViewById(R.id.magazinePageSelectorRecycler);
        magazinePageSelectorProgress = findViewById(R.id.magazinePageSelectorProgress);
        magazinePageSelectorLoadFailedLayout = findViewById(R.id.magazinePageSelectorLoadFailedLayout);
        magazinePageSelectorInfoLayout = findViewById(R.id.magazinePageSelectorInfoLayout);
        magazinePageSelectorInfoText = findViewById(R.id.magazinePageSelectorInfoText);
        magazinePageSelectorThumbnailRecycler = findViewById(R.id.magazinePageSelectorThumbnailRecycler);

        if(mode == EDITING_MODE) {
            magazinePageSelectorNextBtn.setText(getString(R.string.done));
        }

        // setLayout comes first because setRecycler passes screenWidth to the grid adapter, and
        // setRecycler must finish before getPages because the response handlers use both adapters.
        setLayout();
        setTexture();
        setRecycler();
        setButtons();

        getPages();
    }

    private void getInfo() {
        user = InfoSaver.getInstance(getApplicationContext()).getUser();

        Serializable passedMagazineProfile = getIntent().getSerializableExtra(MAGAZINE_TAG);
        if(passedMagazineProfile == null){
            mode = CREATING_MODE;
        }else{
            mode = EDITING_MODE;
            passedMagazine = (Magazine) passedMagazineProfile;
            passedMagazineDuration = getIntent().getIntExtra(MAGAZINE_DURATION_TAG, 0);
        }
    }

    /**
     * Resets list and cursor state before a fresh first-page load; the preview is released because
     * its position would no longer match the reloaded list. pageLengths is left as it is.
     */
    private void getPages() {
        magazinePageSelectorProgress.setVisibility(View.VISIBLE);
        releaseVideo();
        pages.clear();
        pageCount = 0;
        pageHasBefore = false;
        pageHasAfter = false;

        HeaderStringRequest request = new HeaderStringRequest(getApplicationContext(), Request.Method.GET, "https://backend.example/api/feed/mine" +
                "?user_id=" + user.id +
                "&limit=15", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject pagesResponse = new JSONObject(response);

                    if(pagesResponse.has("total_count") && !pagesResponse.isNull("total_count")){
                        pageCount = pagesResponse.getInt("total_count");
                    }

                    if(pagesResponse.has("has_before") && !pagesResponse.isNull("has_before")){
                        pageHasBefore = pagesResponse.getBoolean("has_before");
                        // The adapter's hasMore flag is what onLoadMore checks before asking for
                        // another batch.
                        magazinePageSelectorAdapter.hasMore = pageHasBefore;
                    }

                    if(pagesResponse.has("has_after") && !pagesResponse.isNull("has_after")){
                        pageHasAfter = pagesResponse.getBoolean("has_after");
                    }

                    if(pagesResponse.has("first_id") && !pagesResponse.isNull("first_id")){
                        pageFirstId = pagesResponse.getInt("first_id");
                    }

                    if(pagesResponse.has("last_id") && !pagesResponse.isNull("last_id")){
                        pageLastId = pagesResponse.getInt("last_id");
                    }

                    // The next batch is requested backwards from the lowest id returned, using
                    // direction=before and cursor_id=last_id.
                    if(pageHasBefore){
                        paginationUrl = "https://backend.example/api/feed/mine" +
                                "?user_id=" + user.id +
                                "&limit=15" +
                                "&direction=before" +
                                "&cursor_id=" + pageLastId;
                    }

                    // A missing "data" array throws JSONException, which ends in the load-failed
                    // state.
                    JSONArray pageArray = pagesResponse.getJSONArray("data");
                    for (int i = 0; i < pageArray.length(); i++) {
                        JSONObject pageObject = pageArray.getJSONObject(i);
                        Page page = JsonParser.getPage(pageObject);
                        pages.add(page);
                    }

                    changeDataSet(pages);
                    // In editing mode the existing magazine's pages are selected once, after the
                    // first batch has arrived.
                    if(mode == EDITING_MODE) {
                        addMagazinePages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed();
                    // setLoaded lets the adapter accept a later load-more request again.
                    magazinePageSelectorAdapter.setLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
                magazinePageSelectorAdapter.setLoaded();
            }
        });

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Precondition: onLoadMore has just appended a null placeholder row to the adapter's list;
     * each outcome below removes it again.
     */
    private void getMorePages() {
        HeaderStringRequest request = new HeaderStringRequest(getApplicationContext(), Request.Method.GET, paginationUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("magg_logging_tag", paginationUrl + ", " + response);

                try {
                    JSONObject pagesResponse = new JSONObject(response);

                    if(pagesResponse.has("total_count") && !pagesResponse.isNull("total_count")){
                        pageCount = pagesResponse.getInt("total_count");
                    }

                    if(pagesResponse.has("has_before") && !pagesResponse.isNull("has_before")){
                        pageHasBefore = pagesResponse.getBoolean("has_before");
                        magazinePageSelectorAdapter.hasMore = pageHasBefore;
                    }

                    if(pagesResponse.has("has_after") && !pagesResponse.isNull("has_after")){
                        pageHasAfter = pagesResponse.getBoolean("has_after");
                    }

                    if(pagesResponse.has("first_id") && !pagesResponse.isNull("first_id")){
                        pageFirstId = pagesResponse.getInt("first_id");
                    }

                    if(pagesResponse.has("last_id") && !pagesResponse.isNull("last_id")){
                        pageLastId = pagesResponse.getInt("last_id");
                    }

                    if(pageHasBefore){
                        paginationUrl = "https://backend.example/api/feed/mine" +
                                "?user_id=" + user.id +
                                "&limit=15" +
                                "&direction=before" +
                                "&cursor_id=" + pageLastId;
                    }

                    JSONArray pageArray = pagesResponse.getJSONArray("data");

                    //Remove progress item
                    magazinePageSelectorAdapter.pages.remove(magazinePageSelectorAdapter.pages.size() - 1);
                    // After the removal the list size equals the removed row's index, so notifying
                    // at size targets that row; with 15 pages plus placeholder, the placeholder at
                    // 15 is removed and size becomes 15.
                    magazinePageSelectorAdapter.notifyItemRemoved(magazinePageSelectorAdapter.pages.size());

                    // The loop counts i from currentCursor+1 to currentCursor+length, so i -
                    // currentCursor - 1 walks the array from 0; with 15 pages and 15 new items, i
                    // runs 16 to 30 and reads items 0 to 14.
                    int currentCursor = pages.size();
                    for (int i = currentCursor + 1; i <= currentCursor + pageArray.length(); i++) {
                        JSONObject pageObject = pageArray.getJSONObject(i - currentCursor - 1);
                        Page page = JsonParser.getPage(pageObject);
                        pages.add(page);
                    }

                    // changeDataSet resumes length measurement at the first new page.
                    changeDataSet(pages);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed();
                    magazinePageSelectorAdapter.pages.remove(magazinePageSelectorAdapter.pages.size() - 1);
                    magazinePageSelectorAdapter.notifyItemRemoved(magazinePageSelectorAdapter.pages.size());
                    magazinePageSelectorAdapter.setLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
                magazinePageSelectorAdapter.pages.remove(magazinePageSelectorAdapter.pages.size() - 1);
                magazinePageSelectorAdapter.notifyItemRemoved(magazinePageSelectorAdapter.pages.size());
                magazinePageSelectorAdapter.setLoaded();
            }
        });

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * A response may arrive after the activity has started finishing, and no dialog is shown in
     * that case.
     */
    private void showMinimumUploadPopUp(){
        if(isFinishing()){
            return;
        }

        MagazineMinimumUploadDialog magazineMinimumUploadPopUp = new MagazineMinimumUploadDialog(this);
        magazineMinimumUploadPopUp.show();
        // The window background is made transparent and its current attributes are copied so that
        // only the width is changed, to match the parent.
        magazineMinimumUploadPopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(magazineMinimumUploadPopUp.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        magazineMinimumUploadPopUp.getWindow().setAttributes(lp);
    }

    /**
     * Callers pass the pages field itself, so the assignment keeps the same list.
     */
    private void changeDataSet(final ArrayList<Page> pages){
        magazinePageSelectorThumbnailRecycler.setVisibility(View.VISIBLE);
        magazinePageSelectorProgress.setVisibility(View.INVISIBLE);
        magazinePageSelectorLoadFailedLayout.setVisibility(View.INVISIBLE);
        this.pages = pages;

        // An empty feed means the user has no pages to choose from, so the minimum-upload dialog
        // is shown.
        if(pages.size() < 1){
            showMinimumUploadPopUp();
        }

        // Finds the first position that has no length yet and starts the measuring chain there;
        // the break makes sure only one chain starts. With 15 lengths and 30 pages the chain
        // starts at 15; when all pages are measured nothing starts.
        for(int i = 0; i < pages.size(); i++){
            if(pageLengths.size() <= i){ //START THIS PROCESS TO SAVE LENGTH FIRST
                getPageLength(i);
                break;
            }
        }

        magazinePageSelectorAdapter.changeDataSet(pages);
        magazinePageSelectorAdapter.setLoaded();
    }

    /**
     * addSelectedPage has already written a text computed from pageLengths, which may still be
     * empty, so the text is rewritten using the duration passed with the magazine.
     */
    private void addMagazinePages(){
        for(int i = 0; i < passedMagazine.pages.size(); i++) {
            addSelectedPage(passedMagazine.pages.get(i));
        }

        String infoText = "";
        infoText += String.valueOf(selectedPages.size());
        if(selectedPages.size() == 1){
            infoText += " Page  \u00b7  ";
        }else{
            infoText += " Pages  \u00b7  ";
        }

        int duration = passedMagazineDuration;

        // The minutes part appears only for a minute or more; 125 seconds gives "2min 5sec", and
        // 40 gives "40sec".
        if(duration >= 60){
            infoText += duration / 60 + "min ";
        }

        infoText += duration % 60 + "sec";

        magazinePageSelectorInfoText.setText(infoText);
    }

    /**
     * Shows the tappable retry layout; setButtons makes a tap on it call getPages again.
     */
    private void loadFailed(){
        magazinePageSelectorLoadFailedLayout.setVisibility(View.VISIBLE);
        magazinePageSelectorThumbnailRecycler.setVisibility(View.INVISIBLE);
        magazinePageSelectorProgress.setVisibility(View.INVISIBLE);
    }

    // Measures page lengths one after another, starting at the given position
    private void getPageLength(final int position) {
        // The previous step's player is released before the next one is made, so at most one
        // measuring player exists at a time.
        if(durationPlayer !=  null) {
            durationPlayer.release();
            durationPlayer = null;
        }

        // End of the chain: the adapter gets the full length list, and in editing mode with no
        // passed duration the info text is rebuilt now that lengths exist.
        if(position >= pages.size()) {
            magazinePageSelectorAdapter.changeLengths(pageLengths);

            if(passedMagazine != null && passedMagazineDuration == 0) {
                updatePageInfoText();
            }

            return;
        }

        Page tempPage = pages.get(position);

        // A null entry, such as a load-more placeholder, ends the chain without pushing lengths to
        // the adapter.
        if(tempPage == null) {
            return;
        }

        // The processed video is used once it is ready; before that, the original upload is
        // measured.
        String videoPath = tempPage.is_ready ? tempPage.video : tempPage.original_video;

        try {
            durationPlayer = new MediaPlayer();
            durationPlayer.setDataSource(StringConverter.getCachedVideoUrl(getApplicationContext(), videoPath));
            durationPlayer.prepareAsync();
            durationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Milliseconds are truncated to whole seconds, so 65900 becomes 65. Each path
                    // (prepared, error, IOException) appends exactly one entry before moving on,
                    // which keeps pageLengths aligned with pages.
                    pageLengths.add(durationPlayer.getDuration() / 1000);
                    getPageLength(position + 1);
                }
            });
            durationPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    pageLengths.add(0);
                    getPageLength(position + 1);
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            pageLengths.add(0);
            getPageLength(position + 1);
        }
    }

    private void setRecycler(){
        // GRID_COUNT columns; the grid adapter receives the live pages and pageLengths lists.
        magazinePageSelectorRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), GRID_COUNT));
        magazinePageSelectorAdapter = new MagazinePageSelectorAdapter(this, pages, pageLengths, screenWidth, magazinePageSelectorRecycler);
        magazinePageSelectorRecycler.setAdapter(magazinePageSelectorAdapter);
        magazinePageSelectorAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // hasMore mirrors the last has_before, so no placeholder is added once the feed is
                // exhausted.
                if (!magazinePageSelectorAdapter.hasMore) {
                    return;
                }

                //Add progress item
                magazinePageSelectorAdapter.pages.add(null);
                int cursor = magazinePageSelectorAdapter.pages.size() - 1;
                magazinePageSelectorAdapter.notifyItemInserted(cursor);

                //get new items
                getMorePages();
            }
        });

        magazinePageSelectorSlidingLayout.setScrollableView(magazinePageSelectorRecycler); //WHO CALLS THIS IS SCROLLABLE

        // The strip starts from the live selectedPages list and the selected slot of the current
        // preview; long-press drags are begun through the ItemTouchHelper when the adapter reports
        // a drag start.
        magazinePageSelectorThumbnailAdapter = new MagazinePageSelectorThumbnailAdapter(this, selectedPages, getSelectedPagePosition());
        SimpleItemLongTouchHelperCallback callback = new SimpleItemLongTouchHelperCallback(magazinePageSelectorThumbnailAdapter);
        magazinePageSelectorThumbnailHelper =  new ItemTouchHelper(callback);
        magazinePageSelectorThumbnailHelper.attachToRecyclerView(magazinePageSelectorThumbnailRecycler);
        magazinePageSelectorThumbnailAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                magazinePageSelectorThumbnailHelper.startDrag(viewHolder);
            }
        });

        magazinePageSelectorThumbnailRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazinePageSelectorThumbnailRecycler.setAdapter(magazinePageSelectorThumbnailAdapter);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Page> getSelectedPages(){
        return selectedPages;
    }

    public int getCurrentVideoPosition(){
        return this.currentVideoPosition;
    }

    public int getMagazineDuration(){
        return this.magazineDuration;
    }

    /**
     * Returns 0 when the page is not in the grid or its length has not been measured yet.
     */
    public int getPageDuration(Page page) {
        int pageIndex = getPageIndex(page);
        if(pageIndex == -1 || pageIndex >= pages.size() || pageIndex >= pageLengths.size()){
            return 0;
        }
        return pageLengths.get(pageIndex);
    }

    /**
     * The first addition slides the info bar in. A clone is stored, and the same page can be added
     * more than once.
     */
    public void addSelectedPage(Page page){
        if(selectedPages.size() == 0){ //first addition
            showMagazineInfoLayout(true);
        }
        selectedPages.add(page.clone());

        magazinePageSelectorThumbnailAdapter.changeDataSet(selectedPages);
        updatePageInfoText();
    }

    /**
     * Matches by code, returning the first hit or -1.
     */
    private int getSelectedPageIndex(Page page){
        for(int i = 0; i < selectedPages.size(); i++){
            if(selectedPages.get(i).code.equals(page.code)){
                return i;
            }
        }
        return -1;
    }

    private int getPageIndex(Page page){
        for(int i = 0; i < pages.size(); i++){
            if(pages.get(i) != null && pages.get(i).code.equals(page.code)){
                return i;
            }
        }
        return -1;
    }

    /**
     * A page that is not selected is ignored; removing the last one hides the info bar.
     */
    public void removeSelectedPage(Page page){
        int index = getSelectedPageIndex(page);
        if(index == -1){
            return;
        }
        selectedPages.remove(index);
        if(selectedPages.size() == 0){ //last page is deleted
            showMagazineInfoLayout(false);
        }

        magazinePageSelectorThumbnailAdapter.changeDataSet(selectedPages);
        updatePageInfoText();
    }

    /**
     * The grid is refreshed too so that its selection marks clear, and the next button turns grey.
     */
    public void removeSelectedPages(){
        selectedPages.clear();
        magazinePageSelectorAdapter.notifyDataSetChanged();
        magazinePageSelectorThumbnailAdapter.changeDataSet(selectedPages);
        updatePageInfoText();
        showMagazineInfoLayout(false);
        activateNextBtn(false);
    }

    /**
     * Sums the lengths of selected pages that are in the grid and already measured; the rest count
     * as 0. Lengths 30 and 45 give "2 Pages · 1min 15sec" and set magazineDuration to 75.
     */
    private void updatePageInfoText(){
        String infoText = "";
        infoText += String.valueOf(selectedPages.size());
        if(selectedPages.size() == 1){
            infoText += " Page  \u00b7  ";
        }else{
            infoText += " Pages  \u00b7  ";
        }
        int duration = 0;
        for(int i = 0; i < selectedPages.size(); i++){
            int pageIndex = getPageIndex(selectedPages.get(i));
            if(pageIndex != -1 && pageIndex < pageLengths.size()) {
                duration += pageLengths.get(pageIndex);
            }
        }

        magazineDuration = duration;

        if(duration >= 60){
            infoText += duration / 60 + "min ";
        }

        infoText += duration % 60 + "sec";

        magazinePageSelectorInfoText.setText(infoText);
    }

    /**
     * -1 is ignored. releaseVideo resets currentVideoPosition, so the new position must be stored
     * after it.
     */
    public void playVideo(int position){
        if (position == -1) return;
        releaseVideo();

        currentVideoPosition = position;
        String videoPath = pages.get(position).is_ready ? pages.get(position).video : pages.get(position).original_video;

        try {
            player = new MediaPlayer();
            player.setDataSource(StringConverter.getCachedVideoUrl(getApplicationContext(), videoPath));
            // surface is null until the TextureView reports it available.
            player.setSurface(surface);
            player.prepareAsync();
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    VideoPlayerResource.updateTextureViewSize(player, magazinePageSelectorTexture);
                    mp.start();

                    // Stored in milliseconds for getProgress, and prepared is set so the progress
                    // poll starts reading the player.
                    videoDuration = player.getDuration();
                    prepared = true;

                    // Tells the strip which selected slot, if any, is now playing.
                    magazinePageSelectorThumbnailAdapter.changePosition(getSelectedPagePosition());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pauseVideo(){
        if(player != null && player.isPlaying()){
            player.pause();
        }
    }

    /**
     * A paused player is restarted; with no player but a remembered position, playback is rebuilt
     * from scratch.
     */
    public void resumeVideo(){
        if(player != null && !player.isPlaying()){
            player.start();
            return;
        }

        if(player == null && currentVideoPosition != -1){
            playVideo(currentVideoPosition);
        }
    }

    private void releaseVideo(){
        if(player != null) {
            // Clearing the position and prepared flag makes ProgressRunnable and getProgress stop
            // reading the released player.
            player.reset();
            player.release();
            player = null;
            currentVideoPosition = -1;
            prepared = false;
        }
    }

    public void updatePageSelectorAdapter(){
        magazinePageSelectorAdapter.notifyDataSetChanged();
    }

    /**
     * Changes only the color; the click handler still checks the page count.
     */
    public void activateNextBtn(boolean status){
        if(status){
            magazinePageSelectorNextBtn.setTextColor(getResources().getColor(R.color.colorAccent));
        }else{
            magazinePageSelectorNextBtn.setTextColor(getResources().getColor(R.color.magg_grey_300));
        }
    }

    /**
     * Bottom padding equal to the info bar height keeps the last grid rows from being hidden under
     * the bar.
     */
    public void showMagazineInfoLayout(boolean status){
        if(status){
            TransitionManager.beginDelayedTransition(magazinePageSelectorInfoLayout, new Slide(Gravity.BOTTOM).setDuration(150));
            magazinePageSelectorInfoLayout.setVisibility(View.VISIBLE);
            magazinePageSelectorRecycler.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_info_layout_height));
        }else{
            TransitionManager.beginDelayedTransition(magazinePageSelectorInfoLayout, new Slide(Gravity.BOTTOM).setDuration(150));
            magazinePageSelectorInfoLayout.setVisibility(View.GONE);
            magazinePageSelectorRecycler.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Set in playVideo's prepared callback and cleared in releaseVideo; getProgress returns 0
     * while false.
     */
    private boolean prepared = false;
    private int videoDuration = 0;
    /**
     * Set after the strip is reordered, so the next poll sends only the new slot before progress
     * updates resume.
     */
    private boolean hasSwitched = false;

    /**
     * Reschedules itself every 10 ms whatever happens, so onDestroy must remove it. Updates are
     * skipped while nothing plays or while a thumbnail is being dragged.
     */
    private Runnable ProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentVideoPosition != -1 && magazinePageSelectorThumbnailAdapter != null && !magazinePageSelectorThumbnailAdapter.isDragging) {
                if(hasSwitched) {
                    magazinePageSelectorThumbnailAdapter.updatePosition(getSelectedPagePosition());
                    hasSwitched = false;
                } else {
                    magazinePageSelectorThumbnailAdapter.updatePosition(getSelectedPagePosition(), getProgress());
                }
            }
            handler.postDelayed(this, 10L);
        }
    };

    /**
     * Sizes a 3:4 preview. On 1080x1920, 1080*4/3 = 1440 does not exceed 1920, so the preview is
     * 1080 tall and the panel gets what is left below it; on 1080x1350, 1440 > 1350, so the panel
     * takes its minimum height and the preview fills the rest.
     */
    private void setLayout(){
        screenWidth = ScreenInfo.getScreenWidth(this);
        screenHeight = ScreenInfo.getScreenHeight(this);
        statusBarHeight = ScreenInfo.getStatusBarHeight(getApplicationContext());

        int layoutTextureHeight;

        if(screenWidth * (4 / 3f) > screenHeight) {
            layoutTextureHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height)
                    - getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_bottom_minimum_layout);
            magazinePageSelectorSlidingLayout.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_bottom_minimum_layout));
        } else {
            layoutTextureHeight = screenWidth;

            int slidingLayoutSize
                    = screenHeight
                    - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - layoutTextureHeight;

            magazinePageSelectorSlidingLayout.setPanelHeight(slidingLayoutSize);
        }

        magazinePageSelectorTextureLayout.getLayoutParams().height = layoutTextureHeight;
        // Width is three quarters of the height, so a 1080 px tall preview is 810 px wide.
        magazinePageSelectorTexture.getLayoutParams().width = (int) (layoutTextureHeight / (4 / 3f));

        handler = new Handler();
        handler.postDelayed(ProgressRunnable, 10L);
    }

    /**
     * The slot in selectedPages of the previewed page, matched by code; -1 when nothing plays or
     * the page is not selected.
     */
    private int getSelectedPagePosition(){
        if(currentVideoPosition == -1) return -1;
        for(int i = 0; i < selectedPages.size(); i++){
            if(pages.get(currentVideoPosition).code.equals(selectedPages.get(i).code)){
                return i;
            }
        }
        return -1;
    }

    public int getPagePosition(Page page){
        for(int i = 0; i < pages.size(); i++){
            if(pages.get(i) != null && pages.get(i).code.equals(page.code)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes over the reordered list from the strip. The button is only ever activated here, never
     * greyed out, so the click handler's count check is still needed.
     */
    public void updateSwitchedSelectedPages(ArrayList<Page> switchedPages){
        selectedPages = switchedPages;
        magazinePageSelectorAdapter.updateSwitchedSelectedPages();

        if(selectedPages.size() >= MagazinePageSelectorActivity.MIN_PAGE_COUNT){
            activateNextBtn(true);
        }

        hasSwitched = true;
    }

    /**
     * Scales the playback position to the progress bar's maximum; with a maximum of 1000, 2500 ms
     * into a 10000 ms video gives 250.
     */
    private int getProgress() {
        if(!prepared || videoDuration == 0) return 0;
        return (int) (getResources().getInteger(R.integer.progress_bar_max) * ((float) player.getCurrentPosition() / videoDuration));
    }

    private void setTexture(){
        magazinePageSelectorTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // The preview player draws onto this surface; playVideo uses whatever surface
                // exists when it is called.
                surface =  new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true tells the TextureView to release the SurfaceTexture itself once
                // the surface has been handed off.
                VideoPlayerResource.releaseSurface(player, surface);
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    private void setButtons(){
        magazinePageSelectorBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        magazinePageSelectorNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fewer than MIN_PAGE_COUNT selected pages shows a toast and does nothing else.
                if(getSelectedPages().size() < MIN_PAGE_COUNT){
                    PhoneController.makeToast(MagazinePageSelectorActivity.this, getString(R.string.select_pages_minimum), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(mode == CREATING_MODE) {
                    goMagazineCoverSelectorActivity();
                } else if(mode == EDITING_MODE) {
                    editMagazine();
                }

                // The button is dimmed after leaving or saving, and onResume restores it.
                magazinePageSelectorNextBtn.setAlpha(0.3f);
            }
        });

        magazinePageSelectorLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads from the first page.
                magazinePageSelectorLoadFailedLayout.setVisibility(View.INVISIBLE);
                getPages();
            }
        });
    }

    private void goMagazineCoverSelectorActivity() {
        Intent intent = new Intent(getApplicationContext(), MagazineCoverSelectorActivity.class);
        // These literal keys are read by the cover selector; the duration is in seconds.
        intent.putExtra("magg pages tag", selectedPages);
        intent.putExtra("magg pages duration tag", magazineDuration);
        startActivity(intent);
    }

    /**
     * Sends {"id": magazine id, "feed_ids": [...]} with the ids in the current strip order, which
     * sets the magazine's pages and their order.
     */
    private void editMagazine() {
        final JSONObject finalMagazineJsonObject = new JSONObject();
        JSONArray feedIdsJsonArray = new JSONArray();
        final String url = "https://backend.example/api/magazine";

        for(int i = 0; i < selectedPages.size(); i++) {
            feedIdsJsonArray.put(selectedPages.get(i).id);
        }

        try {
            finalMagazineJsonObject.put("id", passedMagazine.id);
            finalMagazineJsonObject.put("feed_ids", feedIdsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final String requestBody = finalMagazineJsonObject.toString();

        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("magg_logging_tag", "Edit done!");
                Log.d("magg_logging_tag", response);

                try {
                    JSONObject pagesResponse = new JSONObject(response);

                    boolean status = false;

                    // status defaults to false, so a response without it is treated as not
                    // successful.
                    if(pagesResponse.has("status") && !pagesResponse.isNull("status")){
                        status = pagesResponse.getBoolean("status");
                    }

                    if (pagesResponse.has("data") && !pagesResponse.isNull("data") && status) {
                        Magazine magazine = JsonParser.getMagazine(pagesResponse.getJSONObject("data"));

                        // Flags the profile for a refresh, then returns the updated magazine to
                        // the caller.
                        InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();
                        finishWithChanges(magazine);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Returns RESULT_OK with the server's magazine under MAGAZINE_TAG and closes the screen.
     */
    private void finishWithChanges(Magazine magazine){
        Intent intent = new Intent();
        intent.putExtra(MAGAZINE_TAG, magazine);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void hideActionBar(){
        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
    }

    public void collapseSlidingLayout(){
        magazinePageSelectorSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Back works in steps: it first collapses an expanded panel, then clears any selection, and
     * only then leaves.
     */
    @Override
    public void onBackPressed() {
        if (magazinePageSelectorSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            collapseSlidingLayout();
            return;
        }

        if(getSelectedPages().size() > 0){
            removeSelectedPages();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();

        MaGg.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
        magazinePageSelectorNextBtn.setAlpha(1);

        MaGg.activityResumed();
    }

    @Override
    protected void onDestroy() {
        // Releases both players and stops the poll; once durationPlayer is released, the measuring
        // chain makes no further calls.
        super.onDestroy();
        releaseVideo();
        handler.removeCallbacks(ProgressRunnable);
        if(durationPlayer != null) {
            durationPlayer.release();
            durationPlayer = null;
        }
    }

    /**
     * Request code shared with screens that open this activity for editing.
     */
    public static final int MAGAZINE_EDITING_REQUEST_CODE = 99;

    public static final int GRID_COUNT = 3; //pageSelectorRecycler

    /**
     * Fewest selected pages the next button accepts.
     */
    public static final int MIN_PAGE_COUNT = 3; //magazine
    public static final int MAX_PAGE_COUNT = 20; //magazine
    public static final int MAX_DURATION = 180; //magazine
}
