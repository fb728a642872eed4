/*
 * Shows the current user's favorited palettes as a paged grid of 20 records per request, and lets
 * the user delete favorites after switching the title bar into delete mode. The pull-to-refresh
 * and load-more listeners both call loadData, which appends each returned page to feelingList and
 * advances pageIndex. Item clicks either open the palette detail or, in delete mode, confirm and
 * call deleteRecord. A successful delete removes the entry locally, so the grid matches the server
 * without a reload.
 */
package com.smart.android.smartcolor.fragment;

import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class MyFeelingFavFragment extends BaseFragment {
    private GridView gridview;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> feelingList;
    /**
     * Total count reported by the server in the last response; load-more compares it with the
     * records already requested.
     */
    private int totalRecords = 0;
    private final int pageSize = 20;
    /**
     * 1-based number of the next page to request; it advances only when a page comes back
     * non-empty.
     */
    private int pageIndex = 1;
    private boolean isShowDelete = false;
    private KProgressHUD hud;

    /**
     * initView can run before feelingList exists because its listeners only read the list later,
     * but the list must exist before bindGridView hands it to the adapter and loadData appends to
     * it.
     */
    @Override
    protected void init() {
        setTitle("灵感收藏");
        enableLeftButton("返回", 0);
        enableRightButton("删除", 0);
        initView();
        feelingList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        loadData();
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_myfeeling_fav;
    }

    @Override
    protected void navRightClicked() {
        // The same flag drives the button label, the adapter's delete display and the item click
        // handler's choice between opening and deleting.
        isShowDelete = !isShowDelete;
        if (isShowDelete)
            enableRightButton("取消", 0);
        else
            enableRightButton("删除", 0);
        adapter.setIsShowDelete(isShowDelete);
    }

    private void initView() {
        gridview = getView().findViewById(R.id.gridview);
        final RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // A refresh restarts paging at page 1 and empties the list first, so the reply replaces
        // what was shown instead of being appended to it.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            feelingList.clear();
            loadData();
            // The indicator closes after a fixed 1500 ms delay, whenever the request actually
            // returns.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Stops once the pages requested so far cover the total: with total 45, after three
            // pages pageIndex is 4 and 3*20=60 >= 45 ends loading, while after two pages 40 < 45
            // allows another request.
            if (totalRecords <= ((pageIndex - 1) * pageSize)) {
                refreshlayout.setNoMoreData(true);
                return;
            }
            loadData();
            refreshlayout.finishLoadMore(1500);
        });
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        JSONObject params = new JSONObject() {{
            put("app_userid", StaticVariable.getUserId());
            put("unionId", StaticVariable.getUserUnionId());
            put("page", pageIndex);
            put("size", pageSize);
        }};

        ApiUtils.getInstance().request("https://palette-service.example/api/palette", ApiUtils.RequestMethod.POST, "FavoriesPaletteList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject data = JSONObject.parseObject(result.Data);
                // The response Data is a JSON string holding the page under data and the overall
                // count under total.
                List<JSONObject> list = data.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = data.getIntValue("total");
                if (null != list && list.size() > 0) {
                    feelingList.addAll(feelingList.size(), list);
                    pageIndex++;
                }
                // When nothing is loaded, bindGridView rebuilds the adapter instead of passing it
                // the empty list.
                if (feelingList.size() > 0)
                    adapter.setData(feelingList);
                else
                    bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textnickname, Utility.myConvertToString(item.get("nickname")));
                holder.setText(R.id.textsubcount, String.format("共有%s个色卡", Utility.myConvertToString(item.get("subItemCount"))));
                ImageView imageView = holder.getView(R.id.imagefeeling);
                ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(item.get("fileUrl")) + "?x-oss-process=style/wechat");
            }
        };
        adapter.setData(feelingList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((adapterView, view, i, l) -> {
            view.setSelected(true);
            if (!isShowDelete) {
                JSONObject item = (JSONObject) adapterView.getAdapter().getItem(i);
                getMainActivity().openFeelingDetailFragment(item.getIntValue("id"), false);
            } else {
                new MyAlertDialog(context).builder()
                        .setTitle("删除收藏")
                        .setMsg("删除收藏后，数据将丢失并不能恢复，是否确定要删除")
                        .setPositiveButton("确定", v -> {
                            // The grid position captured at click time is the index that
                            // deleteRecord removes on success.
                            deleteRecord(i);
                        }).setNegativeButton("取消", v -> {
                }).show();
            }
        });
    }

    private void deleteRecord(int selectedIndex) {
        // Returns without sending a request if the list is empty or the position is past its end.
        if (null == feelingList || feelingList.size() == 0 || feelingList.size() <= selectedIndex)
            return;
        JSONObject params = new JSONObject() {{
            put("paletteId", feelingList.get(selectedIndex).get("id"));
        }};
        ApiUtils.getInstance().request("https://palette-service.example/api/palette", ApiUtils.RequestMethod.POST, "DelFavories", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Only Errno 0 counts as deleted; the entry is then removed by index, and an
                // emptied list rebinds the grid.
                if (result.Errno == 0) {
                    feelingList.remove(selectedIndex);
                    if (feelingList.size() > 0)
                        adapter.setData(feelingList);
                    else
                        bindGridView();
                } else {
                    ToastUtility.showShort("删除收藏失败");
                }
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("删除收藏失败" + result.Errmsg);
            }
        });

    }
}
