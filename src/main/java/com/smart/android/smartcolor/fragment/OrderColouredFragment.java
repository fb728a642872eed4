/*
 * Shows the colors used for an order's tinting, with a remark text, in a grid of swatches whose
 * hex labels come from light-compensated LAB values. setArgs supplies the color rows and the
 * remark, and init then reads them through initView and bindGridView. Tapping a swatch looks up
 * the color card by its sample name and opens either the scan view or the color detail, depending
 * on the card's stop flag. One progress HUD is created in init and reused by every lookup.
 */
package com.smart.android.smartcolor.fragment;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.base.GridViewForScrollView;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;
import java.util.Map;

public class OrderColouredFragment extends BaseFragment {
    private GridViewForScrollView gridview;
    private String remark;
    /**
     * Rows supplied through setArgs; each needs l, a, b, sampleName, brandName and cardTypeName
     * for the grid cells.
     */
    private List<JSONObject> colorsList;
    private KProgressHUD hud;

    @Override
    protected void init() {
        setTitle("订单调色详情");
        enableLeftButton("返回", 0);

        // Built once here and shown again on each tap, so every lookup shares this one HUD.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        initView();
        bindGridView();
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_ordercoloured;
    }

    /**
     * Must be called before init runs, because initView reads remark and bindGridView passes
     * colorsList to the adapter.
     */
    public void setArgs(List<JSONObject> paletteDetail, String formuladesigndesc) {
        colorsList = paletteDetail;
        remark = formuladesigndesc;
    }

    private void initView() {
        TextView textremark = getView().findViewById(R.id.textremark);
        textremark.setText(remark);

        gridview = getView().findViewById(R.id.gridview);
    }

    private void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject data, int position) {
                TextView textname = holder.getView(R.id.textname);
                TextView texthex = holder.getView(R.id.texthex);
                TextView textcardtype = holder.getView(R.id.textcardtype);
                textname.setText(Utility.myConvertToString(data.get("sampleName")));
                // The stored L, a and b values are wrapped in a LAB with ColorSpaceHelper's
                // illuminant, then passed through LightCompensate.
                LAB lab = new LAB(ColorSpaceHelper.illuminant, data.getDoubleValue("l"), data.getDoubleValue("a"), data.getDoubleValue("b"));
                LAB calculatedlab = ClassFun.getInstance().LightCompensate(lab, true);
                // The hex label and the swatch background both come from the compensated LAB, so
                // the text matches the color shown.
                String hexstring = ColorSpaceHelper.getInstance().Lab2String(calculatedlab).toUpperCase();
                textcardtype.setText(String.format("%s-%s", Utility.myConvertToString(data.get("brandName")), Utility.myConvertToString(data.get("cardTypeName"))));
                // A leading '#' is added only when missing, so "a1b2c3" and "#a1b2c3" both display
                // as "#A1B2C3".
                if (hexstring.startsWith("#"))
                    texthex.setText(hexstring);
                else
                    texthex.setText("#" + hexstring);
                LinearLayout imagecolor = holder.getView(R.id.imagecolor);
                imagecolor.setBackgroundColor(ColorSpaceHelper.getInstance().Lab2Color(calculatedlab));
            }
        };
        adapter.setData(colorsList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((adapterView, view, i, l) -> {
            KeyboardUtils.hideSoftInput(view);
            // The item is cast to a raw Map, which works because fastjson's JSONObject implements
            // Map.
            viewColorDetail((Map)adapterView.getAdapter().getItem(i));
        });
    }

    private void viewColorDetail(Map item) {
        PagerFilter filter = new PagerFilter() {{
            // The sample name is wrapped in '#' delimiters inside the where clause, and a page
            // size of 1 asks for at most one matching card.
            setStrWhere("Name=#" + item.get("sampleName") + "#");
            setPageSize(1);
            setPageIndex(1);
        }};

        hud.show();
        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Only Errno 0 parses recordList; any other code shows a generic query-failed
                // toast.
                if (result.Errno == 0) {
                    JSONObject jsonobj = JSONObject.parseObject(result.Data);
                    List<ColorCard> list = jsonobj.getJSONArray("recordList").toJavaList(ColorCard.class);
                    // An empty result is reported as a card that may have been deleted, and
                    // nothing is opened.
                    if (null == list || list.size() == 0) {
                        ToastUtility.showShort("该色卡可能已被删除！");
                        return;
                    }
                    ColorCard card = list.get(0);
                    // A stop flag of 1 opens the card in the scan fragment for viewing only; any
                    // other value opens the full color detail.
                    if (card.getStopFlag() == 1) {
                        ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                        getMainActivity().openScanColorFragment(card);
                    } else {
                        getMainActivity().openColorDetail(card);
                    }
                } else {
                    ToastUtility.showShort("查询色卡失败！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                // Network or request failure also dismisses the HUD and appends the server's
                // Errmsg to the toast.
                hud.dismiss();
                ToastUtility.showShort("查询色卡失败！" + result.Errmsg);
            }
        });
    }
}
