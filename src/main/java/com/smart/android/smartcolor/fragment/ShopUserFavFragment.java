/*
 * Shows a shop user's activity as five swipeable pages in a ViewPager, kept in step with a row of
 * five segment buttons. init finds the views, builds the pages and wires the buttons. Changing the
 * page selects the matching button and asks that page's view to load data for the stored shop
 * user. Clicking a button moves the pager, which leads back into the same page-change path. Taps
 * inside the pages come back through the delegate methods, which pass the item to the main
 * activity to open a detail screen. setArgs must supply the shop user before init runs, because
 * the first page loads it as soon as it is built.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.view.ClientColorFavView;
import com.smart.android.smartcolor.view.ClientColourFavView;
import com.smart.android.smartcolor.view.ClientFeelingFavView;
import com.smart.android.smartcolor.view.ClientPaletteFavView;
import com.smart.android.smartcolor.view.ShopUserFeelingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the delegate for all five page views, so taps on items in every page are handled by this
 * one fragment.
 */
public class ShopUserFavFragment extends BaseFragment implements
        ClientFeelingFavView.onClientMyFeelingDetailDetegate,
        ClientColorFavView.onClientColorFavDetegate,
        ClientColourFavView.onClientColourFavDetegate,
        ClientPaletteFavView.onClientPaletteDetailDetegate,
        ShopUserFeelingView.onShopUserFeelingDetegate{
    private ViewPager vp;
    private Button toggleButtonFeeling, toggleButtonPalette, toggleButtonFeelingFav, toggleButtonColourFav, toggleButtonColorFav;
    /**
     * Index of the selected page, 0 to 4. It matches the pager position, the button order in the
     * click listener and the order of the page list built in loadTabViews.
     */
    private int activeSegment;
    /**
     * Shop user whose data every page loads. It is null until setArgs is called.
     */
    private JSONObject shopUser;

    @Override
    public void openScanColorDetail(ColorCard card) {
        getMainActivity().openScanColorFragment(card);
    }

    @Override
    public void openGradient(JSONObject info) {
        getMainActivity().openColorGradientFragment(info);
    }

    @Override
    public void openClientFeelingDetail(JSONObject data) {
        // Feeling items from the favourites page and from the shop-user page open the same detail
        // screen, using the id field with false. fastjson's getIntValue reads a missing id as 0.
        getMainActivity().openFeelingDetailFragment(data.getIntValue("id"), false);
    }
    @Override
    public void openClientPaletteDetail(JSONObject data) {
        // Palette details are opened by the string "number" field, not by a numeric id.
        getMainActivity().openPaletteDetailFragment(data.getString("number"));
    }
    @Override
    public void openFeeling(JSONObject data) {
        getMainActivity().openFeelingDetailFragment(data.getIntValue("id"), false);
    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_fav;
    }

    @Override
    protected void init() {
        setTitle("业主活动");
        enableLeftButton("返回", 0);

        // initView must run first, because loadTabViews sets the adapter on vp and its page
        // listener clicks the buttons found here.
        initView();//初始化控件
        loadTabViews();//加载tabview
        // Page 0 is the starting page, so the first button is drawn selected to match it.
        activeSegment = 0;
        setupSegmentedControl();//初始化按钮
    }


    /**
     * Must be called before init. The stored object is passed to every page's LoadData, including
     * the first page's load during init.
     */
    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    private void initView() {
        vp = getView().findViewById(R.id.vp);

        toggleButtonFeeling = getView().findViewById(R.id.toggleButtonFeeling);
        toggleButtonPalette = getView().findViewById(R.id.toggleButtonPalette);
        toggleButtonFeelingFav = getView().findViewById(R.id.toggleButtonFeelingFav);
        toggleButtonColourFav = getView().findViewById(R.id.toggleButtonColourFav);
        toggleButtonColorFav = getView().findViewById(R.id.toggleButtonColorFav);
    }

    /**
     * Draws the starting state, with the first button selected, and gives all five buttons one
     * shared click listener.
     */
    private void setupSegmentedControl() {

        refreshSegmentedButtonColors(toggleButtonFeeling, true);
        refreshSegmentedButtonColors(toggleButtonPalette, false);
        refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
        refreshSegmentedButtonColors(toggleButtonColourFav, false);
        refreshSegmentedButtonColors(toggleButtonColorFav, false);

        // Each branch records the tapped button's index and draws exactly that button selected.
        // The index must equal that button's page position in loadTabViews, or the pager and the
        // buttons fall out of step.
        View.OnClickListener listener = view -> {
            if(view == toggleButtonFeeling) {
                activeSegment = 0;
                refreshSegmentedButtonColors(toggleButtonFeeling, true);
                refreshSegmentedButtonColors(toggleButtonPalette, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            }
            else if(view == toggleButtonPalette) {
                activeSegment = 1;
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonPalette, true);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            }
            else if(view == toggleButtonFeelingFav) {
                activeSegment = 2;
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonPalette, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, true);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            }
            else if(view == toggleButtonColourFav) {
                activeSegment = 3;
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonPalette, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, true);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            }
            else if(view == toggleButtonColorFav) {
                activeSegment = 4;
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonPalette, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, true);
            }

            // A user tap changes the page here, and that fires onPageSelected, which clicks the
            // same button again. That second pass asks for the page that is already current, which
            // ViewPager treats as no change, so the two listeners do not loop.
            vp.setCurrentItem(activeSegment);
        };

        toggleButtonFeeling.setOnClickListener(listener);
        toggleButtonPalette.setOnClickListener(listener);
        toggleButtonFeelingFav.setOnClickListener(listener);
        toggleButtonColourFav.setOnClickListener(listener);
        toggleButtonColorFav.setOnClickListener(listener);
    }

    /**
     * Selected buttons get white text on material blue. Unselected ones get the same two colours
     * swapped.
     */
    private void refreshSegmentedButtonColors(Button button, boolean selected) {
        if(selected) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        }
        else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * Builds the pages in the same order as the buttons: shop-user feelings, palette favourites,
     * feeling favourites, ClientColourFavView and then ClientColorFavView. It then hands the list
     * to the pager and listens for page changes.
     */
    private void loadTabViews() {
        List<View> mAllView = new ArrayList<>();

        ShopUserFeelingView feelingView = new ShopUserFeelingView(context);
        feelingView.setDetegate(this);
        // Only the first page is loaded up front, using the shopUser set by setArgs. The other
        // pages first fetch data when their page is selected, and every page reloads each time it
        // is selected again.
        feelingView.LoadData(shopUser);
        mAllView.add(feelingView);

        ClientPaletteFavView paletteView = new ClientPaletteFavView(context);
        paletteView.setDetegate(this);
        mAllView.add(paletteView);

        ClientFeelingFavView feelingFavView = new ClientFeelingFavView(context);
        feelingFavView.setDetegate(this);
        mAllView.add(feelingFavView);

        ClientColourFavView colourFavView = new ClientColourFavView(context);
        colourFavView.setDetegate(this);
        mAllView.add(colourFavView);

        ClientColorFavView colorFavView = new ClientColorFavView(context);
        colorFavView.setDetegate(this);
        mAllView.add(colorFavView);

        // TabAdapter receives the views in list order, so a view's index in mAllView is its page
        // position.
        TabAdapter adapter = new TabAdapter(mAllView);
        vp.setAdapter(adapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                activeSegment = position;
                switch (position) {
                    case 0: {
                        toggleButtonFeeling.performClick();
                        feelingView.LoadData(shopUser);
                        break;
                    }
                    case 1: {
                        toggleButtonPalette.performClick();
                        paletteView.LoadData(shopUser);
                        break;
                    }
                    case 2: {
                        toggleButtonFeelingFav.performClick();
                        feelingFavView.LoadData(shopUser);
                        break;
                    }
                    case 3: {
                        toggleButtonColourFav.performClick();
                        colourFavView.LoadData(shopUser);
                        break;
                    }
                    case 4: {
                        toggleButtonColorFav.performClick();
                        colorFavView.LoadData(shopUser);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
