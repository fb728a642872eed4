/*
 * Shows a paged grid of promotion materials fetched from the App_PaletteShareTemplate API, and
 * hands a tapped item to the main activity's detail screen. init builds the list, adapter and
 * progress HUD. loadPromotionList then requests the page at pageIndex and appends its records to
 * promotionList, advancing pageIndex only when records arrive. Pull-to-refresh and reload reset
 * pageIndex to 1 and clear the list before loading, while load-more compares totalRecords with the
 * rows already requested. Item taps first go through a storage permission request, whose granted
 * result is remembered in isHasPermission.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 店铺推广界面
 */
public class ShopPromotionFragment extends BaseFragment {
    /**
     * Callback through which the detail view of one promotion record is opened.
     */
    public interface ShopPromotionFragmentDelegate {
        void openPromotionDetailFragment(JSONObject promotion);
    }

    private GridView gridview;
    private List<Map> promotionList;
    private CommonAdapter<Map> adapter;
    /**
     * Total row count reported by the last server response; it drives the load-more cutoff.
     */
    private int totalRecords = 0;
    private final int pageSize = 10;
    /**
     * One-based index of the next page to request; it is incremented after each non-empty page.
     */
    private int pageIndex = 1;

    /**
     * Set to true only by the permission callback below, so it starts false for every new instance
     * of this fragment.
     */
    private boolean isHasPermission = false;
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    isHasPermission = true;
                    ToastUtility.showShort("授权成功!");
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
                }
            });

    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_shoppromotion;
    }

    @Override
    public void reload() {
        pageIndex = 1;
        promotionList.clear();
        loadPromotionList();
    }

    @Override
    protected void init() {
        //设置标题
        setTitle("推广素材");
        //显示左侧按钮
        enableLeftButton("返回", 0);

        //控件初始化
        initView();
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        // The list must exist before bindGridView, which hands it to the adapter, and before any
        // refresh handler clears it.
        promotionList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        //获取分享素材
        loadPromotionList();
    }

    private void initView() {
        gridview = getView().findViewById(R.id.gridview);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            promotionList.clear();
            loadPromotionList();
            // The refresh indicator is closed after a fixed 1500 ms delay rather than when the
            // request finishes.
            refreshlayout.finishRefresh(1500);
        });

        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example with pageSize 10 and totalRecords 25: after three pages pageIndex is 4, and
            // 25 <= 30 stops further loads; after two pages pageIndex is 3, and 25 > 20 loads
            // again.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                // 将不会再次触发加载更多事件
                refreshlayout.setNoMoreData(true);
            } else {
                loadPromotionList();
                refreshlayout.finishLoadMore(1500);
            }
        });

    }

    /**
     * 获取推广素材
     */
    private void loadPromotionList() {
        hud.show();
        // Where-clause text sent to the API: organisation 01, not stopped, and either owned by the
        // current customer number or marked IsSys; the customer number is concatenated straight
        // into the string.
        String strWhere = "OrgNum=#01# and StopFlag=0 and (CusNum=#" + StaticVariable.getCusNum() + "# or IsSys=1)";

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortDirection(1);
        ApiUtils.getInstance().request("App_PaletteShareTemplate", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(result.Data);
                totalRecords = json.getIntValue("total");
                List<JSONObject> list = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    // Appends at the end so that rows from earlier pages keep their positions in
                    // the grid.
                    promotionList.addAll(promotionList.size(), list);
                    pageIndex++;
                }
                // When nothing has loaded at all, the grid is rebuilt with a fresh adapter over
                // the empty list.
                if (promotionList.size() > 0) {
                    adapter.setData(promotionList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // On failure only the HUD is closed, and pageIndex and the list are left
                // unchanged, so the next load requests the same page again.
                hud.dismiss();
            }
        });
    }

    /**
     * 展示推广素材Grid
     */
    private void bindGridView() {
        adapter = new CommonAdapter<Map>(context, R.layout.layout_promotionlist_item) {
            @Override
            public void convert(ViewHolder viewHolder, Map map, int position) {
                ImageView imageview = (ImageView) viewHolder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(imageview, Utility.myConvertToString(map.get("imageFileUrl")));
                viewHolder.setText(R.id.textname, Utility.myConvertToString(map.get("name")));
                TextView textView = (TextView) viewHolder.getView(R.id.textcreatetime);
                textView.setText(Utility.myConvertLongToDate(Utility.myConvertToLong(map.get("createTime")),
                        "yyyy-MM-dd HH:mm"));
            }
        };
        adapter.setData(promotionList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            // The cast relies on the items being the JSONObject records that loadPromotionList
            // adds.
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // When isHasPermission is false, a click requests the storage permission. Only when it
            // is true does the click open the detail screen.
            if (!isHasPermission) {
                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                getMainActivity().openPromotionDetailFragment(item);
                view.setSelected(true);
            }
        });
    }


}
