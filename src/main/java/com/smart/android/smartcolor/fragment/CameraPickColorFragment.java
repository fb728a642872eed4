/*
 * Samples colors from a live camera preview and turns the latest sample into a color search.
 * PreviewView reports each sampled color int to colorSelected, which tints the pointer ring, shows
 * RGB and hex text, and stores a light-compensated LAB in the shared lab field. startSearch is
 * reached from the right nav button or a tap on the detail panel. It reads that field, rejects
 * black or white results, writes a history row to the local database and opens the measure screen
 * with a ColorCard. While the view exists, the window is forced to full brightness and kept on.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcolor.MyApp;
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
import com.wanjian.preview.PreviewView;

public class CameraPickColorFragment extends BaseFragment {
    private PreviewView mCameraView;
    private LinearLayout linedetail;
    private TextView textTitle,textRgb,textHex,textBtn;
    private View mPointerRing;

    /**
     * Last sampled color after LightCompensate. It stays null until the preview has reported a
     * color, and startSearch does nothing while it is null.
     */
    private LAB lab;

    @Override
    protected void init() {
        setTitle("相机实景取色");
        enableRightButton("",R.mipmap.icon_search);
        enableLeftButton("返回",0);

        initView();
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_camera_pickcolor;
    }

    private void initView(){
        mPointerRing=getView().findViewById(R.id.pointer_ring);
        mCameraView=getView().findViewById(R.id.camera_view);

        linedetail=getView().findViewById(R.id.linedetail);
        linedetail.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });

        textTitle=getView().findViewById(R.id.textTitle);
        textRgb=getView().findViewById(R.id.textRgb);
        textHex=getView().findViewById(R.id.textHex);
        textBtn=getView().findViewById(R.id.textBtn);

        // Camera setup comes last because it registers colorSelected, which writes to the panel
        // and text views assigned above; a callback arriving before they were assigned would hit
        // null fields.
        initCamera();
    }

    private void initCamera(){
        mCameraView.onWindowFocusChanged(true);
        mCameraView.setIsOpenFlashMode(false);
        mCameraView.setOnColorSelectedListener(this::colorSelected);

        //设置窗口最亮并保持常亮
        Window window = ((AppCompatActivity)context).getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 1f is the maximum brightness override; onDestroyView resets it to
        // BRIGHTNESS_OVERRIDE_NONE so the system setting applies again.
        layoutParams.screenBrightness = 1f;
        window.setAttributes(layoutParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        //恢复窗口亮度并取消常亮
        if (getActivity() != null) {
            // Undoes initCamera step for step, so brightness and keep-on return to system control
            // when the view goes away.
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(layoutParams);
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroyView();
    }


    //采样回调
    public void colorSelected(int color) {
        // SRC_ATOP paints the sampled color only over the ring background's opaque pixels, so the
        // ring keeps its shape.
        mPointerRing.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        lab= ColorSpaceHelper.getInstance().Color2Lab(color);
        // The stored LAB is compensated, so search and history use a value that can differ from
        // the raw color shown on the panel and in the RGB and hex text.
        lab= ClassFun.getInstance().LightCompensate(lab,false);
        linedetail.setBackgroundColor(color);
        RGB rgb=ColorSpaceHelper.getInstance().Color2Rgb(color);
        // %.0f rounds each channel to a whole number, e.g. 127.6 becomes 128.
        textRgb.setText(String.format("RGB [%.0f, %.0f, %.0f]",rgb.getR(),rgb.getG(),rgb.getB()));
        textHex.setText(String.format("Hex %s",ColorSpaceHelper.getInstance().Color2String(color).toUpperCase()));

        // One contrast color is derived from the sampled background and applied to every label, so
        // all of them stay readable on the panel.
        int newColor= Util.getTextColorForBackground(color);
        textTitle.setTextColor(newColor);
        textRgb.setTextColor(newColor);
        textHex.setTextColor(newColor);
        textBtn.setTextColor(newColor);
    }

    //搜索处理
    private void startSearch(){
        if(lab==null) return;
        getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int value) {
                // A result of 0 needs the color card data; if it is not ready, the user is sent to
                // download it and no search happens. Other values skip this check.
                if(value==0 && !StaticVariable.getIsColorCardReady()) {
                    getMainActivity().showDownloadColorCard();
                    return;
                }

                // Black and white are tested on the compensated LAB converted back to RGB, so the
                // rejection follows the corrected value rather than the raw pixel.
                RGB rgb= ColorSpaceHelper.getInstance().Lab2Rgb(lab);
                if(rgb.isBlack()){
                    ToastUtility.showShort("请移动白点选取非黑色的颜色！");
                    return;
                }
                if(rgb.isWhite()){
                    ToastUtility.showShort("请移动白点选取非白色的颜色！");
                    return;
                }
                // History is written before the measure screen opens, and only for samples that
                // passed the checks above.
                inserHistory();

                ColorCard item=new ColorCard();
                item.setLab(lab);
                item.setSource("相机实景取色");
                item.setCreateTime(System.currentTimeMillis());
                item.setCreateMan(StaticVariable.getUserNum());
                ((MyApp)MyApp.getInstance()).getMainActivity().openMeasureFragment(item);
            }

            @Override
            public void failure(String msg) {
                ToastUtility.showShort(msg);
            }
        });
    }

    //记录到本地数据库
    private void inserHistory(){
        LCHab lch= LCHab.fromLAB(lab);
        // The stored record is a hue-rotated copy: H plus 10.33 passed through formatTo360, with L
        // and C kept, e.g. H 100 gives 110.33. Name, LAB and Lrv all come from this rotated color,
        // not from lab itself.
        LCHab NewLch=new LCHab(lch.getIlluminant(),lch.getL(),lch.getC(), ClassFun.getInstance().formatTo360(lch.getH()+10.33));
        LAB newLab=NewLch.toLAB();
        String name= ColorSpaceHelper.getInstance().Lab2String(newLab);
        JSONObject item=new JSONObject();
        item.put("Name",name.toUpperCase());
        item.put("H", NewLch.getH());
        item.put("C",NewLch.getC());
        item.put("L",newLab.getL());
        item.put("A",newLab.getA());
        item.put("B",newLab.getB());
        // Lrv is the XYZ Y component times 100, rounded, e.g. Y 0.4567 stores 46.
        item.put("Lrv", Math.round(newLab.toXYZ().getY()*100));
        item.put("OrgNum","01");
        // Falls back to a fixed customer code when isObjectNull reports no stored customer number.
        item.put("CusNum", Utility.isObjectNull(StaticVariable.getCusNum())?"TU10040000001":StaticVariable.getCusNum());
        item.put("ClientNum",ClassFun.getInstance().readSharedPre(context,"clientNum"));
        item.put("Source","相机实景取色");
        item.put("CreateTime",System.currentTimeMillis());
        item.put("CreateIp",StaticVariable.getLocalIp());
        item.put("MobileType", "Android");
        item.put("MobileVersionName",DeviceUtils.getSDKVersionName());
        item.put("MobileModel",DeviceUtils.getModel());
        item.put("MobileManufacturer",DeviceUtils.getManufacturer());
        item.put("AppVersion",ClassFun.getInstance().getLocalVersionName(context));
        item.put("Latitude",StaticVariable.getLatitude());
        item.put("Longitude",StaticVariable.getLongitude());
        item.put("SerialNo","");
        SqlLiteHelper.getInstance(context).addHistory(item);
    }

}
