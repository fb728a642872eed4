/*
 * Shows the details of one measured color held in a ColorCard. The card must be set with setArgs
 * before init runs; otherwise init reports an error and closes the modal. Every display and action
 * starts from the card's Lab value after LightCompensate, so the swatch, the converted values, the
 * favorite, the simulation and the share all use the same color. Buttons hand the card to the main
 * activity to open the measure, QC and analysis screens. The simulation and share actions first
 * request the storage write permission through launchers registered as fields. Sharing renders the
 * color panel with a QR code, saves the image locally and opens ShareAsMiniProgramFragment with
 * its path.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.SimulationActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.bluetooth.GetDeviceListActivity;
import com.smart.android.smartcolor.colorspace.CMYK;
import com.smart.android.smartcolor.colorspace.HSB;
import com.smart.android.smartcolor.colorspace.HSL;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class ScanColorDetailFragment extends BaseFragment {

    /**
     * Set by setArgs before the fragment is shown. init closes the fragment while it is still
     * null, and the later methods read it without a null check.
     */
    private ColorCard card;
    private TextView textdatetime;
    private TextView texttitle;
    private LinearLayout linecolor;
    private Button btn_semi;
    private Button btn_qc;
    private Button btn_simulation;
    private Button btn_colorinfo;

    /**
     * Created anew on each favorite save, and dismissed in both the success and the failure
     * callback of that save request.
     */
    private KProgressHUD hud;

    /***
     * 授权处理
     */
    private final ActivityResultLauncher<String> sharePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),isGranted -> {
        // On grant, the share image is composed and saved. On denial, a dialog names the storage
        // permission that is needed.
        if (isGranted) { // 同意授权
            sendShare();
        } else {  // 拒绝授权
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
        }
    });

    /**
     * Registered in a field initializer because Activity Result launchers must be registered
     * before the fragment is created; registering them later from a click would throw.
     */
    private final ActivityResultLauncher<String> simulationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            if (isGranted) { // 同意授权
                // Passes the compensated color as a packed int under the "color" extra, the same
                // int that fillColorDetail uses for the swatch.
                LAB labvalue = ClassFun.getInstance().LightCompensate(card.getLab(), true);
                int iColor = ColorSpaceHelper.getInstance().Lab2Color(labvalue);
                Intent it = new Intent(context, SimulationActivity.class);
                it.putExtra("color", iColor);
                startActivity(it);
            } else {  // 拒绝授权
                ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
            }
        }
    });

    /**
     * Declares host operations with the same names as the ones this fragment calls on
     * getMainActivity().
     */
    public interface ScanColorDetailFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean result);

        void openInputColorFragment(LAB lab);

        void openMeasureFragment(ColorCard card);

        void openQCModelFragment(ColorCard card);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_scancolordetail;
    }

    @Override
    protected void init() {
        setTitle("读取数据");
        enableLeftButton("返回", 0);
        enableRightButton("分享", 0);

        // card is dereferenced throughout initView and fillColorDetail, so a missing setArgs call
        // closes the fragment with a false result instead of binding the views.
        if (card == null) {
            ToastUtility.showShort("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }

        initView();
    }


    /***
     * 导航栏 右事件处理
     */
    @Override
    protected void navRightClicked() {
        // Sharing is refused before any permission prompt when no user is logged in, because the
        // share text and links use the stored user name and id.
        if (!StaticVariable.getLoginState()) {
            ToastUtility.showShort("未登录系统，不能分享");
            return;
        }
        sharePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds the title and both links from the same upper-case string form of the compensated
     * color, so the text, the web link and the mini program path all name one color.
     */
    private void sendShare() {
        LAB labvalue = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        String color = ColorSpaceHelper.getInstance().Lab2String(labvalue);
        String shareTitle = String.format("您的朋友：%s, 为您分享了 %s 颜色的配色方案", StaticVariable.getUserName(), color.toUpperCase());
        String shareUrl = String.format("https://hub.palette.example/colordetail?color=%s",color.toUpperCase());
        String miniPath = String.format("/pages/feeling/colordetail/colordetail?color=%s",color.toUpperCase());
        // When reached from navRightClicked this is true, since that method returns early for
        // logged-out users; both links then also carry the user id as a second query parameter.
        if (StaticVariable.getLoginState())
        {
            shareUrl = String.format("https://hub.palette.example/colordetail?color=%s&userId=%s",color.toUpperCase(),StaticVariable.getUserId());
            miniPath = String.format("/pages/feeling/colordetail/colordetail?color=%s&userId=%s",color.toUpperCase(),StaticVariable.getUserId());
        }
        // Captures the color panel view as a bitmap, combines it with a QR code of the web link,
        // and saves the result. The returned file path is what the dialog later decodes back into
        // an image.
        Bitmap shareBitmap = ImageUtil.convertViewToBitmap(getView().findViewById(R.id.linecolor));
        Bitmap bitmap = ImageUtil.getQcCodePic(context, shareUrl, shareBitmap);
        String imageUrl = ImageUtil.saveImageToLocal(bitmap, "smartcolor_shareImage_colordetail");
        // Arguments are positional: the first link, the title passed twice as title and content,
        // the saved image path, the mini program path, the web link as miniUrl (which the dialog
        // turns into its QR code), then the program id.
        ShareAsMiniProgramFragment.newInstance("http://www.palette.example",shareTitle, shareTitle, imageUrl, miniPath, shareUrl,"YOUR_MINI_PROGRAM_ID").show(fragmentManager, "qccode");
    }

    /**
     * Must be called before init runs. The card is kept by reference, so later changes to the same
     * object show up in any code that reads the field after that.
     */
    public void setArgs(ColorCard card) {
        this.card = card;
    }

    /**
     * Views must be bound before fillColorDetail runs, because it writes straight into these
     * fields.
     */
    private void initView() {
        this.textdatetime = (TextView) getView().findViewById(R.id.textdatetime);
        this.texttitle = (TextView) getView().findViewById(R.id.texttitle);
        this.linecolor = getView().findViewById(R.id.linecolor);
        this.btn_semi = (Button) getView().findViewById(R.id.btn_semi);
        this.btn_qc = (Button) getView().findViewById(R.id.btn_qc);
        this.btn_simulation = (Button) getView().findViewById(R.id.btn_simulation);
        this.btn_colorinfo = (Button) getView().findViewById(R.id.btn_colorinfo);

        this.btn_simulation.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A click that arrives after the fragment has left its activity is ignored, and no
                // permission request is launched.
                if (!isAdded()) return;
                simulationPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
        this.btn_semi.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openMeasureFragment(card);
            }
        });
        this.btn_qc.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // QC needs a logged-in user with a registration code. Without the code, the user
                // is offered the device list screen so the device can be registered; with it, the
                // card is passed to the QC screen.
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map info) {
                        // Nothing happens when no user info is stored after the login check.
                        if (StaticVariable.getUserInfo() == null) return;
                        if (Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode")))
                        {
                            new MyAlertDialog(context).builder()
                                .setTitle("设备未注册")
                                .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                                .setPositiveButton("确定", view -> {
                                    Intent it = new Intent(context, GetDeviceListActivity.class);
                                    startActivity(it);
                                }).setNegativeButton("取消", view -> {
                                }).show();
                        } else {
                            getMainActivity().openQCModelFragment(card);
                        }
                    }

                    @Override
                    public void failure(String errmessage) {

                    }
                });
            }
        });
        this.btn_colorinfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColorAnalyseFragment(card);
            }
        });
        (getView().findViewById(R.id.btn_addfav)).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                addFavorityColor();
            }
        });
        fillColorDetail();
    }

    /**
     * Saves the compensated color to the user's favorites after the login check. The HUD is shown
     * before the POST and each request callback dismisses it, so a new callback path must also
     * dismiss it.
     */
    private void addFavorityColor()
    {
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map info) {
                if (StaticVariable.getUserInfo() == null) return;
                hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("请稍候")
                    .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                    .setDetailsLabel("正在保存数据...");
                hud.show();
                LAB labvalue = ClassFun.getInstance().LightCompensate(card.getLab(), true);
                // The body holds the user id, the union id, the upper-case color string and the
                // RGB object's toString form. It is filled by an instance initializer on an
                // anonymous JSONObject subclass, which can read labvalue because that local is
                // effectively final.
                JSONObject params = new JSONObject() {
                    {
                        put("app_userid", StaticVariable.getUserId());
                        put("unionId", StaticVariable.getUserUnionId());
                        put("color", ColorSpaceHelper.getInstance().Lab2String(labvalue).toUpperCase());
                        put("rgb", ColorSpaceHelper.getInstance().Lab2Rgb(labvalue).toString());
                    }
                };
                ApiUtils.getInstance().request("https://hub.palette.example/api/color", ApiUtils.RequestMethod.POST, "AddColorFavority", params, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult apiResult) {
                        hud.dismiss();
                        ToastUtility.showLong("收藏成功!");
                    }

                    @Override
                    public void failure(ApiResult apiResult) {
                        hud.dismiss();
                        ToastUtility.showLong(apiResult.Errmsg);
                    }
                });
            }
            @Override
            public void failure(String errmessage) {
                // A failed login check shows its message, and no save is attempted.
                ToastUtility.showLong(errmessage);
            }
        });
    }

    /**
     * Every value comes from one compensated Lab value. RGB, HSB and hex are converted from Lab,
     * LCh is taken from Lab directly, and CMYK and HSL are taken from the unrounded RGB object.
     */
    private void fillColorDetail() {
        LAB labvalue = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        int iColor = ColorSpaceHelper.getInstance().Lab2Color(labvalue);
        this.texttitle.setText(String.format("从%s读取", Utility.isObjectNull(card.getSource()) ? "未知途径" : card.getSource()));
        this.linecolor.setBackgroundColor(iColor);
        // The text color for the labels and buttons on the swatch is chosen from the swatch color
        // itself, so it changes whenever the color changes.
        this.textdatetime.setTextColor(Util.getTextColorForBackground(iColor));
        this.texttitle.setTextColor(Util.getTextColorForBackground(iColor));
        this.btn_semi.setTextColor(Util.getTextColorForBackground(iColor));
        this.btn_simulation.setTextColor(Util.getTextColorForBackground(iColor));
        this.btn_qc.setTextColor(Util.getTextColorForBackground(iColor));
        this.btn_colorinfo.setTextColor(Util.getTextColorForBackground(iColor));

        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // A create time of 0 is treated as no stored time, so the current clock time is shown
        // after "today", e.g. 14:05. Any other value is formatted by TimeUtil.
        if (card.getCreateTime() == 0) {
            this.textdatetime.setText(String.format("今天 %s", TimeUtils.millis2String(System.currentTimeMillis(), df)));
        } else {
            this.textdatetime.setText(TimeUtil.getTimeStr(card.getCreateTime()));
        }

        TextView textlrv = (TextView) getView().findViewById(R.id.textlrv);
        // Shows the XYZ Y component times 100, rounded; e.g. a Y of 0.1842 displays 18.
        textlrv.setText(String.format("%s", Math.round(labvalue.toXYZ().getY() * 100)));

        TextView texthex = (TextView) getView().findViewById(R.id.texthex);
        texthex.setText(ColorSpaceHelper.getInstance().Lab2String(labvalue).toUpperCase());

        TextView textlabl = (TextView) getView().findViewById(R.id.textlabl);
        TextView textlaba = (TextView) getView().findViewById(R.id.textlaba);
        TextView textlabb = (TextView) getView().findViewById(R.id.textlabb);
        // %.2f uses the device's default locale, so the decimal separator may be a comma on some
        // devices.
        textlabl.setText(String.format("%.2f", labvalue.getL()));
        textlaba.setText(String.format("%.2f", labvalue.getA()));
        textlabb.setText(String.format("%.2f", labvalue.getB()));

        TextView texthsbh = (TextView) getView().findViewById(R.id.texthsbh);
        TextView texthsbs = (TextView) getView().findViewById(R.id.texthsbs);
        TextView texthsbb = (TextView) getView().findViewById(R.id.texthsbb);
        HSB hsbvalue = ColorSpaceHelper.getInstance().Lab2Hsb(labvalue);

        // Hue is rounded to a whole number, while saturation and brightness are scaled by 100 with
        // two decimals; e.g. an S of 0.4567 shows 45.67.
        texthsbh.setText(String.format("%s", Math.round(hsbvalue.getH())));
        texthsbs.setText(String.format("%.2f", hsbvalue.getS() * 100));
        texthsbb.setText(String.format("%.2f", hsbvalue.getB() * 100));

        TextView textrgbr = (TextView) getView().findViewById(R.id.textrgbr);
        TextView textrgbg = (TextView) getView().findViewById(R.id.textrgbg);
        TextView textrgbb = (TextView) getView().findViewById(R.id.textrgbb);
        RGB rgbvalue = ColorSpaceHelper.getInstance().Lab2Rgb(labvalue);
        // Each channel is rounded and then cast to int so no decimal point is shown; e.g. 127.6
        // displays 128.
        textrgbr.setText(String.format("%s", (int) Math.round(rgbvalue.getR())));
        textrgbg.setText(String.format("%s", (int) Math.round(rgbvalue.getG())));
        textrgbb.setText(String.format("%s", (int) Math.round(rgbvalue.getB())));

        TextView textcmykc = (TextView) getView().findViewById(R.id.textcmykc);
        TextView textcmykm = (TextView) getView().findViewById(R.id.textcmykm);
        TextView textcmyky = (TextView) getView().findViewById(R.id.textcmyky);
        TextView textcmykk = (TextView) getView().findViewById(R.id.textcmykk);
        // CMYK is converted from the unrounded RGB values, so it can differ slightly from a
        // conversion of the displayed integers.
        CMYK cmykvalue = ColorSpaceHelper.getInstance().Rgb2Cmyk(rgbvalue);
        textcmykc.setText(String.format("%s", (int) Math.round(cmykvalue.getC())));
        textcmykm.setText(String.format("%s", (int) Math.round(cmykvalue.getM())));
        textcmyky.setText(String.format("%s", (int) Math.round(cmykvalue.getY())));
        textcmykk.setText(String.format("%s", (int) Math.round(cmykvalue.getK())));

        TextView textlchl = (TextView) getView().findViewById(R.id.textlchl);
        TextView textlchc = (TextView) getView().findViewById(R.id.textlchc);
        TextView textlchh = (TextView) getView().findViewById(R.id.textlchh);
        LCHab lchvalue = LCHab.fromLAB(labvalue);
        textlchl.setText(String.format("%.2f", lchvalue.getL()));
        textlchc.setText(String.format("%.2f", lchvalue.getC()));
        textlchh.setText(String.format("%.2f", lchvalue.getH()));

        TextView texthslh = (TextView) getView().findViewById(R.id.texthslh);
        TextView texthsls = (TextView) getView().findViewById(R.id.texthsls);
        TextView texthsll = (TextView) getView().findViewById(R.id.texthsll);
        // Hue is rounded like HSB hue, and saturation and lightness are scaled by 100 like HSB
        // saturation and brightness.
        HSL hslvalue = ColorSpaceHelper.getInstance().Rgb2Hsl(rgbvalue);
        texthslh.setText(String.format("%s", Math.round(hslvalue.getH())));
        texthsls.setText(String.format("%.2f", hslvalue.getS() * 100));
        texthsll.setText(String.format("%.2f", hslvalue.getL() * 100));
    }
}
