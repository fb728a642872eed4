/*
 * A settings screen that fills five numeric fields and a calibration radio choice from
 * StaticVariable, then writes them back once they pass validation. onCreate builds the toolbar and
 * calls initView, which loads current values and wires three buttons: save, search-mode dialog and
 * card-type filter. The dialog callback and the filter activity's result both end in
 * fillSearchAction, which redraws the two summary labels from StaticVariable. saveData checks the
 * fields in a fixed order and stops at the first failure, so nothing is stored unless all five
 * pass; values go to StaticVariable and to saveSharedPre, and then the screen closes.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.fragment.ColorSearchConfigFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class VariableActivity extends BaseActivity {
    private EditText editTextHue;
    private EditText editTextDeltaE;
    private EditText editTextWhite;
    private EditText editTextColorNum;
    private EditText editTextTestOkDeltaE;
    private TextView textfiltercate;
    private TextView textSearchaction;
    /**
     * Only the "need" button is kept as a field because saveData reads just its checked state; the
     * "no" button stays local to initView.
     */
    private RadioButton needButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variable);
        setTitle("个性化设置");
        showBackwardView("返回", true);
        showShareView(R.mipmap.icon_save, true);
        initView();
    }

    private void initView() {
        needButton = findViewById(R.id.radioNeed);
        RadioButton noButton = findViewById(R.id.radioNo);
        editTextHue = findViewById(R.id.editTextHue);
        editTextDeltaE = findViewById(R.id.editTextDeltaE);
        editTextWhite = findViewById(R.id.editTextWhite);
        editTextColorNum = findViewById(R.id.editTextColorNum);
        editTextTestOkDeltaE = findViewById(R.id.editTextTestOkDeltaE);

        textSearchaction = findViewById(R.id.textSearchaction);
        textfiltercate = findViewById(R.id.textfiltercate);

        // Exactly one of the two radio buttons is checked from the stored flag, so the choice
        // always starts out set.
        boolean needCalibration = StaticVariable.getNeedsCalibration();
        if (needCalibration) {
            needButton.setChecked(true);
        } else {
            noButton.setChecked(true);
        }

        // Hue tolerance is held as a double but shown truncated to an int, so a stored 5.7 appears
        // as "5" and is saved back as 5.0 if left untouched.
        int hueTolerance = Double.valueOf(StaticVariable.getHueTolerance()).intValue();
        editTextHue.setText(String.valueOf(hueTolerance));

        // Doubles are shown with String.valueOf, so a stored 2 appears as "2.0".
        double deltaTolerance = StaticVariable.getDeltaTolerance();
        editTextDeltaE.setText(String.valueOf(deltaTolerance));

        int whiteTolrance = StaticVariable.getWhiteTolrance();
        editTextWhite.setText(String.valueOf(whiteTolrance));

        int analysisColorsNum = StaticVariable.getAnalysisColorsNum();
        editTextColorNum.setText(String.valueOf(analysisColorsNum));

        double testOkDeltaE = StaticVariable.getTestOkDeltaE();
        editTextTestOkDeltaE.setText(String.valueOf(testOkDeltaE));

        View btn_share = findViewById(R.id.btn_share);
        // The toolbar button set up with the save icon in onCreate runs validation and saving.
        btn_share.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                saveData();
            }
        });

        // Must run after textSearchaction and textfiltercate are looked up, because it writes to
        // both labels.
        fillSearchAction();

        findViewById(R.id.btn_pipei).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Skip showing the dialog when the fragment manager is already destroyed.
                if(fragmentManager.isDestroyed()){
                    return;
                }
                ColorSearchConfigFragment dialog =  ColorSearchConfigFragment.newInstance();
                dialog.setSearchActionListener(new ColorSearchConfigFragment.searchActionBackCall() {
                    @Override
                    public void getAction(int searchaction) {
                       // The chosen mode is set in memory, persisted as a string under
                       // "searchAction", and the label is redrawn at once.
                       StaticVariable.setSearchaction(searchaction);
                       ClassFun.getInstance().saveSharedPre(VariableActivity.this, "searchAction", String.valueOf(searchaction));
                       fillSearchAction();
                        ToastUtility.showShort("设置成功");
                    }

                    // Cancelling leaves the current search mode unchanged.
                    @Override
                    public void cancelAction() {

                    }
                });
                dialog.show(fragmentManager, "searchaction");
            }
        });

        findViewById(R.id.btn_filter).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The filter lists card types from the local database, so it is refused until the
                // color cards have been downloaded.
                if (!StaticVariable.getIsColorCardReady()) {
                    ToastUtility.showLong("未下载色卡, 不能设置匹配范围");
                    return;
                }

                SqlLiteHelper sqlLiteHelper = SqlLiteHelper.getInstance(VariableActivity.this);
                // The full card-type list is handed to the filter screen as a JSON string with
                // isSaveFilter set; its result comes back through launcher.
                List<JSONObject> cardTypeList = sqlLiteHelper.getCardTypeList();
                Intent intent1 = new Intent(VariableActivity.this, CardTypeFilterActivity.class);
                intent1.putExtra("allCardTypeList", JSON.toJSONString(cardTypeList));
                intent1.putExtra("isSaveFilter", true);
                launcher.launch(intent1);

            }
        });
    }

    /**
     * Registered as a field initializer so it exists before the activity starts. The callback
     * ignores the result code: the labels are redrawn and the success toast shows even when the
     * user just backs out.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                fillSearchAction();
                ToastUtility.showShort("设置成功");
            });

    private void fillSearchAction() {
        // -1 means no mode set, 0 means local matching, and any other value shows remote card
        // matching.
        int search = StaticVariable.getSearchaction();

        if (search == -1) {
            textSearchaction.setText("未设置");
        } else if (search == 0) {
            textSearchaction.setText("本地匹配");
        } else {
            textSearchaction.setText("远程色卡匹配");
        }

        List<JSONObject> cardTypeList = StaticVariable.getLocalCardTypeList();

        // A null or empty filter list means no filter, handled by the else branch below.
        if (cardTypeList != null && cardTypeList.size() > 0) {
            StringBuilder cardkeys = new StringBuilder();
            StringBuilder cardnames = new StringBuilder();
            for (JSONObject cardtype : cardTypeList) {
                cardkeys.append("'").append(cardtype.get("number")).append("',");
                cardnames.append(cardtype.get("name")).append(",");
            }
            // Removes the trailing comma from each builder, so names A and B become "A,B".
            if (cardkeys.length() > 0) {
                cardkeys.deleteCharAt(cardkeys.length() - 1);
                cardnames.deleteCharAt(cardnames.length() - 1);
            }

            // When the filter holds as many types as the database, it is shown as all cards: 3 of
            // 3 selected gives the all-cards label, while 2 of 3 lists the two names.
            if (cardTypeList.size() == 0
                    || cardTypeList.size() == SqlLiteHelper.getInstance(VariableActivity.this).getCardTypeList().size()) {

                textfiltercate.setText("所有色卡");
            } else {
                textfiltercate.setText(cardnames.toString());
            }
        } else {
            textfiltercate.setText("所有色卡");
        }


    }

    private void saveData() {
        // Each field goes through the same three checks in turn: empty or zero, then numeric, then
        // range. A failure shows a toast, focuses the field and returns before anything is stored.
        // Because zero is rejected first, the effective lower bound is above 0.
        if (editTextHue.length() == 0 || Utility.myConvertDouble(editTextHue.getText()) == 0) {
            ToastUtility.showShort("色相偏移量不能为空或为零!");
            editTextHue.requestFocus();
            return;
        } else {
            if (!Utility.myIsNumberic(editTextHue.getText().toString())) {
                ToastUtility.showShort("色相偏移量只能为 0~20 以内的数字!");
                editTextHue.requestFocus();
                return;
            }
            if (Utility.myConvertDouble(editTextHue.getText()) < 0 || Utility.myConvertDouble(editTextHue.getText()) > 20) {
                ToastUtility.showShort("色相偏移量只能为 0~20 以内的数字!");
                editTextHue.requestFocus();
                return;
            }
        }

        // ΔE tolerance is parsed as a double and capped at 10.
        if (editTextDeltaE.length() == 0 || Utility.myConvertDouble(editTextDeltaE.getText()) == 0) {
            ToastUtility.showShort("ΔΕ偏移量不能为空或为零!");
            editTextDeltaE.requestFocus();
            return;
        } else {
            if (!Utility.myIsNumberic(editTextDeltaE.getText().toString())) {
                ToastUtility.showShort("ΔΕ偏移量只能为 0~10 以内的数字!");
                editTextDeltaE.requestFocus();
                return;
            }
            if (Utility.myConvertDouble(editTextDeltaE.getText()) < 0 || Utility.myConvertDouble(editTextDeltaE.getText()) > 10) {
                ToastUtility.showShort("ΔΕ偏移量只能为 0~10 以内的数字!");
                editTextDeltaE.requestFocus();
                return;
            }
        }

        // The white/black tolerance is parsed with myConvertInt and capped at 60.
        if (editTextWhite.length() == 0 || Utility.myConvertInt(editTextWhite.getText()) == 0) {
            ToastUtility.showShort("黑白点偏移量不能为空或为零!");
            editTextWhite.requestFocus();
            return;
        } else {
            if (!Utility.myIsNumberic(editTextWhite.getText().toString())) {
                ToastUtility.showShort("黑白点偏移量只能为 0~60 以内的整数!");
                editTextWhite.requestFocus();
                return;
            }
            if (Utility.myConvertInt(editTextWhite.getText()) < 0 || Utility.myConvertInt(editTextWhite.getText()) > 60) {
                ToastUtility.showShort("黑白点偏移量只能为 0~60 以内的整数!");
                editTextWhite.requestFocus();
                return;
            }
        }

        // The colour-analysis count is parsed as an int; the range check below allows up to 30.
        if (editTextColorNum.length() == 0 || Utility.myConvertInt(editTextColorNum.getText()) == 0) {
            ToastUtility.showShort("图片颜色分析数量不能为空或为零!");
            editTextColorNum.requestFocus();
            return;
        } else {
            if (!Utility.myIsNumberic(editTextColorNum.getText().toString())) {
                ToastUtility.showShort("图片颜色分析数量只能为 0~20 以内的整数");
                editTextColorNum.requestFocus();
                return;
            }
            if (Utility.myConvertInt(editTextColorNum.getText()) < 0 || Utility.myConvertInt(editTextColorNum.getText()) > 30) {
                ToastUtility.showShort("图片颜色分析数量只能为 0~30 以内的整数!");
                editTextColorNum.requestFocus();
                return;
            }
        }

        // The pass threshold ΔE is parsed as a double and capped at 10.
        if (editTextTestOkDeltaE.length() == 0 || Utility.myConvertDouble(editTextTestOkDeltaE.getText()) == 0) {
            ToastUtility.showShort("判定合格ΔΕ值不能为空或为零!");
            editTextTestOkDeltaE.requestFocus();
            return;
        } else {
            if (!Utility.myIsNumberic(editTextTestOkDeltaE.getText().toString())) {
                ToastUtility.showShort("判定合格ΔΕ值只能为 0~10 以内的数字!");
                editTextTestOkDeltaE.requestFocus();
                return;
            }
            if (Utility.myConvertDouble(editTextTestOkDeltaE.getText()) < 0 || Utility.myConvertDouble(editTextTestOkDeltaE.getText()) > 10) {
                ToastUtility.showShort("判定合格ΔΕ值只能为 0~10 以内的数字!");
                editTextTestOkDeltaE.requestFocus();
                return;
            }
        }

        // Reached only when all five fields are valid.
        KeyboardUtils.hideSoftInput(VariableActivity.this);

        //保存变量到内存
        StaticVariable.setNeedsCalibration(needButton.isChecked());
        // The calibration flag is persisted as the string "yes" or "no".
        ClassFun.getInstance().saveSharedPre(VariableActivity.this, "needCalibration", needButton.isChecked() ? "yes" : "no");

        // Values are parsed again from the field text rather than reused from validation, so
        // memory and disk get the same parsed numbers.
        StaticVariable.setHueTolerance(Utility.myConvertDouble(editTextHue.getText()));
        StaticVariable.setDeltaTolerance(Utility.myConvertDouble(editTextDeltaE.getText()));
        StaticVariable.setWhiteTolrance(Utility.myConvertInt(editTextWhite.getText()));
        StaticVariable.setAnalysisColorsNum(Utility.myConvertInt(editTextColorNum.getText()));
        StaticVariable.setTestOkDeltaE(Utility.myConvertDouble(editTextTestOkDeltaE.getText()));

        //保存变量到磁盘
        ClassFun.getInstance().saveSharedPre(VariableActivity.this, "editTextHue", String.valueOf(Utility.myConvertDouble(editTextHue.getText())));
        // Keys are named after the edit fields. Each value is the string of the parsed number, so
        // typing "5" in a double field persists "5.0".
        ClassFun.getInstance().saveSharedPre(VariableActivity.this, "editTextDeltaE", String.valueOf(Utility.myConvertDouble(editTextDeltaE.getText())));
        ClassFun.getInstance().saveSharedPre(VariableActivity.this, "editTextWhite", String.valueOf(Utility.myConvertInt(editTextWhite.getText())));
        ClassFun.getInstance().saveSharedPre(VariableActivity.this, "editTextColorNum", String.valueOf(Utility.myConvertInt(editTextColorNum.getText())));
        ClassFun.getInstance().saveSharedPre(VariableActivity.this, "editTextTestOkDeltaE", String.valueOf(Utility.myConvertDouble(editTextTestOkDeltaE.getText())));

        ToastUtility.showShort("保存成功!");

        // The screen closes through MyApp only after every value has been written.
        MyApp.getInstance().finishActivity(VariableActivity.this);
    }

}
