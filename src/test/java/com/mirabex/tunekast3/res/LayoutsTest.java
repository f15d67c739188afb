package com.mirabex.tunekast3.res;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mirabex.tunekast3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app (src/main/res/layout) inflates against its own resources and the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> broken = new ArrayList<>();
        // The path is relative to the working directory; if the folder isn't there, list() gives
        // null and the loop throws.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                // a <merge> layout needs its parent, the others are inflated as the app's screens do
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), true);
            } catch (RuntimeException e) {
                broken.add(name + ": " + e);
            }
        }
        assertTrue(broken.toString(), broken.isEmpty());
        // Without this, an empty or wrong folder would pass with nothing checked.
        assertTrue(files.length >= 71);
    }
}
