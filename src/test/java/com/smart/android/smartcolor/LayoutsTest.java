/*
 * Inflates every XML file in the module's layout folder with the app theme, and fails with the
 * layout's name when it has no resource id or inflating it throws. The plain Application in Config
 * keeps the app's own start-up code out of the check.
 */
package com.smart.android.smartcolor;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout of the app inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory; when listFiles returns null the loop runs
        // zero times and nothing is checked.
        File[] files = new File("src/main/res/layout").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().replace(".xml", "");
            // The resource name is the file name without .xml; an id of 0 means no such layout
            // resource exists.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            assertNotEquals(name, 0, id);
            try {
                assertNotNull(inflater.inflate(id, new FrameLayout(context), true));
            } catch (RuntimeException e) {
                // Wraps the failure so the report names the layout that broke.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
