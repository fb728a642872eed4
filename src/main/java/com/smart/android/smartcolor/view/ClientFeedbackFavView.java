/*
 * Lists feedback entries for one shop user as a paged list, loaded from the "Shop_feedback"
 * resource through a PagerFilter, and hands a tapped entry to a delegate. LoadData stores the
 * user, starts a new empty list and adapter, and then fetches page 1. Refresh and load-more reuse
 * that list through LoadFeedbackData, which appends each page and advances pageIndex. LoadData
 * must run before any refresh or load-more, since both read feedbackList and shopUser.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class ClientFeedbackFavView extends LinearLayout {

    private final Context context;
    /**
     * Receives the raw feedback row on tap and must be set before the first tap.
     */
    private onShopUserFeedbackDetegate detegate;

    private ListView listView;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Fifteen rows per page, which is used both in the request and in the load-more end check.
     */
    private final int pageSize = 15;
    private int totalRecords = 0;
    private int pageIndex = 1;
    /**
     * Created by LoadData rather than in initView, so it does not exist until LoadData has run.
     */
    private List<JSONObject> feedbackList;

    public void setDetegate(onShopUserFeedbackDetegate value) {
        this.detegate = value;
    }

    public interface onShopUserFeedbackDetegate {
        void openFeedbackDetail(JSONObject object);
    }

    private JSONObject shopUser;
    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        pageIndex = 1;
        // A new list and adapter replace the old ones instead of clearing them, so the list view
        // starts empty before the first page arrives.
        feedbackList = new ArrayList<>();
        bindListView();
        LoadFeedbackData();
    }

    public ClientFeedbackFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ClientFeedbackFavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ClientFeedbackFavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ClientFeedbackFavView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            feedbackList.clear();
            pageIndex = 1;
            LoadFeedbackData();
            // Runs right after the request is issued, so the indicator closes after 1500 ms
            // whether or not the response has come back.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // every record up to the last loaded page is already shown
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                // Example with pageSize 15 and total 31: after two pages pageIndex is 3 and 30 <
                // 31, so page 3 loads; then pageIndex is 4 and 45 >= 31, so loading stops.
                refreshlayout.setNoMoreData(true);
            } else {
                LoadFeedbackData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void LoadFeedbackData() {
        // The dialog is local and captured by the callback, so each response dismisses the dialog
        // its own request showed.
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Filters on the shop user's integer "id", for example id 42 gives "user_id=42"; results
        // are sorted on ID with sort direction 1.
        String strWhere = "user_id=" + this.shopUser.getIntValue("id");
        PagerFilter pager = new PagerFilter();
        pager.setStrWhere(strWhere);
        pager.setSortField("ID");
        pager.setSortDirection(1);
        pager.setPageSize(pageSize);
        pager.setPageIndex(pageIndex);

        ApiUtils.getInstance().request("Shop_feedback", pager, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(result.Data);
                totalRecords = obj.getIntValue("total");
                // Rows come from the response's "recordList" array, and the total comes from
                // "total".
                List<JSONObject> feedbackArr = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                // pageIndex moves on only when rows were returned, so an empty page is requested
                // again next time.
                if (feedbackArr != null && feedbackArr.size() > 0) {
                    feedbackList.addAll(feedbackList.size(), feedbackArr);
                    pageIndex++;
                }
                // A non-empty list refreshes the current adapter; an empty one rebuilds the
                // adapter through bindListView.
                if (feedbackList.size() > 0) {
                    adapter.setData(feedbackList);
                } else {
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // Paging and the list stay as they were, so the user sees a short message and the
                // next load-more retries the same page.
                ToastUtility.showShort("获取业主反馈失败");
            }
        });
    }

    private void bindListView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_feedback_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(item.getLongValue("add_time")));
                TextView tvReply = (TextView) holder.getView(R.id.textreply);
                // A status of 0 shows the unanswered label in red; any other value shows the
                // answered label in blue.
                if (item.getIntValue("status") == 0) {
                    tvReply.setText("未回复");
                    tvReply.setTextColor(ColorUtils.getColor(R.color.material_red));
                } else {
                    tvReply.setText("已回复");
                    tvReply.setTextColor(ColorUtils.getColor(R.color.material_blue));
                }
                holder.setText(R.id.textcontent, item.getString("content"));
            }
        }).setData(feedbackList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // The unmodified row object goes to the delegate.
            detegate.openFeedbackDetail(item);
        });
    }
}
