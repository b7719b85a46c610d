/*
 * Static helpers shared by the video and page editors. They build unique file paths in the app
 * cache or in a MaGg folder under the external Movies directory, and fit a TextureView's transform
 * to a MediaPlayer's video size. They also resize or snapshot bitmaps and read their dominant
 * color, classify paths as image or video by file name, and map background colors to readable text
 * colors. The methods keep no state of their own, and getStorageVideoPath calls hasFolder and
 * createFolder before naming a file. The cache path builders return an empty string when the
 * context is null, so callers must check for that before creating a File.
 */
package com.callerix.magg.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.callerix.magg.R;
import com.callerix.magg.adapter.PageEditorColorAdapter;
import com.callerix.magg.view.font.LatoRegularEditText;
import com.callerix.magg.view.font.NunitoSansRegularTextView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

public class VideoPlayerResource {
    /**
     * For a destroyed texture: detaches its Surface from the player, if any, and releases it. The
     * caller drops its reference and returns true, so the TextureView releases the SurfaceTexture.
     */
    public static void releaseSurface(MediaPlayer player, Surface surface) {
        if (player != null) player.setSurface(null);
        if (surface != null) surface.release();
    }

    /**
     * Puts a clip's path into the slot of its input index, padding with null, so clips that finish
     * in any order keep the input order.
     */
    public static void putAtOrder(ArrayList<String> paths, int order, String path) {
        // Padding comes first because set() throws on an index past the end; for an empty list and
        // order 2 this adds three nulls and then replaces the last one.
        while (paths.size() <= order) {
            paths.add(null);
        }
        paths.set(order, path);
    }

    /**
     * Scales the view about its centre so the video keeps its aspect ratio and fills the view,
     * cropping the axis that overflows; without a transform, TextureView stretches the frame to
     * the view's size. The player must already report a non-zero video size and the view must be
     * laid out, since both ratios divide by those sizes.
     */
    public static void updateTextureViewSize(MediaPlayer player, TextureView textureView) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        float viewWidthF = (float) viewWidth;
        float viewHeightF = (float) viewHeight;

        float videoWidth = player.getVideoWidth();
        float videoHeight = player.getVideoHeight();

        float viewRatio = viewHeightF / viewWidthF;
        float videoRatio = videoHeight / videoWidth;

        float sx = 1, sy = 1;
        // A view whose shape is taller than the video keeps full height and widens: a 1080x1920
        // view showing 1920x1080 video gives newWidth = 1920*1920/1080 ≈ 3413 and sx ≈ 3.16, so
        // the sides are cropped.
        if (viewRatio >= videoRatio) {
            sy = 1.0f;
            float newWidth = viewWidthF * viewHeightF / (videoHeight * viewWidthF / videoWidth);
            sx = newWidth / viewWidthF;
        }
        else if (viewRatio < videoRatio) {
            sx = 1.0f;
            float newHeight = viewWidthF * viewHeightF / (videoWidth * viewHeightF / videoHeight);
            sy = newHeight / viewHeightF;
        }
        Log.d("magg_logging_tag", "video Width, Height: " + videoWidth + ", " + videoHeight);
        Log.d("magg_logging_tag", "screen Width, Height: " + viewWidth + ", " + viewHeight);
        Log.d("magg_logging_tag", "scaleX, Y: " + sx + ", " + sy);

