/*
 * Shows a shop user's palettes ("灵感") in a grid, loaded 50 at a time by the user's WeChat union
 * id. LoadData stores the user, resets paging and the list, and requests the first page. Each
 * success appends rows, advances pageIndex and then rebuilds the grid adapter over the whole list.
 * Refresh and load-more follow the same paging rules as the favourites list. Tapping a cell passes
 * its row to the delegate set through setDetegate and marks the cell selected. Because of this,
 * the delegate must be set before the first tap, and LoadData must run before a refresh.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserFeelingView extends LinearLayout {

    private final Context context;

    /**
     * Sent as "size" and used by load-more to work out how many rows are already loaded.
     */
    private final int pageSize = 50;
    /**
     * One-based number of the next page to request; it only advances when a page returns rows.
     */
    private int pageIndex = 1;
    private int totalRecords = 0;

    private GridView gridview;

    private JSONObject shopUser;

    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> myFeelingList;

    public ShopUserFeelingView(Context context) {
        super(context);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }

    public ShopUserFeelingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }

    public ShopUserFeelingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }

    public ShopUserFeelingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }

    public void LoadData(JSONObject user) {
        this.shopUser = user;
        pageIndex = 1;
        // No adapter exists yet at this point; the grid is first bound when the first response
        // arrives.
        myFeelingList = new ArrayList<>();
        LoadFeelingData();
    }

    private void initView() {

        gridview = findViewById(R.id.gridview);

        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            // The shared list is emptied here, and the grid shows the change only after the next
            // successful response rebuilds the adapter.
            myFeelingList.clear();
            LoadFeelingData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // For example, with total 120 and pageIndex 3, 100 rows are loaded and 120 > 100, so
            // page 3 is requested. With pageIndex 4, 150 >= 120, so no more data is shown.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                LoadFeelingData();
                refreshlayout.finishLoadMore(1500);
            }
        });

    }

    private void LoadFeelingData() {
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject param = new JSONObject() {{
            // app_userid is always 0; the owner is identified by unionId, and the list is limited
            // to the current customer number.
            put("app_userid", 0);
            put("unionId", shopUser.getString("weixin_unionid"));
            put("page", pageIndex);
            put("size", pageSize);
            put("keyword", "");
            put("needStopFlag", true);
            put("cusNum", StaticVariable.getCusNum());
        }};

        // Unlike the other shop-user views, this request passes its own base address to ApiUtils
        // instead of using the default one.
        ApiUtils.getInstance().request("https://palette.example/api/palette", ApiUtils.RequestMethod.POST, "PaletteList", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject object = JSONObject.parseObject(result.Data);
                totalRecords = object.getIntValue("total");

                // The "data" array is converted to a list of JSONObject rows before it is
                // appended.
                List<JSONObject> subList = object.getJSONArray("data").toJavaList(JSONObject.class);
                if (subList != null && subList.size() > 0) {
                    myFeelingList.addAll(myFeelingList.size(), subList);
                    pageIndex++;
                }

                // A new adapter is built and set on every successful response, even when the page
                // is empty, so the grid always shows the full accumulated myFeelingList.
                bindListView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("获取灵感列表失败");
            }
        });
    }

    private void bindListView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder viewHolder, JSONObject object, final int position) {
                viewHolder.setText(R.id.textname, Utility.myConvertToString(object.get("name")));
                viewHolder.setText(R.id.textnickname, Utility.myConvertToString(object.get("nickname")));

                ImageView imageFeeling = (ImageView) viewHolder.getView(R.id.imagefeeling);
                // An image-processing style query is appended to the palette's file URL before the
                // image is loaded.
                ClassFun.getInstance().imageFromUrl(imageFeeling, Utility.myConvertToString(object.get("fileUrl")) + "?x-oss-process=style/wechat");

                TextView stateTextView = (TextView) viewHolder.getView(R.id.textsubcount);
                // A true stopFlag shows the palette as unpublished in red; any other value shows
                // it as published in the gray colour resource.
                if (Utility.myConvertBool(object.get("stopFlag"))) {
                    stateTextView.setText("未发布");
                    stateTextView.setTextColor(Color.RED);
                } else {
                    stateTextView.setText("已发布");
                    stateTextView.setTextColor(ColorUtils.getColor(R.color.actionsheet_gray));
                }
            }
        }).setData(myFeelingList);

        gridview.setAdapter(this.adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            // The row is read back from the grid's adapter at the tapped position and then passed
            // unchanged to the delegate.
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            //打开灵感
            detegate.openFeeling(object);
            //标记选中
            view.setSelected(true);
        });
    }

    // 事件
    private onShopUserFeelingDetegate detegate;

    /**
     * The delegate is stored once and used by every later tap; a tap before this is set has no
     * delegate to call.
     */
    public void setDetegate(onShopUserFeelingDetegate detegate) {
        this.detegate = detegate;
    }

    // 定义一个接口
    public interface onShopUserFeelingDetegate {
        /**
         * Receives the tapped palette row exactly as the server returned it.
         */
        void openFeeling(JSONObject object);
    }
}
