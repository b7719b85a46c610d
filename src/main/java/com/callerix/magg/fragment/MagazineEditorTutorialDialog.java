/*
 * Runs a four-page, swipeable tutorial for the magazine cover editor in a titleless dialog that
 * back presses and outside taps cannot close. currentIdx, starting at 0, is the only state. The
 * next button and horizontal swipes on the image change it, and each change is followed by
 * loadContents, which redraws the image, description, page indicator and button label for that
 * index. The dialog closes only through the button on the last page.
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

import com.bumptech.glide.Glide;
import com.callerix.magg.R;

public class MagazineEditorTutorialDialog extends Dialog {
    /**
     * Minimum horizontal travel, in pixels, between touch down and touch up for a swipe to count
     * as a page change.
     */
    private static final int MIN_DISTANCE = 150;

    private ImageView pageEditorTutorialImage;
    private TextView pageEditorTutorialDescription;
    private TextView pageEditorTutorialNextBtn;

    private ImageView pageEditorTutorialIndicator1;
    private ImageView pageEditorTutorialIndicator2;
    private ImageView pageEditorTutorialIndicator3;
    private ImageView pageEditorTutorialIndicator4;

    /**
     * x1 holds the touch-down position of the current gesture on the image and x2 its touch-up
     * position.
     */
    private float x1;
    private float x2;

    /**
     * Page index, kept within 0..3 by every change below; each loader maps it to one image, one
     * text and one wide indicator dot.
     */
    private int currentIdx = 0;

    public MagazineEditorTutorialDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_editor_tutorial_dialog);

        pageEditorTutorialNextBtn = (TextView) findViewById(R.id.pageEditorTutorialNextBtn);
        pageEditorTutorialDescription = (TextView) findViewById(R.id.pageEditorTutorialDescription);
        pageEditorTutorialImage = (ImageView) findViewById(R.id.pageEditorTutorialImage);

        pageEditorTutorialIndicator1 = (ImageView) findViewById(R.id.pageEditorTutorialIndicator1);
        pageEditorTutorialIndicator2 = (ImageView) findViewById(R.id.pageEditorTutorialIndicator2);
        pageEditorTutorialIndicator3 = (ImageView) findViewById(R.id.pageEditorTutorialIndicator3);
        pageEditorTutorialIndicator4 = (ImageView) findViewById(R.id.pageEditorTutorialIndicator4);

        // Not cancelable, so back presses and outside taps are ignored; the Done button on the
        // last page is the way out.
        setCancelable(false);

        // The listeners are wired first, then the first page is drawn.
        setButtons();
        loadContents();
    }

    private void setButtons() {
        pageEditorTutorialNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page the button closes the dialog; otherwise it moves one page
                // forward and redraws.
                if(currentIdx == 3) {
                    dismiss();
                }
                else {
                    currentIdx += 1;
                    loadContents();
                }
            }
        });

        // Horizontal swipes on the image move between tutorial pages
        pageEditorTutorialImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        x1 = motionEvent.getX();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        x2 = motionEvent.getX();

                        // Example: down at x=100 and up at x=300 gives 200 > 150 and a swipe to
                        // the right, so the previous page opens. Down at 300 and up at 200 gives
                        // 100, which is too short, so nothing changes. Moving right goes back and
                        // moving left goes forward.
                        if(Math.abs(x2 - x1) > MIN_DISTANCE) {
                            if(x2 > x1) {
                                // At either end the index stays put, but the page is still
                                // redrawn.
                                if(currentIdx != 0) {
                                    currentIdx -= 1;
                                }
                                loadContents();
                            }
                            else {
                                if(currentIdx != 3) {
                                    currentIdx += 1;
                                }
                                loadContents();
                            }
                        }
                        break;
                    }
                }
                // Returning true consumes every event, ACTION_DOWN included, which is what lets
                // this listener receive the matching ACTION_UP.
                return true;
            }
        });
    }

    private void loadContents() {
        loadImage();
        loadText();
        loadIndicator();

        // The button reads Done only on the last page, which matches the click handler that
        // dismisses there.
        if(currentIdx == 3) {
            pageEditorTutorialNextBtn.setText(getContext().getString(R.string.done));
        }
        else {
            pageEditorTutorialNextBtn.setText(getContext().getString(R.string.next));
        }
    }

    /**
     * All four dots are first reset to small squares. Then only the current one is widened to
     * bigSize by size and given the large drawable; for index 2 the third dot is the wide one.
     */
    private void loadIndicator() {
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.page_editor_tutorial_indicator_small);
        int bigSize = getContext().getResources().getDimensionPixelSize(R.dimen.page_editor_tutorial_indicator_large);

        pageEditorTutorialIndicator1.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        pageEditorTutorialIndicator1.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        pageEditorTutorialIndicator2.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        pageEditorTutorialIndicator2.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        pageEditorTutorialIndicator3.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        pageEditorTutorialIndicator3.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        pageEditorTutorialIndicator4.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        pageEditorTutorialIndicator4.setImageResource(R.drawable.page_editor_tutorial_indicator_small);

        if(currentIdx == 0) {
            pageEditorTutorialIndicator1.setLayoutParams(new LinearLayout.LayoutParams(bigSize, size));
            pageEditorTutorialIndicator1.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
        }
        else if(currentIdx == 1) {
            pageEditorTutorialIndicator2.setLayoutParams(new LinearLayout.LayoutParams(bigSize, size));
            pageEditorTutorialIndicator2.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
        }
        else if(currentIdx == 2) {
            pageEditorTutorialIndicator3.setLayoutParams(new LinearLayout.LayoutParams(bigSize, size));
            pageEditorTutorialIndicator3.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
        }
        else if(currentIdx == 3) {
            pageEditorTutorialIndicator4.setLayoutParams(new LinearLayout.LayoutParams(bigSize, size));
            pageEditorTutorialIndicator4.setImageResource(R.drawable.page_editor_tutorial_indicator_large);
        }
    }

    private void loadText() {
        // The empty default is kept only for an index outside 0..3, which the navigation never
        // produces.
        String description = "";
        switch (currentIdx) {
            case 0: {
                description = getContext().getString(R.string.magazine_editor_tutorial_description_1);
                break;
            }

            case 1: {
                description = getContext().getString(R.string.magazine_editor_tutorial_description_2);
                break;
            }

            case 2: {
                description = getContext().getString(R.string.magazine_editor_tutorial_description_3);
                break;
            }

            case 3: {
                description = getContext().getString(R.string.magazine_editor_tutorial_description_4);
                break;
            }
        }

        pageEditorTutorialDescription.setText(description);
    }

    private void loadImage() {
        // Defaults to the first image, the same one index 0 selects.
        int resId = R.drawable.magazine_cover_tutorial_1;
        switch (currentIdx) {
            case 0: {
                resId = R.drawable.magazine_cover_tutorial_1;
                break;
            }

            case 1: {
                resId = R.drawable.magazine_cover_tutorial_2;
                break;
            }

            case 2: {
                resId = R.drawable.magazine_cover_tutorial_3;
                break;
            }

            case 3: {
                resId = R.drawable.magazine_cover_tutorial_4;
                break;
            }
        }

        Glide.with(getContext()).load(resId).into(pageEditorTutorialImage);
    }
}
