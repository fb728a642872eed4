package com.smart.android.smartcolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.smart.android.smartcolor.fragment.ColourFeelingListFragment;
import com.smart.android.smartcolor.fragment.ManualInputColorFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.PopularColorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** MainActivity starts against the server stand-in and each tab shows its page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static boolean shows(MainActivity activity, Class<?> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(fragment) && fragment.isVisible()) return true;
        return false;
    }

    @Test
    public void eachTabShowsItsPage() {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(shows(activity, ManualInputColorFragment.class));
        int[] tabs = {R.id.color_rb, R.id.card_rb, R.id.more_rb};
        Class<?>[] pages = {PopularColorFragment.class, ColourFeelingListFragment.class, MoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            idle();
            assertTrue(pages[i].getSimpleName(), shows(activity, pages[i]));
        }
        // The centre button asks a logged-out user to log in first.
        activity.findViewById(R.id.bluetooth_btn).performClick();
        idle();
        assertTrue(shows(activity, LoginFragment.class));
    }
}
