package com.callerix.magg.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.callerix.magg.R;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;

import java.net.URISyntaxException;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Extra key under which callers pass the starting address.
     */
    public static final String URL_TAG = "magg url tag";
    /**
     * Address that the menu actions use: it starts as the intent extra and is replaced by each
     * finished page's address.
     */
    private String url = "";

    private RelativeLayout webViewBackBtn;
    private TextView webViewTitle;
    private TextView webViewUrl;
    private WebView webView;
    private RelativeLayout webViewMoreBtn;
    private RelativeLayout webViewMoreLayout;
    private View webViewOverlay;
    private TextView webViewOpenBrowser;
    private TextView webViewCopyLink;
    private TextView webViewShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        hideActionBar();
        // Must run before loadContents, which shows and loads this value; a missing extra gives
        // null here.
        url = getIntent().getStringExtra(URL_TAG);

        webViewBackBtn = findViewById(R.id.webViewBackBtn);
        webViewTitle = findViewById(R.id.webViewTitle);
        webViewUrl = findViewById(R.id.webViewUrl);
        webView = findViewById(R.id.webView);
        webViewMoreBtn = findViewById(R.id.webViewMoreBtn);
        webViewMoreLayout = findViewById(R.id.webViewMoreLayout);
        webViewOverlay = findViewById(R.id.webViewOverlay);
        webViewOpenBrowser = findViewById(R.id.webViewOpenBrowser);
        webViewCopyLink = findViewById(R.id.webViewCopyLink);
        webViewShare = findViewById(R.id.webViewShare);

        setButtons();
        loadContents();
    }

    private void setButtons() {
        webViewBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webViewMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the menu; INVISIBLE hides it while keeping its layout space.
                if (webViewMoreLayout.getVisibility() == View.VISIBLE)
                    webViewMoreLayout.setVisibility(View.INVISIBLE);
                else
                    webViewMoreLayout.setVisibility(View.VISIBLE);
            }
        });

        // Tapping the overlay outside the menu dismisses it.
        webViewOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webViewMoreLayout.setVisibility(View.INVISIBLE);
            }
        });

        webViewOpenBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field rather than the extra, so after a redirect or link tap this
                // opens the page last finished.
                openBrowser(url);
                webViewMoreLayout.setVisibility(View.INVISIBLE);
            }
        });

        webViewCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the address, confirms with a short toast, then closes the menu, like the
                // other menu actions.
                copyToClipboard(url);
                PhoneController.makeToast(WebViewActivity.this, getString(R.string.copied_link_to_clipboard), Toast.LENGTH_SHORT).show();
                webViewMoreLayout.setVisibility(View.INVISIBLE);
            }
        });

        webViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareUrl(url);
                webViewMoreLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Hands the address to any app that handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when none does, and nothing here catches it.
     */
    private void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // "text data" is only the clip's label; the clip's content is the text argument.
        ClipData clip = ClipData.newPlainText("text data", text);
        clipboard.setPrimaryClip(clip);
    }

    private void shareUrl(String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");

        // A chooser with a null title shows the system share sheet on every tap instead of going
        // to a remembered default app.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * Called from onPageFinished so the menu follows navigation inside the WebView.
     */
    private void updateUrl(String url) {
        this.url = url;
    }

    private void loadContents() {
        // Pages may run JavaScript and open windows from script without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webViewUrl.setText(url);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // Launches directly when the named package has a launcher entry; otherwise
                        // the store page for that package is opened.
                        if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null)
                            startActivity(intent);
                        else {
                            // Target app is not installed: open its store page instead
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            startActivity(marketIntent);
                        }
                        // Returning true tells the WebView the link was handled outside it.
                        return true;
                    } catch (Exception e) {
                        // A failed parse or launch falls through to loading the link inside the
                        // WebView below.
                        e.printStackTrace();
                    }
                } else if (url != null && url.startsWith("market://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            startActivity(intent);
                            return true;
                        }
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        // Only parse errors and a missing handler are caught; both fall through to
                        // loading in the WebView.
                        e.printStackTrace();
                    }
                }
                // Ordinary links, and special links whose handling failed, load into this same
                // WebView.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Header title and address follow the page that just finished, and the stored
                // address is updated to match.
                webViewTitle.setText(view.getTitle());
                webViewUrl.setText(url);
                updateUrl(url);
            }
        });
    }

    private void hideActionBar() {
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    public void onBackPressed() {
        // Back closes the open menu first, then steps back through WebView history, and only then
        // leaves the activity.
        if (webViewMoreLayout.getVisibility() == View.VISIBLE)
            webViewMoreLayout.setVisibility(View.INVISIBLE);
        else if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume to MaGg, paired with the activityPaused call in onPause.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
