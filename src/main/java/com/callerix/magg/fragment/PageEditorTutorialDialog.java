/*
 * Shows a four-step tutorial that the user cannot cancel, where the image, the description and the
 * page indicator all follow one shared index, currentIdx. The constructor binds the views, wires
 * the Next button and a horizontal swipe on the image, then draws step 0. Every later change moves
 * currentIdx and calls loadContents again, which redraws the image, text, indicators and button
 * label together. The isVideo flag picks between two image sets and, on the last step only,
 * between two descriptions. The dialog closes only through the button on the last step.
 */
package com.callerix.magg.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;

public class PageEditorTutorialDialog extends Dialog {

    private TextView pageEditorTutorialNextBtn;

    private TextView pageEditorTutorialDescription;
    private ImageView pageEditorTutorialImage;
    private ImageView pageEditorTutorialIndicator1;
    private ImageView pageEditorTutorialIndicator2;
    private ImageView pageEditorTutorialIndicator3;
    private ImageView pageEditorTutorialIndicator4;

    /**
     * Number of tutorial steps. currentIdx stays within 0 to TUTORIAL_COUNT-1, and the switches in
     * the load methods handle exactly indices 0 to 3, so changing this count also needs new cases
     * and indicator views.
     */
    private static final int TUTORIAL_COUNT = 4;

    public static final String VIDEO_IMAGE_URL = "https://assets.example/android_resources/page_editor_video_tutorial_";
    public static final String PHOTO_IMAGE_URL = "https://assets.example/android_resources/page_editor_image_tutorial_";
    private boolean isVideo = true;
    /**
     * Zero-based step shown now, shared by both listeners and all load methods.
     */
    private int currentIdx = 0;

    public PageEditorTutorialDialog(@NonNull Context context, boolean isVideo) {
        super(context);
        // Window features must be requested before setContentView, so this call comes first; it
        // removes the dialog's title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_editor_tutorial_dialog);

        this.isVideo = isVideo;

        // Views are looked up before setButtons and loadContents because both of those dereference
        // these fields.
        pageEditorTutorialNextBtn = findViewById(R.id.pageEditorTutorialNextBtn);

        pageEditorTutorialDescription = findViewById(R.id.pageEditorTutorialDescription);
        pageEditorTutorialImage = findViewById(R.id.pageEditorTutorialImage);
        pageEditorTutorialIndicator1 = findViewById(R.id.pageEditorTutorialIndicator1);
        pageEditorTutorialIndicator2 = findViewById(R.id.pageEditorTutorialIndicator2);
        pageEditorTutorialIndicator3 = findViewById(R.id.pageEditorTutorialIndicator3);
        pageEditorTutorialIndicator4 = findViewById(R.id.pageEditorTutorialIndicator4);

        // Back presses and taps outside do not close the dialog, so the last-step button is the
        // only way out.
        setCancelable(false);
        setButtons();

        loadContents();
    }

