/*
 * Shows the details of one ColorCard and lets the user act on it. The card must be handed in
 * through setArgs before init runs, and init closes the fragment when the card or its Lab is
 * missing. initView fills the swatch, labels and buttons from the light-compensated Lab, and
 * fillColorDetail writes the values in each color space. Saving to a palette takes one of three
 * routes. A recent palette is looked up and then posted with AddPalette. An existing palette is
 * picked in PaletteHelperActivity, and the launcher result goes to AddPaletteColor. A new palette
 * is posted directly with AddPalette. The shared preferences lastSavePattan and lastSavePattanNum
 * remember the last palette, and the hud field holds the progress dialog for whichever save is
 * running.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.PaletteHelperActivity;
import com.smart.android.smartcolor.activity.SimulationActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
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
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every method after init reads card without a null check, so they depend on init's validation
 * having passed.
 */
public class ColorDetailFragment extends BaseFragment {

    /**
     * The color swatch; setColorDetailVisable switches its height between wrap_content and a fixed
     * 290dp.
     */
    private RelativeLayout linecolor;

    /**
     * Panel with the color-space values; after setColorDetailVisable runs, its visibility is
     * always the opposite of linebtn.
     */
    private LinearLayout linecolordetail;

    /**
     * Row of action buttons, shown whenever the detail panel is hidden.
     */
    private LinearLayout linebtn;

    /**
     * Card being shown, set only by setArgs and read by every handler and save path.
     */
    private ColorCard card;


    @Override
    protected int layoutId() {
        return R.layout.fragment_color_detail;
    }

    @Override
    protected void init() {
        setTitle("色卡详情");
        enableLeftButton("返回", 0);
        enableRightButton("仿真", 0);
        // Returning right after closeModalFragment keeps initView from running with no card;
        // initView repeats this check and also rejects a missing Lab.
        if (card == null) {
            ToastUtility.showLong("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        initView();
    }

    @Override
    protected void navRightClicked() {
        // Uses the same compensation flag as initView, so the simulation receives the packed int
        // color that the swatch shows, under the "color" extra.
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(),
                true);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        Intent _intent = new Intent(context, SimulationActivity.class);
        _intent.putExtra("color", color);
        startActivity(_intent);
    }

    /**
     * Must be called before the fragment's init runs; it only stores the reference.
     */
    public void setArgs(ColorCard card) {
        this.card = card;
    }

    /**
     * 设置色彩详情显示或隐藏
     */
    private void setColorDetailVisable(boolean visible) {

        // The casts assume linecolor sits inside a LinearLayout; any other parent type would throw
        // ClassCastException here.
        if (!visible) {
            linecolordetail.setVisibility(View.GONE);
            linebtn.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams linecolor_params = (LinearLayout.LayoutParams) linecolor
                    .getLayoutParams();
            // WRAP_CONTENT shrinks the swatch to its content while the button row is visible.
            linecolor_params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            linecolor.setLayoutParams(linecolor_params);
        } else {
            linecolordetail.setVisibility(View.VISIBLE);
            linebtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams linecolor_params = (LinearLayout.LayoutParams) linecolor
                    .getLayoutParams();
            // 290dp is converted to pixels for the current density; at density 3.0 that gives 870
            // px.
            linecolor_params.height = ConvertUtils.dp2px(290);
            linecolor.setLayoutParams(linecolor_params);
        }
    }

    private void initView() {
        // Rejects a missing card or Lab before LightCompensate is called on it.
        if (card == null || card.getLab() == null) {
            ToastUtility.showLong("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }

        // A null result from the compensation counts as bad input, and the fragment closes the
        // same way.
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        if (lab == null) {
            ToastUtility.showLong("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }

        // The swatch listener reads linecolordetail, which is assigned a few lines below; that
        // works because no click can arrive before initView has finished.
        linecolor = getView().findViewById(R.id.linecolor);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        linecolor.setBackgroundColor(color);
        // Tapping the swatch toggles the detail panel. It opens when the panel is not VISIBLE,
        // which includes GONE and INVISIBLE.
        linecolor.setOnClickListener(v -> setColorDetailVisable(linecolordetail
                .getVisibility() != View.VISIBLE));

        linecolordetail = getView().findViewById(R.id.linecolordetail);
        // Tapping the open panel always closes it and brings the button row back.
        linecolordetail.setOnClickListener(v -> setColorDetailVisable(false));

        linebtn = getView().findViewById(R.id.linebtn);

        TextView textname = getView().findViewById(R.id.textname);
        TextView textbrand = getView().findViewById(R.id.textbrand);
        TextView textcardtype = getView().findViewById(R.id.textcardtype);
        TextView textcantrial = getView().findViewById(R.id.textcantrial);

        textname.setText(card.getName());
        textbrand.setText(card.getBrandName());
        // The card type name and the keyword are joined by two spaces.
        textcardtype.setText(String.format("%s  %s",
                card.getCardTypeName(), card.getKeyWord()));

        // Only a value of exactly 1 shows the trial line; any other value removes the view from
        // the layout.
        if (card.getCanTrial() == 1) {
            textcantrial.setText("支持小罐漆免费试用");
        } else {
            textcantrial.setVisibility(View.GONE);
        }

        // Every label gets a text color picked against the swatch color, so the text stays
        // readable on light and dark cards.
        textname.setTextColor(Util.getTextColorForBackground(color));
        textbrand.setTextColor(Util.getTextColorForBackground(color));
        textcardtype.setTextColor(Util.getTextColorForBackground(color));
        textcantrial.setTextColor(Util.getTextColorForBackground(color));

        Button btn_semi = getView().findViewById(R.id.btn_semi); // 半成品
        Button btn_coor = getView().findViewById(R.id.btn_coor); // 坐标调色
        Button btn_patelle = getView().findViewById(R.id.btn_patelle); // 加入到调色板
        Button btn_colorinfo = getView().findViewById(R.id.btn_colorinfo); // 色彩分析
        // The buttons sit on the same swatch, so they use the same contrast color as the labels.
        btn_semi.setTextColor(Util.getTextColorForBackground(color));
        btn_coor.setTextColor(Util.getTextColorForBackground(color));
        btn_patelle.setTextColor(Util.getTextColorForBackground(color));
        btn_colorinfo.setTextColor(Util.getTextColorForBackground(color));

        // 半成品
        btn_semi.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openMeasureFragment(card);
            }
        });

        // 坐标调色
        btn_coor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCoordinateColorFragment(card);
            }
        });

