/*
 * Builds a TabHost in which each tab maps, by tag, to a BaseFragment and to a tab position.
 * Switching tabs records the active tag and reloads that tab's fragment. addTab fills both maps,
 * and setTabBadge uses the stored position to show or hide a badge on a tab's indicator. reload
 * sets the device tab's "!" badge from the Bluetooth calibration state. init must run after the
 * layout's view exists, and it expects a fragment stored under the measure tag.
 */
package com.smart.android.smartcolor.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;

import java.util.HashMap;

public class FragmentTabs extends BaseFragment {
    private final String TAG_TAB_MEASURE = "measure";
    private final String TAG_TAB_MATCH = "match";
    private final String TAG_TAB_DEVICE = "device";
    TabHost tabHost = null;
    private String activeTabId = null;
    /**
     * Keyed by tab tag. init and the tab-change listener look fragments up here, so every tag that
     * can become active needs an entry.
     */
    private HashMap<String, BaseFragment> fragmentsMap = new HashMap<>();
    private HashMap<String, String> indicesMap = new HashMap<>();


    /**
     * Adds a tab with a custom indicator and remembers its fragment and index.
     */
    private void addTab(String tag, int nContentId, CharSequence titlesq, int nIconId, BaseFragment fg) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setContent(nContentId);
        View view = LayoutInflater.from(getMainActivity()).inflate(R.layout.tab_item, null);
        ((TextView) view.findViewById(R.id.title)).setText(titlesq);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(nIconId);
        spec.setIndicator(view);
        tabHost.addTab(spec);

        this.fragmentsMap.put(tag, fg);
        // Tab count minus one is the index of the spec just added, e.g. "0" for the first tab. It
        // is kept as a string and parsed back in setTabBadge.
        this.indicesMap.put(tag, Integer.toString(tabHost.getTabWidget().getTabCount() - 1));
    }

    private void setTabBadge(String tag, String str) {

        // An unknown tag, or an index with no child indicator, leaves the tab untouched.
        String id = this.indicesMap.get(tag);
        if (id != null) {
            int i = Integer.valueOf(id);
            View indicator = tabHost.getTabWidget().getChildAt(i);
            if (indicator != null) {
                ViewGroup badgeContainer = indicator.findViewById(R.id.badge_cotainer);
                // A null or empty string hides the badge container; any other text is written into
                // the badge and shown.
                if (str != null && str.length() > 0) {
                    ((TextView) indicator.findViewById(R.id.badge)).setText(str);
                    badgeContainer.setVisibility(View.VISIBLE);
                } else {
                    badgeContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void init() {
        tabHost = getView().findViewById(R.id.device_tabhost);
        // setup() is required before tabs are added to a TabHost taken from an ordinary layout.
        tabHost.setup();

        // show the measure tab by default
        activeTabId = TAG_TAB_MEASURE;
        this.fragmentsMap.get(activeTabId).reload();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                activeTabId = tabId;
                fragmentsMap.get(tabId).reload();
            }
        });

        // reload
        reload();
    }

    @Override
    public void reload() {
        // flag the device tab when calibration is needed
        setTabBadge(TAG_TAB_DEVICE, BluetoothUtils.getInstance().needsCalibration() ? "!" : null);
    }

    /**
     * Does nothing until init has chosen an active tab.
     */
    public void reloadActiveTab() {
        if (this.activeTabId != null) {
            this.fragmentsMap.get(activeTabId).reload();
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_tabs;
    }

    interface FragmentTabsDelegate {
    }
}
