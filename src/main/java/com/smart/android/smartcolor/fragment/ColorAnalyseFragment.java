/*
 * Builds a colour analysis screen for one colour card. The card's Lab value goes through a light
 * compensation step once in init and is kept in the lab and lch fields, and every panel derives
 * its swatches from those two values. initView fills the variation, illuminant, contrast, tone,
 * toward-white, toward-black and monochrome rows plus a foreground/background sample. Each swatch
 * goes through the setLabTo helpers, which paint the tile, pick a readable text colour and store
 * the packed colour int as the tile's tag. A tap runs onClick, which reads that tag back and opens
 * a detail screen, while the right navigation button requests storage permission and opens a
 * simulation screen only on grant; setArgs must come before init, and init needs the inflated
 * layout because every row looks up views through getView().
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dominantcolors.Util;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.ColorAnalyseResultActivity;
import com.smart.android.smartcolor.activity.SimulationActivity;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.Illuminant;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.colorspace.XYZ;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

/**
 * 颜色分析页面
 */
public class ColorAnalyseFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Light-compensated Lab value of the card, set once in init and never changed afterwards. The
     * reference-tile helpers always take their label text and tag from this field, whatever Lab
     * they are passed.
     */
    private LAB lab;
    /**
     * The same colour as lab in LCh form; hue and chroma variants are computed from it, and its L
     * is the same lightness as lab's L.
     */
    private LCHab lch;
    /**
     * Card supplied through setArgs; init dereferences it directly, so it must be set before init
     * runs.
     */
    private ColorCard card;

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created, as
     * the Activity Result API requires; the callback receives whether the permission was granted.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {
        if (result) {
            // On grant, the simulation screen receives the reference colour as a packed int under
            // the "color" key.
            Intent intent = new Intent(context, SimulationActivity.class);
            intent.putExtra("color", ColorSpaceHelper.getInstance().Lab2Color(lab));
            startActivity(intent);
        } else {
            // On denial, only the permission explanation dialog is shown and nothing is launched.
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
        }
    });

    /**
     * Only init reads this card, so it has to be called before the screen is built.
     */
    public void setArgs(ColorCard card) {
        this.card = card;
    }


    @Override
    protected void init() {

        setTitle("颜色分析");
        enableLeftButton("返回", 0);
        enableRightButton("仿真", 0);
        // Every panel is derived from this compensated value, not from the raw card Lab. lch must
        // be computed after it and before initView, which reads both fields.
        lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        lch = LCHab.fromLAB(lab);
        initView();
    }

    @Override
    protected void navRightClicked() {
        // Ignores the button if the fragment is no longer attached.
        if (!isAdded()) return;
        // The result comes back in the storagePermission callback, which decides whether the
        // simulation screen opens.
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_coloranalyse;
    }


    @Override
    public void onClick(View v) {
        if (!isAdded()) return;
        // Tiles carry their packed colour as a string tag. The plain white and black end tiles get
        // no tag in this code, so a tap on them returns here.
        if (v.getTag() == null) return;
        // The tag string was written with String.valueOf(int) by the tile painters, so parsing it
        // gives back the same packed ARGB int.
        int color = Utility.myConvertInt(v.getTag().toString());
        // A parsed value of 0 stops here. 0 is also the packed int of fully transparent black, so
        // a tile whose colour packs to 0 cannot be opened.
        if (color == 0) return;
        RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
        // Near-black and near-white colours get a short toast instead of the detail screen, as
        // decided by RGB's own checks.
        if (rgb.isBlack()) {
            ToastUtility.showShort("接近黑色的颜色没有详情！");
            return;
        }
        if (rgb.isWhite()) {
            ToastUtility.showShort("接近白色的颜色没有详情！");
            return;
        }

        // The detail screen gets the tapped tile's packed colour together with the page's
        // reference Lab, not the Lab of the tapped tile.
        Intent intent = new Intent(context, ColorAnalyseResultActivity.class);
        intent.putExtra("color", color);
        intent.putExtra("lab", lab);
        startActivity(intent);

    }

    private void initView() {


        // None of the row builders change lab or lch. Their order only decides which views are
        // filled first, not the colours shown.
        colorVariable();
        colorTemplature();
        colorToContract();
        colorToTone();
        colorToWhite();
        colorToBlack();

        // Picks the monochrome scheme from lightness: 30 < L < 70 gives type 0, L <= 30 gives type
        // 1, and L >= 70 gives type 2. For example, L 50 → 0, L 30 → 1 and L 70 → 2.
        if (lch.getL() > 30 && lch.getL() < 70) {
            colorToMono(0);
        } else if (lch.getL() <= 30) {
            colorToMono(1);
        } else {
            colorToMono(2);
        }
        ColorCase();
    }


    //#region 颜色变化
    private void colorVariable() {

        TextView textconstract = (TextView) getView().findViewById(R.id.hexcontract);
        TextView textpluss = (TextView) getView().findViewById(R.id.hexpluss);
        TextView textgray = (TextView) getView().findViewById(R.id.hexgray);
        TextView textplusl = (TextView) getView().findViewById(R.id.hexplusl);
        TextView textinit = (TextView) getView().findViewById(R.id.hexinit);
        TextView textminul = (TextView) getView().findViewById(R.id.hexminul);
        TextView textminusemi = (TextView) getView().findViewById(R.id.hexminusemi);
        TextView textminus = (TextView) getView().findViewById(R.id.hexminus);
        TextView textplussemi = (TextView) getView().findViewById(R.id.hexplussemi);
        // The centre tile shows the reference colour with its Lab text. Each other tile changes
        // one LCh component at a time and shows a hex string.
        setLabToStdTextView(this.lab, (TextView) getView().findViewById(R.id.textinit), textinit, (LinearLayout) getView().findViewById(R.id.varinit));
        // Complementary hue: h + 180 is wrapped by formatTo360, so h 250 becomes 430 before
        // wrapping. Lightness and chroma stay the same.
        LAB labcontract = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180)).toLAB();
        setLabToTextView(labcontract, (TextView) getView().findViewById(R.id.textcontract), textconstract, (LinearLayout) getView().findViewById(R.id.varcontract));
        // Chroma is raised by 25% and capped at 100: C 60 → 75, and C 90 → 112.5 → 100.
        LAB labpluss = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), (lch.getC() * 1.25 > 100) ? 100 : (lch.getC() * 1.25), lch.getH()).toLAB();
        setLabToTextView(labpluss, (TextView) getView().findViewById(R.id.textpluss), textpluss, (LinearLayout) getView().findViewById(R.id.varpluss));
        // Chroma is lowered by 25% with no floor needed: C 60 → 45.
        LAB labminus = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), (lch.getC() * 0.75), lch.getH()).toLAB();
        setLabToTextView(labminus, (TextView) getView().findViewById(R.id.textminus), textminus, (LinearLayout) getView().findViewById(R.id.varminus));
        // Hue is shifted by +30 here and by -30 below, both wrapped through formatTo360 like the
        // complement.
        LAB labplussemi = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 30)).toLAB();
        setLabToTextView(labplussemi, (TextView) getView().findViewById(R.id.textplussemi), textplussemi, (LinearLayout) getView().findViewById(R.id.varplussemi));
        LAB labminusemi = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() - 30)).toLAB();
        setLabToTextView(labminusemi, (TextView) getView().findViewById(R.id.textminusemi), textminusemi, (LinearLayout) getView().findViewById(R.id.varminusemi));

        // Lightness is raised by 25% and capped at 100: L 60 → 75, and L 90 → 112.5 → 100. The
        // tile below lowers it by 25%, so L 60 → 45.
        LAB labplusl = new LCHab(ColorSpaceHelper.illuminant, (lch.getL() * 1.25 > 100) ? 100 : (lch.getL() * 1.25), lch.getC(), lch.getH()).toLAB();
        setLabToTextView(labplusl, (TextView) getView().findViewById(R.id.textplusl), textplusl, (LinearLayout) getView().findViewById(R.id.varplusl));
        LAB labminul = new LCHab(ColorSpaceHelper.illuminant, (lch.getL() * 0.75), lch.getC(), lch.getH()).toLAB();
        setLabToTextView(labminul, (TextView) getView().findViewById(R.id.textminul), textminul, (LinearLayout) getView().findViewById(R.id.varminul));


        // The gray tile starts from the reference's RGB rather than from Lab, so its lightness
        // follows the channel values.
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(this.lab);
        // If Lab2Rgb gives no result, every channel falls back to 128 so the gray tile is still
        // painted.
        if (rgb == null) rgb = new RGB(ColorSpaceHelper.colorSpace, 128, 128, 128);
        // The gray level is the midpoint of the largest and smallest channel, whatever the middle
        // one is: RGB (200, 100, 50) → (200 + 50) / 2 = 125.
        double grayvalue = (Math.max(rgb.getR(), Math.max(rgb.getG(), rgb.getB())) + Math.min(rgb.getR(), Math.min(rgb.getG(), rgb.getB()))) / 2;
        rgb = new RGB(ColorSpaceHelper.colorSpace, grayvalue, grayvalue, grayvalue);
        LAB labgray = ColorSpaceHelper.getInstance().Rgb2Lab(rgb);
        // The gray Lab is painted like any variant, so its tag holds the gray's own packed colour.
        setLabToTextView(labgray, (TextView) getView().findViewById(R.id.textgray), textgray, (LinearLayout) getView().findViewById(R.id.vargray));
    }
    //#endregion

    //#region 颜色色温
    private void colorTemplature() {
        // Lab is turned into XYZ once. Every illuminant variant below starts from this value.
        XYZ xyz = ColorSpaceHelper.getInstance().Lab2Xyz(this.lab);
        // XYZ is divided by 100 before changeIlluminant, and each adapted result is multiplied by
        // 100 again before Xyx2Lab. Both calls therefore get the scales used in this method.
        xyz = new XYZ(xyz.getIlluminant(), xyz.getX() / 100, xyz.getY() / 100, xyz.getZ() / 100);

        TextView text2856 = (TextView) getView().findViewById(R.id.hex2856);
        TextView text3450 = (TextView) getView().findViewById(R.id.hex3450);
        TextView text4150 = (TextView) getView().findViewById(R.id.hex4150);
        TextView text4874 = (TextView) getView().findViewById(R.id.hex4874);
        TextView text6504 = (TextView) getView().findViewById(R.id.hex6504);
        TextView text5003 = (TextView) getView().findViewById(R.id.hex5003);
        TextView text5503 = (TextView) getView().findViewById(R.id.hex5503);
        TextView text6430 = (TextView) getView().findViewById(R.id.hex6430);
        TextView text7504 = (TextView) getView().findViewById(R.id.hex7504);

        // The unconverted reference fills the slot paired with its own id; every other slot gets
        // an adapted copy.
        setLabToStdTextView(this.lab, (TextView) getView().findViewById(R.id.text6504), text6504, (LinearLayout) getView().findViewById(R.id.var6504));
        // Adaptations are chained: each step starts from the previous adapted XYZ, not from the
        // original. Reordering these steps changes every later result.
        XYZ xyz2856 = xyz.changeIlluminant(Illuminant.A_2);
        LAB lab2856 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz2856.getX() * 100, xyz2856.getY() * 100, xyz2856.getZ() * 100);
        setLabToTextView(lab2856, (TextView) getView().findViewById(R.id.text2856), text2856, (LinearLayout) getView().findViewById(R.id.var2856));
        XYZ xyz3450 = xyz2856.changeIlluminant(Illuminant.F2_2);
        LAB lab3450 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz3450.getX() * 100, xyz3450.getY() * 100, xyz3450.getZ() * 100);
        setLabToTextView(lab3450, (TextView) getView().findViewById(R.id.text3450), text3450, (LinearLayout) getView().findViewById(R.id.var3450));
        XYZ xyz4150 = xyz3450.changeIlluminant(Illuminant.B_2);
        LAB lab4150 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz4150.getX() * 100, xyz4150.getY() * 100, xyz4150.getZ() * 100);
        setLabToTextView(lab4150, (TextView) getView().findViewById(R.id.text4150), text4150, (LinearLayout) getView().findViewById(R.id.var4150));
        XYZ xyz4874 = xyz4150.changeIlluminant(Illuminant.D50_2);
        LAB lab4874 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz4874.getX() * 100, xyz4874.getY() * 100, xyz4874.getZ() * 100);
        setLabToTextView(lab4874, (TextView) getView().findViewById(R.id.text4874), text4874, (LinearLayout) getView().findViewById(R.id.var4874));
        XYZ xyz5003 = xyz4874.changeIlluminant(Illuminant.E_2);
        LAB lab5003 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz5003.getX() * 100, xyz5003.getY() * 100, xyz5003.getZ() * 100);
        setLabToTextView(lab5003, (TextView) getView().findViewById(R.id.text5003), text5003, (LinearLayout) getView().findViewById(R.id.var5003));
        XYZ xyz5503 = xyz5003.changeIlluminant(Illuminant.F7_2);
        LAB lab5503 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz5503.getX() * 100, xyz5503.getY() * 100, xyz5503.getZ() * 100);
        setLabToTextView(lab5503, (TextView) getView().findViewById(R.id.text5503), text5503, (LinearLayout) getView().findViewById(R.id.var5503));
        XYZ xyz6430 = xyz5503.changeIlluminant(Illuminant.C_2);
        LAB lab6430 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz6430.getX() * 100, xyz6430.getY() * 100, xyz6430.getZ() * 100);
        setLabToTextView(lab6430, (TextView) getView().findViewById(R.id.text6430), text6430, (LinearLayout) getView().findViewById(R.id.var6430));
        XYZ xyz7504 = xyz6430.changeIlluminant(Illuminant.D75_2);
        LAB lab7504 = ColorSpaceHelper.getInstance().Xyx2Lab(xyz7504.getX() * 100, xyz7504.getY() * 100, xyz7504.getZ() * 100);
        setLabToTextView(lab7504, (TextView) getView().findViewById(R.id.text7504), text7504, (LinearLayout) getView().findViewById(R.id.var7504));
    }

    /**
     * Paints one tile. The background is the Lab's packed colour, both labels get a contrasting
     * text colour from Util, and the second label shows the colour string. The tag stores the
     * packed int that onClick parses back.
     */
    private void setLabToTextView(LAB lab, TextView textView, TextView textView2, LinearLayout linear) {
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        int colortext = Util.getTextColorForBackground(color);
        textView.setTextColor(colortext);
        textView2.setTextColor(colortext);
        textView2.setText(String.format("%s", ColorSpaceHelper.getInstance().Color2String(color)));
        linear.setBackgroundColor(color);
        linear.setTag(String.valueOf(color));
        linear.setOnClickListener(this);
    }

    /**
     * Only the tile background and the text colour come from the lab argument. The label text and
     * the tag always come from the field lab, so every tile painted here opens the reference
     * colour.
     */
    private void setLabToStdTextView(LAB lab, TextView textView, TextView textView2, LinearLayout linear) {
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        int colortext = Util.getTextColorForBackground(color);
        textView.setTextColor(colortext);
        textView2.setTextColor(colortext);
        textView2.setText(String.format("%s", ColorSpaceHelper.getInstance().Lab2String(this.lab).toUpperCase()));
        linear.setBackgroundColor(color);
        linear.setTag(String.valueOf(ColorSpaceHelper.getInstance().Lab2Color(this.lab)));
        linear.setOnClickListener(this);
    }
    //#endregion

    //#region 颜色对比
    private void colorToContract() {
        TextView text1 = (TextView) getView().findViewById(R.id.hexcon1);
        TextView text2 = (TextView) getView().findViewById(R.id.hexcon2);
        TextView text3 = (TextView) getView().findViewById(R.id.hexcon3);
        TextView text4 = (TextView) getView().findViewById(R.id.hexcon4);
        TextView text5 = (TextView) getView().findViewById(R.id.hexcon5);
        TextView text6 = (TextView) getView().findViewById(R.id.hexcon6);
        TextView text7 = (TextView) getView().findViewById(R.id.hexcon7);
        TextView text8 = (TextView) getView().findViewById(R.id.hexcon8);
        // Tile 1 is the reference after an LCh round trip, and tile 8 is its complement. Tiles 2–4
        // cut the reference chroma to 75, 50 and 25%, and tiles 5–7 take the complement from 25
        // back up to 75%. For example, C 40 gives 30, 20, 10 and then 10, 20, 30 across the row.
        setLabToStdTextView(lch.toLAB(), text1, (LinearLayout) getView().findViewById(R.id.varcon1));
        LCHab colcontract = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180));
        setLabToTextView(colcontract.toLAB(), text8, (LinearLayout) getView().findViewById(R.id.varcon8));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() * 0.75, lch.getH()).toLAB(), text2, (LinearLayout) getView().findViewById(R.id.varcon2));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() * 0.5, lch.getH()).toLAB(), text3, (LinearLayout) getView().findViewById(R.id.varcon3));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() * 0.25, lch.getH()).toLAB(), text4, (LinearLayout) getView().findViewById(R.id.varcon4));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, colcontract.getL(), colcontract.getC() * 0.25, colcontract.getH()).toLAB(), text5, (LinearLayout) getView().findViewById(R.id.varcon5));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, colcontract.getL(), colcontract.getC() * 0.5, colcontract.getH()).toLAB(), text6, (LinearLayout) getView().findViewById(R.id.varcon6));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, colcontract.getL(), colcontract.getC() * 0.75, colcontract.getH()).toLAB(), text7, (LinearLayout) getView().findViewById(R.id.varcon7));

    }
    //#endregion

    //#region 颜色渐变
    private void colorToTone() {
        TextView text1 = (TextView) getView().findViewById(R.id.hextone1);
        TextView text2 = (TextView) getView().findViewById(R.id.hextone2);
        TextView text3 = (TextView) getView().findViewById(R.id.hextone3);
        TextView text4 = (TextView) getView().findViewById(R.id.hextone4);
        TextView text5 = (TextView) getView().findViewById(R.id.hextone5);
        TextView text6 = (TextView) getView().findViewById(R.id.hextone6);
        TextView text7 = (TextView) getView().findViewById(R.id.hextone7);
        TextView text8 = (TextView) getView().findViewById(R.id.hextone8);
        // Tile 1 is the reference, and tile 8 keeps its lightness and hue with zero chroma, giving
        // the neutral end of the row.
        setLabToStdTextView(this.lab, text1, (LinearLayout) getView().findViewById(R.id.vartone1));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), 0, lch.getH()).toLAB(), text8, (LinearLayout) getView().findViewById(R.id.vartone8));
        // The chroma step is one seventh, so tiles 2–7 fall evenly and tile 8 lands on zero. C 70
        // gives 60, 50, 40, 30, 20, 10 and then 0.
        double domlabx = lch.getC() / 7;
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() - domlabx, lch.getH()).toLAB(), text2, (LinearLayout) getView().findViewById(R.id.vartone2));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() - domlabx * 2, lch.getH()).toLAB(), text3, (LinearLayout) getView().findViewById(R.id.vartone3));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() - domlabx * 3, lch.getH()).toLAB(), text4, (LinearLayout) getView().findViewById(R.id.vartone4));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() - domlabx * 4, lch.getH()).toLAB(), text5, (LinearLayout) getView().findViewById(R.id.vartone5));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() - domlabx * 5, lch.getH()).toLAB(), text6, (LinearLayout) getView().findViewById(R.id.vartone6));
        setLabToTextView(new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC() - domlabx * 6, lch.getH()).toLAB(), text7, (LinearLayout) getView().findViewById(R.id.vartone7));

    }
    //#endregion

    //#region 白色展示
    private void colorToWhite() {
        TextView text1 = (TextView) getView().findViewById(R.id.hexwhite1);
        TextView text2 = (TextView) getView().findViewById(R.id.hexwhite2);
        TextView text3 = (TextView) getView().findViewById(R.id.hexwhite3);
        TextView text4 = (TextView) getView().findViewById(R.id.hexwhite4);
        TextView text5 = (TextView) getView().findViewById(R.id.hexwhite5);
        TextView text6 = (TextView) getView().findViewById(R.id.hexwhite6);
        TextView text7 = (TextView) getView().findViewById(R.id.hexwhite7);
        TextView text8 = (TextView) getView().findViewById(R.id.hexwhite8);
        // Tile 1 is painted inline with the same effect as setLabToStdTextView: reference Lab
        // text, colour and tag.
        text1.setText(String.format("%s", ColorSpaceHelper.getInstance().Lab2String(this.lab)).toUpperCase());
        int color = ColorSpaceHelper.getInstance().Lab2Color(this.lab);
        text1.setTextColor(Util.getTextColorForBackground(color));
        getView().findViewById(R.id.varwhite1).setBackgroundColor(color);
        getView().findViewById(R.id.varwhite1).setTag(String.valueOf(ColorSpaceHelper.getInstance().Lab2Color(this.lab)));
        getView().findViewById(R.id.varwhite1).setOnClickListener(this);
        // Tile 8 is pure white with a click listener, but no tag is set on it here.
        text8.setText(String.format("%s", ColorSpaceHelper.getInstance().Color2String(Color.WHITE)));
        text8.setTextColor(Util.getTextColorForBackground(Color.WHITE));
        getView().findViewById(R.id.varwhite8).setBackgroundColor(Color.WHITE);
        getView().findViewById(R.id.varwhite8).setOnClickListener(this);
        // The lightness step is one seventh of the gap up to 100, with a and b kept. L 30 gives a
        // step of 10, so tiles 2–7 run from 40 to 90 before the white tile.
        double domlabx = (100.0 - lab.getL()) / 7.0;
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() + domlabx, lab.getA(), lab.getB()), text2, (LinearLayout) getView().findViewById(R.id.varwhite2));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() + domlabx * 2.0, lab.getA(), lab.getB()), text3, (LinearLayout) getView().findViewById(R.id.varwhite3));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() + domlabx * 3.0, lab.getA(), lab.getB()), text4, (LinearLayout) getView().findViewById(R.id.varwhite4));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() + domlabx * 4.0, lab.getA(), lab.getB()), text5, (LinearLayout) getView().findViewById(R.id.varwhite5));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() + domlabx * 5.0, lab.getA(), lab.getB()), text6, (LinearLayout) getView().findViewById(R.id.varwhite6));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() + domlabx * 6.0, lab.getA(), lab.getB()), text7, (LinearLayout) getView().findViewById(R.id.varwhite7));

    }
    //#endregion

    //#region 颜色变深
    private void colorToBlack() {
        TextView text1 = (TextView) getView().findViewById(R.id.hexblack1);
        TextView text2 = (TextView) getView().findViewById(R.id.hexblack2);
        TextView text3 = (TextView) getView().findViewById(R.id.hexblack3);
        TextView text4 = (TextView) getView().findViewById(R.id.hexblack4);
        TextView text5 = (TextView) getView().findViewById(R.id.hexblack5);
        TextView text6 = (TextView) getView().findViewById(R.id.hexblack6);
        TextView text7 = (TextView) getView().findViewById(R.id.hexblack7);
        TextView text8 = (TextView) getView().findViewById(R.id.hexblack8);
        // Tile 1 repeats the reference exactly as in the white row.
        text1.setText(String.format("%s", ColorSpaceHelper.getInstance().Lab2String(this.lab)).toUpperCase());
        int color = ColorSpaceHelper.getInstance().Lab2Color(this.lab);
        text1.setTextColor(Util.getTextColorForBackground(color));
        getView().findViewById(R.id.varblack1).setBackgroundColor(color);
        getView().findViewById(R.id.varblack1).setTag(String.valueOf(ColorSpaceHelper.getInstance().Lab2Color(this.lab)));
        getView().findViewById(R.id.varblack1).setOnClickListener(this);

        // Tile 8 is pure black, with a listener and no tag, like the white end tile.
        text8.setText(String.format("%s", ColorSpaceHelper.getInstance().Color2String(Color.BLACK)));
        text8.setTextColor(Util.getTextColorForBackground(Color.BLACK));
        getView().findViewById(R.id.varblack8).setBackgroundColor(Color.BLACK);
        getView().findViewById(R.id.varblack8).setOnClickListener(this);
        // The step is one seventh of the lightness, so tiles 2–7 fall toward 0 with a and b
        // unchanged. L 70 gives 60, 50, 40, 30, 20, 10 before the black tile.
        double domlabx = lch.getL() / 7.0;
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() - domlabx, lab.getA(), lab.getB()), text2, (LinearLayout) getView().findViewById(R.id.varblack2));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() - domlabx * 2.0, lab.getA(), lab.getB()), text3, (LinearLayout) getView().findViewById(R.id.varblack3));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() - domlabx * 3.0, lab.getA(), lab.getB()), text4, (LinearLayout) getView().findViewById(R.id.varblack4));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() - domlabx * 4.0, lab.getA(), lab.getB()), text5, (LinearLayout) getView().findViewById(R.id.varblack5));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() - domlabx * 5.0, lab.getA(), lab.getB()), text6, (LinearLayout) getView().findViewById(R.id.varblack6));
        setLabToTextView(new LAB(ColorSpaceHelper.illuminant, lab.getL() - domlabx * 6.0, lab.getA(), lab.getB()), text7, (LinearLayout) getView().findViewById(R.id.varblack7));

    }
    //#endregion

    //#region 单色
    private void colorToMono(int type) {
        // Holds eight LCh values in display order. setMonoTextView reads every index, so each case
        // below fills all eight.
        LCHab[] lchab = new LCHab[8];

        // The chroma step per tile is 5, or 2 when C is above 80 or below 20, so extreme chroma
        // moves less. For example, C 50 → 5 and C 90 → 2.
        double domc = 5.0;
        if (lch.getC() > 80 || lch.getC() < 20) domc = 2.0;

        switch (type) {
            // The reference sits at index 3. Lightness runs from -6 to +8 in steps of 2, and
            // chroma from +3 to -4 steps, each chroma value passed through formatTo180. With C 50,
            // index 0 has C 65 and index 7 has C 30.
            case 0://半深半浅
                lchab[0] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 6, ClassFun.getInstance().formatTo180(lch.getC() + 3 * domc), lch.getH());
                lchab[1] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 4, ClassFun.getInstance().formatTo180(lch.getC() + 2 * domc), lch.getH());
                lchab[2] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 2, ClassFun.getInstance().formatTo180(lch.getC() + 1 * domc), lch.getH());
                lchab[3] = lch;
                lchab[4] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 2, ClassFun.getInstance().formatTo180(lch.getC() - 1 * domc), lch.getH());
                lchab[5] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 4, ClassFun.getInstance().formatTo180(lch.getC() - 2 * domc), lch.getH());
                lchab[6] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 6, ClassFun.getInstance().formatTo180(lch.getC() - 3 * domc), lch.getH());
                lchab[7] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 8, ClassFun.getInstance().formatTo180(lch.getC() - 4 * domc), lch.getH());
                break;
            // Used for L <= 30: the reference is at index 0, and each next tile is 2 lighter with
            // one step less chroma, up to L +14. With L 20 and C 50, the last tile is L 34 and C
            // 15 before formatTo180.
            case 1://全深
                lchab[0] = lch;
                lchab[1] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 2, ClassFun.getInstance().formatTo180(lch.getC() - 1 * domc), lch.getH());
                lchab[2] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 4, ClassFun.getInstance().formatTo180(lch.getC() - 2 * domc), lch.getH());
                lchab[3] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 6, ClassFun.getInstance().formatTo180(lch.getC() - 3 * domc), lch.getH());
                lchab[4] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 8, ClassFun.getInstance().formatTo180(lch.getC() - 4 * domc), lch.getH());
                lchab[5] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 10, ClassFun.getInstance().formatTo180(lch.getC() - 5 * domc), lch.getH());
                lchab[6] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 12, ClassFun.getInstance().formatTo180(lch.getC() - 6 * domc), lch.getH());
                lchab[7] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() + 14, ClassFun.getInstance().formatTo180(lch.getC() - 7 * domc), lch.getH());
                break;
            // Used for L >= 70: the reference is at index 0, and each next tile is 2 darker with
            // one step more chroma. With L 80 and C 30, the last tile is L 66 and C 65 before
            // formatTo180.
            case 2://全浅
                lchab[0] = lch;
                lchab[1] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 2, ClassFun.getInstance().formatTo180(lch.getC() + 1 * domc), lch.getH());
                lchab[2] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 4, ClassFun.getInstance().formatTo180(lch.getC() + 2 * domc), lch.getH());
                lchab[3] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 6, ClassFun.getInstance().formatTo180(lch.getC() + 3 * domc), lch.getH());
                lchab[4] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 8, ClassFun.getInstance().formatTo180(lch.getC() + 4 * domc), lch.getH());
                lchab[5] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 10, ClassFun.getInstance().formatTo180(lch.getC() + 5 * domc), lch.getH());
                lchab[6] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 12, ClassFun.getInstance().formatTo180(lch.getC() + 6 * domc), lch.getH());
                lchab[7] = new LCHab(ColorSpaceHelper.illuminant, lch.getL() - 14, ClassFun.getInstance().formatTo180(lch.getC() + 7 * domc), lch.getH());
                break;
        }
        // initView only passes 0, 1 or 2, the three cases that fill the array.
        setMonoTextView(lchab, type);

    }

    private void setMonoTextView(LCHab[] lchc, int type) {
        TextView text1 = (TextView) getView().findViewById(R.id.hexmono1);
        TextView text2 = (TextView) getView().findViewById(R.id.hexmono2);
        TextView text3 = (TextView) getView().findViewById(R.id.hexmono3);
        TextView text4 = (TextView) getView().findViewById(R.id.hexmono4);
        TextView text5 = (TextView) getView().findViewById(R.id.hexmono5);
        TextView text6 = (TextView) getView().findViewById(R.id.hexmono6);
        TextView text7 = (TextView) getView().findViewById(R.id.hexmono7);
        TextView text8 = (TextView) getView().findViewById(R.id.hexmono8);
        // The tile holding the reference (index 3 for type 0, index 0 otherwise) gets the Lab
        // label and reference tag. The other tile of the pair gets a hex label.
        if (type == 0) {
            setLabToStdTextView(lchc[3].toLAB(), text4, (LinearLayout) getView().findViewById(R.id.varmono4));
            setLabToTextView(lchc[0].toLAB(), text1, (LinearLayout) getView().findViewById(R.id.varmono1));

        } else {
            setLabToStdTextView(lchc[0].toLAB(), text1, (LinearLayout) getView().findViewById(R.id.varmono1));
            setLabToTextView(lchc[3].toLAB(), text4, (LinearLayout) getView().findViewById(R.id.varmono4));
        }
        // The remaining six indices are painted the same way for every type, so only the pair
        // above depends on the scheme.
        setLabToTextView(lchc[1].toLAB(), text2, (LinearLayout) getView().findViewById(R.id.varmono2));
        setLabToTextView(lchc[2].toLAB(), text3, (LinearLayout) getView().findViewById(R.id.varmono3));

        setLabToTextView(lchc[4].toLAB(), text5, (LinearLayout) getView().findViewById(R.id.varmono5));
        setLabToTextView(lchc[5].toLAB(), text6, (LinearLayout) getView().findViewById(R.id.varmono6));
        setLabToTextView(lchc[6].toLAB(), text7, (LinearLayout) getView().findViewById(R.id.varmono7));
        setLabToTextView(lchc[7].toLAB(), text8, (LinearLayout) getView().findViewById(R.id.varmono8));

    }

    /**
     * One-label form of the tile painter for rows with a single text per tile. It uses the same
     * packed-colour tag and the same listener rule.
     */
    private void setLabToTextView(LAB lab, TextView textView, LinearLayout linear) {
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        textView.setText(String.format("%s", ColorSpaceHelper.getInstance().Color2String(color)));
        textView.setTextColor(Util.getTextColorForBackground(color));
        linear.setBackgroundColor(color);
        linear.setTag(String.valueOf(color));
        linear.setOnClickListener(this);
    }

    /**
     * One-label form of the reference painter: the text and tag come from the field lab, and only
     * the colours come from the argument.
     */
    private void setLabToStdTextView(LAB lab, TextView textView, LinearLayout linear) {
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        textView.setText(String.format("%s", ColorSpaceHelper.getInstance().Lab2String(this.lab).toUpperCase()));
        textView.setTextColor(Util.getTextColorForBackground(color));
        linear.setBackgroundColor(color);
        linear.setTag(String.valueOf(ColorSpaceHelper.getInstance().Lab2Color(this.lab)));
        linear.setOnClickListener(this);
    }
    //#endregion

    //#region ColorCase
    private void ColorCase() {
        // The sample row shows the reference both as a background and as a text colour.
        int color = ColorSpaceHelper.getInstance().Lab2Color(this.lab);

        TextView caseBG = (TextView) getView().findViewById(R.id.textbg);
        LinearLayout caseBack = (LinearLayout) getView().findViewById(R.id.linebg);
        // In the background sample, text readability comes from Util's contrast choice, as on the
        // swatches.
        caseBG.setTextColor(Util.getTextColorForBackground(color));
        caseBack.setBackgroundColor(color);

        TextView caseFG = (TextView) getView().findViewById(R.id.textfg);
        LinearLayout caseFront = (LinearLayout) getView().findViewById(R.id.linefg);
        // In the foreground sample, the text itself is the reference colour, so its backing has to
        // contrast with it.
        caseFG.setTextColor(color);
        //根据颜色灰度确定前景示例的背景色
        int gray = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        // Uses the plain mean of the three channels. For (40, 60, 80), the mean is 60, which is
        // below 128, so the light gray backing is used; colours at 128 or above get gray10.
        if (gray < 128)
            caseFront.setBackgroundColor(context.getColor(R.color.gray_light));//浅灰
        else
            caseFront.setBackgroundColor(context.getColor(R.color.gray10));
    }

    //#endregion
}
