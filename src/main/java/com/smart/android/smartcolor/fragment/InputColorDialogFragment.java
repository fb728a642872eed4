/*
 * Dialog for entering a colour either as three 0–255 R, G, B fields or as a six-digit hex code,
 * keeping the two forms in step as the user types. Editing R, G or B reformats the hex field
 * through checkData, and a valid hex entry refills the three fields. isLocked is set around each
 * programmatic setText so that the watcher it triggers returns early instead of writing back.
 * Saving validates each field, converts the RGB to a colour int and passes it to the listener from
 * setColorListener, which must be set before a save succeeds.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.TextWatcherAdapter;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

/**
 * 手动输入颜色
 */
public class InputColorDialogFragment extends DialogFragment {
    private View view;
    private TextView textr, textg, textb, texthex;
    /**
     * True only while this class writes into a field itself, so the text watchers ignore the
     * change that write causes.
     */
    private boolean isLocked;
    private int color;
    private colorBackCall mBackCall;

    /**
     * The colour is stored in the arguments bundle, which the framework restores when it recreates
     * the fragment.
     */
    public static InputColorDialogFragment newInstance(int color) {
        InputColorDialogFragment fragment = new InputColorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("color", color);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The view must be inflated before initView, which looks up every field in it.
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_inputcolordialog, null);
        builder.setView(view);
        initView();

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void initView() {
        color = getArguments().getInt("color", 0);

        textr = view.findViewById(R.id.textR);
        textg = view.findViewById(R.id.textG);
        textb = view.findViewById(R.id.textB);
        texthex = view.findViewById(R.id.textHex);

        textr.addTextChangedListener(adapter);
        textg.addTextChangedListener(adapter);
        textb.addTextChangedListener(adapter);
        texthex.addTextChangedListener(hexAdatpaer);

        textr.setOnEditorActionListener(mOnEditorActionListener);
        textg.setOnEditorActionListener(mOnEditorActionListener);
        textb.setOnEditorActionListener(mOnEditorActionListener);
        texthex.setOnEditorActionListener(mOnEditorActionListener);

        // A colour of 0 leaves all fields empty, so that value is never pre-filled.
        if (color != 0) {
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
            // The lock is held across all four setText calls. Without it, each R/G/B write would
            // run checkData on partly filled fields and clear or rewrite the hex field.
            isLocked = true;
            textr.setText(String.valueOf(Math.round(rgb.getR())));
            textg.setText(String.valueOf(Math.round(rgb.getG())));
            textb.setText(String.valueOf(Math.round(rgb.getB())));
            texthex.setText(ColorSpaceHelper.getInstance().Color2String(color).toUpperCase());
            isLocked = false;
        }
        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });
        View saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                saveColor(v);
            }
        });
    }


    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter on R moves focus to G, and Enter on G moves it to B. On B or the hex field it
            // attempts a save.
            int id = v.getId();
            switch (id) {
                case R.id.textR:
                    textg.requestFocus();
                    return true;
                case R.id.textG:
                    textb.requestFocus();
                    return true;
                case R.id.textB:
                default:
                    // 更新判断条件判断是否有效
                    saveColor(v);
                    return true;// 自己处理
            }
        }
    };

    private final TextWatcherAdapter adapter = new TextWatcherAdapter() {
        public void afterTextChanged(Editable s) {
            checkData(textr.getText().toString(), textg.getText().toString(), textb.getText().toString());
        }
    };
    private final TextWatcherAdapter hexAdatpaer = new TextWatcherAdapter() {
        public void afterTextChanged(Editable s) {
            // Ignores changes this class made itself, empty text, anything not exactly six
            // characters once '#' is removed, and any non-hex character. For example, "#1a2B3c"
            // passes as "1a2B3c".
            if (isLocked) {
                return;
            }
            if (s.length() == 0) {
                return;
            }
            String hex = s.toString().replace("#", "");
            if (hex.length() != 6) {
                return;
            }
            // 判断是否为合法的hex值
            if (!hex.matches("^[A-Fa-f0-9]+$")) {
                return;
            }
            RGB rgb = ColorSpaceHelper.getInstance().String2Rgb(hex);
            isLocked = true;
            // "%.0f" rounds each channel to a whole number before it is shown.
            textr.setText(String.format("%.0f", rgb.getR()));
            textg.setText(String.format("%.0f", rgb.getG()));
            textb.setText(String.format("%.0f", rgb.getB()));
            isLocked = false;
        }
    };

    private void checkData(String r, String g, String b) {
        if (isLocked) {
            return;
        }
        // Any empty field clears the hex code instead of leaving a stale one.
        if (Utility.isObjectNull(r) || Utility.isObjectNull(g) || Utility.isObjectNull(b)) {
            isLocked = true;
            texthex.setText(null);
            isLocked = false;
            return;
        }
        // A value above 255 or below 0 in any channel also clears the hex code.
        if (Utility.myConvertDouble(r) > 255 || Utility.myConvertDouble(g) > 255 || Utility.myConvertDouble(b) > 255 ||
                Utility.myConvertDouble(r) < 0 || Utility.myConvertDouble(g) < 0 || Utility.myConvertDouble(b) < 0) {
            isLocked = true;
            texthex.setText(null);
            isLocked = false;
            return;
        }
        final RGB rgb = new RGB(ColorSpaceHelper.colorSpace, Utility.myConvertDouble(r), Utility.myConvertDouble(g), Utility.myConvertDouble(b));
        isLocked = true;
        texthex.setText(ColorSpaceHelper.getInstance().Rgb2String(rgb).toUpperCase());
        isLocked = false;
    }

    private void saveColor(View v) {
        // Fields are checked in R, G, B order, and the first bad one gets focus, so only one
        // message shows per attempt. These checks use whole-number conversion, while checkData
        // uses doubles.
        if (textr.getText().length() == 0 || Utility.myConvertInt(textr.getText().toString()) > 255 ||
                Utility.myConvertInt(textr.getText().toString()) < 0) {
            ToastUtility.showShort("请输入 0~255 数字");
            textr.requestFocus();
            return;
        }
        if (textg.getText().length() == 0 || Utility.myConvertInt(textg.getText().toString()) > 255 ||
                Utility.myConvertInt(textg.getText().toString()) < 0) {
            ToastUtility.showShort("请输入 0~255 数字");
            textg.requestFocus();
            return;
        }
        if (textb.getText().length() == 0 || Utility.myConvertInt(textb.getText().toString()) > 255 ||
                Utility.myConvertInt(textb.getText().toString()) < 0) {
            ToastUtility.showShort("请输入 0~255 数字");
            textb.requestFocus();
            return;
        }
        RGB rgb = new RGB(ColorSpaceHelper.colorSpace, Utility.myConvertInt(textr.getText().toString()), Utility.myConvertInt(textg.getText().toString()), Utility.myConvertInt(textb.getText().toString()));
        // The keyboard is hidden and the dialog dismissed only after the listener has received the
        // colour.
        mBackCall.getColor(ColorSpaceHelper.getInstance().Rgb2Color(rgb));
        KeyboardUtils.hideSoftInput(v);
        dismiss();
    }


    /**
     * Implemented by the caller to receive the colour int built from the entered R, G and B.
     */
    public interface colorBackCall {
        void getColor(int color);
    }

    public void setColorListener(colorBackCall colorListener) {
        mBackCall = colorListener;
    }
}
