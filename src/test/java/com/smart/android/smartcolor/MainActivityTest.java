/*
 * Starts MainActivity through AppDriver, checks that the default page is shown, then clicks each
 * bottom tab and checks its fragment. The tab ids and the expected page classes are parallel
 * arrays walked together. Finally the centre button is tried while logged out, and the test logs
 * in from the login page it opens.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.idle;
import static com.smart.android.smartcolor.AppDriver.shown;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;

import com.smart.android.smartcolor.fragment.ColourFeelingListFragment;
import com.smart.android.smartcolor.fragment.ManualInputColorFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.PopularColorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity starts against the server stand-in and each tab shows its page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabShowsItsPage() {
        MainActivity activity = AppDriver.start();
        assertNotNull(shown(activity, ManualInputColorFragment.class));
        // tabs[i] and pages[i] are a pair; a new tab needs entries at the same index in both
        // arrays.
        int[] tabs = {R.id.color_rb, R.id.card_rb, R.id.more_rb};
        Class<?>[] pages = {PopularColorFragment.class, ColourFeelingListFragment.class, MoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Runs the fragment transaction started by the click, so shown sees the new page.
            idle();
            assertNotNull(pages[i].getSimpleName(), shown(activity, pages[i].asSubclass(Fragment.class)));
        }
        // The centre button asks a logged-out user to log in first.
        activity.findViewById(R.id.bluetooth_btn).performClick();
        idle();
        assertNotNull(shown(activity, LoginFragment.class));
        // Completes the login from the page the centre button opened.
        AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
    }
}
