/*
 * Lists locally stored colour readings in a four-column grid, each cell showing a name, a date and
 * a swatch drawn from the stored L, A and B values. A tap normally returns the picked colour to
 * the caller as a LAB extra. A long press toggles a delete mode in which a tap asks to delete the
 * record instead. isShowDelete is shared by the share button, the long-press listener and the tap
 * listener, and is copied into the adapter whenever it changes.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class HistoryActivity extends BaseActivity {

    private GridView gridview;
    private View emptyview;
    private List<JSONObject> colorList;
    /**
     * Must be kept in step with the adapter's own flag through setIsShowDelete, or the cells and
     * the tap behaviour will disagree.
     */
    private boolean isShowDelete = false;
    private CommonAdapter<JSONObject> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_history);

        setTitle("色彩读取历史");
        showBackwardView("返回", true);

        initView();
        loadData();
    }

    private void initView() {
        // The share button always leaves delete mode and passes false to showShareView.
        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                adapter.setIsShowDelete(false);
                isShowDelete = false;
                showShareView("完成", isShowDelete);
            }
        });

        emptyview = findViewById(R.id.emptyview);
        gridview = findViewById(R.id.gridview);
        gridview.setNumColumns(4);
    }

    private void loadData() {
        // Rows come from getHistoryList(0, 500). For a null or empty result no adapter is created
        // and the grid only shows emptyview.
        colorList = SqlLiteHelper.getInstance(this).getHistoryList(0, 500);
        if (colorList != null && colorList.size() > 0) {
            bindGridView();
        } else
            gridview.setEmptyView(emptyview);
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(this, R.layout.layout_history_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                holder.setText(R.id.iv_name, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.iv_date, Utility.myConvertLongToDate(item.getLongValue("createTime"), "MM月dd日"));

                TextView textView = (TextView) holder.getView(R.id.iv_color);

                // The stored L, A and B values are converted to a display colour, for example for
                // an item with L=50, A=0, B=0.
                int color = ColorSpaceHelper.getInstance().Lab2Color(Utility.myConvertDouble(item.get("L")),
                        Utility.myConvertDouble(item.get("A")),
                        Utility.myConvertDouble(item.get("B")));

                // mutate() gives this cell its own drawable state. Without it, setColor could
                // change the background shared by other cells inflated from the same resource.
                GradientDrawable drawable = (GradientDrawable) textView.getBackground().mutate();
                drawable.setColor(color);
            }
        };

        adapter.setData(colorList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((adapterView, view, i, id) -> {
            JSONObject item = (JSONObject) adapterView.getAdapter().getItem(i);

            if (!isShowDelete) {
                // The LAB uses the illuminant of ColorSpaceHelper's current colour space. It is
                // passed back under "lab" with RESULT_OK before the activity closes.
                LAB lab = new LAB(ColorSpaceHelper.colorSpace.getIlluminant(),
                        Utility.myConvertDouble(item.get("L")),
                        Utility.myConvertDouble(item.get("A")),
                        Utility.myConvertDouble(item.get("B")));

                Intent intent = new Intent();
                intent.putExtra("lab", lab);
                HistoryActivity.this.setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(this);
            } else {
                new MyAlertDialog(HistoryActivity.this)
                        .builder().setTitle("删除记录")
                        .setMsg("删除此记录后，记录将不可恢复，是否确定要删除？")
                        .setPositiveButton("确定", v -> deleteColor(item))
                        .setNegativeButton("取消", v -> {
                        })
                        .show();
            }
        });
        // Returning true consumes the long press, so the normal item click does not also fire.
        // Entering delete mode calls showShareView with true, and leaving it only clears the flag.
        gridview.setOnItemLongClickListener((adapterView, view, i, id) -> {
            if (isShowDelete) {
                isShowDelete = false;
            } else {
                showShareView("完成", true);
                isShowDelete = true;
            }
            adapter.setIsShowDelete(isShowDelete);
            return true;
        });
    }

    /**
     * Removes the item from the in-memory list by equality and rebinds the adapter. It then
     * deletes the database row using the item's "ID" value.
     */
    private void deleteColor(JSONObject colorInfo) {
        colorList.remove(colorInfo);
        adapter.setData(colorList);

        SqlLiteHelper.getInstance(this).deleteHistory(colorInfo.getIntValue("ID"));
    }
}
