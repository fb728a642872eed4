/*
 * Shows two colors side by side, a base color passed in through setArgs and a test color the user
 * enters, and reports how far apart they are. init sets the title and back button and then builds
 * the view, where each panel is filled from its color field. A tap on a panel's replace label
 * opens a color input dialog whose result overwrites that field, refreshes the panel and
 * recomputes the differences. A color value of 0 stands for "not chosen yet": the panel hides its
 * detail block, and the difference text is not updated until both colors are non-zero. Tapping a
 * filled detail block records the color in the local history table and starts a color card search
 * through the main activity.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.HSB;
import com.smart.android.smartcolor.colorspace.HSL;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

public class CompareColorFragment extends BaseFragment {

    /**
     * Base color as a packed int; 0 means none chosen, so it must be set through setArgs before
     * init runs or the base panel starts empty.
     */
    private int baseColor;
    /**
     * Only ever assigned by the input dialog callback, so it starts at 0 and the test panel is
     * hidden when the screen first opens.
     */
    private int testColor;
    private RelativeLayout linebase;
    private RelativeLayout linetest;
    private TextView textbasereplace;
    private TextView texttestreplace;
    
    @Override
    protected void init() {

        setTitle("颜色比较");

        enableLeftButton("返回", 0);

        // Every lookup in initView goes through getView(), so this call relies on the fragment's
        // view already existing.
        initView();

    }
    /**
     * The value only reaches the screen if this is called before init; a later call changes the
     * field, but nothing redraws until the next fill.
     */
    public void setArgs(int base) {
        baseColor = base;
    }
    private void initView() {

        linebase = getView().findViewById(R.id.linebase);
        linetest = getView().findViewById(R.id.linetest);
        textbasereplace = getView().findViewById(R.id.textbasereplace);
        texttestreplace = getView().findViewById(R.id.texttestreplace);

        fillBaseColorInfo();

        textbasereplace.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {

                // The dialog is seeded with the current color so editing starts from it. The
                // callback then updates in a fixed order: field first, then panel, then
                // differences, because both fill and calculateDeltaE read the fields.
                InputColorDialogFragment dialogFragment = InputColorDialogFragment.newInstance(baseColor);
                dialogFragment.show(fragmentManager, "basecolor");
                dialogFragment.setColorListener(color -> {

                    baseColor = color;
                    fillBaseColorInfo();
                    calculateDeltaE();
                    KeyboardUtils.hideSoftInput(view);

                });
            }
        });


        // On first entry testColor is still 0, so this shows only the "pick a color" label.
        fillTestColorInfo();

        texttestreplace.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {


                InputColorDialogFragment dialogFragment = InputColorDialogFragment.newInstance(testColor);
                dialogFragment.show(fragmentManager, "testcolor");
                dialogFragment.setColorListener(color -> {

                    testColor = color;
                    fillTestColorInfo();
                    calculateDeltaE();
                    KeyboardUtils.hideSoftInput(view);

                });

            }
        });

    }

    /**
     * Looks up its views on every call and reattaches the block's click listener, which replaces
     * the previous one, so repeated calls from the dialog callback do not stack listeners.
     */
    private void fillBaseColorInfo(){

        TextView rgb = getView().findViewById(R.id.textbasergb);
        TextView hsb = getView().findViewById(R.id.textbasehsb);
        TextView hsl = getView().findViewById(R.id.textbasehsl);
        TextView lab = getView().findViewById(R.id.textbaselab);
        TextView lch = getView().findViewById(R.id.textbaselch);
        TextView hex = getView().findViewById(R.id.textbasehex);
        TextView semi = getView().findViewById(R.id.textbasesemi);
        LinearLayout basetext = getView().findViewById(R.id.textbase);


        basetext.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // A tap searches by the color's Lab value; with no color chosen, a toast asks the
                // user to enter one first.
                if(baseColor != 0){
                    searchColor(ColorSpaceHelper.getInstance().Color2Lab(baseColor));
                }
                else{
                    ToastUtility.showShort("请先输入颜色值");
                }
            }
        });

        if(baseColor != 0){
            basetext.setVisibility(View.VISIBLE);
            // The label color is chosen from the swatch background so every line, including the
            // replace label, stays readable on it.
            int textColor = Util.getTextColorForBackground(baseColor);
            linebase.setBackgroundColor(baseColor);
            rgb.setTextColor(textColor);
            hsb.setTextColor(textColor);
            hsl.setTextColor(textColor);
            lab.setTextColor(textColor);
            lch.setTextColor(textColor);
            hex.setTextColor(textColor);
            semi.setTextColor(textColor);
            textbasereplace.setTextColor(textColor);
            RGB col2rgb = ColorSpaceHelper.getInstance().Color2Rgb(baseColor);
            HSB col2hsb = ColorSpaceHelper.getInstance().Color2Hsb(baseColor);
            // HSL is derived from the RGB object rather than from the packed int used by the other
            // conversions.
            HSL col2hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(col2rgb);
            LAB col2lab = ColorSpaceHelper.getInstance().Color2Lab(baseColor);
            LCHab col2lch = LCHab.fromLAB(col2lab);
            rgb.setText(String.format("RGB [%s, %s, %s]", Math.round(col2rgb.getR()), Math.round(col2rgb.getG()), Math.round(col2rgb.getB())));
            // Hue is rounded to a whole number, while saturation and brightness are scaled by 100
            // and shown with two decimals, so an S of 0.5 prints as 50.00.
            hsb.setText(String.format("HSB [%s, %.2f, %.2f]", Math.round(col2hsb.getH()), col2hsb.getS() * 100, col2hsb.getB() * 100));
            hsl.setText(String.format("HSL [%s, %.2f, %.2f]", Math.round(col2hsl.getH()), col2hsl.getS() * 100, col2hsl.getL() * 100));
            lab.setText(String.format("Lab [%.2f, %.2f, %.2f]", col2lab.getL(), col2lab.getA(),col2lab.getB()));
            // Lightness and chroma keep two decimals, but hue is rounded, so 123.6 prints as 124.
            lch.setText(String.format("LCH [%.2f, %.2f, %s]", col2lch.getL(), col2lch.getC(),Math.round(col2lch.getH())));
            // toUpperCase applies to the whole formatted string, so in effect only the hex digits
            // change case.
            hex.setText(String.format("HEX [%s]", ColorSpaceHelper.getInstance().Color2String(baseColor)).toUpperCase());
            textbasereplace.setText("点这里更换颜色");
        }
        else{
            // With no color, the detail block is hidden and the label invites picking a color
            // instead of changing it.
            basetext.setVisibility(View.GONE);
            textbasereplace.setText("点这里选取颜色");
        }


    }

    /**
     * Mirrors fillBaseColorInfo for the test panel, reading testColor and the texttest views with
     * the same zero check and formatting.
     */
    private void fillTestColorInfo(){
        TextView rgb = getView().findViewById(R.id.texttestrgb);
        TextView hsb = getView().findViewById(R.id.texttesthsb);
        TextView hsl = getView().findViewById(R.id.texttesthsl);
        TextView lab = getView().findViewById(R.id.texttestlab);
        TextView lch = getView().findViewById(R.id.texttestlch);
        TextView hex = getView().findViewById(R.id.texttesthex);
        TextView semi = getView().findViewById(R.id.texttestsemi);
        LinearLayout testtext = getView().findViewById(R.id.texttest);


        testtext.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if(testColor != 0){
                    searchColor(ColorSpaceHelper.getInstance().Color2Lab(testColor));

                }
                else{
                    ToastUtility.showShort("请先输入颜色值");
                }
            }
        });

        if(testColor != 0) {
            testtext.setVisibility(View.VISIBLE);
            int textColor = Util.getTextColorForBackground(testColor);
            linetest.setBackgroundColor(testColor);
            rgb.setTextColor(textColor);
            hsb.setTextColor(textColor);
            hsl.setTextColor(textColor);
            lab.setTextColor(textColor);
            lch.setTextColor(textColor);
            hex.setTextColor(textColor);
            semi.setTextColor(textColor);
            texttestreplace.setTextColor(textColor);
            RGB col2rgb = ColorSpaceHelper.getInstance().Color2Rgb(testColor);
            HSB col2hsb = ColorSpaceHelper.getInstance().Color2Hsb(testColor);
            HSL col2hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(col2rgb);
            LAB col2lab = ColorSpaceHelper.getInstance().Color2Lab(testColor);
            LCHab col2lch = LCHab.fromLAB(col2lab);
            rgb.setText(String.format("RGB [%s, %s, %s]", Math.round(col2rgb.getR()), Math.round(col2rgb.getG()), Math.round(col2rgb.getB())));
            hsb.setText(String.format("HSB [%s, %.2f, %.2f]", Math.round(col2hsb.getH()), col2hsb.getS() * 100, col2hsb.getB() * 100));
            hsl.setText(String.format("HSL [%s, %.2f, %.2f]", Math.round(col2hsl.getH()), col2hsl.getS() * 100, col2hsl.getL() * 100));
            lab.setText(String.format("Lab [%.2f, %.2f, %.2f]", col2lab.getL(), col2lab.getA(),col2lab.getB()));
            lch.setText(String.format("LCH [%.2f, %.2f, %s]", col2lch.getL(), col2lch.getC(),Math.round(col2lch.getH())));
            hex.setText(String.format("HEX %s",ColorSpaceHelper.getInstance().Color2String(testColor)).toUpperCase());
            texttestreplace.setText("点这里更换颜色");
        }
        else{
            testtext.setVisibility(View.GONE);
            texttestreplace.setText("点这里选取颜色");

        }
    }
    /**
     * Converts each color to Lab once per formula, three times in all. When either color is still
     * 0, the text keeps whatever it showed before instead of being cleared.
     */
    private void calculateDeltaE(){
        TextView deltae = getView().findViewById(R.id.textdeltae);
        if(baseColor != 0 && testColor != 0) {
            double deltae2000 = ColorSpaceHelper.getInstance().DeltaE2000(ColorSpaceHelper.getInstance().Color2Lab(baseColor), ColorSpaceHelper.getInstance().Color2Lab(testColor));
            double deltacmc2 = ColorSpaceHelper.getInstance().DeltaCMC21(ColorSpaceHelper.getInstance().Color2Lab(baseColor), ColorSpaceHelper.getInstance().Color2Lab(testColor));
            double deltacmc1 = ColorSpaceHelper.getInstance().DeltaCMC14(ColorSpaceHelper.getInstance().Color2Lab(baseColor), ColorSpaceHelper.getInstance().Color2Lab(testColor));

            // Prints CIEDE2000 first, then CMC 1.4 and CMC 2, each with two decimals; the output
            // order differs from the order in which they are computed above.
            deltae.setText(String.format("\u0394\u0395=%.2f  \u0394CMC1.4=%.2f  \u0394CMC2=%.2f", deltae2000, deltacmc1, deltacmc2));
        }

    }
    /**
     * A null Lab is ignored. The history row is written before the search starts, so it exists
     * even if the search later fails.
     */
    private void searchColor(LAB lab){
        if(lab == null) {
            return;
        }
        inserHistory(lab);
        ColorCard card = new ColorCard();
        // The card carries the Lab value returned by LightCompensate, while the history row stores
        // the uncompensated value.
        card.setLab(ClassFun.getInstance().LightCompensate(lab, false));
        card.setSource("颜色值输入");

        getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int o) {
                // A result of 0 while the color card is not ready leads to the download prompt.
                // Any other result, or 0 with the card ready, opens the measure screen with this
                // card.
                if(o == 0 && !StaticVariable.getIsColorCardReady()){
                    getMainActivity().showDownloadColorCard();
                }
                else{
                    getMainActivity().openMeasureFragment(card);
                }

            }

            @Override
            public void failure(String failureMsg) {
                // The failure message from the search is shown to the user as is.
                ToastUtility.showShort(failureMsg);
            }
        });

    }
    // Stores the searched color together with device and location details in the local history table
    private void inserHistory(LAB lab) {
        // The name comes from Lab2String and is upper-cased when stored; hue and chroma come from
        // the LCH form, and L, a and b are taken straight from the Lab.
        String name = ColorSpaceHelper.getInstance().Lab2String(lab);
        LCHab lch = LCHab.fromLAB(lab);

        // Double-brace initialisation creates an anonymous JSONObject subclass whose initializer
        // reads name, lch and lab, so those locals must stay effectively final.
        JSONObject ob = new JSONObject() {{
            put("Name", name.toUpperCase());
            put("H", lch.getH());
            put("C", lch.getC());
            put("L", lab.getL());
            put("A", lab.getA());
            put("B", lab.getB());
            // Lrv is the XYZ Y component times 100, rounded to a long; for example, a Y of 0.4237
            // is stored as 42.
            put("Lrv", Math.round(lab.toXYZ().getY() * 100));
            put("OrgNum", "01");
            // The customer and client numbers are read from shared preferences at insert time, so
            // each row records the values current at that moment.
            put("CusNum", ClassFun.getInstance().readSharedPre(context, "cusNum"));
            put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
            put("Source", "比较颜色值输入");
            // Creation time is stored in epoch milliseconds.
            put("CreateTime", System.currentTimeMillis());
            put("CreateIp", StaticVariable.getLocalIp());
            put("MobileType", "Android");
            put("MobileVersionName", DeviceUtils.getSDKVersionName());
            put("MobileModel", DeviceUtils.getModel());
            put("MobileManufacturer", DeviceUtils.getManufacturer());
            put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
            put("Latitude", StaticVariable.getLatitude());
            put("Longitude", StaticVariable.getLongitude());
            put("SerialNo", "");
        }};
        SqlLiteHelper.getInstance(context).addHistory(ob);
    }
    @Override
    protected int layoutId() {
        return R.layout.fragment_comparecolor;
    }
}
