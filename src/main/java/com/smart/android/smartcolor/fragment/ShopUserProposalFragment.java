/*
 * Compares goods for one room. It posts the room's roomFace and roomBack values, together with the
 * selected segment, to the "Shop_user" GoodsProposal API and lists the returned goods with a
 * bucket count and a total cost per item. Two segment buttons switch between face and back; each
 * tap recolors the buttons and reloads the list. A goods row or the right nav button opens a
 * WeChat mini program page built from the current user id and customer number. setArgs must supply
 * the room before init runs, because LoadData reads it.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class ShopUserProposalFragment extends BaseFragment {
    private JSONObject room;
    private ListView listView;
    private Button toggleButtonface,toggleButtonback;
    private KProgressHUD hud;
    private List<JSONObject> goodsList;
    /**
     * 0 selects face and 1 selects back; it is sent as "type" and picks which room value is
     * divided by each item's unit.
     */
    private int activeSegment;

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_proposal;
    }

    @Override
    protected void init() {
        setTitle("商品比价");
        enableLeftButton("返回", 0);
        enableRightButton("超市", 0);

        initView();
        // LoadData runs before activeSegment is set below, so the first request sends the value
        // the field already holds, which is 0 on a new instance.
        LoadData();
        activeSegment = 0;
        setupSegmentedControl();
    }

    public void setArgs(JSONObject room) {
        this.room = room;
    }

    @Override
    public void navRightClicked() {
        String strUrl = String.format("/pages/index/index?userId=%s&cusnum=%s",
                StaticVariable.getUserId(), StaticVariable.getCusNum());
        ClassFun.getInstance().LaunchWxMiniProgram(context, strUrl, "YOUR_MINI_PROGRAM_ID");
    }

    private void initView() {
        listView = getView().findViewById(R.id.listView);
        toggleButtonface = getView().findViewById(R.id.toggleButtonface);
        toggleButtonback = getView().findViewById(R.id.toggleButtonback);
    }

    private void setupSegmentedControl() {
        refreshSegmentedButtonColors(toggleButtonface, true);
        refreshSegmentedButtonColors(toggleButtonback, false);

        // Both buttons share this listener; any tap, including a tap on the segment already
        // active, triggers a reload.
        View.OnClickListener segmentedClickListener = v -> {
            if (v == toggleButtonface) {
                activeSegment = 0;
                refreshSegmentedButtonColors(toggleButtonface, true);
                refreshSegmentedButtonColors(toggleButtonback, false);
            } else if (v == toggleButtonback) {
                activeSegment = 1;
                refreshSegmentedButtonColors(toggleButtonface, false);
                refreshSegmentedButtonColors(toggleButtonback, true);
            }
            LoadData();
        };

        toggleButtonface.setOnClickListener(segmentedClickListener);
        toggleButtonback.setOnClickListener(segmentedClickListener);
    }

    /**
     * The active button gets white text on blue and the inactive one the reverse, so the two
     * buttons always show opposite colors.
     */
    private void refreshSegmentedButtonColors(Button button, boolean active) {
        if (active) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    private void LoadData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...").show();

        // An anonymous subclass with an initializer block fills the request body; the room values
        // are passed on exactly as stored.
        JSONObject obj = new JSONObject() {
            {
                put("roomFace", room.get("roomFace"));
                put("roomBack", room.get("roomBack"));
                put("type", activeSegment);
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "GoodsProposal", obj, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Data is parsed as a JSON array, and each response replaces goodsList;
                // bindListView then builds a new adapter instead of updating the old one.
                goodsList = JSONObject.parseArray(result.Data).toJavaList(JSONObject.class);
                bindListView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询商品发生错误");
            }
        });
    }

    private void bindListView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_goodsprosopallist_item) {
            @Override
            public void convert(ViewHolder holder, final JSONObject item, int position) {
                double unit = item.getDoubleValue("unit");
                double price = item.getDoubleValue("retail_price");

                // The quantity rounds up to whole buckets: a roomFace of 25 with a unit of 5 gives
                // 5, and 26 gives 6, since 5.2 rounds up.
                double qty = Math.ceil(room.getDoubleValue("roomFace") / unit);
                if (activeSegment == 1) {
                    qty = Math.ceil(room.getDoubleValue("roomBack") / unit);
                }
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textdesc, Utility.myConvertToString(item.get("goods_brief")));
                // A unit of 5 shows "5.0KG/桶". The total is qty times price rounded to whole
                // units, so 6 buckets at 129.50 shows ¥777元.
                holder.setText(R.id.textspec, String.format("%.1fKG/桶", unit));
                holder.setText(R.id.textqty, String.format("%.0f桶", qty));
                holder.setText(R.id.textprice, String.format("¥%.2f元/桶", price));
                holder.setText(R.id.texttotal, String.format("¥%.0f元", qty * price));

                ImageView imageView = (ImageView) holder.getView(R.id.imagePic);
                String url = Utility.myConvertToString(item.get("list_pic_url"));
                ClassFun.getInstance().imageFromUrl(imageView, url);

                // 设置点击事件监听器
                holder.getView(R.id.linespec).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(android.view.View v) {
                        String strUrl = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s",
                                item.getInteger("id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
                        ClassFun.getInstance().LaunchWxMiniProgram(ShopUserProposalFragment.this.context, strUrl, "YOUR_MINI_PROGRAM_ID");
                    }
                });

                holder.getView(R.id.linegoods).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(android.view.View v) {
                        String strUrl = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s",
                                item.getInteger("id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
                        ClassFun.getInstance().LaunchWxMiniProgram(ShopUserProposalFragment.this.context, strUrl, "YOUR_MINI_PROGRAM_ID");
                    }
                });
            }
        };
        adapter.setData(goodsList);
        listView.setAdapter(adapter);
    }
}
