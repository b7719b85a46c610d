// Stand-in for HashTagHelper (com.volokh.danylo.hashtaghelper, not served by the registry): colours every
// #tag in a TextView (letters, digits and the extra symbols given) and reports a tapped tag, without
// its '#', to the listener. The text is coloured again whenever it changes.
package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public final class HashTagHelper implements TextWatcher {
    private final int color;
    private final OnHashTagClickListener listener;
    private final String additionalSymbols;

    private HashTagHelper(int color, OnHashTagClickListener listener, char[] additionalSymbols) {
        this.color = color;
        this.listener = listener;
        this.additionalSymbols = additionalSymbols == null ? "" : new String(additionalSymbols);
    }

    public void handle(TextView textView) {
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        colourTags((Spannable) textView.getText());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.addTextChangedListener(this);
    }

    private void colourTags(Spannable text) {
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            text.removeSpan(span);
        }
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) != '#') {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < text.length() && isTagChar(text.charAt(end))) {
                end++;
            }
            if (end > i + 1) {
                text.setSpan(new TagSpan(text.subSequence(i + 1, end).toString()), i, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
    }

    private boolean isTagChar(char c) {
        return Character.isLetterOrDigit(c) || additionalSymbols.indexOf(c) >= 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        colourTags(s);
    }

    private final class TagSpan extends ClickableSpan {
        private final String tag;

        TagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onHashTagClicked(tag);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
            paint.setUnderlineText(false);
        }
    }

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {
        private Creator() {
        }

        public static HashTagHelper create(int color, OnHashTagClickListener listener, char[] additionalSymbols) {
            return new HashTagHelper(color, listener, additionalSymbols);
        }
    }
}