        // The pivot is the view centre, using integer halves, so the crop is split evenly between
        // both sides.
        int px = viewWidth / 2;
        int py = viewHeight / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, px, py);

        textureView.setTransform(matrix);
    }

    /**
     * Unique cache names combine the current millisecond with the first eight characters of a
     * random UUID, so two calls in the same millisecond still get different names in practice.
     */
    public static String getCacheVideoPath(Context context) {
        String filePrefix = "/magg_video_";
        String fileExtension = ".mp4";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + uuid + fileExtension;

        return cacheDirectory;	// cache/magg_video_[currentTimeMillis]_[uuid].mp4
    }

    /**
     * The suffix here is totalPage rather than a UUID fragment, so two calls in the same
     * millisecond with the same page count produce the same path.
     */
    public static String getCacheMagazinePagesPath(Context context, int totalPage) {
        String filePrefix = "/magg_video_";
        String fileExtension = ".mp4";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + totalPage + fileExtension;

        return cacheDirectory;	// cache/magg_video_[currentTimeMillis]_[totalPage].mp4
    }

    public static String getCacheImagePath(Context context) {
        String filePrefix = "/magg_image_";
        String fileExtension = ".png";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + uuid + fileExtension;

        return cacheDirectory;	// cache/magg_image_[currentTimeMillis]_[uuid].png
    }

    /**
     * Uses the magg_video_ prefix with a .gif extension, so GIF files share the video prefix in
     * the cache directory.
     */
    public static String getCacheGifPath(Context context) {
        String filePrefix = "/magg_video_";
        String fileExtension = ".gif";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + uuid + fileExtension;

        return cacheDirectory;	// cache/magg_video_[currentTimeMillis]_[uuid].gif
    }

    /**
     * Same naming scheme as the other cache builders, with a magg_audio_ prefix and an .mp3
     * extension.
     */
    public static String getCacheAudioPath(Context context) {
        String filePrefix = "/magg_audio_";
        String fileExtension = ".mp3";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + uuid + fileExtension;

        return cacheDirectory;
    }

    /**
     * Creates Movies/MaGg under external storage first if it is missing; if that fails, only an
     * error is logged and the path is still returned, so a later write to it can fail.
     */
    public static String getStorageVideoPath() {
        String filePrefix = "/magg_video_";
        String fileExtension = ".mp4";
        String storePath;

        if (!hasFolder()) {
            createFolder();
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        storePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES
                    + "/MaGg" + filePrefix + timestamp + "_" + uuid + fileExtension;

        return storePath;
    }

    /**
     * This name depends only on stickerId and on the frame number formatted by
     * StringConverter.twoDigit, so the same sticker and frame always map to the same file and a
     * later write replaces the earlier one.
     */
    public static String getVideoFramePath(Context context, long stickerId, int frame) {
        String filePrefix = "/magg_image_";
        String fileExtension = ".png";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        cacheDirectory = context.getCacheDir() + filePrefix + stickerId + "_" + StringConverter.twoDigit(frame) + fileExtension;

        return cacheDirectory;	// cache/magg_image_[stickerId]_[frame].png
    }

    public static String getCacheMusicPath(Context context) {
        String filePrefix = "/magg_music_";
        String fileExtension = ".mp3";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + uuid + fileExtension;

        return cacheDirectory;	// cache/magg_music_[currentTimeMills]_[uuid].mp3
    }

    public static String getCacheTextPath(Context context) {
        String filePrefix = "/magg_text_";
        String fileExtension = ".txt";
        String cacheDirectory = "";
        if (context == null) {
            return cacheDirectory;
        }

        long timestamp = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        cacheDirectory = context.getCacheDir() + filePrefix + timestamp + "_" + uuid + fileExtension;

        return cacheDirectory;	// cache/magg_text_[currentTimeMills]_[uuid].txt
    }

    public static boolean hasFolder() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES
                + "/MaGg");

        return folder.exists();
    }

    /**
     * File.mkdir creates only the last path element, so this succeeds only when the external
     * Movies directory already exists; the result is only logged.
     */
    public static void createFolder() {
        if (hasFolder()) {
            return;
        }

        File folder = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES
                + "/MaGg");
        boolean bool = folder.mkdir();
        if (bool) {
            Log.d("magg_logging_tag", "Created folder");
        }
        else {
            Log.e("magg_logging_tag", "Failed to create folder");
        }
    }

    /**
     * Null and missing paths are ignored, and a failed delete is only logged, so callers cannot
     * tell it apart from success.
     */
    public static void delete(String path) {
        if (path == null) return;

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        boolean res = file.delete();
        if (res) {
            Log.d("magg_logging_tag", "deleted " + path);
        }
        else {
            Log.d("magg_logging_tag", "failed to delete " + path);
        }
    }

    /**
     * Stretches to exactly newWidth x newHeight without keeping the aspect ratio: the source is
     * drawn centred on the new bitmap's centre and scaled about that point. For 200x100 to
     * 100x100, sx=0.5, sy=1, left=-50 and top=0, and the scale maps x from -50..150 onto 0..100.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float sx = (float) newWidth / bitmap.getWidth();
        float sy = (float) newHeight / bitmap.getHeight();
        float px = (float) newWidth / 2;
        float py = (float) newHeight / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, px, py);
        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        float left = px - bitmap.getWidth() / 2;
        float top = py - bitmap.getHeight() / 2;
        // FILTER_BITMAP_FLAG turns on bilinear filtering, so scaling is smoothed instead of
        // picking the nearest pixel.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, left, top, paint);

        return result;
    }

    /**
     * The view must be laid out, since Bitmap.createBitmap throws for a zero width or height. The
     * background is filled before the view draws, so transparent areas of the view come out as
     * bgColor.
     */
    public static Bitmap getBitmapFromView(View view, int bgColor) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        // Draw the view on the canvas
        canvas.drawColor(bgColor);
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Downscaling to a single pixel with filtering blends the whole bitmap into one ARGB value;
     * the one-pixel copy is recycled after its pixel is read.
     */
    public static int getDominantColorFromBitmap(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();

        return color;
    }

    /**
     * With a context, uses Palette's most populous swatch and falls back to white when Palette
     * finds none; without a context, it uses the one-pixel blend above. Palette.generate runs
     * synchronously on the calling thread.
     */
    public static int getDominantColorFromBitmap(Context context, Bitmap bitmap) {
        if(context == null){
            return getDominantColorFromBitmap(bitmap);
        }

        Palette p = Palette.from(bitmap).generate();

        return p.getDominantColor(context.getColor(android.R.color.white));
    }

    public static TextView setTextFont(Context context, String font){
        return new NunitoSansRegularTextView(context);
    }

    public static EditText setEditTextFont(Context context, String font){
        return new LatoRegularEditText(context);
    }

    /**
     * Classifies by file name only, through URLConnection's table of extensions and MIME types;
     * the file itself is never read, so a misnamed file is misclassified.
     */
    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String path) {
        if (path == null) {
            return false;
        }
        String mimeType;
        // A StringIndexOutOfBoundsException from the name lookup is treated as "not a video".
        try {
            mimeType = URLConnection.guessContentTypeFromName(path);
        }
        catch(StringIndexOutOfBoundsException e) {
            return false;
        }
        return mimeType != null && mimeType.startsWith("video");
    }

    // check if video has audio
    public static boolean hasAudio(String video) {
        // The extension is checked first, so MediaMetadataRetriever only opens names that look
        // like video. METADATA_KEY_HAS_AUDIO reports "yes" for a container with an audio track;
        // any other value, including null, counts as no audio.
        if (video == null) return false;
        if(!VideoPlayerResource.isVideoFile(video)) return false;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video);
        String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

        return hasAudio != null && hasAudio.equals("yes");
    }

    /**
     * Palette colors map to their paired text color at the same index in colorBgCodes, so the two
     * arrays must stay aligned. Other colors use the Rec. 601 luma weights, and above 186 of 255
     * the background counts as light and gets black text. Yellow (255,255,0) gives 76.2+149.7 =
     * 225.9, so black; pure blue gives 29.1, so white.
     */
    public static int getBgTextColor(Context context, int backgroundColor) {
        for(int i=0; i<PageEditorColorAdapter.colorCodes.length; i++){
            if(backgroundColor==Color.parseColor(PageEditorColorAdapter.colorCodes[i])){
                return Color.parseColor(PageEditorColorAdapter.colorBgCodes[i]);
            }
        }
        double luminance = (0.299*Color.red(backgroundColor) + 0.587*Color.green(backgroundColor) + 0.114*Color.blue(backgroundColor));
        if(luminance>186)
            return context.getResources().getColor(R.color.black);
        else
            return context.getResources().getColor(R.color.white);
    }

    /**
     * A match returns the parsed palette entry, which equals the input by the test itself, so the
     * input value comes back in both branches; Color.parseColor throws on a malformed palette
     * string.
     */
    public static int getColorInt(int backgroundColor) {
        for(int i=0; i<PageEditorColorAdapter.colorCodes.length; i++){
            if(backgroundColor==Color.parseColor(PageEditorColorAdapter.colorCodes[i])){
                return Color.parseColor(PageEditorColorAdapter.colorCodes[i]);
            }
        }
        return backgroundColor;
    }

    /**
     * Parses the adapter's transparent color string again on each call.
     */
    public static int transparentColor(){
        return Color.parseColor(PageEditorColorAdapter.transparent);
    }

}
