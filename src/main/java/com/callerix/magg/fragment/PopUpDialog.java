/*
 * Builds a title-less popup from a Noti: an optional image and icon, a title, a description and up
 * to two buttons. Each button runs a navigation action on the host activity, which must be a
 * MainActivity. Images load through the application context. Whether back or an outside tap closes
 * the popup follows the Noti's cancelable flag.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.object.Noti;
import com.callerix.magg.object.NotiButton;

public class PopUpDialog extends Dialog {

    private Activity activity;
    private ImageView popupImage;
    private ImageView popupIcon;
    private TextView popupTitle;
    private TextView popupContent;
    private LinearLayout popupButtonLayout;
    private TextView popupButton0;
    private TextView popupButton1;
    private View popupButtonDivider;

    private Noti noti;
    private Context context;

    public PopUpDialog(Context context, Noti noti) {
        super(context);
        // Window features must be requested before content is set, so this call has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pop_up);
        // The context must be an Activity, or this cast throws; button actions later cast it to
        // MainActivity.
        activity = (Activity) context;
        this.context = activity.getApplicationContext();
        this.noti = noti;

        // UI components
        popupImage = findViewById(R.id.popupImage);
        popupIcon = findViewById(R.id.popupIcon);
        popupTitle = findViewById(R.id.popupTitle);
        popupContent = findViewById(R.id.popupContent);
        popupButtonLayout = findViewById(R.id.popupButtonLayout);
        popupButton0 = findViewById(R.id.popupButton0);
        popupButton1 = findViewById(R.id.popupButton1);
        popupButtonDivider = findViewById(R.id.popupButtonDivider);

        loadContents();
    }

    private void loadContents() {
        // A missing image or icon hides its view, so it takes no space, instead of loading nothing
        // into it.
        if (noti.image == null) popupImage.setVisibility(View.GONE);
        else Glide.with(context).load(noti.image).into(popupImage);
        if (noti.icon == null) popupIcon.setVisibility(View.GONE);
        else Glide.with(context).load(noti.icon).into(popupIcon);
        popupTitle.setText(noti.title);
        popupContent.setText(noti.description);
        loadButtons();
        setCancelable(noti.isCancelable);
    }

    private void loadButtons() {
        // One button hides the second one and the divider, and zero hides the whole button row.
        // Two or more fill both buttons, and any after the second are never shown.
        switch (noti.buttons.size()) {
            case 1 :
                popupButtonDivider.setVisibility(View.GONE);
                popupButton1.setVisibility(View.GONE);
                loadButton(popupButton0, noti.buttons.get(0));
                break;
            default :
                loadButton(popupButton0, noti.buttons.get(0));
                loadButton(popupButton1, noti.buttons.get(1));
                break;
            case 0 :
                popupButtonLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the button text and links its click to the action code of the NotiButton; feed, user
     * and web actions pass the matching field to the activity.
     */
    private void loadButton(TextView buttonView, NotiButton buttonInfo) {
        buttonView.setText(buttonInfo.text);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these actions, and CLOSE, dismisses the dialog. Any other code leaves it
                // open.
                switch (buttonInfo.action) {
                    case NotiButton.MOVE_TO_STORE : // Go to PlayStore on Google
                        ((MainActivity) activity).goPlayStore();
                        dismiss();
                        break;
                    case NotiButton.FEED : // Go to Feed
                        ((MainActivity) activity).goToFeed(buttonInfo.feed);
                        dismiss();
                        break;
                    case NotiButton.USER : // Go to otherUser fragment
                        ((MainActivity) activity).goToUser(buttonInfo.user);
                        dismiss();
                        break;
                    case NotiButton.DISCOVER : // Go to discover
                        ((MainActivity) activity).goToDiscover();
                        dismiss();
                        break;
                    case NotiButton.WEB : // Go to web view
                        ((MainActivity) activity).goWebView(buttonInfo.url_data);
                        dismiss();
                        break;
                    case NotiButton.CLOSE :
                        dismiss();
                        break;
                    default :
                        break;
                }
            }
        });
    }
}
