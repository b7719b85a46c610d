/*
 * Previews a page's image at an export aspect ratio chosen by type (11, 45 or 916), draws a
 * blurred copy behind it, then saves the background and overlay layers as PNG files and closes
 * itself. The constructor inflates the layout, sizes the frames in setLayout, then calls loadPage,
 * which sets the username labels and starts the Glide loads. When the background image is ready,
 * blurImage applies the blur after a short delay and, after a further delay, extractImages renders
 * both layers at a fixed export size into the caller's paths. The dialog dismisses itself only
 * after both files are written.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.callerix.magg.R;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Page;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.wasabeef.blurry.Blurry;

public class ResizePreviewDialog extends Dialog {

    /**
     * The context is cast to Activity, so any other context throws ClassCastException.
     */
    private Activity activity;
    /**
     * True when the screen is wider than a 3:4 portrait shape. For 1080x1920, 1440 > 1920 is
     * false.
     */
    private boolean isLandscape = false;
    private Page page;
    /**
     * Ratio code: 11 is 1:1, 45 is 4:5 and 916 is 9:16. Any other value uses the full screen and
     * the default export size.
     */
    private int type;

    private RelativeLayout previewLayout, previewBackgroundLayout, previewOverlayLayout;
    private ImageView previewBackground, previewImage, previewBackgroundShadow;
    private TextView previewOverlayUsername_1_1, previewOverlayUsername_4_5, previewOverlayUsername_9_16;

    private String backgroundImagePath, overlayImagePath;

    public ResizePreviewDialog(@NonNull Context context, Page page, int type, String backgroundImagePath, String overlayImagePath) {
        super(context);

        activity = (Activity) context;
        this.page = page;
        this.type = type;
        this.backgroundImagePath = backgroundImagePath;
        this.overlayImagePath = overlayImagePath;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_resize_preview);

        previewLayout = (RelativeLayout) findViewById(R.id.previewLayout);
        previewBackgroundLayout = (RelativeLayout) findViewById(R.id.previewBackgroundLayout);
        previewBackground = (ImageView) findViewById(R.id.previewBackground);
        previewBackgroundShadow = (ImageView) findViewById(R.id.previewBackgroundShadow);
        previewImage = (ImageView) findViewById(R.id.previewImage);

        previewOverlayLayout = (RelativeLayout) findViewById(R.id.previewOverlayLayout);
        previewOverlayUsername_1_1 = (TextView) findViewById(R.id.previewOverlayUsername_1_1);
        previewOverlayUsername_4_5 = (TextView) findViewById(R.id.previewOverlayUsername_4_5);
        previewOverlayUsername_9_16 = (TextView) findViewById(R.id.previewOverlayUsername_9_16);

        // Sizes must be set before loadPage fills the views.
        setLayout();
        loadPage();
    }

    /**
     * The frame gets the chosen ratio at the largest size the screen allows, and the image box is
     * always 3:4 portrait. For 1080x1920 with type 11, the frame is 1080x1080 and the image
     * 810x1080.
     */
    private void setLayout() {
        int screenW = ScreenInfo.getScreenWidth(activity);
        int screenH = ScreenInfo.getScreenHeight(activity);
        int layoutWidth, layoutHeight;
        int imageWidth, imageHeight;
        float four_to_three = 4f / 3f;
        isLandscape = (four_to_three * (float) screenW > (float) screenH);

        switch (type) {
            case 11:
                if (screenW > screenH) {
                    layoutWidth = screenH;
                    layoutHeight = screenH;
                    imageWidth = (int) ((float) screenH / four_to_three);
                    imageHeight = screenH;
                } else {
                    layoutWidth = screenW;
                    layoutHeight = screenW;
                    imageWidth = (int) ((float) screenW / four_to_three);
                    imageHeight = screenW;
                }
                break;

            case 45:
                // For 1080x1920: 1350 <= 1920, so the frame is 1080x1350 and the image 1080x1440,
                // taller than the frame.
                if (screenW * 5 / 4 <= screenH) {
                    layoutWidth = screenW;
                    layoutHeight = screenW * 5 / 4;
                    imageWidth = screenW;
                    imageHeight = (int) ((float) screenW * four_to_three);
                } else {
                    layoutWidth = screenH / 5 * 4;
                    layoutHeight = screenH;
                    imageWidth = (int) ((float) screenH / four_to_three);
                    imageHeight = screenH;
                }
                break;

            case 916:
                // The height divides before it multiplies, so it can be shorter than the test
                // value. For width 1000 the test uses 1777 but the frame gets 1000/9*16 = 1776.
                if (screenW * 16 / 9 <= screenH) {
                    layoutWidth = screenW;
                    layoutHeight = screenW / 9 * 16;
                    imageWidth = screenW;
                    imageHeight = (int) ((float) screenW * four_to_three);
                } else {
                    layoutWidth = screenH / 16 * 9;
                    layoutHeight = screenH;
                    imageWidth = (int) ((float) screenH / four_to_three);
                    imageHeight = screenH;
                }
                break;

            default:
                layoutWidth = screenW;
                layoutHeight = screenH;
                imageWidth = screenW;
                imageHeight = screenH;
                break;
        }

        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        previewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        previewLayout.setLayoutParams(previewLayoutParams);
        // Both layers share one params object, so the overlay has exactly the frame's size and
        // position.
        previewOverlayLayout.setLayoutParams(previewLayoutParams);

        RelativeLayout.LayoutParams previewImageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        previewImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        previewImage.setLayoutParams(previewImageParams);
    }

    private void loadPage() {
        previewOverlayUsername_1_1.setText("@" + page.user.username);
        previewOverlayUsername_4_5.setText("@" + page.user.username);
        previewOverlayUsername_9_16.setText("@" + page.user.username);

        // This switch has no default, so other types get no shadow and the labels keep their
        // layout visibility.
        switch (type) {
            case 11:        // 1:1
                Glide.with(getContext()).load(R.drawable.export_shadow_1_1).into(previewBackgroundShadow);
                previewOverlayUsername_1_1.setVisibility(View.VISIBLE);
                previewOverlayUsername_4_5.setVisibility(View.INVISIBLE);
                previewOverlayUsername_9_16.setVisibility(View.INVISIBLE);
                break;

            case 45:        // 4:5
                Glide.with(getContext()).load(R.drawable.export_shadow_4_5).into(previewBackgroundShadow);
                previewOverlayUsername_1_1.setVisibility(View.INVISIBLE);
                previewOverlayUsername_4_5.setVisibility(View.VISIBLE);
                previewOverlayUsername_9_16.setVisibility(View.INVISIBLE);
                break;

            case 916:       // 9:16
                Glide.with(getContext()).load(R.drawable.export_shadow_9_16).into(previewBackgroundShadow);
                previewOverlayUsername_1_1.setVisibility(View.INVISIBLE);
                previewOverlayUsername_4_5.setVisibility(View.INVISIBLE);
                previewOverlayUsername_9_16.setVisibility(View.VISIBLE);
                break;
        }

        // The same image is loaded twice: sharp into the centred view, and into the background,
        // whose readiness starts the blur.
        Glide.with(getContext()).load(page.image).into(previewImage);
        Glide.with(getContext()).load(page.image).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure as usual, so the blur and export
                // never start.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide still set the drawable on the view. The blur is
                // posted 100 ms later, after the image is in place.
                blurImage();
                return false;
            }
        }).into(previewBackground);
    }

    private void blurImage() {
        // Handler() binds to the calling thread's looper, which for Glide callbacks is the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The blur runs asynchronously. The 500 ms delay that follows is the only thing
                // ordering it before the snapshot.
                Blurry.with(getContext()).radius(25).sampling(2).async().animate().onto((ViewGroup) findViewById(R.id.previewBackgroundLayout));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extractImages();
                    }
                }, 500);
            }
        }, 100);
    }

    private void extractImages() {
        // 720x960 is the export size for types outside the three cases.
        int imageWidth = 720, imageHeight = 960;
        switch (type) {
            case 11:        // 1:1
                imageWidth = 960;
                imageHeight = 960;
                break;

            case 45:        // 4:5
                imageWidth = 768;
                imageHeight = 960;
                break;

            case 916:       // 9:16
                imageWidth = 720;
                imageHeight = 1280;
                break;
        }

        try {
            // Each layer is drawn to a bitmap, then resized to the export size, so the result does
            // not depend on the screen-sized frame.
            Bitmap bitmap = VideoPlayerResource.resizeBitmap(VideoPlayerResource.getBitmapFromView(previewBackgroundLayout, 0), imageWidth, imageHeight);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(backgroundImagePath));

            Bitmap overlayBitmap = VideoPlayerResource.resizeBitmap(VideoPlayerResource.getBitmapFromView(previewOverlayLayout, 0), imageWidth, imageHeight);
            overlayBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(overlayImagePath));

            // When a file cannot be opened, the stack trace is printed and the dialog stays open.
            dismiss();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

}
