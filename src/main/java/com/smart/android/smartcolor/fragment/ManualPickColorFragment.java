/*
 * Shows the image whose path was given to setArgs, lets the user drag one selector over it, and
 * previews the colour under that selector. Each selection is turned into a light-compensated LAB
 * value kept in a field. Tapping the background layout then uses that value: it first writes a
 * history record built from a hue-shifted copy of the colour, then opens the measure screen with
 * the unshifted value. The right navigation button replaces this screen with the automatic colour
 * screen for the same image.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.dominantcolors.Util;
import com.skydoves.multicolorpicker.ColorEnvelope;
import com.skydoves.multicolorpicker.MultiColorPickerView;
import com.skydoves.multicolorpicker.listeners.ColorListener;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

//效果图选点取色
public class ManualPickColorFragment extends BaseFragment {

    private MultiColorPickerView imageView;
    private String imageFile;
    /**
     * Stays null until the selector reports its first colour, and startSearch uses that null to
     * refuse to continue before anything is picked.
     */
    private LAB lab;

    private LinearLayout linecolor;
    private TextView texttitle,textrgb,texthex,textsemi;

    public interface ManualPickColorFragmentDelegate {
        void openManualPickPictureFragment(String imageFile);
        void closeModalFragment(Fragment fragment, boolean animated);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_manualpickcolor;
    }

    /**
     * Relies on setArgs having been called first, because the bitmap is loaded from imageFile
     * here.
     */
    @Override
    protected void init() {
        setTitle("效果图选点取色");
        enableLeftButton("返回",0);
        enableRightButton("自动", 0);

        initView();

        Bitmap img = ClassFun.getInstance().adjustBitmapOritation(imageFile, true);
        // If the bitmap cannot be produced, the fragment shows a toast and closes itself, so no
        // selector is ever attached and lab stays null.
        if (img == null) {
            ToastUtility.showShort("加载图片错误！");
            getMainActivity().closeModalFragment(self, false);
        } else {
            loadImage(img);
        }
    }

    /**
     * Only stores the path; it must run before init, or init loads from a null path.
     */
    public void setArgs(String imagefile) {
        imageFile = imagefile;
    }

    @Override
    protected void navRightClicked() {
        // Closes this modal before opening the automatic screen, so the two screens are not
        // stacked and the same image path is handed over.
        getMainActivity().closeModalFragment(self, false);
        getMainActivity().openManualAutoColorFragment(imageFile);
    }

    private void initView() {
        imageView = getView().findViewById(R.id.imageView);

        linecolor = getView().findViewById(R.id.linecolor);
        texttitle = getView().findViewById(R.id.texttitle);
        textrgb = getView().findViewById(R.id.textrgb);
        texthex = getView().findViewById(R.id.texthex);
        textsemi = getView().findViewById(R.id.textsemi);

        // The whole background layout acts as the confirm button for the picked colour.
        getView().findViewById(R.id.bglayout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });
    }

    private void loadImage(Bitmap img) {
        BitmapDrawable pic = new BitmapDrawable(context.getResources(), img);// 将位图转换成drawable

        imageView.setSelectedAlpha((float) 0.6);
        imageView.setPaletteDrawable(pic); //图片

        imageView.addSelector(ContextCompat.getDrawable(context, R.drawable.wheel), colorListener0);
        imageView.setFlagMode(MultiColorPickerView.FlagMode.LAST);
        imageView.setFlagFlipable(false);
    }

    /**
     * Stores lab in LAB space after LightCompensate, while the RGB and hex labels show the raw
     * picked colour, so the displayed values and the value passed on can differ. All four labels
     * get one text colour chosen from the picked colour, so they stay readable on the colour strip
     * behind them.
     */
    private ColorListener colorListener0 = new ColorListener() {
        @Override
        public void onColorSelected(ColorEnvelope colorEnvelope) {
            lab = ColorSpaceHelper.getInstance().Color2Lab(colorEnvelope.getColor());
            lab = ClassFun.getInstance().LightCompensate(lab, false);

            textrgb.setText(String.format("RGB [%s, %s, %s]",
                    colorEnvelope.getRgb()[0], colorEnvelope.getRgb()[1], colorEnvelope.getRgb()[2]));
            texthex.setText(String.format("Hex #%s",colorEnvelope.getHtmlCode().toUpperCase()));

            int textcolor = Util.getTextColorForBackground(colorEnvelope.getColor());
            textrgb.setTextColor(textcolor);
            texthex.setTextColor(textcolor);
            texttitle.setTextColor(textcolor);
            textsemi.setTextColor(textcolor);
            linecolor.setBackgroundColor(colorEnvelope.getColor());
        }
    };

    private void startSearch() {
        if (lab == null) {
            ToastUtility.showShort("请移动白点选取颜色！");
            return;
        }

        // History is written before the measure screen opens; the card below still receives the
        // unshifted lab.
        inserHistory();

        ColorCard cardval = new ColorCard();
        cardval.setLab(lab);
        cardval.setSource("效果图选点取色");

        getMainActivity().openMeasureFragment(cardval);
    }

    /**
     * The saved colour keeps L and C and only moves the hue, so only A and B change, for example H
     * 120 becomes 130.33.
     */
    private void inserHistory() {//写入历史记录
        LCHab lchab = LCHab.fromLAB(lab);
        //另存新色的H值+10.33，再转回LAB
        LCHab toDcolor = new LCHab(lchab.getIlluminant(), lchab.getL(), lchab.getC(),
                ClassFun.getInstance().formatTo360(lchab.getH() + 10.33));//H要求在0~360度之间

        LAB onecolor = toDcolor.toLAB();

        ColorSpaceHelper htopean = ColorSpaceHelper.getInstance();
        // The converted LAB string, in upper case, becomes the record's Name.
        String drgbid = htopean.Lab2String(onecolor);// 根据Color指定颜色信息的ID
        ClassFun baseFun = ClassFun.getInstance();

        JSONObject colsobj = new JSONObject();
        colsobj.put("Name", drgbid.toUpperCase());
        colsobj.put("H", (double) toDcolor.getH());
        colsobj.put("C", (double) toDcolor.getC());
        colsobj.put("L", (double) onecolor.getL());
        colsobj.put("A", (double) onecolor.getA());
        colsobj.put("B", (double) onecolor.getB());
        // Rounds the Y component times 100 to a whole number, so Y 0.4567 is stored as 46.
        colsobj.put("Lrv", Math.round(onecolor.toXYZ().getY() * 100));

        colsobj.put("OrgNum", "01");
        // Falls back to a fixed demo customer number whenever isObjectNull reports the stored one
        // as missing.
        colsobj.put("CusNum", Utility.isObjectNull(StaticVariable.getCusNum()) ? "DEMO0000000001" : StaticVariable.getCusNum());
        colsobj.put("ClientNum", baseFun.readSharedPre(context, "clientNum"));
        colsobj.put("Source", "效果图选点取色");
        // Stored as epoch milliseconds taken at the moment of saving.
        colsobj.put("CreateTime", Long.valueOf(System.currentTimeMillis())); // 创建日期
        colsobj.put("CreateIp", StaticVariable.getLocalIp());

        colsobj.put("MobileType", "Android"); // 手机类型 Android，IOS
        colsobj.put("MobileVersionName", DeviceUtils.getSDKVersionName()); //MobileVersionName
        colsobj.put("MobileModel", DeviceUtils.getModel()); //MobileModel
        colsobj.put("MobileManufacturer", DeviceUtils.getManufacturer());
        colsobj.put("AppVersion", baseFun.getLocalVersionName(context)); //App版本号

        colsobj.put("Latitude",  StaticVariable.getLatitude());
        colsobj.put("Longitude", StaticVariable.getLongitude());
        colsobj.put("SerialNo", "");

        // The finished JSON object is handed to the shared SQLite helper as one history row.
        SqlLiteHelper.getInstance(context).addHistory(colsobj);
    }
}
