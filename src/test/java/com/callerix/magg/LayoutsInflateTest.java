package com.callerix.magg;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> failures = new ArrayList<>();
        int count = 0;
        for (Field layout : R.layout.class.getFields()) {
            // R.layout also holds the libraries' layouts: only the app's own are checked
            if (!new File("src/main/res/layout/" + layout.getName() + ".xml").exists()) continue;
            count++;
            try {
                View view = inflater.inflate(layout.getInt(null), new FrameLayout(inflater.getContext()), false);
                view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 720, 1280);
            } catch (Exception | Error e) {
                failures.add(layout.getName() + ": " + e);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
        assertTrue(count >= 112);
    }
}
