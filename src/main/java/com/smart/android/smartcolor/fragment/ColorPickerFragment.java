/*
 * Lets the user pick a colour on a colour wheel view and then look it up as a colour card. Each
 * colour change stores a light-compensated LAB value in the lab field and repaints the detail
 * panel with that colour, its RGB and hex text, and a contrasting text colour. The search icon and
 * the info panel both call startSearch, which asks the main activity for a search mode, rejects a
 * missing, black or white pick, records a history entry and opens the measure screen with the
 * picked LAB.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.dominantcolors.Util;
import com.shixia.colorpickerview.ColorPickerView;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

public class ColorPickerFragment extends BaseFragment {
    private LinearLayout linedetail;
    private TextView textTitle;
    private TextView textRgb;
    private TextView textHex;
    private TextView textBtn;
    /**
     * Null until the picker reports its first colour; startSearch refuses to continue while it is
     * null.
     */
    private LAB lab;

    @Override
    protected void init() {
        setTitle("色彩盘取色");
        enableRightButton("", R.mipmap.icon_search);
        enableLeftButton("返回", 0);
        initView();
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    private void initView() {
        linedetail = getView().findViewById(R.id.linedetail);
        getView().findViewById(R.id.lineInfo).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });
        textTitle = getView().findViewById(R.id.textTitle);
        textRgb = getView().findViewById(R.id.textRgb);
        textHex = getView().findViewById(R.id.textHex);
        textBtn = getView().findViewById(R.id.textBtn);
        ColorPickerView getColor = getView().findViewById(R.id.cpv_color);
        getColor.setOnColorChangeListener(color -> {
            // The stored LAB is the compensated one, while the panel and its text show the raw
            // picked colour.
            lab = ColorSpaceHelper.getInstance().Color2Lab(color);
            lab = ClassFun.getInstance().LightCompensate(lab, false);
            linedetail.setBackgroundColor(color);
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
            textRgb.setText(String.format("RGB [%.0f, %.0f, %.0f]"
                    , rgb.getR()
                    , rgb.getG()
                    , rgb.getB()));
            textHex.setText(String.format("Hex %s", ColorSpaceHelper.getInstance().Color2String(color).toUpperCase()));
            // One contrast colour is applied to all four labels so they stay readable on the new
            // background.
            int textColor = Util.getTextColorForBackground(color);
            textTitle.setTextColor(textColor);
            textRgb.setTextColor(textColor);
            textHex.setTextColor(textColor);
            textBtn.setTextColor(textColor);
        });
    }

    private void startSearch() {
        getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int obj) {
                // When the callback returns 0 and the colour-card data is not ready, the user is
                // sent to download it instead of searching.
                if (obj == 0 && !StaticVariable.getIsColorCardReady()) {
                    getMainActivity().showDownloadColorCard();
                } else {
                    if (lab == null) {
                        ToastUtility.showShort("请移动白点选取颜色！");
                        return;
                    }
                    // Black and white checks run on the compensated LAB converted back to RGB, not
                    // on the raw picked colour.
                    RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
                    if (rgb.isBlack()) {
                        ToastUtility.showShort("请移动白点选取非黑色的颜色！");
                    } else if (rgb.isWhite()) {
                        ToastUtility.showShort("请移动白点选取非白色的颜色！");
                    } else {
                        // History is written before the measure screen opens; the card itself gets
                        // the unshifted lab, while the history entry gets the hue-shifted one.
                        inserHistory();
                        ColorCard card = new ColorCard();
                        card.setLab(lab);
                        card.setSource("色彩盘取色");
                        card.setCreateTime(System.currentTimeMillis());
                        card.setCreateMan(StaticVariable.getUserNum());
                        getMainActivity().openMeasureFragment(card);
                    }
                }
            }

            @Override
            public void failure(String error) {
                ToastUtility.showShort(error);
            }
        });
    }

    /**
     * Builds one history record from the picked colour and stores it through
     * SqlLiteHelper.addHistory; the shift is added to the hue and then passed through formatTo360.
     */
    private void inserHistory() {//取色记录
        LCHab lch = LCHab.fromLAB(lab);//色相偏移10.33度后再转回LAB
        lch = new LCHab(lch.getIlluminant(), lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 10.33));
        LAB mylab = lch.toLAB();
        String hex = ColorSpaceHelper.getInstance().Lab2String(mylab);
        JSONObject item = new JSONObject();
        item.put("Name", hex.toUpperCase());//名称
        item.put("H", lch.getH());//色相
        item.put("C", lch.getC());//饱和度
        // L, A, B and the hex name come from the shifted LAB, while H and C come from the shifted
        // LCH value it was made from.
        item.put("L", mylab.getL());//亮度
        item.put("A", mylab.getA());
        item.put("B", mylab.getB());
        // XYZ Y component times 100, rounded to a whole number.
        item.put("Lrv", Math.round(mylab.toXYZ().getY() * 100));//明度
        item.put("OrgNum", "01");
        // A fixed customer number is used when none is stored.
        item.put("CusNum", Utility.isObjectNull(StaticVariable.getCusNum()) ? "TU10040000001" : StaticVariable.getCusNum());
        item.put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
        item.put("Source", "色彩盘取色");
        item.put("CreateTime", System.currentTimeMillis());
        item.put("CreateIp", StaticVariable.getLocalIp());
        item.put("MobileType", "Android");
        item.put("MobileVersionName", DeviceUtils.getSDKVersionName());
        item.put("MobileModel", DeviceUtils.getModel());
        item.put("MobileManufacturer", DeviceUtils.getManufacturer());
        item.put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
        item.put("Latitude", StaticVariable.getLatitude());
        item.put("Longitude", StaticVariable.getLongitude());
        item.put("SerialNo", "");
        SqlLiteHelper.getInstance(context).addHistory(item);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_colorpicker;
    }
}
