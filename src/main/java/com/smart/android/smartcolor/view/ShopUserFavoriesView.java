/*
 * Shows a shop user's favourite goods as a paged list with pull-to-refresh and load-more. LoadData
 * stores the user, resets paging, builds a fresh list, binds the adapter to it and requests page
 * 1. Each successful page is appended to favoriesList, passed to the adapter again, and moves
 * pageIndex forward. Refresh clears the list and restarts from page 1, while load-more compares
 * the server's total with the rows already loaded. Tapping a row opens that goods page in a WeChat
 * mini program. Both listeners use shopUser and favoriesList, so LoadData must run before the user
 * can refresh or load more.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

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

public class ShopUserFavoriesView extends LinearLayout {

    private final Context context;

    /**
     * Sent as "size" and used by load-more to count how many rows the loaded pages hold.
     */
    private final int pageSize = 15;
    /**
     * One-based number of the next page to request; it only advances when a page actually returns
     * rows.
     */
    private int pageIndex = 1;
    /**
     * The server's "total" from the most recent response; it stays 0 until the first success.
     */
    private int totalRecords = 0;

    private JSONObject shopUser;

    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> favoriesList;
    private ListView listView;

    public ShopUserFavoriesView(Context context) {
        super(context);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }

    public ShopUserFavoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }

    public ShopUserFavoriesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }

    public ShopUserFavoriesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }

    public void LoadData(JSONObject user) {
        this.shopUser = user;
        pageIndex = 1;
        // A new list is created before bindListView, because bindListView hands this exact list to
        // the adapter and later pages are appended to it.
        favoriesList = new ArrayList<>();
        bindListView();
        LoadGoodsData();
    }

    private void initView() {

        listView = findViewById(R.id.listView);

        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // The adapter still holds this list, but the cleared state only appears once the next
            // successful response calls setData again.
            this.favoriesList.clear();
            pageIndex = 1;
            LoadGoodsData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // The loaded row count is (pageIndex - 1) * pageSize. For example, with total 30 and
            // pageIndex 3, 30 <= 30 so no more data is shown. With total 31 the request for page 3
            // goes ahead.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                LoadGoodsData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void LoadGoodsData() {
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject param = new JSONObject() {{
            // The favourites owner is identified by the user's "id" field; typeId is always sent
            // as 0.
            put("userId", Utility.myConvertInt(shopUser.getIntValue("id")));
            put("typeId", 0);
            put("page", pageIndex);
            put("size", pageSize);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_collect", "List", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject object = JSONObject.parseObject(result.Data);
                // The total is refreshed on every response, so load-more always checks against the
                // latest count.
                totalRecords = object.getIntValue("total");

                List<JSONObject> subList = object.getJSONArray("data").toJavaList(JSONObject.class);
                if (subList != null && subList.size() > 0) {
                    // Appending at index size() adds the page after the rows already loaded,
                    // keeping server order across pages.
                    favoriesList.addAll(favoriesList.size(), subList);
                    // setData is called again with the same list so the adapter picks up the
                    // appended rows.
                    adapter.setData(favoriesList);
                    // An empty page leaves pageIndex unchanged, so the next load-more asks for the
                    // same page again if the total still says more rows exist.
                    pageIndex++;
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("获取用户收藏失败");
            }
        });
    }

    private void bindListView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(ViewHolder holder, JSONObject object, final int position) {
                ImageView photo = (ImageView) holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(photo, object.getString("list_pic_url"));
                holder.setText(R.id.textname, object.getString("name"));
                holder.setText(R.id.textspec, object.getString("goods_brief"));
                holder.setText(R.id.textmoney, String.format("￥%.2f", object.getDouble("retail_price")));

                // The shared goods-row layout has sum and view-count fields that this list does
                // not use, so both are hidden.
                holder.getView(R.id.textsum).setVisibility(GONE);
                holder.getView(R.id.textfootcount).setVisibility(GONE);
            }
        }).setData(favoriesList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row's value_id becomes the goods page's id parameter, and the current user id
            // and customer number are added to the mini-program path.
            String mpPath = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s",
                    ((JSONObject) parent.getAdapter().getItem(position)).getInteger("value_id"),
                    StaticVariable.getUserId(),
                    StaticVariable.getCusNum());
            //跳转微信小程序，指定APPID
            ClassFun.getInstance().LaunchWxMiniProgram(context, mpPath, "YOUR_MINIPROGRAM_ID");
        });
    }
}