    private void setButtons() {
        pageEditorTutorialNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last step the button closes the dialog; otherwise it advances one step
                // and redraws, so the index never passes TUTORIAL_COUNT-1.
                if(currentIdx == TUTORIAL_COUNT-1) {
                    dismiss();
                } else {
                    currentIdx++;
                    loadContents();
                }
            }
        });


        // ACTION_DOWN stores the start x and ACTION_UP compares the end x against it; any movement
        // in between is ignored.
        pageEditorTutorialImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        x1 = motionEvent.getX();
                        break;

                    case MotionEvent.ACTION_UP:

                        x2 = motionEvent.getX();
                        float deltaX = x2 - x1;
                        // Only horizontal travel of more than MIN_DISTANCE pixels counts. For
                        // example, down at x=400 and up at x=200 gives deltaX=-200, which exceeds
                        // 150 and, being leftward, moves to the next step.
                        if (Math.abs(deltaX) > MIN_DISTANCE) {

                            // A rightward swipe goes back and a leftward swipe goes forward. At
                            // either end the index stays unchanged, but the content is still
                            // reloaded.
                            if (x2 > x1) {
                                if(currentIdx != 0) currentIdx--;
                                loadContents();
                            } else {
                                if(currentIdx != TUTORIAL_COUNT - 1) currentIdx++;
                                loadContents();
                            }

                        }
                        break;

                }
                // Consuming every event, ACTION_DOWN included, is what lets the view keep
                // receiving the matching ACTION_UP.
                return true;
            }
        });
    }

    /**
     * Start and end x of the current touch, in view-local pixels from getX.
     */
    private float x1, x2;
    private static final int MIN_DISTANCE = 150;

    private void loadContents(){
        loadImage();
        loadText();
        loadIndicator();

        // The label switches to the done text on the last step, matching the click handler that
        // dismisses there.
        if(currentIdx==TUTORIAL_COUNT-1){
            pageEditorTutorialNextBtn.setText(getContext().getString(R.string.done));
        } else {
            pageEditorTutorialNextBtn.setText(getContext().getString(R.string.next));
        }
    }

    private void loadIndicator(){
        int dim_small = getContext().getResources().getDimensionPixelSize(R.dimen.page_editor_tutorial_indicator_small);
        int dim_large = getContext().getResources().getDimensionPixelSize(R.dimen.page_editor_tutorial_indicator_large);

        // All four dots are first reset to small squares so the dot enlarged for the previous step
        // is cleared.
        pageEditorTutorialIndicator1.setLayoutParams(new LinearLayout.LayoutParams(dim_small,dim_small));
        pageEditorTutorialIndicator1.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        pageEditorTutorialIndicator2.setLayoutParams(new LinearLayout.LayoutParams(dim_small,dim_small));
        pageEditorTutorialIndicator2.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        pageEditorTutorialIndicator3.setLayoutParams(new LinearLayout.LayoutParams(dim_small,dim_small));
        pageEditorTutorialIndicator3.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        pageEditorTutorialIndicator4.setLayoutParams(new LinearLayout.LayoutParams(dim_small,dim_small));
        pageEditorTutorialIndicator4.setImageResource(R.drawable.page_editor_tutorial_indicator_small);


        // Then only the current step's dot becomes wide, dim_large by dim_small, with the large
        // drawable.
        switch (currentIdx){
            case 0:
                pageEditorTutorialIndicator1.setLayoutParams(new LinearLayout.LayoutParams(dim_large,dim_small));
                pageEditorTutorialIndicator1.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
                break;
            case 1:
                pageEditorTutorialIndicator2.setLayoutParams(new LinearLayout.LayoutParams(dim_large,dim_small));
                pageEditorTutorialIndicator2.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
                break;
            case 2:
                pageEditorTutorialIndicator3.setLayoutParams(new LinearLayout.LayoutParams(dim_large,dim_small));
                pageEditorTutorialIndicator3.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
                break;
            case 3:
                pageEditorTutorialIndicator4.setLayoutParams(new LinearLayout.LayoutParams(dim_large,dim_small));
                pageEditorTutorialIndicator4.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
                break;
        }

    }

    private void loadText(){
        String text = "";
        // Steps 0 to 2 show the same text in both modes; only step 3 chooses by isVideo. An index
        // outside 0 to 3 would leave the empty default.
        switch (currentIdx){
            case 0:
                text = getContext().getString(R.string.page_editor_video_tutorial_description_1);
                break;
            case 1:
                text = getContext().getString(R.string.page_editor_video_tutorial_description_2);
                break;
            case 2:
                text = getContext().getString(R.string.page_editor_video_tutorial_description_3);
                break;
            case 3:
                if(isVideo){
                    text = getContext().getString(R.string.page_editor_video_tutorial_description_4);
                }else {
                    text = getContext().getString(R.string.page_editor_image_tutorial_description_4);
                }
                break;
        }

        pageEditorTutorialDescription.setText(text);
    }

    private void loadImage(){
        // Fallback image used if currentIdx falls outside the cases.
        int source = R.drawable.page_editor_tutorial_1;
        switch (currentIdx){
            case 0:
                if(isVideo){
                    source = R.drawable.page_editor_tutorial_1;
                } else {
                    source = R.drawable.photo_page_editor_tutorial_1;
                }
                break;
            case 1:
                if(isVideo){
                    source = R.drawable.page_editor_tutorial_2;
                } else {
                    source = R.drawable.photo_page_editor_tutorial_2;
                }
                break;
            case 2:
                if(isVideo){
                    source = R.drawable.page_editor_tutorial_3;
                } else {
                    source = R.drawable.photo_page_editor_tutorial_3;
                }
                break;
            case 3:
                if(isVideo){
                    source = R.drawable.page_editor_tutorial_4;
                } else {
                    source = R.drawable.photo_page_editor_tutorial_4;
                }
                break;
        }

        // Glide loads the chosen drawable into the image view, replacing the previous step's
        // image.
        Glide.with(getContext()).load(source).into(pageEditorTutorialImage);
    }
}
