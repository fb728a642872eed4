/*
 * Shows stored colour readings page by page in a swipe list, with each row painted in its colour.
 * The user can clear all records, swipe-delete one, or open one in the scan-colour screen. init
 * fixes the call order: views and refresh listeners first, then an empty list, then the adapter,
 * then the record count and the first page. loadData reads up to pageSize rows from SqlLiteHelper
 * starting at pageIndex * pageSize, appends them to colorList and advances pageIndex.
 * Pull-to-refresh resets pageIndex, and load-more uses it to decide whether rows remain.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.blankj.utilcode.util.ConvertUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends BaseFragment {
    private List<JSONObject> colorList;
    private CommonAdapter<JSONObject> adapter;
    private SwipeMenuListView listView;
    /**
     * Read once in init, then compared against pageSize * pageIndex to decide when load-more
     * should stop.
     */
    private int totalRecords = 0;
    /**
     * Number of pages already appended; the next page starts at row pageIndex * pageSize.
     */
    private int pageIndex = 0;
    private int pageSize = 300;// 默认每页显示条数

    @Override
    protected void init() {
        setTitle("色彩读取历史");
        enableLeftButton("返回", 0);
        enableRightButton("清空", 0);
        initView();
        colorList = new ArrayList<>();
        pageIndex = 0;
        // The adapter must exist before loadData, which hands the grown list to adapter.setData.
        bindGridView();
        totalRecords = SqlLiteHelper.getInstance(context).getHistoryCounts();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        new MyAlertDialog(context).builder().setTitle("清空记录").setMsg("清空历史记录后，数据将不可恢复，是否确定要清空历史记录？")
                .setPositiveButton("确认", v -> {
                    // Empties the database table and the shown list together so they stay in step.
                    SqlLiteHelper.getInstance(context).deleteAllHistory();
                    colorList.clear();
                    adapter.setData(colorList);
                }).setNegativeButton("取消", v -> {
        }).show();
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // Resets paging so loadData re-reads from row 0 into the emptied list.
            pageIndex = 0;
            colorList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example with 450 records: after the first page pageIndex is 1 and 300 < 450, so
            // another page loads. Then pageIndex is 2 and 600 >= 450, so no more data is reported.
            if (totalRecords <= pageSize * pageIndex) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = menu -> {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(context);
            // set background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            // set width
            deleteItem.setWidth(ConvertUtils.dp2px(90));
            // set a icon
            deleteItem.setIcon(R.drawable.ic_delete);
            // add to menu
            menu.addMenuItem(deleteItem);
        };
        // set creator
        listView.setMenuCreator(creator);
    }

    private void loadData() {
        int skip = pageIndex * pageSize;
        List<JSONObject> list = SqlLiteHelper.getInstance(context).getHistoryList(skip, pageSize);
        // An empty page leaves pageIndex unchanged, so a later load-more asks for the same offset
        // again.
        if (list.size() > 0) {
            colorList.addAll(colorList.size(), list);
            pageIndex++;
            adapter.setData(colorList);
        }
    }

    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_scanhistory_item) {
            @Override
            public void convert(CommonAdapter.ViewHolder holder, JSONObject item, int position) {
                LAB lab = new LAB(ColorSpaceHelper.illuminant,
                        Utility.myConvertDouble(item.get("L")),
                        Utility.myConvertDouble(item.get("A")),
                        Utility.myConvertDouble(item.get("B")));
                // Only "ColorReader" rows are compensated here (with true). The shown L, A and B
                // and the row background all come from the compensated value.
                if ("ColorReader".equals(item.getString("Source"))) {
                    lab = ClassFun.getInstance().LightCompensate(lab, true);
                }
                int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
                holder.setText(R.id.textr, String.format("%.2f", lab.getL()));
                holder.setText(R.id.textg, String.format("%.2f", lab.getA()));
                holder.setText(R.id.textb, String.format("%.2f", lab.getB()));
                holder.setText(R.id.textcreatetime, TimeUtil.getTimeStr(item.getLongValue("CreateTime")));
                holder.setText(R.id.textsource, item.getString("Source"));
                // Every label gets the text colour Util picks for this background, so the text
                // stays readable on any row colour.
                LinearLayout itemlayout = (LinearLayout) holder.getView(R.id.itemlayout);
                ((TextView) holder.getView(R.id.titiler)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.titileg)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.titileb)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.textr)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.textg)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.textb)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.textcreatetime)).setTextColor(Util.getTextColorForBackground(color));
                ((TextView) holder.getView(R.id.textsource)).setTextColor(Util.getTextColorForBackground(color));
                itemlayout.setBackgroundColor(color);
            }
        }).setData(colorList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Map<String, Object> clr = (Map<String, Object>) parent.getAdapter().getItem(position);
            LAB _lab = new LAB(ColorSpaceHelper.colorSpace.getIlluminant(),
                    Utility.myConvertDouble(clr.get("L")),
                    Utility.myConvertDouble(clr.get("A")),
                    Utility.myConvertDouble(clr.get("B")));
            // Records not from "ColorReader" are compensated with false before opening, while
            // "ColorReader" records pass through unchanged. This is the reverse of the branch used
            // for row display.
            if (!"ColorReader".equals(clr.get("Source"))) {
                _lab = ClassFun.getInstance().LightCompensate(_lab, false);
            }
            ColorCard colorCard = new ColorCard();
            colorCard.setLab(_lab);
            colorCard.setSource(Utility.myConvertToString(clr.get("Source")));
            colorCard.setCreateTime(Utility.myConvertToLong(clr.get("CreateTime")));
            getMainActivity().openScanColorFragment(colorCard);
        });

        // set MenuItemClickListener
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            // The menu creator adds a single item, so index 0 is the delete button.
            if (index == 0) {
                deleteRecord(position);
                return false;
            }
            return false;
        });
    }

    private void deleteRecord(int position) {
        // position indexes colorList, which the adapter shows in the same order. The record's ID
        // field selects the database row to delete.
        JSONObject item = colorList.get(position);
        SqlLiteHelper.getInstance(context).deleteHistory(Utility.myConvertInt(item.getIntValue("ID")));
        colorList.remove(position);
        adapter.setData(colorList);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_history;
    }

    public interface HistoryFragmentDelegate {

        void closeModalFragment(Fragment fg, boolean animate);

        void openScanColorFragment(ColorCard colorCard);
    }
}