        // 加入到调色板
        btn_patelle.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Stops here once the fragment is no longer attached, because the dialogs below
                // need context.
                if (!isAdded()) {
                    return;
                }
                // The save sheet is built only in the success callback; the failure callback below
                // does nothing.
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        // A card with ID 0 cannot be saved; a toast is shown before any dialog
                        // opens.
                        if (card.getID() == 0) {
                            ToastUtility.showLong("该色卡不存在，不能保存到调色板!");
                            return;
                        }
                        // Both values are read once here and captured by the sheet lambdas, so the
                        // sheet uses them as they were when it opened.
                        final String lastSavePattan = ClassFun.getInstance().readSharedPre(context, "lastSavePattan");
                        final String lastSavePattanNum = ClassFun.getInstance().readSharedPre(context, "lastSavePattanNum");
                        String title = "没有最近使用过的调色板";
                        // The title names the last palette only when both its name and number are
                        // stored. The item is added either way.
                        if (!Utility.isObjectNull(lastSavePattan) && !Utility.isObjectNull(lastSavePattanNum)) {
                            title = String.format("保存到%s (上次用的调色板)", lastSavePattan);
                        }
                        new ActionSheetDialog(context)
                                .builder()
                                .setTitle("请选择")
                                .addSheetItem(title, null, which -> {
                                    // Only the stored number decides this branch. When it is
                                    // missing, a toast says the palette may have been deleted and
                                    // nothing is saved.
                                    if (!Utility.isObjectNull(lastSavePattanNum)) {
                                        savePalette(lastSavePattan, lastSavePattanNum);
                                    } else {
                                        ToastUtility.showShort("您选择的调色板可能已被删除");
                                    }
                                })
                                .addSheetItem("保存到已有调色板", null, which -> {
                                    // Opens PaletteHelperActivity; its result comes back through
                                    // launcher.
                                    saveToOldPalette();
                                })
                                .addSheetItem("保存到新的调色板", null, which -> {
                                    MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder();
                                    dialog.setTitle("请输入调色板名称").setEditText("");
                                    dialog.setPositiveButton("确认", v -> {
                                        // An empty name shows a toast and keeps the dialog open
                                        // for another try.
                                        if (Utility.isObjectNull(dialog.getResult())) {
                                            ToastUtility.showLong("调色板名称不能为空!");
                                        } else {
                                            KeyboardUtils.hideSoftInput(v);
                                            // A null number makes savePalette build a new palette
                                            // record instead of looking one up.
                                            savePalette(dialog.getResult(), null);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("取消", v -> {
                                        KeyboardUtils.hideSoftInput(v);
                                        dialog.dismiss();
                                    });
                                    dialog.show();
                                }).show();
                    }

                    // Left empty, so a failed login check ends the flow silently.
                    @Override
                    public void failure(String code) {
                    }
                });
            }
        });

        // 色彩分析
        btn_colorinfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColorAnalyseFragment(card);
            }
        });

        // 调色模式
        View btn_qc = getView().findViewById(R.id.btn_qc);
        btn_qc.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        // A user without a registrationCode is offered device registration instead
                        // of the QC screen.
                        if (Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"))) {
                            new MyAlertDialog(context).builder().setTitle("设备未注册")
                                    .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                                    .setPositiveButton("确定", view -> {
                                        // The dialog can outlive the fragment, so startActivity
                                        // runs only while the fragment is still attached.
                                        if (isAdded()) {
                                            Intent intentDeviceList = new Intent(context, GetDeviceListActivity.class);
                                            startActivity(intentDeviceList);
                                        }
                                    }).setNegativeButton("取消", view -> {
                            }).show();
                        } else {
                            // Registered users go straight to the QC screen for this card.
                            getMainActivity().openQCModelFragment(card);
                        }
                    }

                    @Override
                    public void failure(String code) {

                    }
                });
            }
        });

        // Runs last, after the guards above, so it can use the card's Lab without checking it
        // again.
        fillColorDetail();
    }

    /**
     * 填充色卡数据
     *
     */
    private void fillColorDetail() {
        // Recomputes the same compensated Lab that initView checked for null, so every value shown
        // matches the swatch.
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        TextView textlrv = getView().findViewById(R.id.textlrv); // LRV

        textlrv.setText(String.format("%s", card.getLrv()));

        TextView texthex = getView().findViewById(R.id.texthex); // 16进制
        // The hex string is shown in upper case.
        texthex.setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());

        TextView textlabl = getView().findViewById(R.id.textlabl); // LabL
        TextView textlaba = getView().findViewById(R.id.textlaba); // LabA
        TextView textlabb = getView().findViewById(R.id.textlabb); // LabB
        // Two decimals in the device's default locale; for example, 53.2417 is shown as "53.24".
        textlabl.setText(String.format("%.2f", lab.getL()));
        textlaba.setText(String.format("%.2f", lab.getA()));
        textlabb.setText(String.format("%.2f", lab.getB()));

        TextView texthsbh = getView().findViewById(R.id.texthsbh); // HSBH
        TextView texthsbs = getView().findViewById(R.id.texthsbs); // HSBS
        TextView texthsbb = getView().findViewById(R.id.texthsbb); // HSBB

        HSB hsb = ColorSpaceHelper.getInstance().Lab2Hsb(lab);
        // Hue is rounded to a whole number. Saturation and brightness are multiplied by 100 and
        // shown with two decimals; for example, 0.4567 becomes "45.67".
        texthsbh.setText(String.format("%s", Math.round(hsb.getH())));
        texthsbs.setText(String.format("%.2f", (hsb.getS() * 100)));
        texthsbb.setText(String.format("%.2f", (hsb.getB() * 100)));

        TextView textrgbr = getView().findViewById(R.id.textrgbr); // RGB_R
        TextView textrgbg = getView().findViewById(R.id.textrgbg); // RGB_G
        TextView textrgbb = getView().findViewById(R.id.textrgbb); // RGB_B

        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
        // Math.round on a double returns a long, so the result is cast to int; for example, 127.5
        // becomes 128.
        textrgbr.setText(String.format("%s", (int) Math.round(rgb.getR())));
        textrgbg.setText(String.format("%s", (int) Math.round(rgb.getG())));
        textrgbb.setText(String.format("%s", (int) Math.round(rgb.getB())));

        TextView textcmykc = getView().findViewById(R.id.textcmykc); // CMYK_C
        TextView textcmykm = getView().findViewById(R.id.textcmykm); // CMYK_M
        TextView textcmyky = getView().findViewById(R.id.textcmyky); // CMYK_Y
        TextView textcmykk = getView().findViewById(R.id.textcmykk); // CMYK_K

        // CMYK is computed from the unrounded RGB, not from the rounded integers shown above it.
        CMYK cmyk = ColorSpaceHelper.getInstance().Rgb2Cmyk(rgb);
        textcmykc.setText(String.format("%s", (int) Math.round(cmyk.getC())));
        textcmykm.setText(String.format("%s", (int) Math.round(cmyk.getM())));
        textcmyky.setText(String.format("%s", (int) Math.round(cmyk.getY())));
        textcmykk.setText(String.format("%s", (int) Math.round(cmyk.getK())));

        TextView textlchl = getView().findViewById(R.id.textlchl); // LCHL
        TextView textlchc = getView().findViewById(R.id.textlchc); // LCH_C
        TextView textlchh = getView().findViewById(R.id.textlchh); // LCH_H

        // LCh comes straight from the compensated Lab, not through RGB.
        LCHab lchab = LCHab.fromLAB(lab);
        textlchl.setText(String.format("%.2f", lchab.getL()));
        textlchc.setText(String.format("%.2f", lchab.getC()));
        textlchh.setText(String.format("%.2f", lchab.getH()));

        TextView texthslh = getView().findViewById(R.id.texthslh); // HSLH
        TextView texthsls = getView().findViewById(R.id.texthsls); // HSLS
        TextView texthsll = getView().findViewById(R.id.texthsll); // HSLL

        // HSL is derived from the same unrounded RGB, and S and L are scaled by 100 like the HSB
        // values.
        HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
        texthslh.setText(String.format("%s", Math.round(hsl.getH())));
        texthsls.setText(String.format("%.2f", (hsl.getS() * 100)));
        texthsll.setText(String.format("%.2f", (hsl.getL() * 100)));

    }

    /**
     * Shared by every save path. Each save creates and shows a new dialog, which replaces this
     * reference, and the network callbacks dismiss it.
     */
    private KProgressHUD hud;

    /**
     * 保存到已有调色板
     *
     */
    private void saveToOldPalette() {


        // The stored hex is used first. Only when it is empty is it computed from the card's
        // stored Lab, with no light compensation.
        String hexString = card.getHexString();
        if (Utility.isObjectNull(hexString)) {
            hexString = ColorSpaceHelper.getInstance().Lab2String(card.getLab());
        }

        // The keys here match the ones savePalette(Map, Map) reads from the "sample" extra.
        JSONObject colorData = new JSONObject();
        colorData.put("L", card.getLab().getL());
        colorData.put("A", card.getLab().getA());
        colorData.put("B", card.getLab().getB());
        colorData.put("hexString", hexString);
        colorData.put("SampleNum", card.getNumber()); // 色卡号
        colorData.put("SampleName", card.getName()); // 颜色名称
        colorData.put("CardTypeNum", card.getCardTypeNum());// 色卡类型
        colorData.put("CardTypeName", card.getCardTypeName());// 色卡类型名称
        colorData.put("BrandName", card.getBrandName()); // 色卡品牌
        colorData.put("CardId", card.getID());
        colorData.put("FloorPrice", card.getFloorPrice());
        colorData.put("Remark", "");

        Intent intent = new Intent(context, PaletteHelperActivity.class);
        intent.putExtra("sample", colorData);
        // The activity's result is handled by the launcher field below.
        launcher.launch(intent);
    }

    /**
     * Registering in a field initializer runs while the fragment is constructed, which is early
     * enough for registerForActivityResult.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only RESULT_OK is handled, and only when both the "palette" and "sample" extras
                // are present; a cancelled pick does nothing.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() == null) {
                        return;
                    }
                    Bundle bundle = result.getData().getExtras();
                    if (bundle != null && bundle.get("palette") != null && bundle.get("sample") != null) {
                        // Both extras are cast straight to Map, so they must arrive as Map
                        // instances.
                        savePalette((Map) bundle.get("sample"), (Map) bundle.get("palette"));
                    }
                }
            });

    /**
     * Builds a new palette when paletteNumber is null or empty. Otherwise it looks up the stored
     * palette and adds the card to it.
     */
    private void savePalette(String paletteName, String paletteNumber) {
        // Shown before either branch; each branch's network callbacks dismiss it.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...")
                .show();
        if (Utility.isObjectNull(paletteNumber)) {
            JSONObject palette = new JSONObject();
            // ID 0 and an empty Number mark a palette that does not exist yet. CreateTime is the
            // current epoch time in milliseconds.
            palette.put("ID", 0);
            palette.put("Number", "");
            palette.put("Name", paletteName);
            palette.put("OrgNum", "01");
            palette.put("ClientNum", StaticVariable.getUserNum());
            palette.put("FileUrl", "");
            palette.put("Remark", "");
            palette.put("StopFlag", false);
            palette.put("CreateTime", System.currentTimeMillis());
            // A new palette skips the lookup and posts palette and color together.
            updateFavorityDatabase(palette, paletteName);
        } else {
            // Matches the stored number, StopFlag 0 and the current user's number, each value
            // wrapped in # marks.
            String strWhere = "Number=#" + paletteNumber + "# and StopFlag=0 and ClientNum=#" + StaticVariable.getUserNum() + "#";
            // Asks for at most one record, page 1, sorted on ID, so only the first match is used.
            PagerFilter filter = new PagerFilter() {{
                setStrWhere(strWhere);
                setSortField("ID");
                setSortDirection(1);
                setPageSize(1);
                setPageIndex(1);
            }};
            ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", filter, new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    // Dismissed before parsing; the response's Data must contain a recordList
                    // array.
                    hud.dismiss();
                    List<Map> paletteList = JSONObject
                            .parseObject(result.Data)
                            .getJSONArray("recordList")
                            .toJavaList(Map.class);
                    if (paletteList != null && paletteList.size() > 0) {
                        // The server's record itself becomes the "main" palette posted by
                        // updateFavorityDatabase.
                        Map r = paletteList.get(0);
                        updateFavorityDatabase(r, paletteName);
                    } else {
                        // When no palette matches, both preferences are cleared, so the next sheet
                        // shows the no-recent-palette title.
                        ToastUtility.showShort("您选择的调色板可能已被删除");
                        ClassFun.getInstance().deleteSharedPre(context, "lastSavePattan");
                        ClassFun.getInstance().deleteSharedPre(context, "lastSavePattanNum");
                    }
                }

                @Override
                public void failure(ApiResult result) {
                    hud.dismiss();
                    ToastUtility.showShort(result.Errmsg);
                    // A failed lookup also clears the remembered palette.
                    ClassFun.getInstance().deleteSharedPre(context, "lastSavePattan");
                    ClassFun.getInstance().deleteSharedPre(context, "lastSavePattanNum");
                }
            });
        }
    }

    /**
     * 更新调色板
     *
     */
    private void updateFavorityDatabase(Map palette, final String paletteName) {

        // Same hex fallback as saveToOldPalette, using the card's stored Lab.
        String hexString = card.getHexString();
        if (Utility.isObjectNull(hexString)) {
            hexString = ColorSpaceHelper.getInstance().Lab2String(card.getLab());
        }

        JSONObject colorData = new JSONObject();
        colorData.put("L", card.getLab().getL());
        colorData.put("A", card.getLab().getA());
        colorData.put("B", card.getLab().getB());
        colorData.put("hexString", hexString);
        colorData.put("Remark", "");
        colorData.put("SampleNum", card.getNumber());//色卡号
        colorData.put("SampleName", card.getName());//颜色名称
        colorData.put("CardTypeName", card.getCardTypeName());// 色卡类型名称
        colorData.put("CardTypeNum", card.getCardTypeNum());// 色卡类型
        colorData.put("BrandName", card.getBrandName());// 色卡品牌
        colorData.put("CardId", card.getID());
        colorData.put("FloorPrice", card.getFloorPrice());

        // Here "sub" is a list with one color, whereas savePalette(Map, Map) sends a single
        // object.
        List<JSONObject> rList = new ArrayList<>();
        rList.add(colorData);
        // Posts the palette as "main" and the color list as "sub" in one AddPalette request, for
        // both new and found palettes.
        JSONObject data = new JSONObject() {{
            put("main", palette);
            put("sub", rList);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,
                "App_PaletteMain", "AddPalette", data,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        // Only Errno 0 counts as saved. The palette number is then read from the
                        // response's "number", so a newly created palette can be the next quick
                        // target.
                        if (result.Errno == 0) {
                            JSONObject data = JSONObject.parseObject(result.Data);
                            ToastUtility.showShort("保存色卡成功！");
                            String newPaletteNum = Utility.myConvertToString(data.get("number"));
                            ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", paletteName);
                            ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", newPaletteNum);
                        } else {
                            ToastUtility.showShort("保存色卡发生错误！");
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        // A transport failure shows the server's message and also leaves the
                        // preferences unchanged.
                        hud.dismiss();
                        ToastUtility.showShort(result.Errmsg);
                    }
                });
    }

    /**
     * 保存颜色到调色板中
     *
     */
    private void savePalette(Map sample, Map palette) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...")
                .show();

        // This Lab is built only for the hex fallback below; the posted L, A and B are copied from
        // the sample as they are.
        LAB lab = new LAB(ColorSpaceHelper.illuminant,
                Utility.myConvertDouble(sample.get("L")),
                Utility.myConvertDouble(sample.get("A")),
                Utility.myConvertDouble(sample.get("B")));

        String hexString;
        // An empty or missing hexString is recomputed from the rebuilt Lab.
        if (Utility.isObjectNull(sample.get("hexString"))) {
            hexString = ColorSpaceHelper.getInstance().Lab2String(lab);
        } else {
            hexString = Utility.myConvertToString(sample.get("hexString"));
        }

        JSONObject sub = new JSONObject();
        // The palette map uses lower-case keys ("id", "name", "number"), while the sample uses the
        // capitalized keys written by saveToOldPalette.
        sub.put("MainId", palette.get("id"));
        sub.put("L", sample.get("L"));
        sub.put("A", sample.get("A"));
        sub.put("B", sample.get("B"));
        sub.put("hexString", hexString);
        sub.put("Remark", "");
        sub.put("SampleNum", sample.get("SampleNum"));
        sub.put("SampleName", sample.get("SampleName"));
        sub.put("CardTypeNum", sample.get("CardTypeNum"));
        sub.put("CardTypeName", sample.get("CardTypeName"));
        sub.put("BrandName", sample.get("BrandName"));
        sub.put("CardId", sample.get("CardId"));
        sub.put("FloorPrice", sample.get("FloorPrice"));

        // Posts the chosen palette as "main" with a single color object as "sub".
        JSONObject data = new JSONObject() {
            {
                this.put("main", palette);
                this.put("sub", sub);
            }
        };

        ApiUtils.getInstance().request(
                ApiUtils.RequestMethod.POST,
                "App_PaletteMain",
                "AddPaletteColor",
                data,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject colorData = JSONObject.parseObject(result.Data);
                        // The remembered palette name and number are updated only when the
                        // response's Data parses to a non-null object.
                        if (colorData != null) {
                            ClassFun.getInstance().saveSharedPre(context, "lastSavePattan",
                                    Utility.myConvertToString(palette.get("name")));
                            ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum",
                                    Utility.myConvertToString(palette.get("number")));
                            ToastUtility.showShort("保存至调色板成功!");
                        }
                        ToastUtility.showShort("保存至调色板成功!");
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        // Error code 50003 gets its own toast saying the color is already in the
                        // palette; other codes show a generic message with the server's Errmsg
                        // appended.
                        if (result.Errno==50003){
                            ToastUtility.showShort("保存色卡已在调色板中存在！");
                        }else {
                            ToastUtility.showShort("保存色卡发生错误！"+result.Errmsg);
                        }

                    }
                }
        );
    }

    /**
     * These are the navigation calls this fragment makes on its host through getMainActivity().
     */
    public interface ColorDetailFragmentDelegate {
        // 关闭模态视图
        void closeModalFragment(Fragment fragment, boolean hasAnim);

        // 打开仪器测量界面
        void openMeasureFragment(ColorCard card);

        // 打开坐标调色界面
        void openCoordinateColorFragment(ColorCard card);

        // 打开颜色分析界面
        void openColorAnalyseFragment(ColorCard card);

        /**
         * Called by the QC button only after login succeeds and a registration code is present.
         */
        void openQCModelFragment(ColorCard card);
    }
}
