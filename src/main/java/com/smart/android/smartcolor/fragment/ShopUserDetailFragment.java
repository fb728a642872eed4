/*
 * Shows one owner's record as six swipeable pages under a matching row of six buttons. `setArgs`
 * must supply the owner JSON before `init` runs, because `init` reads it for the title and hands
 * it to the page views. `activeSegment` is shared by the button listener and the pager listener so
 * the highlighted button and the visible page follow each other. The first page loads its data at
 * once, and the other pages load each time they are selected. As delegate of three of the views,
 * this fragment opens reply, feedback and order screens, and the reply path ends in a POST to
 * ReplyWxMsgToClient.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WeixinTemplateMsgFragment;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.ClientFeedbackFavView;
import com.smart.android.smartcolor.view.ShopUserFavoriesView;
import com.smart.android.smartcolor.view.ShopUserFootprintView;
import com.smart.android.smartcolor.view.ShopUserGoodsView;
import com.smart.android.smartcolor.view.ShopUserOrderView;
import com.smart.android.smartcolor.view.ShopUserReqView;

import java.util.ArrayList;
import java.util.List;

public class ShopUserDetailFragment extends BaseFragment implements
        ShopUserReqView.onTemplateContentDetegate,
        ShopUserOrderView.onShopUserOrderDetegate,
        ClientFeedbackFavView.onShopUserFeedbackDetegate{

    private ViewPager vp;
    private Button buttonReq;
    private Button toggleButtonFeedback;
    private Button buttonOrder;
    private Button toggleButtonGoods;
    private Button toggleButtonFootprint;
    private Button toggleButtonFaviries;

    private JSONObject shopUser;
    private KProgressHUD hud;

    /**
     * Index from 0 to 5 of the selected page. It matches both the button order in the click
     * listener and the view order in `loadTabViews`.
     */
    private int activeSegment;

    public ShopUserDetailFragment() {
    }

    @Override
    protected void init() {
        // The title uses `real_name`, and falls back to `nickname` when `Utility.isObjectNull`
        // reports `real_name` as empty.
        setTitle(Utility.isObjectNull(shopUser.getString("real_name")) ? shopUser.getString("nickname") : shopUser.getString("real_name"));
        enableLeftButton("返回", 0);

        // `initView` must run first: `loadTabViews` needs `vp`, and `setupSegmentedControl` needs
        // the buttons it looks up.
        initView();
        loadTabViews();
        activeSegment = 0;
        setupSegmentedControl();
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shop_userdetail;
    }

    /**
     * Must be called before the fragment is shown. `init` dereferences `shopUser` right away for
     * the title.
     */
    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    /***************************************************
     *               回调处理函数
     ***************************************************/
    @Override
    public void replyToClient() {
        WeixinTemplateMsgFragment fragment = WeixinTemplateMsgFragment.newInstance(shopUser);
        fragment.setTemplateContentListener((title, content) -> {
            // Builds the page path the reply opens, with the logged-in user's id and `cusnum` as
            // query parameters. For example, user 12 and `cusnum` "A01" give
            // "pages/index/index?userId=12&cusnum=A01".
            String pageurl = "pages/index/index?userId=" + StaticVariable.getUserId() + "&cusnum=" + StaticVariable.getCusNum();
            replyToClient(title, content, pageurl);
        });
        // The template fragment is shown as a dialog through this fragment's manager, and the POST
        // happens only when it reports a title and content.
        fragment.show(this.fragmentManager, "shopUser");
    }

    @Override
    public void openFeedbackDetail(JSONObject ShopUserFeedback) {
        // The dialog receives both the owner and the feedback record the view reported.
        ShopUserFeedbackFragment fragment = ShopUserFeedbackFragment.newInstance(shopUser, ShopUserFeedback);
        fragment.setOnReplayShoperUserListener(replyObject -> {
        });
        fragment.show(fragmentManager, "ShopUserFeedbackFragment");
    }

    @Override
    public void openShopOrderDetail(int billId) {
        // Only the bill id is passed; opening the bill screen is left to the main activity.
        getMainActivity().openClientOrderBillFragment(billId);
    }

    /**************************************************
     * 内部函数处理
     ***************************************************/

    private void initView() {
        vp = getView().findViewById(R.id.vp);
        buttonOrder = getView().findViewById(R.id.toggleButtonOrder);
        buttonReq = getView().findViewById(R.id.toggleButtonReq);
        toggleButtonFeedback = getView().findViewById(R.id.toggleButtonFeedback);
        toggleButtonGoods = getView().findViewById(R.id.toggleButtonGoods);
        toggleButtonFootprint = getView().findViewById(R.id.toggleButtonFootprint);
        toggleButtonFaviries = getView().findViewById(R.id.toggleButtonFaviries);
    }

    /**
     * Button 0 starts highlighted to match the page the pager shows first, since `init` sets
     * `activeSegment` to 0 just before this call.
     */
    private void setupSegmentedControl() {
        // Set initial colors
        refreshSegmentedButtonColors(buttonReq, true);
        refreshSegmentedButtonColors(toggleButtonFeedback, false);
        refreshSegmentedButtonColors(buttonOrder, false);
        refreshSegmentedButtonColors(toggleButtonGoods, false);
        refreshSegmentedButtonColors(toggleButtonFootprint, false);
        refreshSegmentedButtonColors(toggleButtonFaviries, false);

        View.OnClickListener clickListener;
        // Buttons are told apart by identity. Each branch sets the index and recolors all six
        // buttons so exactly one stays highlighted, then the pager moves to that page.
        clickListener = v -> {
            if (v == buttonReq) {
                activeSegment = 0;
                refreshSegmentedButtonColors(buttonReq, true);
                refreshSegmentedButtonColors(toggleButtonFeedback, false);
                refreshSegmentedButtonColors(buttonOrder, false);
                refreshSegmentedButtonColors(toggleButtonGoods, false);
                refreshSegmentedButtonColors(toggleButtonFootprint, false);
                refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (v == toggleButtonFeedback) {
                activeSegment = 1;
                refreshSegmentedButtonColors(buttonReq, false);
                refreshSegmentedButtonColors(toggleButtonFeedback, true);
                refreshSegmentedButtonColors(buttonOrder, false);
                refreshSegmentedButtonColors(toggleButtonGoods, false);
                refreshSegmentedButtonColors(toggleButtonFootprint, false);
                refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (v == buttonOrder) {
                activeSegment = 2;
                refreshSegmentedButtonColors(buttonReq, false);
                refreshSegmentedButtonColors(toggleButtonFeedback, false);
                refreshSegmentedButtonColors(buttonOrder, true);
                refreshSegmentedButtonColors(toggleButtonGoods, false);
                refreshSegmentedButtonColors(toggleButtonFootprint, false);
                refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (v == toggleButtonGoods) {
                activeSegment = 3;
                refreshSegmentedButtonColors(buttonReq, false);
                refreshSegmentedButtonColors(toggleButtonFeedback, false);
                refreshSegmentedButtonColors(buttonOrder, false);
                refreshSegmentedButtonColors(toggleButtonGoods, true);
                refreshSegmentedButtonColors(toggleButtonFootprint, false);
                refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (v == toggleButtonFootprint) {
                activeSegment = 4;
                refreshSegmentedButtonColors(buttonReq, false);
                refreshSegmentedButtonColors(toggleButtonFeedback, false);
                refreshSegmentedButtonColors(buttonOrder, false);
                refreshSegmentedButtonColors(toggleButtonGoods, false);
                refreshSegmentedButtonColors(toggleButtonFootprint, true);
                refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (v == toggleButtonFaviries) {
                activeSegment = 5;
                refreshSegmentedButtonColors(buttonReq, false);
                refreshSegmentedButtonColors(toggleButtonFeedback, false);
                refreshSegmentedButtonColors(buttonOrder, false);
                refreshSegmentedButtonColors(toggleButtonGoods, false);
                refreshSegmentedButtonColors(toggleButtonFootprint, false);
                refreshSegmentedButtonColors(toggleButtonFaviries, true);
            }
            // A new page fires `onPageSelected`, which calls `performClick` on the same button and
            // comes back here with the same index. `ViewPager` does not fire `onPageSelected`
            // again for the page already shown, so the round trip ends after one pass.
            vp.setCurrentItem(activeSegment);
        };

        buttonOrder.setOnClickListener(clickListener);
        buttonReq.setOnClickListener(clickListener);
        toggleButtonFeedback.setOnClickListener(clickListener);
        toggleButtonGoods.setOnClickListener(clickListener);
        toggleButtonFootprint.setOnClickListener(clickListener);
        toggleButtonFaviries.setOnClickListener(clickListener);
    }

    /**
     * Selected buttons get white text on the blue background, and unselected buttons get the
     * reverse, so the six read as one segmented control.
     */
    private void refreshSegmentedButtonColors(Button button, boolean selected) {
        if (selected) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    // 根据不同的页码，读取对应的分页内容 ---------------------

    //分页 切换指示器
    private void loadTabViews(){
        // The order views are added in fixes the page indices 0 to 5 that the buttons and the
        // `switch` below rely on.
        List<View> viewList = new ArrayList<>();

        ShopUserReqView reqView = new ShopUserReqView(context);
        reqView.setDetegate(this);
        // Only this first view is loaded now, because `ViewPager` does not call `onPageSelected`
        // for the page it shows initially.
        reqView.LoadData(shopUser);
        viewList.add(reqView);

        ClientFeedbackFavView feedbackView = new ClientFeedbackFavView(context);
        // The request, feedback and order views report user actions back to this fragment; the
        // goods, footprint and favorites views get no delegate.
        feedbackView.setDetegate(this);
        viewList.add(feedbackView);

        ShopUserOrderView orderView = new ShopUserOrderView(context);
        orderView.setDetegate(this);
        viewList.add(orderView);

        ShopUserGoodsView goodsView = new ShopUserGoodsView(context);
        viewList.add(goodsView);

        ShopUserFootprintView fooftprintView = new ShopUserFootprintView(context);
        viewList.add(fooftprintView);

        ShopUserFavoriesView favoriesView = new ShopUserFavoriesView(context);
        viewList.add(favoriesView);

        TabAdapter adapter = new TabAdapter(viewList);
        vp.setAdapter(adapter);
        //页码选择改变监听
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Set before `performClick`, which passes through the shared click listener, sets
                // the same index again and calls `setCurrentItem` on the page already shown.
                activeSegment = position;
                switch (position) {
                    case 0:
                        // Page 0 only recolors the buttons; its view keeps the data loaded in
                        // `loadTabViews`.
                        buttonReq.performClick();
                        break;
                    case 1:
                        toggleButtonFeedback.performClick();
                        // Pages 1 to 5 reload their data each time they are selected, including
                        // when the user returns to one already visited.
                        feedbackView.LoadData(shopUser);
                        break;
                    case 2:
                        buttonOrder.performClick();
                        orderView.LoadData(shopUser);
                        break;
                    case 3:
                        toggleButtonGoods.performClick();
                        goodsView.LoadData(shopUser);
                        break;
                    case 4:
                        toggleButtonFootprint.performClick();
                        fooftprintView.LoadData(shopUser);
                        break;
                    case 5:
                        toggleButtonFaviries.performClick();
                        favoriesView.LoadData(shopUser);
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void replyToClient(String title, String content, String page) {
        // The HUD covers the screen while the reply is sent and is dismissed in both callbacks.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // The body carries the whole owner JSON along with the sender's name and the title,
        // message and page path from the template dialog.
        JSONObject body = new JSONObject() {{
            put("userInfo", shopUser);
            put("sender", StaticVariable.getUserName());
            put("title", title);
            put("message", content);
            put("page", page);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ReplyWxMsgToClient", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result){
                hud.dismiss();
                ToastUtility.showShort("回复业主微信信息成功");
            }

            @Override
            public void failure(ApiResult result){
                hud.dismiss();
                // Failure shows the server's `Errmsg` text as returned.
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    /**
     * Callbacks a host provides: closing a modal fragment with a refresh flag, and opening the
     * goods-summary or scheme screen for a given owner.
     */
    public interface ShopUserFragmentDelegate {
        void closeModalFragment(Fragment currentFragment, boolean refreshUI);
        void openShopUserGoodSumFragment(JSONObject shopUser);
        void openShopUserSchemeFragment(JSONObject shopUser);
    }
}
