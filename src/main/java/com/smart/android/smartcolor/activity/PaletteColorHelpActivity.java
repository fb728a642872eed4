/*
 * Lets the user pick one palette record that matches the number passed in the "oldPaletteNum"
 * extra, and returns it to the caller as the "color" result extra. onCreate checks the extra,
 * wires the buttons and calls loadData, which queries the API and rebuilds the grid through
 * bindGridView. The filter dialogs set remark and call loadData again. remark and
 * selectedSpaceIndex are the shared state: each rebuild clears the selection, and confirm reads
 * paletteList at that index.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PaletteColorHelpActivity extends BaseActivity {

    private KProgressHUD hud;
    /**
     * Palette number from the launching intent; every query matches records on it, and the screen
     * closes at once when it is missing.
     */
    private String oldPaletteNum;
    private GridView gridview;

    /**
     * Records from the last successful load; null until the first success and replaced whole on
     * each reload.
     */
    private List<JSONObject> paletteList;
    /**
     * Grid position of the chosen record, or -1 for none; confirm refuses -1 and otherwise indexes
     * paletteList with it.
     */
    private int selectedSpaceIndex = -1;
    /**
     * Optional filter text; while it is empty, loadData matches on the palette number alone.
     */
    private String remark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_palettecolorhelp);
        setTitle("选择色卡");
        showShareView("筛选", true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oldPaletteNum = bundle.getString("oldPaletteNum");
        }
        // Checked after the bundle read, so a missing bundle and a missing key both end here; the
        // return keeps initView and loadData from running.
        if (Utility.isObjectNull(oldPaletteNum)) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        showBackwardView("返回", true);

        initView();

        loadData();
    }

    private void initView() {

        gridview = (GridView) findViewById(R.id.gridview);

        // The share button opens the sheet that picks the filter target.
        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                showRemakDialog();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity(PaletteColorHelpActivity.this);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                if (selectedSpaceIndex == -1) {
                    ToastUtility.showShort("请选择色卡");
                    return;
                }
                // selectedSpaceIndex is set only by a tap on the grid built from the current
                // paletteList, so this position exists in that list.
                Map paletteMap = paletteList.get(selectedSpaceIndex);

                Intent intent = new Intent();
                // The caller reads the whole record back under the "color" key.
                intent.putExtra("color", (Serializable) paletteMap);
                setResult(RESULT_OK, intent);

                MyApp.getInstance().finishActivity(PaletteColorHelpActivity.this);
            }
        });
    }

    private void showRemakDialog() {
        // Each preset item replaces remark and reloads; the last item defers to showDiyDialog,
        // which sets remark only when a non-empty entry is confirmed.
        new ActionSheetDialog(this).builder().setTitle("请选择色卡对象")
                .addSheetItem("墙身", null, which -> {
                    remark = "墙身";
                    loadData();
                }).addSheetItem("天花", null, which -> {
            remark = "天花";
            loadData();
        }).addSheetItem("背景墙", null, which -> {
            remark = "背景墙";
            loadData();
        }).addSheetItem("地板", null, which -> {
            remark = "地板";
            loadData();
        }).addSheetItem("家具", null, which -> {
            remark = "家具";
            loadData();
        }).addSheetItem("窗帘", null, which -> {
            remark = "窗帘";
            loadData();
        }).addSheetItem("自定义", null, which -> {
            showDiyDialog();
        }).show();
    }

    private void showDiyDialog() {
        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(PaletteColorHelpActivity.this).builder()
                .setTitle("请输入色卡对象").setEditText("");
        myAlertInputDialog.setPositiveButton("确认", v -> {
            // An empty entry keeps the dialog open and leaves the previous remark in place.
            if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("适用对象不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);

            // '#' quotes the values of strWhere, so the remark goes without it
            this.remark = myAlertInputDialog.getResult().replace("#", "");
            myAlertInputDialog.dismiss();
            loadData();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    private void loadData() {
        // The HUD is dismissed in both the success and failure callbacks.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Values in the where clause are wrapped in '#'; for example, number P100 gives
        // OrgNum=#01# and Number=#P100#.
        String strWhere = String.format("OrgNum=#01# and Number=#%s#", oldPaletteNum);

        if (!StringUtils.isEmpty(remark)) {
            // Added by concatenation after the format call, so the text goes in as written; for
            // example, remark 天花 appends and subRemark like #%%天花%%#.
            strWhere += " and subRemark like #%%" + remark + "%%#";
        }

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setSortField("ID");
        pagerFilter.setSortDirection(1);
        // A single page of at most 500 records, sorted by ID; records beyond that are not fetched.
        pagerFilter.setPageSize(500);
        pagerFilter.setPageIndex(1);

        ApiUtils.getInstance().request("App_PaletteMain", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                JSONObject resultJson = JSONObject.parseObject(apiResult.Data);
                // Replaces the list and rebuilds the adapter, so the grid shows only the results
                // of the newest filter.
                paletteList = resultJson.getJSONArray("recordList").toJavaList(JSONObject.class);
                bindGridView();//变更数据 强制刷新
            }

            @Override
            public void failure(ApiResult apiResult) {
                // On failure, the previous list, grid and selection stay as they were.
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        // 新数据下旧的选中位置已失效
        selectedSpaceIndex = -1;
        // Each cell is painted with the record's hexString colour and shows its sampleName;
        // subRemark is shown only when the record has one.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(this, R.layout.layout_palettecolorhelperlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject printdata, int position) {
                //background
                holder.<LinearLayout>getView(R.id.textcolor).setBackgroundColor(
                        ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(printdata.get("hexString"))));
                holder.setText(R.id.textname, Utility.myConvertToString(printdata.get("sampleName")));
                // Visibility is set in both branches so each cell's remark view matches its own
                // record.
                if (Utility.isObjectNull(printdata.get("subRemark"))) {
                    holder.getView(R.id.textremark).setVisibility(View.GONE);
                } else {
                    holder.getView(R.id.textremark).setVisibility(View.VISIBLE);
                    holder.setText(R.id.textremark, Utility.myConvertToString(printdata.get("subRemark")));
                }
            }
        };
        adapter.setData(paletteList);

        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            // Only the index is kept here; the record is looked up when confirm is pressed.
            selectedSpaceIndex = position;
            view.setSelected(true);
        });
    }

}
