/*
 * Shows the user's saved single colors in a paged grid loaded from the color service, and lets the
 * user either open a color in the scan screen or delete it. init wires the refresh layout, creates
 * the shared colorList, binds the adapter and requests the first page. loadData appends each
 * returned page to colorList and advances pageIndex, and the load-more listener compares
 * totalRecords with pageIndex to decide whether another request is needed. The right nav button
 * toggles isShowDelete, which decides whether a grid tap opens the color or confirms and deletes
 * it through deleteRecord.
 */
package com.smart.android.smartcolor.fragment;

import android.widget.GridView;
import android.widget.TextView;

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
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class MyColorFavFragment extends BaseFragment {

    /**
     * Spinner for a pending page request; each loadData call creates a new one, and both callbacks
     * dismiss it.
     */
    private KProgressHUD hud;
    private GridView gridview;
    /**
     * Created by bindGridView at start and again whenever the list ends up empty; otherwise it is
     * refreshed in place through setData.
     */
    private CommonAdapter<JSONObject> adapter;

    // 存放数据源
    private List<JSONObject> colorList;
    // 当前页号
    private int pageIndex;
    // 总记录数
    private int totalRecords = 0;
    // 每页大小
    private final int pageSize = 20;

    // 是否显示删除
    private boolean isShowDelete = false;

    /**
     * pageIndex holds the next page number to request, starting at 1; init sets it back to 1 as
     * well.
     */
    public MyColorFavFragment() {
        pageIndex = 1;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_mycolor_fav;
    }

    @Override
    protected void init() {
        setTitle("颜色收藏");
        enableLeftButton("返回", 0);
        enableRightButton("删除", 0);

        initView();

        colorList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        // 切换删除模式
        isShowDelete = !isShowDelete;
        if (isShowDelete) {
            enableRightButton("取消", 0);
        } else {
            enableRightButton("删除", 0);
        }
        // The flag is pushed to the adapter for row rendering, while the click listener in
        // bindGridView reads isShowDelete directly to choose between opening and deleting.
        adapter.setIsShowDelete(isShowDelete);
    }

    private void initView() {
        gridview = (GridView) getView().findViewById(R.id.gridview);

        RefreshLayout refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        // Pull-to-refresh restarts from page 1 with an empty list; the animation is closed after
        // 1500 ms whether or not the request has answered.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            colorList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // (pageIndex - 1) * pageSize is how many records have been requested so far. With a
            // total of 35, after page 1 pageIndex is 2 and 35 > 20, so page 2 loads; then
            // pageIndex is 3 and 35 <= 40, so paging stops. Before any response the total is 0, so
            // load-more reports no more data.
            if (totalRecords <= ((pageIndex - 1) * pageSize)) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject parems = new JSONObject(){
            {
                put("app_userid", StaticVariable.getUserId());
                put("unionId", StaticVariable.getUserUnionId());
                put("page", pageIndex);
                put("size", pageSize);
            }
        };

        ApiUtils.getInstance().request("https://service.example/api/color", ApiUtils.RequestMethod.POST,
                "GetColorFavority", parems, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Data must be a JSON object holding a "data" array and a "total" count.
                JSONObject responseJson = JSONObject.parseObject(result.Data);
                List<JSONObject> tempList = responseJson.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = responseJson.getIntValue("total");
                // pageIndex advances only when the page brought rows, so an empty page leaves the
                // next request on the same page number.
                if (tempList != null && tempList.size() > 0) {
                    colorList.addAll(colorList.size(), tempList);
                    pageIndex = pageIndex + 1;
                }
                // An empty result rebuilds the adapter through bindGridView instead of passing the
                // empty list to setData.
                if (colorList.size() > 0) {
                    adapter.setData(colorList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // Failure leaves colorList and pageIndex untouched, so the next load asks for the
                // same page again.
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        // 绑定数据
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colorfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject o, int position) {
                // The title is the upper-cased hexString, the time line comes from add_time and
                // the description from rgb; the swatch background is parsed from the same
                // hexString.
                holder.setText(R.id.texttitle, Utility.myConvertToString(o.get("hexString")).toUpperCase());
                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(Utility.myConvertToLong(o.get("add_time"))));
                holder.setText(R.id.textdesc, Utility.myConvertToString(o.get("rgb")));
                TextView color = holder.getView(R.id.textcolor);
                color.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(o.getString("hexString")));
            }
        };
        adapter.setData(colorList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((adapterView, view, position, id) -> {
            view.setSelected(true);
            // In normal mode the hex value is converted to LAB, passed through LightCompensate
            // with false, and wrapped in a ColorCard with a source label and the current time
            // before the scan screen opens.
            if (isShowDelete == false) {
                JSONObject temp = (JSONObject) adapterView.getAdapter().getItem(position);
                LAB lab = ColorSpaceHelper.getInstance().String2Lab(temp.getString("hexString"));
                lab = ClassFun.getInstance().LightCompensate(lab, false);

                ColorCard colorCard = new ColorCard();
                colorCard.setLab(lab);
                colorCard.setSource("颜色收藏");
                colorCard.setCreateTime(System.currentTimeMillis());
                getMainActivity().openScanColorFragment(colorCard);
            }else{
                new MyAlertDialog(context).builder().setTitle("删除收藏")
                        .setMsg("删除收藏后，数据将丢失并不能恢复，是否确定要删除")
                        .setPositiveButton("确定", v -> {
                            deleteRecord(position);
                        })
                        .setNegativeButton("取消", v -> {
                        }).show();
            }
        });
    }

    private void deleteRecord(int postion) {
        JSONObject params = new JSONObject(){
            {
                // The server delete is keyed by the record's "id", looked up by position in
                // colorList when the dialog is confirmed.
                put("colorId", colorList.get(postion).get("id"));
            }
        };

        ApiUtils.getInstance().request("https://service.example/api/color", ApiUtils.RequestMethod.POST,
                "DelColorFavority", params, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult apiResult) {
                        // Errno 0 means the server accepted the delete; only then is the row
                        // removed locally at the same index.
                        if (apiResult.Errno == 0){
                            colorList.remove(postion);
                            if (colorList.size() > 0) {
                                adapter.setData(colorList);
                            } else {
                                bindGridView();
                            }
                        }else{
                            ToastUtility.showShort("删除收藏失败");
                        }
                    }

                    @Override
                    public void failure(ApiResult apiResult) {
                        ToastUtility.showShort("删除收藏失败" + apiResult.Errmsg);
                    }
                });
    }

}
