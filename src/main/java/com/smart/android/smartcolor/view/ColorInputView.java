/*
 * Lets the user type a color as RGB with hex, as LCh or as Lab (activeSegment 0, 1 or 2), keeps
 * the parsed value as a LAB in the lab field, and reports it to an IColorInputDetegate. Each edit
 * in the three numeric fields runs adapter, which validates through checkData, and each edit in
 * the hex field runs hexAdatpaer, which validates through checkHex; both repaint the panel with
 * changeLabelFontColor and then call colorHadChanged. Writes the code itself makes into the fields
 * set isLocked first, so those watchers skip the change and leave lab alone. setViewColor switches
 * the mode, clears the fields and refills them from a given LAB, and the keyboard action on the
 * last field hands lab to searchColor.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.TextWatcherAdapter;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class ColorInputView extends LinearLayout {
    /**
     * Called by both watchers and by the editor-action listener, so setDetegate must run before
     * the user can type.
     */
    private IColorInputDetegate detegate;
    /**
     * Current parsed color: it is null while any field is empty, a value is out of range or the
     * hex is invalid, and also until setViewColor supplies one.
     */
    private LAB lab;
    private final Context context;
    /**
     * Input mode set by setViewColor: 0 is RGB with hex, 1 is L, C, h and 2 is L, a, b. It picks
     * the captions, the ranges checked in checkData and the formatting in changeRgbColor.
     */
    private int activeSegment;

    private LinearLayout colorview;

    private TextView textr;
    private TextView textg;
    private TextView textb;
    private TextView texthex;

    private EditText editr;
    private EditText editg;
    private EditText editb;
    private EditText edithex;

    /**
     * True while the code itself writes into the fields. setText fires the attached TextWatchers
     * synchronously, and both watchers return at once while this is set, so a refill cannot
     * re-enter validation or replace lab with a value parsed from rounded text.
     */
    private boolean isLocked;

    private List<JSONObject> advList;

    /**
     * Moves focus from the first field to the second and then to the third. An action on the third
     * field or on the hex field falls to default: it searches with the current lab, or shows a
     * format-error toast when lab is null. Returning true marks the action as consumed.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            switch (v.getId()) {
                case R.id.editr: {
                    editg.requestFocus();
                }
                break;
                case R.id.editg: {
                    editb.requestFocus();
                }
                break;
                default: {
                    if (lab != null) {
                        detegate.searchColor(lab);
                        KeyboardUtils.hideSoftInput(v);
                    } else {
                        ToastUtility.showShort("数据格式不正确");
                    }
                }
                break;
            }
            return true;
        }
    };

    private final TextWatcherAdapter adapter = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (isLocked) {
                return;
            }
            // checkData returns 1 when a field is empty and 2 when a value is out of range; both
            // clear the field lab and paint the panel gray_little, and any other result paints
            // with the lab that checkData just computed.
            switch (checkData(editr.getText().toString(), editg.getText().toString(), editb.getText().toString())) {
                case 1: {
                    lab = null;
                    int gray_little = context.getColor(R.color.gray_little);
                    // This local shadows the field, so the field stays null and the gray color is
                    // used only for painting.
                    LAB lab = ColorSpaceHelper.getInstance().Color2Lab(gray_little);
                    changeLabelFontColor(lab);
                }
                break;
                case 2: {
                    lab = null;
                    int gray_little = context.getColor(R.color.gray_little);
                    LAB lab = ColorSpaceHelper.getInstance().Color2Lab(gray_little);
                    changeLabelFontColor(lab);
                }
                break;
                default: {
                    changeLabelFontColor(lab);
                }
                break;
            }
            // Runs for every outcome, so the delegate receives null while the input is incomplete
            // or invalid.
            detegate.colorHadChanged(lab);
        }
    };

    private final TextWatcherAdapter hexAdatpaer = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (isLocked) {
                return;
            }
            // checkHex returns 1 for anything that is not six hex digits once '#' is removed,
            // leaving lab null and the panel gray; on 0 it has already set lab and filled the
            // three numeric fields.
            switch (checkHex(edithex.getText().toString())) {
                case 1: {
                    lab = null;
                    int gray_little = context.getColor(R.color.gray_little);
                    LAB lab = ColorSpaceHelper.getInstance().Color2Lab(gray_little);
                    changeLabelFontColor(lab);
                }
                break;
                case 2: {
                    lab = null;
                    int gray_little = context.getColor(R.color.gray_little);
                    LAB lab = ColorSpaceHelper.getInstance().Color2Lab(gray_little);
                    changeLabelFontColor(lab);
                }
                break;
                default: {
                    changeLabelFontColor(lab);
                }
                break;
            }
            detegate.colorHadChanged(lab);
        }
    };

    public ColorInputView(Context context) {
        super(context);
        // initView looks up the children of layout_colorinput_item, so inflation must happen
        // before it in every constructor.
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public ColorInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public ColorInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public ColorInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public void setDetegate(IColorInputDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * The order matters: changeLabelText empties every field, so changeRgbColor has to run after
     * it to write the converted values. With a null value the fields stay empty and the panel is
     * painted gray.
     */
    public void setViewColor(int index, LAB value) {
        activeSegment = index;
        lab = value;

        changeLabelText();
        changeRgbColor();
        changeLabelFontColor(lab);
    }

    private void initView() {
        colorview = findViewById(R.id.colorview);
        textr = findViewById(R.id.textr);
        textg = findViewById(R.id.textg);
        textb = findViewById(R.id.textb);
        texthex = findViewById(R.id.texthex);

        editr = findViewById(R.id.editr);
        editg = findViewById(R.id.editg);
        editb = findViewById(R.id.editb);
        edithex = findViewById(R.id.edithex);

        editr.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));
        editg.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));
        editb.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));
        edithex.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));

        // All four fields share one editor-action listener, which tells them apart by view id.
        editr.setOnEditorActionListener(mOnEditorActionListener);
        editg.setOnEditorActionListener(mOnEditorActionListener);
        editb.setOnEditorActionListener(mOnEditorActionListener);

        edithex.setOnEditorActionListener(mOnEditorActionListener);

        // The three numeric fields share one watcher because checkData always reads all three
        // together.
        editr.addTextChangedListener(adapter);
        editg.addTextChangedListener(adapter);
        editb.addTextChangedListener(adapter);

        edithex.addTextChangedListener(hexAdatpaer);

        // 触发隐藏软键盘
        colorview.setOnTouchListener((v, event) -> {
            KeyboardUtils.hideSoftInput(v);
            // Returning false leaves the touch unconsumed, so the colorview still receives it
            // after the keyboard is hidden.
            return false;
        });
    }

    /**
     * A null lab falls back to gray_little. The resulting color becomes the panel background, and
     * all eight labels and fields take the text color that Util.getTextColorForBackground derives
     * from it.
     */
    private void changeLabelFontColor(LAB lab) {
        if (lab == null) {
            lab = ColorSpaceHelper.getInstance().Color2Lab(context.getColor(R.color.gray_little));
        }
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        colorview.setBackgroundColor(color);
        textr.setTextColor(Util.getTextColorForBackground(color));
        textg.setTextColor(Util.getTextColorForBackground(color));
        textb.setTextColor(Util.getTextColorForBackground(color));
        texthex.setTextColor(Util.getTextColorForBackground(color));
        editr.setTextColor(Util.getTextColorForBackground(color));
        editg.setTextColor(Util.getTextColorForBackground(color));
        editb.setTextColor(Util.getTextColorForBackground(color));
        edithex.setTextColor(Util.getTextColorForBackground(color));
    }

    /**
     * Sets captions and hint ranges for the mode and hides the hex row outside RGB mode. It then
     * empties every field under isLocked, so the clearing triggers neither checkData nor checkHex.
     */
    private void changeLabelText() {
        String tipr = null;
        String tipg = null;
        String tipb = null;
        String tiphex = null;
        switch (activeSegment) {
            case 0: {
                textr.setText("R值：");
                textg.setText("G值：");
                textb.setText("B值：");
                texthex.setText("Hex值：");
                texthex.setVisibility(View.VISIBLE);

                tipr = "请输入0 ~ 255数字";
                tipg = "请输入0 ~ 255数字";
                tipb = "请输入0 ~ 255数字";

                tiphex = "16进制值(如：0DA945)";

                edithex.setVisibility(View.VISIBLE);
            }
            break;
            case 1: {
                textr.setText("L值：");
                textg.setText("C值：");
                textb.setText("H值：");
                texthex.setVisibility(View.GONE);

                tipr = "请输入0 ~ 100数字";
                tipg = "请输入0 ~ 180数字";
                tipb = "请输入0 ~ 360数字";

                edithex.setVisibility(View.GONE);
            }
            break;
            case 2: {
                textr.setText("L值：");
                textg.setText("a值：");
                textb.setText("b值：");
                texthex.setVisibility(View.GONE);

                tipr = "请输入0 ~ 100数字";
                tipg = "请输入-128 ~ 127 数字";
                tipb = "请输入-128 ~ 127 数字";

                edithex.setVisibility(View.GONE);
            }
            break;
        }
        // 文本框赋值
        editr.setHint(tipr);
        editg.setHint(tipg);
        editb.setHint(tipb);

        edithex.setHint(tiphex);

        isLocked = true;

        editr.setText(null);
        editg.setText(null);
        editb.setText(null);

        edithex.setText(null);

        isLocked = false;
    }

    /**
     * 校验输入值的有效性
     *
     * @return 0：校验成功   1：未校验成功  2：数据格式不正确
     */
    private int checkData(String value1, String value2, String value3) {
        if (isLocked) {
            return 0;
        }

        // An empty field also clears the hex field, under the lock so hexAdatpaer ignores it, and
        // the method returns 1.
        if (Utility.isObjectNull(value1) || Utility.isObjectNull(value2) || Utility.isObjectNull(value3)) {
            isLocked = true;
            edithex.setText(null);
            isLocked = false;

            return 1;
        }

        // Cleared before the range checks, so a return of 2 leaves lab null.
        lab = null;
        switch (activeSegment) {
            case 1: {
                // In LCh mode L must be 0..100, C 0..180 and h 0..360. For example, 50, 200, 30
                // fails on C and returns 2.
                if (Utility.myConvertDouble(value1) > 100 || Utility.myConvertDouble(value2) > 180 || Utility.myConvertDouble(value3) > 360
                        || Utility.myConvertDouble(value1) < 0 || Utility.myConvertDouble(value2) < 0 || Utility.myConvertDouble(value3) < 0
                ) {
                    return 2;
                }
                LCHab lcHab = new LCHab(ColorSpaceHelper.illuminant, Utility.myConvertDouble(value1), Utility.myConvertDouble(value2), Utility.myConvertDouble(value3));
                lab = lcHab.toLAB();
            }
            break;
            case 2: {
                // In Lab mode L must be 0..100 and a and b -128..127. For example, 50, -130, 0
                // fails on a and returns 2.
                if (Utility.myConvertDouble(value1) > 100 || Utility.myConvertDouble(value2) > 127 || Utility.myConvertDouble(value3) > 127
                        || Utility.myConvertDouble(value1) < 0 || Utility.myConvertDouble(value2) < -128 || Utility.myConvertDouble(value3) < -128
                ) {
                    return 2;
                }
                lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(value1), Utility.myConvertDouble(value2), Utility.myConvertDouble(value3));
            }
            break;
            case 0: {
                // Each RGB channel must be 0..255. On success the hex field is rewritten in upper
                // case from the new lab, with the lock held so hexAdatpaer does not parse it back.
                if (Utility.myConvertDouble(value1) > 255 || Utility.myConvertDouble(value2) > 255 || Utility.myConvertDouble(value3) > 255
                        || Utility.myConvertDouble(value1) < 0 || Utility.myConvertDouble(value2) < 0 || Utility.myConvertDouble(value3) < 0
                ) {
                    return 2;
                }
                RGB rgb = new RGB(ColorSpaceHelper.colorSpace, Utility.myConvertDouble(value1), Utility.myConvertDouble(value2), Utility.myConvertDouble(value3));
                lab = ColorSpaceHelper.getInstance().Rgb2Lab(rgb);

                isLocked = true;
                edithex.setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());
                isLocked = false;
            }
            break;
        }

        return 0;
    }

    /**
     * 校验HEX值的有效性
     * return 0: 有效   1：无效
     */
    private int checkHex(String hex) {
        // Example: "#0da945" becomes "0da945", which has length 6 and matches the pattern, so lab
        // is set and the numeric fields receive R, G and B rounded with %.0f. "0DA9" fails the
        // length test and returns 1 before touching lab, and the watcher then clears it.
        String tempHex = hex.replace("#", "");
        if (tempHex.length() != 6) {
            return 1;
        }
        String regex = "^[A-Fa-f0-9]+$";
        if (!tempHex.matches(regex)) {
            return 1;
        }

        // lab and the displayed channels both come from the same digits. The channels are written
        // under the lock so adapter does not recompute lab from the rounded text.
        lab = ColorSpaceHelper.getInstance().String2Lab(tempHex);
        RGB rgb = ColorSpaceHelper.getInstance().String2Rgb(tempHex);

        isLocked = true;
        editr.setText(String.format("%.0f", rgb.getR()));
        editg.setText(String.format("%.0f", rgb.getG()));
        editb.setText(String.format("%.0f", rgb.getB()));
        isLocked = false;

        return 0;
    }

    private void changeRgbColor() {
        // The soft keyboard is hidden first, even when lab is null and nothing is written.
        KeyboardUtils.hideSoftInput(this);
        if (lab == null) {
            return;
        }

        // The lock covers the whole switch. LCh and Lab values are written with two decimals, RGB
        // channels rounded to integers, and in RGB mode the hex field is filled too.
        isLocked = true;

        switch (activeSegment) {
            case 1: {
                LCHab lcHab = LCHab.fromLAB(lab);

                editr.setText(String.format("%.2f", lcHab.getL()));
                editg.setText(String.format("%.2f", lcHab.getC()));
                editb.setText(String.format("%.2f", lcHab.getH()));
            }
            break;
            case 2: {
                editr.setText(String.format("%.2f", lab.getL()));
                editg.setText(String.format("%.2f", lab.getA()));
                editb.setText(String.format("%.2f", lab.getB()));
            }
            break;
            case 0: {
                RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
                editr.setText(String.format("%.0f", rgb.getR()));
                editg.setText(String.format("%.0f", rgb.getG()));
                editb.setText(String.format("%.0f", rgb.getB()));
                edithex.setText(String.format("%s", ColorSpaceHelper.getInstance().Rgb2String(rgb).toUpperCase()));
            }
            break;
        }

        isLocked = false;
    }

    /**
     * Callback contract for the owner: colorHadChanged may receive null, while searchColor is only
     * called with a non-null LAB.
     */
    public interface IColorInputDetegate {
        void colorHadChanged(LAB color);

        void searchColor(LAB lab);
    }
}
