/*
 * Builds an editable page whose height is four thirds of the width given to newInstance, filling
 * it with media holders and text holders from a serialized Layout, while the hosting
 * CustomPageEditorActivity (every activity cast assumes that type) drives music, volume,
 * background colour and text editing. Media holders live in customContents and text holders in
 * customTexts, and selection, playback and export all walk these lists. createPageVideo starts an
 * asynchronous chain: an optional music download with Ion, an optional FFmpeg audio mix, then
 * extractMedia walks customContents by index. For each video it resizes with GPUMp4Composer and
 * crops with FFmpeg, and for each image it renders a PNG. Each step calls the next from its
 * completion callback, and the last step sends every produced path, the per-holder
 * VideoResizingInfo list and the temp-file list to the CustomPageBuilder service.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomMediaSelectActivity;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Music;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.callerix.magg.object.VideoResizingInfo;
import com.callerix.magg.video.CustomPageBuilder;
import com.callerix.magg.view.CustomizedRelativeLayout;
import com.callerix.magg.view.CustomizedTextLayout;
import com.callerix.magg.view.CustomizedTextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import lombok.SneakyThrows;

public class CustomPageFragment extends Fragment {

    /**
     * Bundle key for the page width in pixels, read back in onCreate.
     */
    public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";

    /**
     * Bundle key for the serialized Layout that supplies the initial media slots, texts and
     * background colour.
     */
    public static final String LAYOUT_TAG = "magg layout tag";

    private View view;

    private RelativeLayout customPageLayout;

    private ImageView customPageBackground;

    /**
     * Media holders and text holders sit in separate containers, and only the text container is
     * rendered into the overlay image during export.
     */
    private RelativeLayout customPageVideoLayout;
    private RelativeLayout customPageTextLayout;

    /**
     * Page size in pixels. Height is derived from width in onCreate, so both stay zero until the
     * arguments are read.
     */
    private int fragmentWidth;
    private int fragmentHeight;

    private Layout layout;

    /**
     * Media holders in page order. During export, index i here matches index i of
     * mediaResizingInfos and extractedMediaFilePaths, and setVolume addresses entries 0 to 2 by
     * position.
     */
    private ArrayList<CustomizedRelativeLayout> customContents = new ArrayList<>();

    private ArrayList<CustomizedTextLayout> customTexts = new ArrayList<>();

    private String musicFilePath;

    /**
     * Audio handed to the builder service: either the mixed FFmpeg output or, when only music is
     * audible, the downloaded music file itself.
     */
    private String extractedAudioPath;

    /**
     * Filled in customContents order by extractMedia, with one path per holder that had a file.
     */
    private ArrayList<String> extractedMediaFilePaths = new ArrayList<>();

    private MediaPlayer musicPlayer;

    /**
     * Music slider value. It is set to progress_bar_max when playback starts, and while it is zero
     * hasMusic() reports no audible music.
     */
    public int musicVolume = 0;

    private ArrayList<VideoResizingInfo> mediaResizingInfos = new ArrayList<>();

    /**
     * Current background colour. It stays Integer.MIN_VALUE until the layout colour or
     * loadBackground(int) sets it.
     */
    public int color = Integer.MIN_VALUE;

    /**
     * True only between a prepared music player and releaseMusic.
     */
    private boolean hasMusic = false;

    /**
     * Every temporary file created during export, passed to the service under the cached file
     * paths key.
     */
    private ArrayList<String> cacheFiles = new ArrayList<>();

    /**
     * Request code matched in onActivityResult for the media picker.
     */
    public final static int MEDIA_SELECT_REQUEST_CODE = 21;

    public CustomPageFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the layout and width in the arguments bundle so onCreate can read them, including
     * after the system recreates the fragment.
     */
    public static CustomPageFragment newInstance(Layout layout, int width) {

        CustomPageFragment fragment = new CustomPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(LAYOUT_TAG, layout);
        args.putInt(FRAGMENT_WIDTH_TAG, width);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, layout stays null and the page has zero size.
        if (getArguments() != null) {
            layout = (Layout) getArguments().getSerializable(LAYOUT_TAG);
            fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG);
            // Fixes a 3:4 page: a width of 1080 gives a height of 1440.
            fragmentHeight = (int) (fragmentWidth * 1.3333333333333333f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_custom_page, container, false);
        customPageLayout = (RelativeLayout) view.findViewById(R.id.customPageLayout);
        customPageBackground = (ImageView) view.findViewById(R.id.customPageBackground);
        customPageVideoLayout = (RelativeLayout) view.findViewById(R.id.customPageVideoLayout);
        customPageTextLayout = (RelativeLayout) view.findViewById(R.id.customPageTextLayout);

        // The four container views must be looked up before setLayout, because texts, the
        // background and media all attach to them.
        setLayout();

        return view;
    }

    /**
     * Text holders go on first, then the background colour and its click handler, then the media
     * holders.
     */
    private void setLayout() {
        addTexts();
        loadBackground();
        loadMedias();
    }

    private void loadMedias() {

        // Each Layout video slot becomes an empty holder sized by fractions of the page. With
        // fragmentWidth 1080 and video.w 0.5 the holder is 540 px wide. An x or y of -1 centres
        // the holder on that axis instead of using a margin.
        for (int i = 0; i < layout.content.videos.size(); i++) {
            CustomizedRelativeLayout newVideoHolder = new CustomizedRelativeLayout(getActivity(), this, getContext(), fragmentWidth, fragmentHeight);
            Video video = layout.content.videos.get(i);
            int width = (int) (fragmentWidth * video.w);
            int height = (int) (fragmentHeight * video.h);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            if (video.x == -1) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                params.leftMargin = (int) (video.x * fragmentWidth);
            }
            if (video.y == -1) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                params.topMargin = (int) (video.y * fragmentHeight);
            }
            // Large negative right and bottom margins let a holder whose left or top margin pushes
            // it past the page edge keep its full size instead of being squeezed by
            // RelativeLayout.
            params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
            params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
            newVideoHolder.setLayoutParams(params);

            customPageVideoLayout.addView(newVideoHolder);
            customContents.add(newVideoHolder);
        }

        // Lets the activity rebuild its volume controls now that the holder count is known.
        updateSoundSeekbar();
    }

    /**
     * Clears the selection on existing holders before a holder for the picked file is added.
     */
    public void loadMedia(String filePath) {
        unselectAllContents();
        loadMediaHolder(filePath);
    }

    @SneakyThrows
    public void loadMediaHolder(String filePath) {
        CustomizedRelativeLayout newVideoHolder = new CustomizedRelativeLayout(getActivity(), this, getContext(), fragmentWidth, fragmentHeight);

        int videoWidth;
        int videoHeight;
        int videoOrientation = 0;

        // Videos report size and rotation through MediaMetadataRetriever. Images are measured with
        // inJustDecodeBounds, so only the bounds are decoded, and their rotation comes from the
        // EXIF orientation tag.
        if (VideoPlayerResource.isVideoFile(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File videoFile = new File(filePath);

            retriever.setDataSource(getContext(), Uri.fromFile(videoFile));
            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // Missing or unparsable rotation metadata leaves the orientation at 0.
            try {
                videoOrientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A video stored as 1920x1080 with rotation 90 plays as 1080x1920, so width and height
            // swap to match what is shown.
            if (videoOrientation == 90 || videoOrientation == 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }

            retriever.release();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            videoWidth = options.outWidth;
            videoHeight = options.outHeight;

            try {
                File file = new File(filePath);
                ExifInterface ei = new ExifInterface(file.getAbsolutePath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only pure rotations are mapped. Flipped or transposed EXIF values fall to the
                // default and count as 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        videoOrientation = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        videoOrientation = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        videoOrientation = 270;
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        videoOrientation = 0;
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (videoOrientation == 90 || videoOrientation == 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }
        }

        int newWidth;
        int newHeight;

        // Starts from a square of half the page width and stretches the longer side. Example: a
        // 1080x1440 page and a 1920x1080 video give ratio 1.777…, width 960 and height 540, so
        // leftMargin is 540 - 480 = 60 and topMargin is 720 - 270 = 450.
        newWidth = fragmentWidth / 2;
        newHeight = fragmentWidth / 2;

        if (videoWidth > videoHeight) {
            float ratio = (float)videoWidth / videoHeight;
            newWidth = (int) (newHeight * ratio);
        } else {
            float ratio = (float)videoHeight / videoWidth;
            newHeight = (int) (newWidth * ratio);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
        params.leftMargin = (fragmentWidth / 2 - newWidth / 2);
        params.topMargin = fragmentHeight / 2 - newHeight / 2;

        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        newVideoHolder.setLayoutParams(params);

        customPageVideoLayout.addView(newVideoHolder);
        customContents.add(newVideoHolder);

        // The file is loaded only after the holder is attached and registered in customContents.
        newVideoHolder.loadMedia(filePath);
    }

    private void updateSoundSeekbar() {
        ((CustomPageEditorActivity) getActivity()).updateMusicController();
    }

    /**
     * The background colour comes from the layout's RGB components, formatted by StringConverter
     * and parsed by Color.parseColor. Without a layout colour the view keeps its inflated
     * background and color stays Integer.MIN_VALUE.
     */
    private void loadBackground() {
        if (getContext() != null) {

            if (layout.content.background_color != null) {
                color = Color.parseColor(StringConverter.RGBString(layout.content.background_color.red, layout.content.background_color.green, layout.content.background_color.blue));

                customPageBackground.setBackgroundColor(color);
            }
        }
        // A tap on the background first clears any selection. Only a tap with nothing selected
        // opens the activity's colour panel.
        customPageBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Change Background Color
                if (hasSelectedContent()) {
                    unselectAllContents();
                } else {
                    if (getActivity() != null) {
                        ((CustomPageEditorActivity) getActivity()).showBackgroundColorLayout();
                    }
                }
            }
        });
    }

    /**
     * Stores and applies a colour chosen in the activity, then calls notifyBackgroundColorChanged
     * on it when attached.
     */
    public void loadBackground(int color) {
        this.color = color;
        customPageBackground.setBackgroundColor(color);
        if (getActivity() != null) {
            ((CustomPageEditorActivity) getActivity()).notifyBackgroundColorChanged();
        }
    }

    public int getCurrentBackgroundColor() {
        return color;
    }

    /**
     * Rebuilds the text layer from the layout, clearing existing holders first so a repeated call
     * does not duplicate texts. A null layout or content leaves the layer empty.
     */
    private void addTexts() {
        clearTexts();
        if (layout != null && layout.content != null) {
            for (int i = 0; i < layout.content.texts.size(); i++) {
                Text text = layout.content.texts.get(i);
                addText(text);
            }
        }
    }

    /**
     * Text holders take their width as a fraction of the page and wrap their content height. With
     * fragmentWidth 1080, text.w 0.8 and text.x 0.1, the holder is 864 px wide with leftMargin
     * 108.
     */
    public void addText(Text text) {
        CustomizedTextLayout newVideoHolder = new CustomizedTextLayout(getActivity(), this, getContext(), text);
        int width = (int) (fragmentWidth * text.w);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (text.x == -1) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.topMargin = (int) (text.y * fragmentHeight);
        }
        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        newVideoHolder.setLayoutParams(params);

        customPageTextLayout.addView(newVideoHolder);
        customTexts.add(newVideoHolder);
    }

    /**
     * Falls back to a fixed string when detached, because otherwise the activity supplies the
     * text.
     */
    public String getRandomText(String defaultText) {
        if (getActivity() != null)
            return ((CustomPageEditorActivity) getActivity()).getRandomText(defaultText);
        else
            return "MaGg";
    }

    /**
     * Adds an empty text holder at the activity's default edit width, centred horizontally with
     * its top at 40% of the page height. It then opens the holder for editing and leaves it as the
     * only selected item. Example: a 1080x1440 page and a default width of 600 give leftMargin 240
     * and topMargin 576.
     */
    public void addText() {
        if (getActivity() == null)
            return;

        CustomizedTextLayout textHolder = new CustomizedTextLayout(getActivity(), this, getContext(), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(((CustomPageEditorActivity) getActivity()).getEditTextDefaultWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (fragmentWidth - ((CustomPageEditorActivity) getActivity()).getEditTextDefaultWidth()) / 2;
        params.topMargin = (int)(fragmentHeight * 0.4f);
        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        textHolder.setLayoutParams(params);
        customPageTextLayout.addView(textHolder);
        customTexts.add(textHolder);

        if (getActivity() != null) {
            ((CustomPageEditorActivity) getActivity()).editText(textHolder);
        }

        unselectAllContents();
        textHolder.selectLayout(true);
    }

    /**
     * Uses the same placement, editing and selection as addText(), but builds the holder with the
     * extra true flag and centred gravity.
     */
    public void addDateText() {
        if (getActivity() == null)
            return;

        CustomizedTextLayout textHolder = new CustomizedTextLayout(getActivity(), this, getContext(), null, true);
        textHolder.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(((CustomPageEditorActivity) getActivity()).getEditTextDefaultWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (fragmentWidth - ((CustomPageEditorActivity) getActivity()).getEditTextDefaultWidth()) / 2;
        params.topMargin = (int)(fragmentHeight * 0.4f);
        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        textHolder.setLayoutParams(params);
        customPageTextLayout.addView(textHolder);
        customTexts.add(textHolder);
        if (getActivity() != null) {
            ((CustomPageEditorActivity) getActivity()).editText(textHolder);
        }

        unselectAllContents();
        textHolder.selectLayout(true);
    }

    /**
     * Removes the holder from both the view tree and the list, so selection checks and export no
     * longer see it.
     */
    public void removeText(CustomizedTextLayout text) {
        customPageTextLayout.removeView(text);
        customTexts.remove(text);
    }

    private void clearTexts() {
        customPageTextLayout.removeAllViews();
        customTexts.clear();
    }

    /**
     * Removes a media holder from both the view and the list. During export, checkLayoutHasMedias
     * uses this to drop holders that have no file.
     */
    public void removeContent(CustomizedRelativeLayout content) {
        customPageVideoLayout.removeView(content);
        customContents.remove(content);
    }

    /**
     * Scans media holders first, then text holders, and stops at the first selected one.
     */
    public boolean hasSelectedContent() {
        for (int i = 0; i < customContents.size(); i++) {

            if (customContents.get(i).isSelected) {
                return true;
            }
        }

        for (int i = 0; i < customTexts.size(); i++) {

            if (customTexts.get(i).isSelected) {
                return true;
            }
        }

        return false;
    }

    public void unselectAllContents() {
        for (int i = 0; i < customContents.size(); i++) {

            customContents.get(i).selectLayout(false);
        }

        for (int i = 0; i < customTexts.size(); i++) {

            customTexts.get(i).selectLayout(false);
        }
    }

    /**
     * Only holders flagged as video get thumbnail calls; image holders are skipped.
     */
    public void showThumbnails() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout content = customContents.get(i);
            if (content.isVideo) {
                content.showThumbnail();
            }
        }
    }

    public void hideThumbnails() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout content = customContents.get(i);
            if (content.isVideo) {
                content.hideThumbnail();
            }
        }
    }

    /**
     * Replaces any current player with a new looping one for music.url. Preparation is
     * asynchronous, so hasMusic and musicVolume change only in onPrepared.
     */
    public void playMusic(Music music) {
        /*
         * reset the media player
         */
        releaseMusic();
        try {
            musicPlayer = new MediaPlayer();
            musicPlayer.setDataSource(music.url);
            musicPlayer.prepareAsync();
            musicPlayer.setLooping(true);
            musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // releaseMusic can null the field before preparation finishes, and in that
                    // case playback is not started.
                    if (musicPlayer == null) {
                        return;
                    }
                    mp.seekTo(0);
                    mp.start();
                    // Starting playback sets the slider value to full, which makes hasMusic() true
                    // for export.
                    musicVolume = getResources().getInteger(R.integer.progress_bar_max);
                    hasMusic = true;
                }
            });
            musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false reports the error to MediaPlayer as unhandled.
                    return false;
                }
            });
        } catch (IOException e) {
            // A data source failure is only logged. prepareAsync is never reached, so hasMusic
            // stays false.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no player or it is not playing.
     */
    private void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    private void resumeMusic() {
        if (musicPlayer != null && !musicPlayer.isPlaying()) {
            musicPlayer.start(); // start playing
        }
    }

    /**
     * Resets, then releases, then nulls the field, so later guards and onPrepared see no player,
     * and hasMusic drops to false along with it.
     */
    public void releaseMusic() {
        if (musicPlayer != null) {
            musicPlayer.reset();
            musicPlayer.release();
            musicPlayer = null;
            hasMusic = false;
        }
    }

    private void playVideo() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout customContent = customContents.get(i);
            customContent.playVideo();
        }
    }

    /**
     * Calls pauseVideo on every holder, whether it holds a video or an image.
     */
    public void pauseVideo() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout customContent = customContents.get(i);
            customContent.pauseVideo();
        }
    }

    private void resumeVideo() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout customContent = customContents.get(i);
            customContent.resumeVideo();
        }
    }

    /**
     * Releases every holder's player, then releases the music player when playback had started.
     */
    public void releaseVideo() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout customContent = customContents.get(i);
            customContent.releaseVideo();
        }

        if (hasMusic) {
            releaseMusic();
        }
    }

    /**
     * Maps the slider position to MediaPlayer's 0..1 gain: half of progress_bar_max gives 0.5 on
     * both channels. Without a player the call is ignored and musicVolume is left unchanged.
     */
    public void setMusicVolume(int volume) {
        final float musicControlValue = (float) volume / getResources().getInteger(R.integer.progress_bar_max);

        if (musicPlayer != null) {
            musicVolume = volume;
            musicPlayer.setVolume(musicControlValue, musicControlValue);
        }
    }

    /**
     *
     * Upload Video Implementation
     */

    private boolean hasAudio() {

        // Export has audio when music is audible or any holder contributes sound.
        if (hasMusic()) {
            return true;
        } else {
            return hasMediaAudio();
        }
    }

    /**
     * Music counts only after the player reached onPrepared and while the slider is above zero.
     */
    private boolean hasMusic() {
        return hasMusic && musicVolume != 0;
    }

    /**
     * A holder contributes sound when its file has an audio track, it is a video and its stored
     * volume is positive.
     */
    private boolean hasMediaAudio() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout content = customContents.get(i);
            String filePath = content.filePath;

            if (VideoPlayerResource.hasAudio(filePath) && content.isVideo && content.videoVolume > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The export chain reports steps 0 for the music download, 14 for audio mixing, 28 per media
     * item and 42 before the service starts.
     */
    private void showUploadProcess(String text, int step) {
        if (getActivity() != null) {
            ((CustomPageEditorActivity) getActivity()).showUploadProcess(text, step);
        }
    }

    /**
     * Downloads the selected music to a cache file. It then either mixes it with audible video
     * sound or uses the downloaded file directly as the final audio, and continues to media
     * extraction.
     */
    private void downloadMusic() {

        if (getContext() == null) {
            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
            return;
        }

        if (getActivity() == null) {
            Toast.makeText(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
            return;
        }

        showUploadProcess(getString(R.string.uploading), 0);
        musicFilePath = VideoPlayerResource.getCacheMusicPath(getContext());
        cacheFiles.add(musicFilePath);

        Music musicInfo = ((CustomPageEditorActivity) getActivity()).getSelectedMusic();
        // Spaces are percent-encoded; all other characters of the URL pass through unchanged.
        String urlString = musicInfo.url.replace(" ", "%20");
        Ion.with(getContext())
                .load(urlString)
                .write(new File(musicFilePath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {

                        // A failed download is only logged, and the export chain does not continue
                        // past this point.
                        if (e != null) {
                            Log.i("magg_logging_tag", "Music download failed: " + e.getLocalizedMessage());
                            return;
                        }

                        // Mixing runs whenever some video sound is audible; music alone skips
                        // FFmpeg.
                        if (!hasMusic() || hasMediaAudio()) {
                            extractAudio();
                        } else {
                            extractedAudioPath = musicFilePath;
                            extractMedias();
                        }
                    }
                });
    }

    /**
     * Scales a slider value to a fraction of progress_bar_max.
     */
    private float convertVolume(float input) {
        return input / getResources().getInteger(R.integer.progress_bar_max);
    }

    /**
     * Builds one FFmpeg command that takes the audible music as input 0 and each audible video's
     * audio as a following input. It scales each input's volume, mixes everything with amix into
     * extractedAudioPath, and on success continues with extractMedias.
     */
    private void extractAudio() {
        showUploadProcess(getString(R.string.uploading), 14);

        ArrayList<CustomizedRelativeLayout> audioMixingElements = new ArrayList<>();

        ArrayList<String> commands = new ArrayList<>();

        int audioIndex = 0;

        boolean hasMusic = hasMusic();

        // audioIndex counts the -i inputs. It is both the amix input count and the multiplier
        // applied to every volume.
        if (hasMusic) {
            commands.add("-i");
            commands.add(StringConverter.wrapFilePath(musicFilePath));

            audioIndex ++;
        }

        /**
         * Add the audio of every video with audible sound as a mixing input
         */
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout content = customContents.get(i);
            String path = content.filePath;

            // Uses the same audibility test as hasMediaAudio plus a video-file check. Skipped
            // holders add no input, so audioMixingElements lines up with the video inputs in
            // order.
            if (!VideoPlayerResource.isVideoFile(path) || !VideoPlayerResource.hasAudio(path) || content.videoVolume <= 0)
                continue;

            commands.add("-i");
            commands.add(StringConverter.wrapFilePath(path));
            audioMixingElements.add(content);
            audioIndex ++;
        }

        extractedAudioPath = VideoPlayerResource.getCacheAudioPath(getContext());
        cacheFiles.add(extractedAudioPath);

        String audioMixingFilter = "";

        if (hasMusic()) {

            // Multiplying by the input count offsets amix dividing each input by the number of
            // inputs. With music at full slider and two audible videos, audioIndex is 3 and the
            // music gain is 1.0 * 3 = 3.0.
            float firstAudioConvertedVolume = convertVolume(musicVolume) * audioIndex;
            audioMixingFilter += "[0:a]volume=" + firstAudioConvertedVolume + "[int0];";

            // Finds the last mixing element with a positive fileDuration and moves it into the
            // first video slot, which is input 1.
            int selectedWithDuration = 0;

            for (int i = 0; i < audioMixingElements.size(); i++) {

                if (audioMixingElements.get(i).fileDuration > 0) {
                    selectedWithDuration = i;
                }
            }

            if (selectedWithDuration != 0) {
                Collections.swap(audioMixingElements, selectedWithDuration, 0);
                // Keeps the -i inputs in the same order as audioMixingElements. Input paths sit at
                // 3 + 2 * i, after the music input.
                Collections.swap(commands, 3 + 2 * selectedWithDuration, 3);
            }

            for (int i = 0; i < audioMixingElements.size(); i++) {

                float converted = audioMixingElements.get(i).getVideoVolume() * audioIndex;

                audioMixingFilter += "[" + (i + 1) + ":a]volume=" + converted + "[int" + (i + 1) + "];";
            }

            // Example with music and two videos:
            // [0:a]volume=a[int0];[1:a]volume=b[int1];[2:a]volume=c[int2];[int0][int1][int2]amix=inputs=3:duration=first[out].
            // Here duration=first makes the output last as long as the music input.
            for (int i = 0; i < audioIndex; i++) {

                audioMixingFilter += "[int" + i + "]";
            }

            audioMixingFilter += "amix=inputs=" + audioIndex + ":duration=first[out]";

        } else {
            // Without music, inputs start at 0 and duration=longest keeps the mix as long as the
            // longest video audio.
            for (int i = 0; i < audioMixingElements.size(); i++) {

                float converted = audioMixingElements.get(i).getVideoVolume() * audioIndex;

                audioMixingFilter += "[" + i + ":a]volume=" + converted + "[int" + i + "];";
            }

            for (int i = 0; i < audioMixingElements.size(); i++) {

                audioMixingFilter += "[int" + i + "]";
            }

            audioMixingFilter += "amix=inputs=" + audioIndex + ":duration=longest[out]";
        }

        // The mixed [out] stream is the only mapped output, and -y overwrites the cache path if a
        // file already exists there.
        commands.add("-filter_complex");
        commands.add(audioMixingFilter);

        commands.add("-map");
        commands.add("[out]");

        commands.add("-c:v");
        commands.add("copy");

        commands.add("-y");

        //비트레이트 설정
        commands.add("-vb");
        commands.add("5M");

        commands.add(extractedAudioPath);

        // The arguments are joined with spaces into one string for FFmpeg.executeAsync, so paths
        // depend on StringConverter.wrapFilePath to stay intact.
        String commandText = "";

        for (int i = 0; i < commands.size(); i++) {
            commandText += commands.get(i) + " ";
        }

        Log.d("magg_logging_tag", "ffmpeg: " + commandText);

        // Only a success code advances to extractMedias. Cancel or failure only logs, and the
        // export goes no further.
        FFmpeg.executeAsync(commandText, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    extractMedias();
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                }
            }
        });

        {
            // Registers a global statistics callback after launching the command; it only logs
            // frame numbers and times.
            Config.enableStatisticsCallback(new StatisticsCallback() {
                public void apply(Statistics newStatistics) {
                    Log.d("magg_logging_tag", String.format("frame: %d, time: %d",
                            newStatistics.getVideoFrameNumber(),
                            newStatistics.getTime()));
                }
            });
        }
    }

    /**
     * Entry point for export. Music sends the flow through the download, which then decides
     * whether to mix. Video sound alone goes straight to mixing, and silence skips to media
     * extraction with extractedAudioPath left unset.
     */
    public void createPageVideo() {
        unselectAllContents();

        if (hasAudio()) {
            if (hasMusic()) {
                downloadMusic();
            } else {
                extractAudio();
            }

        } else {
            extractMedias();
        }
    }

    private void extractMedias() {
        // drop empty holders first so resizing infos stay aligned with customContents
        checkLayoutHasMedias();
        extractedMediaFilePaths.clear();
        getMediaResizingInfos();
        extractMedia(0);
    }

    /**
     * Recomputes one VideoResizingInfo per holder, in customContents order.
     */
    public void getMediaResizingInfos() {
        mediaResizingInfos.clear();
        for (int i = 0; i < customContents.size(); i++) {
            mediaResizingInfos.add(getMediaResizingInfo(i));
        }
    }

    /**
     * Converts a holder's on-screen geometry into export pixels. For video holders, w, h, x and y
     * give the region of the source visible through the holder, in source pixels. For every
     * holder, pageX, pageY, finalW and finalH place it on a 720x960 output page, the same size as
     * the background and overlay images.
     */
    public VideoResizingInfo getMediaResizingInfo(int index) {

        VideoResizingInfo result = new VideoResizingInfo();

        CustomizedRelativeLayout customContent = customContents.get(index);

        RelativeLayout.LayoutParams customContentSettings = (RelativeLayout.LayoutParams)customContent.getLayoutParams();

        /**
         * 반드시 텍스처뷰 크기와 실제 비디오 크기만 먼저 체크해서 잘라내야 한다.
         */

        if (customContent.isVideo) {

            CustomizedTextureView textureView = customContent.getTextureView();

            int textureViewResizeWidth = customContentSettings.width;
            int textureViewResizeHeight = customContentSettings.height;

            int textureVideoWidth = textureView.getLayoutParams().width;
            int textureVideoHeight = textureView.getLayoutParams().height;

            // resizeRatio converts texture-view pixels to source pixels: a 1920-wide file in a
            // 960-wide texture view gives 2.
            float resizeRatio = (float) customContent.fileWidth / textureVideoWidth;

            float textureViewScaleDiff = textureView.getScalediff();

            // The holder size is divided by the texture view's getScalediff factor and then
            // converted to source pixels. A 480 px holder at factor 1 with ratio 2 yields 960.
            result.w = (int) (textureViewResizeWidth * resizeRatio / textureViewScaleDiff);
            result.h = (int) (textureViewResizeHeight * resizeRatio / textureViewScaleDiff);

            // Sizes are made even, as video encoders commonly require, without exceeding the
            // source. A width of 961 becomes 962. A result above the source width is clamped to
            // that width and lowered by one if odd, so 1921 against a 1919 source ends at 1918.
            if (result.w % 2 != 0) {
                result.w++;
            }
            if (result.w > customContent.fileWidth) {
                result.w = customContent.fileWidth;
                if (result.w % 2 != 0) {
                    result.w--;
                }
            }

            if (result.h % 2 != 0) {
                result.h++;
            }
            if (result.h > customContent.fileHeight) {
                result.h = customContent.fileHeight;
                if (result.h % 2 != 0) {
                    result.h--;
                }
            }

            // The scaled texture is centred in the holder, so half the excess size is the offset
            // of the visible area, and drag offsets are added before converting to source pixels.
            // Example: a 960-wide texture at factor 1 in a 480 holder gives 240, and with ratio 2,
            // x becomes 480.
            int widthDiff = (int) (textureVideoWidth * textureViewScaleDiff - textureViewResizeWidth) / 2;
            int heightDiff = (int) (textureVideoHeight * textureViewScaleDiff - textureViewResizeHeight) / 2;

            widthDiff += textureView.getXMove();
            heightDiff += textureView.getYMove();

            result.x = (int) (widthDiff / textureViewScaleDiff * resizeRatio);
            result.y = (int) (heightDiff / textureViewScaleDiff * resizeRatio);

            // Keeps the crop rectangle inside the source frame, first shifting it back from the
            // far edge and then clamping it at 0.
            if (result.x + result.w > customContent.fileWidth) {
                result.x = customContent.fileWidth - result.w;
            }

            if (result.x < 0) {
                result.x = 0;
            }

            if (result.y + result.h > customContent.fileHeight) {
                result.y = customContent.fileHeight - result.h;
            }

            if (result.y < 0) {
                result.y = 0;
            }
        }


        // The holder's own getScalediff factor grows it around its centre, so its visible left
        // edge is leftMargin - width*(factor-1)/2, and fragment pixels are then scaled to the
        // 720x960 page. Example: page width 1080, leftMargin 60, width 960 and factor 1 give pageX
        // 40 and finalW 640.
        float customContentScaleDiff = customContent.getScalediff();

        result.videoW = customContent.fileWidth;
        result.videoH = customContent.fileHeight;

        result.pageX = (int)((customContentSettings.leftMargin - customContentSettings.width * (customContentScaleDiff - 1) / 2) * 720 / fragmentWidth);
        result.pageY = (int)((customContentSettings.topMargin - customContentSettings.height * (customContentScaleDiff - 1) / 2) * 960 / fragmentHeight);

        result.finalW = (int)(customContentSettings.width * customContentScaleDiff * 720 / fragmentWidth);
        result.finalH = (int)(customContentSettings.height * customContentScaleDiff * 960 / fragmentHeight);

        // Final output sizes are rounded up to even numbers.
        if (result.finalW % 2 != 0) {
            result.finalW ++;
        }
        if (result.finalH % 2 != 0) {
            result.finalH ++;
        }

        return result;
    }

    /**
     * Walks backwards so that removing an entry never shifts an index that is still to be visited.
     */
    private void checkLayoutHasMedias() {
        for (int i = customContents.size() - 1; i >= 0; i--) {
            CustomizedRelativeLayout content = customContents.get(i);

            if (content.filePath == null) {
                removeContent(content);
            }
        }
    }

    /**
     * Resizes the source video with GPUMp4Composer into a new cache file at the size from info,
     * then passes that file to cropVideo. Cancellation or failure only logs, so later holders are
     * not processed.
     */
    private void resizeVideo(final int index, final String path, final VideoResizingInfo info) {
        Log.d("magg_logging_tag", "Resizing video " + index);
        final String newFilePath = VideoPlayerResource.getCacheVideoPath(getContext());
        cacheFiles.add(newFilePath);

        int w = info.getResizeW();
        int h = info.getResizeH();

        Log.d("magg_logging_tag", "Resizing video " + index + " - " + w + ", " + h);

        new GPUMp4Composer(path, newFilePath)
                .size(w, h)
                .listener(new GPUMp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        Log.d("magg_logging_tag", "Resizing progress: " + progress);
                    }

                    @Override
                    public void onCompleted() {
                        cropVideo(index, newFilePath, info);
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Log.d("magg_logging_tag", "Resize failed: " + exception.getLocalizedMessage());
                    }
                })
                .start();
    }

    /**
     * Crops the resized video to finalW x finalH at the crop offset, records the result in
     * extractedMediaFilePaths and moves on to the next holder.
     */
    private void cropVideo(final int index, final String path, final VideoResizingInfo info) {
        Log.d("magg_logging_tag", "Cropping video " + index);

        // When the crop starts at 0,0 and the resize already equals the final size, FFmpeg is
        // skipped and the resized file is used as is.
        if (info.getCropX() == 0 && info.getCropY() == 0 && info.getResizeW() == info.finalW && info.getResizeH() == info.finalH) {
            extractedMediaFilePaths.add(path);
            extractMedia(index + 1);
            return;
        }

        final String croppedVideoPath = VideoPlayerResource.getCacheVideoPath(getContext());
        cacheFiles.add(croppedVideoPath);

        ArrayList<String> commands = new ArrayList<>();

        // FFmpeg's crop filter takes width:height:x:y, for example crop=640:480:10:0.
        String filter = "crop=" + info.finalW + ":" + info.finalH + ":" + info.getCropX() + ":" + info.getCropY();

        commands.add("-i");
        commands.add(StringConverter.wrapFilePath(path));
        commands.add("-filter:v");
        commands.add(filter);
        commands.add("-vb");
        commands.add("5M");
        commands.add(croppedVideoPath);

        String commandText = "";

        for (int i = 0; i < commands.size(); i++) {
            commandText += commands.get(i) + " ";
        }

        Log.d("magg_logging_tag", "ffmpeg: " + commandText);

        FFmpeg.executeAsync(commandText, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    extractedMediaFilePaths.add(croppedVideoPath);
                    extractMedia(index + 1);
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                }
            }
        });

        {
            // Logging-only statistics callback, registered after the command starts just as in
            // extractAudio.
            Config.enableStatisticsCallback(new StatisticsCallback() {
                public void apply(Statistics newStatistics) {
                    Log.d("magg_logging_tag", String.format("frame: %d, time: %d",
                            newStatistics.getVideoFrameNumber(),
                            newStatistics.getTime()));
                }
            });
        }
    }

    /**
     * Handles the holder at index, then moves to index + 1, and starts the builder service once
     * index reaches customContents.size(). Images advance synchronously and videos advance from
     * the resize or crop callbacks, so holders finish strictly in order and the paths line up with
     * mediaResizingInfos.
     */
    private void extractMedia(final int index) {
        showUploadProcess(getString(R.string.uploading), 28);
        Log.d("magg_logging_tag", "Extracting Media: " + index);
        if (index >= customContents.size()) {
            startService();
        } else {
            CustomizedRelativeLayout content = customContents.get(index);
            VideoResizingInfo info = mediaResizingInfos.get(index);

            if (content.filePath == null) {
                extractMedia(index + 1);
                return;
            }

            if (VideoPlayerResource.isVideoFile(content.filePath)) {
                // The selection is cleared before the holder is processed or captured.
                content.selectLayout(false);
                resizeVideo(index, content.filePath, info);
            } else {
                String outputFilePath = VideoPlayerResource.getCacheImagePath(getContext());
                cacheFiles.add(outputFilePath);

                content.selectLayout(false);

                try {
                    // Image holders are rendered from the view and scaled to finalW x finalH, so
                    // the PNG shows the holder as drawn on screen, at its output size.
                    Bitmap bitmap = VideoPlayerResource.getBitmapFromView(content, 0);
                    Bitmap resizedBitmap = VideoPlayerResource.resizeBitmap(bitmap, info.finalW, info.finalH);

                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(outputFilePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                extractedMediaFilePaths.add(outputFilePath);

                extractMedia(index + 1);
            }
        }
    }

    /**
     * Joins every text holder's current text, each followed by a space. No texts give an empty
     * string.
     */
    private String getContentText() {

        String result = "";

        for (int i = 0; i < customTexts.size(); i++) {
            CustomizedTextLayout customText = customTexts.get(i);

            result += customText.textView.getText().toString() + " ";
        }

        return result;
    }

    /**
     * Last export step. It renders the background and the text overlay to 720x960 PNGs and packs
     * every path, the resizing infos, the audio state, the text content, the ids and the temp-file
     * list into extras. It then starts the CustomPageBuilder service and sends the activity to its
     * main screen. A detached fragment stops before starting the service.
     */
    private void startService() {
        showUploadProcess(getString(R.string.uploading), 42);

        if (getContext() == null)
            return;

        Log.d("magg_logging_tag", "Calling Service");

        Intent intent = new Intent(getContext(), CustomPageBuilder.class);

        //Set Extra Data
        intent.putExtra("magg background image path tag", getBackgroundImagePath());
        intent.putExtra("magg media file paths tag", extractedMediaFilePaths);
        intent.putExtra("magg media resizing infos tag", mediaResizingInfos);
        intent.putExtra("magg overlay image path tag", getOverlayImagePath());

        intent.putExtra("magg has audio tag", hasAudio());
        intent.putExtra("magg extracted audio path tag", extractedAudioPath);

        intent.putExtra("magg content tag", getContentText());
        intent.putExtra("magg layout id tag", layout.id);
        intent.putExtra("magg music id tag", getSelectedMusicId());
        intent.putExtra("magg lang tag", getLang());
        intent.putExtra("magg cached file paths tag", cacheFiles);

        intent.putExtra("magg trim required tag", getTrimRequired());

        getContext().startService(intent);

        if (getActivity() != null) {
            ((CustomPageEditorActivity) getActivity()).goMainActivity();
        }
    }

    /**
     * True as soon as any holder reports trimRequired.
     */
    private boolean getTrimRequired() {
        for (int i = 0; i < customContents.size(); i++) {
            CustomizedRelativeLayout content = customContents.get(i);

            if (content.trimRequired()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the activity's language when attached, otherwise the one from StringConverter.
     */
    private String getLang() {
        if (getActivity() == null)
            return StringConverter.getLanguage(getContext());
        return ((CustomPageEditorActivity) getActivity()).getLang();
    }

    /**
     * Returns -1 for no music, both when detached and when nothing is selected.
     */
    private int getSelectedMusicId() {

        if (getActivity() == null)
            return -1;

        Music music = ((CustomPageEditorActivity) getActivity()).getSelectedMusic();

        if (music == null)
            return -1;

        return music.id;
    }

    /**
     * Renders the background view scaled to 720x960, the same page space used by pageX and pageY.
     */
    private String getBackgroundImagePath() {
        String outputFilePath = VideoPlayerResource.getCacheImagePath(getContext());
        cacheFiles.add(outputFilePath);

        try {
            Bitmap bitmap = VideoPlayerResource.getBitmapFromView(customPageBackground, 0);
            Bitmap resizedBitmap = VideoPlayerResource.resizeBitmap(bitmap, 720, 960);

            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(outputFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return outputFilePath;
    }

    /**
     * Clears every holder's selection before the text container is rendered.
     */
    private String getOverlayImagePath() {
        unselectAllContents();

        String outputFilePath = VideoPlayerResource.getCacheImagePath(getContext());
        cacheFiles.add(outputFilePath);

        try {
            Bitmap bitmap = VideoPlayerResource.getBitmapFromView(customPageTextLayout, 0);
            Bitmap resizedBitmap = VideoPlayerResource.resizeBitmap(bitmap, 720, 960);

            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(outputFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        return outputFilePath;
    }

    /**
     * Passes the holder id to the picker, which returns it along with the file so onActivityResult
     * can fill that holder.
     */
    public void goMediaSelectActivity(CustomizedRelativeLayout selectedContent) {
        if (selectedContent == null)
            return;
        Intent intent = new Intent(getContext(), CustomMediaSelectActivity.class);
        intent.putExtra("magg layout id tag", selectedContent.id);
        startActivityForResult(intent, MEDIA_SELECT_REQUEST_CODE);
    }

    /**
     * Without an id, the result comes back as -1 and a new holder is created.
     */
    public void goMediaSelectActivity() {
        Intent intent = new Intent(getContext(), CustomMediaSelectActivity.class);
        startActivityForResult(intent, MEDIA_SELECT_REQUEST_CODE);
    }

    public int currentMediaCount() {
        return customContents.size();
    }

    public ArrayList<CustomizedRelativeLayout> getCustomContents() {
        return customContents;
    }

    /**
     * An id of -1 adds a new centred holder. Otherwise the file goes to the holder with that id,
     * and an unknown id changes nothing. In every case the activity's volume controls are
     * refreshed.
     */
    private void loadMedia(long contentId, String filePath) {
        if (contentId != -1) {
            for (int i = 0; i < customContents.size(); i++) {
                CustomizedRelativeLayout content = customContents.get(i);

                if (content.id == contentId) {
                    content.loadMedia(filePath);
                    break;
                }
            }
        } else {
            loadMedia(filePath);
        }

        updateSoundSeekbar();
    }

    /**
     * Divides by 10000 to get MediaPlayer gain, so 5000 gives 0.5. Only the first three holders
     * can be addressed, and only video holders that have a player. The raw value goes into
     * videoVolume, which hasMediaAudio and extractAudio test for being above zero.
     */
    public void setVolume(int position, int volume) {
        final float mediaVolume = (float)volume / ( 100 * 100 );

        if (position == 0) {
            if (customContents.size() >= 1 && customContents.get(0).isVideo && customContents.get(0).getPlayer() != null) {
                customContents.get(0).videoVolume = volume;
                customContents.get(0).getPlayer().setVolume(mediaVolume, mediaVolume);
            }
        } else if (position == 1) {
            if (customContents.size() >= 2 && customContents.get(1).isVideo && customContents.get(1).getPlayer() != null) {
                customContents.get(1).videoVolume = volume;
                customContents.get(1).getPlayer().setVolume(mediaVolume, mediaVolume);
            }
        } else if (position == 2) {
            if (customContents.size() >= 3 && customContents.get(2).isVideo && customContents.get(2).getPlayer() != null) {
                customContents.get(2).videoVolume = volume;
                customContents.get(2).getPlayer().setVolume(mediaVolume, mediaVolume);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picker results that carry data are handled.
        if (requestCode == MEDIA_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            long contentId = data.getLongExtra("magg layout id tag", -1);
            String filePath = data.getStringExtra("magg file path tag");
            loadMedia(contentId, filePath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Music and every holder stop when the fragment pauses and restart in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseMusic();
        pauseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeMusic();
        resumeVideo();
    }

    /**
     * Music is released directly, not only through releaseVideo, so a player whose preparation
     * never finished is freed as well.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMusic();
        releaseVideo();
    }
}
