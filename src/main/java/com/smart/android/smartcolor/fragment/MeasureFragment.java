/*
 * Matches one measured colour against colour cards and shows up to three of the closest cards,
 * each on a band filled with that card's colour. The colour to match must be passed in through
 * setArgs before init runs. After the host asks whether to search locally or remotely, initView
 * binds the views and loadData builds a SQL filter from the selected card types. queryCardColor
 * then either runs a local database query with colour-difference filtering or posts a request to a
 * remote API. Both paths end in fillQueryResult, which either offers one retry (with doubled
 * tolerances or a remote search) or fills the result slots. The search mode is global state kept
 * in StaticVariable, while queryTimes, sampleList and localCardTypeList are shared across these
 * steps.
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.CardTypeFilterActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IIntgerCallBack;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Shown as a modal fragment; init closes it again through the host when no colour was set or when
 * the user cancels the search-mode choice.
 */
public class MeasureFragment extends BaseFragment {

    /**
     * The measured colour being matched; the detail listener may replace it with the first result
     * when their Lab values are equal.
     */
    private ColorCard card;
    private RelativeLayout line1;
    private LinearLayout line2, line3, linefooter;
    private TextView textname1, textname2, textname3; // 色卡名称
    private TextView textbrand1, textbrand2, textbrand3; // 品牌名
    private TextView textcardtype1, textcardtype2, textcardtype3;  // 版本
    private TextView textdelta1, textdelta2, textdelta3; // 色差
    private TextView textcantrial1, textcantrial2, textcantrial3; // 小罐漆试用
    private TextView textok;  // 点击查看
    private TextView textquerystring; // 查询条件
    /**
     * Match results in the order the query returns them; only indexes 0 to 2 are displayed, and
     * the field stays null until the first query finishes.
     */
    private List<ColorCard> sampleList;

    /**
     * Card types that restrict the local query; taken from StaticVariable at start and replaced by
     * the result of the card type filter activity.
     */
    private List<JSONObject> localCardTypeList;


    /**
     * When the best match has the same Lab as the measured colour, that card's detail opens;
     * otherwise the measured colour goes to the scan colour screen.
     */
    private final NoDoubleClickListener mOpenColorDetailCliecked = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View view) {
            // The null and size checks are needed because this can be clicked before any query has
            // produced results.
            boolean hasCard = sampleList != null && sampleList.size() > 0 && card.getLab().equals(sampleList.get(0).getLab());
            if (hasCard) {
                card = sampleList.get(0);
                getMainActivity().openColorDetail(card);
            } else {
                getMainActivity().openScanColorFragment(card);
            }
        }
    };


    /**
     * Tolerance multiplier: 1 on the first search and 2 after the user picks a retry. It goes back
     * to 1 after a successful match or after the second empty result ends the retry chain.
     */
    private int queryTimes = 1;

    @Override
    protected int layoutId() {
        return R.layout.fragment_measure;
    }

    @Override
    protected void init() {
        setTitle("颜色匹配");
        enableLeftButton("返回", 0);
        enableRightButton("匹配", 0);
        // The check has to come before anything else, because initView and every query dereference
        // card.
        if (this.card == null) {
            ToastUtility.showLong("没有可以匹配的颜色");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        // The fragment stays hidden until the user has chosen a search mode, so no
        // half-initialised result area is shown.
        getView().setVisibility(View.GONE); // 隐藏自己
        // 检查是否继续
        getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int itemIndex) {
                // The else branch covers both a remote search and a local search whose cards are
                // ready.
                if (itemIndex == 0 && !StaticVariable.getIsColorCardReady()) { // 用户选择从本地搜索，但本地色卡没有准备好，提醒下载本地色卡
                    // 显示本地色卡下载
                    getMainActivity().showDownloadColorCard();
                    // 关闭自己
                    getMainActivity().closeModalFragment(self, false);
                } else {
                    getView().setVisibility(View.VISIBLE); // 显示自己
                    initView();
                    // 读取色卡信息并且匹配
                    localCardTypeList = StaticVariable.getLocalCardTypeList();
                    loadData(); // 读取色卡信息并且匹配
                }
            }

            @Override
            public void failure(String error) {
                // Closing on failure means a cancelled choice leaves no empty matching screen
                // behind.
                getMainActivity().closeModalFragment(self, false);
            }
        });

    }

    @Override
    protected void navRightClicked() {
        // Lets the user switch between local and remote search later; the chosen mode is stored
        // globally before querying, because queryCardColor reads it from there.
        ColorSearchConfigFragment dialogFragment = ColorSearchConfigFragment.newInstance();
        dialogFragment.setSearchActionListener(new ColorSearchConfigFragment.searchActionBackCall() {
            @Override
            public void getAction(int action) {
                StaticVariable.setSearchaction(action);
                if (action == 0) {
                    // A local search without downloaded cards shows the download prompt and runs
                    // no query.
                    if (StaticVariable.getIsColorCardReady()) {
                        loadData();
                    } else {
                        // 显示本地色卡下载
                        getMainActivity().showDownloadColorCard();
                    }
                } else {
                    loadData();
                }
            }

            @Override
            public void cancelAction() {
            }
        });
        // fragmentManager is assumed to be provided by BaseFragment.
        dialogFragment.show(fragmentManager, "searchaction");
    }



    /*传递匹配色卡*/
    public void setArgs(ColorCard card) {
        // Must be called before the fragment initialises; init closes the fragment when no card
        // was given.
        this.card = card;
    }

    /**
     * Binds the view fields once; loadData, fillQueryResult and bindSampleGridView all use them,
     * so this must run before loadData, which init guarantees.
     */
    private void initView() {
        line1 = ((RelativeLayout) getView().findViewById(R.id.line1));
        line2 = ((LinearLayout) getView().findViewById(R.id.line2));
        line3 = ((LinearLayout) getView().findViewById(R.id.line3));
        linefooter = (LinearLayout) getView().findViewById(R.id.linefooter);
        textname1 = ((TextView) getView().findViewById(R.id.textname1)); // 色卡名称
        textname2 = ((TextView) getView().findViewById(R.id.textname2)); // 色卡名称
        textname3 = ((TextView) getView().findViewById(R.id.textname3)); // 色卡名称
        textbrand1 = (TextView) getView().findViewById(R.id.textbrand1); // 品牌名
        textbrand2 = (TextView) getView().findViewById(R.id.textbrand2); // 品牌名
        textbrand3 = (TextView) getView().findViewById(R.id.textbrand3); // 品牌名
        textcardtype1 = (TextView) getView().findViewById(R.id.textcardtype1); // 版本
        textcardtype2 = (TextView) getView().findViewById(R.id.textcardtype2); // 版本
        textcardtype3 = (TextView) getView().findViewById(R.id.textcardtype3); // 版本
        textdelta1 = ((TextView) getView().findViewById(R.id.textdelta1)); // 色差
        textdelta2 = ((TextView) getView().findViewById(R.id.textdelta2)); // 色差
        textdelta3 = ((TextView) getView().findViewById(R.id.textdelta3)); // 色差
        textcantrial1 = (TextView) getView().findViewById(R.id.textcantrial1); // 小罐漆试用
        textcantrial2 = (TextView) getView().findViewById(R.id.textcantrial2); // 小罐漆试用
        textcantrial3 = (TextView) getView().findViewById(R.id.textcantrial3); // 小罐漆试用
        textok = (TextView) getView().findViewById(R.id.textok); // 点击查看
        textquerystring = (TextView) getView().findViewById(R.id.textquerystring); // 查询条件

        final TextView title = (TextView) getView().findViewById(R.id.textfilter);
        Button btn_detail = getView().findViewById(R.id.btn_detail);

        textquerystring.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Launching the filter activity needs the fragment to be attached, so a late click
                // is ignored.
                if (!isAdded()) {
                    return;
                }
                // The card type filter only applies to local searches with downloaded cards; in
                // any other state the click does nothing.
                if (StaticVariable.getSearchaction() == 0) {
                    if (StaticVariable.getIsColorCardReady()) {
                        List<JSONObject> cardTypeList = SqlLiteHelper.getInstance(context).getCardTypeList();
                        Intent intent = new Intent(context, CardTypeFilterActivity.class);
                        // The full card type list travels as a JSON string extra, and the chosen
                        // subset comes back under "cardTypeList" in the launcher callback.
                        intent.putExtra("allCardTypeList", JSON.toJSONString(cardTypeList));
                        launcher.launch(intent);
                    }
                }
            }
        });


        final RelativeLayout line = (RelativeLayout) getView().findViewById(R.id.linefillcolor);
        final RelativeLayout lineInfo = (RelativeLayout) getView().findViewById(R.id.linecolor);

        // The swatch shows the light-compensated colour, while matching and the detail check use
        // the raw Lab of card.
        LAB lab1 = card.getLab();
        LAB lab2 = ClassFun.getInstance().LightCompensate(lab1, true);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab2);
        title.setText(String.format("匹配颜色：%s", ColorSpaceHelper.getInstance().Lab2String(lab2).toUpperCase()));
        line.setBackgroundColor(color);
        lineInfo.setBackgroundColor(color);

        // Text colour is chosen from the background so labels stay readable on any swatch.
        title.setTextColor(Util.getTextColorForBackground(color));
        btn_detail.setTextColor(Util.getTextColorForBackground(color));

        btn_detail.setOnClickListener(mOpenColorDetailCliecked);
        lineInfo.setOnClickListener(mOpenColorDetailCliecked);
    }

    // 加载数据
    private void loadData() {
        // Resets the result area before each query: the second and third bands are shown again,
        // their separators line11 and line12 are hidden, and slot 1 shows a pending message.
        line2.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.line11).setVisibility(View.GONE);
        getView().findViewById(R.id.line12).setVisibility(View.GONE);
        // Only active cards (StopFlag=0) are searched; with no selected card types there is no
        // CardTypeNum restriction, and the query label keeps its previous text.
        String strWhere = "StopFlag=0";
        if (localCardTypeList != null && localCardTypeList.size() > 0) {
            StringBuilder codeStr = new StringBuilder();
            final StringBuilder nameStr = new StringBuilder();
            for (JSONObject object : localCardTypeList) {
                // Example: numbers 01 and O'1 become "'01','O''1',"; the trailing comma is
                // removed, giving "StopFlag=0 and CardTypeNum in ('01','O''1')". Names are only
                // displayed, so they are joined without quoting.
                codeStr.append(toSqlStringLiteral(object.get("number"))).append(",");
                nameStr.append(object.get("name")).append(",");
            }
            if (codeStr.length() > 0) {
                codeStr.deleteCharAt(codeStr.length() - 1);
                nameStr.deleteCharAt(nameStr.length() - 1);
                strWhere += " and CardTypeNum in (" + codeStr + ")";
            }
            // If the selection covers every card type in the database, the label reads all cards;
            // for example, 5 of 5 selected shows 所有色卡, while 2 of 5 shows the two names joined by
            // commas.
            if (localCardTypeList.size() == 0 || localCardTypeList.size() == SqlLiteHelper.getInstance(context).getCardTypeList().size()) {
                textquerystring.setText("所有色卡");
            } else {
                textquerystring.setText(nameStr.toString());
            }
        }
        textname1.setText("正在匹配色卡");
        textbrand1.setVisibility(View.GONE);
        textcardtype1.setVisibility(View.GONE);
        textdelta1.setVisibility(View.GONE);
        textcantrial1.setVisibility(View.GONE);
        textok.setVisibility(View.GONE);
        linefooter.setVisibility(View.GONE);
        // 查询匹配色卡
        queryCardColor(strWhere);
    }

    // 生成 SQL 字符串字面量，单引号按 SQL 规则转义
    private static String toSqlStringLiteral(Object value) {
        // Wraps the value in single quotes and doubles any embedded quote; a null value becomes
        // the text null inside the quotes, through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    // strWhere是查询条件
    private void queryCardColor(final String strWhere) {
        //处理放大误差,默认不放大，如果没找到，则放大误差，重新查询
        final double deltaTolerance = queryTimes * StaticVariable.getDeltaTolerance();
        final int hueCout = (int) (queryTimes * Math.floor(StaticVariable.getHueTolerance()));
        // The hue angle of the measured colour is used as the centre of the database hue window.
        final LCHab cardLab = LCHab.fromLAB(card.getLab());
        if (StaticVariable.getSearchaction() == 0) { // 本地色卡
            // The local search is done in two steps: the database prefilters by the where clause
            // and the hue window, then getDeltaList keeps the cards within the delta tolerance of
            // the measured colour.
            List<ColorCard> allColors = SqlLiteHelper.getInstance(context).queryData(strWhere, Math.abs(cardLab.getH()), hueCout);
            sampleList = ClassFun.getInstance().getDeltaList(this.card, allColors, deltaTolerance);
            fillQueryResult(strWhere);
        } else { // 远程色卡
            //获取网络色卡数据
            JSONObject postData = new JSONObject() {
                {
                    put("lab", String.format("%f,%f,%f", card.getL(), card.getA(), card.getB())); //要匹配颜色的 Lab
                    put("orgNum", "01"); //色卡分销商编号
                    put("delta", deltaTolerance); //色差允许范围（已乘放大次数）
                    put("hueCout", hueCout); // 色相容差（已乘放大次数）
                    put("needValid", false);
                }
            };
            // A progress indicator covers the remote request and is dismissed only while the
            // hosting activity is still alive.
            final KProgressHUD hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("请稍候")
                    .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                    .setDetailsLabel("正在匹配色卡...");
            hud.show();
            ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Color_Name", "GetRemoteColorDeltaList", postData, new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    // result.Data is parsed as a JSON array of ColorCard objects.
                    sampleList = JSON.parseArray(result.Data).toJavaList(ColorCard.class);
                    fillQueryResult(strWhere);
                    AppCompatActivity appCompatActivity = (AppCompatActivity) context;
                    if (!appCompatActivity.isFinishing() && !appCompatActivity.isDestroyed()) {
                        hud.dismiss();
                    }
                }

                @Override
                public void failure(ApiResult result) {
                    // A failed request is treated as an empty result, so it reaches the same
                    // no-match handling.
                    sampleList = new ArrayList<>();
                    fillQueryResult(strWhere);
                    AppCompatActivity appCompatActivity = (AppCompatActivity) context;
                    if (!appCompatActivity.isFinishing() && !appCompatActivity.isDestroyed()) {
                        hud.dismiss();
                    }
                }
            });
        }
        // After a second attempt, the global mode returns to local so that later searches start
        // locally.
        if (queryTimes == 2)
            StaticVariable.setSearchaction(0);
    }

    // 填充查询结果
    private void fillQueryResult(final String strWhere) {
        //显示色卡
        if (sampleList.size() == 0) {
            // Click listeners are cleared so bands cannot open cards from an earlier result.
            textname1.setText("没有相似的色卡");
            line1.setOnClickListener(null);
            line2.setOnClickListener(null);
            line3.setOnClickListener(null);
            // The retry chain stops after a second attempt or after a remote search, and
            // queryTimes is reset for the next search.
            if (queryTimes == 2 || StaticVariable.getSearchaction() == 1) {
                queryTimes = 1;
                return;
            }
            // Both choices raise queryTimes to 2; the remote choice also switches the global mode
            // to 1 before querying again.
            new MyAlertDialog(context).builder().setTitle("没有相似的色卡")
                    .setMsg("请选择把色差允许范围放大一倍，还是使用远程色卡重新进行匹配？")
                    .setPositiveButton("放大误差", v -> {
                        queryTimes++;
                        queryCardColor(strWhere);
                    }).setNegativeButton("远程匹配", v -> {
                        queryTimes++;
                        StaticVariable.setSearchaction(1);
                        queryCardColor(strWhere);
                    }).show();
        } else {
            // 有颜色
            queryTimes = 1;
            // Restores the slot 1 details that loadData hid, then fills them.
            textbrand1.setVisibility(View.VISIBLE);
            textcardtype1.setVisibility(View.VISIBLE);
            textdelta1.setVisibility(View.VISIBLE);
            textcantrial1.setVisibility(View.VISIBLE);
            textok.setVisibility(View.VISIBLE);
            linefooter.setVisibility(View.VISIBLE);
            bindSampleGridView();
        }
    }

    /**
     * Fills up to three result bands from sampleList and requires at least one entry. The footer
     * ends up with the colour of the last band shown.
     */
    private void bindSampleGridView() {
        textname1.setText(sampleList.get(0).getName());
        textbrand1.setText(sampleList.get(0).getBrandName());
        textcardtype1.setText(String.format("%s  %s", sampleList.get(0).getCardTypeName(), sampleList.get(0).getKeyWord()));
        // Only a CanTrial value of 1 shows the trial label; fillQueryResult makes it visible
        // first, so hiding it here lasts only for this binding.
        if (sampleList.get(0).getCanTrial() == 1) {
            textcantrial1.setText("支持小罐漆试用");
        } else {
            textcantrial1.setVisibility(View.GONE);
        }
        // Shows both colour differences, ΔE and ΔCMC, to two decimals.
        textdelta1.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(0).getDeltaE(), sampleList.get(0).getDeltaCMC()));
        LAB lab1 = sampleList.get(0).getLab();
        LAB lab2 = ClassFun.getInstance().LightCompensate(lab1, true);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab2);
        line1.setBackgroundColor(color);
        line1.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) { // 点击打开详情
                if (sampleList != null && sampleList.size() > 0)
                    viewColorCardDetail(sampleList.get(0));
            }
        });
        linefooter.setBackgroundColor(color);

        //文字颜色
        textname1.setTextColor(Util.getTextColorForBackground(color));
        textbrand1.setTextColor(Util.getTextColorForBackground(color));
        textcardtype1.setTextColor(Util.getTextColorForBackground(color));
        textcantrial1.setTextColor(Util.getTextColorForBackground(color));
        textdelta1.setTextColor(Util.getTextColorForBackground(color));
        textok.setTextColor(Util.getTextColorForBackground(color));

        // The second band and its separator line11 appear only when there are at least two
        // results.
        if (sampleList.size() > 1) {
            getView().findViewById(R.id.line11).setVisibility(View.VISIBLE);
            textname2.setText(sampleList.get(1).getName());
            textbrand2.setText(sampleList.get(1).getBrandName());
            textcardtype2.setText(String.format("%s  %s", sampleList.get(1).getCardTypeName(), sampleList.get(1).getKeyWord()));
            if (sampleList.get(1).getCanTrial() == 1) {
                textcantrial2.setText("支持小罐漆试用");
            } else {
                textcantrial2.setVisibility(View.GONE);
            }
            textdelta2.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(1).getDeltaE(), sampleList.get(1).getDeltaCMC()));
            LAB lab2EE = sampleList.get(1).getLab();
            LAB labEE2 = ClassFun.getInstance().LightCompensate(lab2EE, true);
            int color2 = ColorSpaceHelper.getInstance().Lab2Color(labEE2);
            line2.setVisibility(View.VISIBLE);
            line2.setBackgroundColor(color2);
            line2.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {//点击打开详情
                    // The index is fixed at binding time, so this opens whichever card is at
                    // position 1 when clicked.
                    viewColorCardDetail(sampleList.get(1));
                }
            });

            // The footer takes the second band's colour, and the third band may override it again.
            linefooter.setBackgroundColor(color2);
            textname2.setTextColor(Util.getTextColorForBackground(color2));
            textbrand2.setTextColor(Util.getTextColorForBackground(color2));
            textcardtype2.setTextColor(Util.getTextColorForBackground(color2));
            textcantrial2.setTextColor(Util.getTextColorForBackground(color2));
            textdelta2.setTextColor(Util.getTextColorForBackground(color2));
        } else {
            line2.setVisibility(View.GONE);
        }

        // The third band and its separator line12 appear only when there are at least three
        // results.
        if (sampleList.size() > 2) {
            getView().findViewById(R.id.line12).setVisibility(View.VISIBLE);
            textname3.setText(sampleList.get(2).getName());
            textbrand3.setText(sampleList.get(2).getBrandName());
            textcardtype3.setText(String.format("%s  %s", sampleList.get(2).getCardTypeName(), sampleList.get(2).getKeyWord()));
            if (sampleList.get(2).getCanTrial() == 1) {
                textcantrial3.setText("支持小罐漆试用");
            } else {
                textcantrial3.setVisibility(View.GONE);
            }
            textdelta3.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(2).getDeltaE(), sampleList.get(2).getDeltaCMC()));
            LAB lab2EE = sampleList.get(2).getLab();
            LAB labEE2 = ClassFun.getInstance().LightCompensate(lab2EE, true);
            int color2 = ColorSpaceHelper.getInstance().Lab2Color(labEE2);
            line3.setVisibility(View.VISIBLE);
            line3.setBackgroundColor(color2);
            line3.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {//点击打开详情
                    viewColorCardDetail(sampleList.get(2));
                }
            });

            linefooter.setBackgroundColor(color2);
            textname3.setTextColor(Util.getTextColorForBackground(color2));
            textbrand3.setTextColor(Util.getTextColorForBackground(color2));
            textcardtype3.setTextColor(Util.getTextColorForBackground(color2));
            textcantrial3.setTextColor(Util.getTextColorForBackground(color2));
            textdelta3.setTextColor(Util.getTextColorForBackground(color2));
        } else {
            line3.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the selected card to the host so it can open the detail screen.
     */
    private void viewColorCardDetail(ColorCard ColorCard) {
        getMainActivity().openColorDetail(ColorCard);
    }

    /**
     * Registered while the fields are initialised, which AndroidX requires to happen before the
     * fragment is started. Only RESULT_OK with data reloads the results; if the cardTypeList extra
     * is missing, the earlier selection is kept but the query still runs again.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // 处理返回结果
            if (result.getResultCode() == Activity.RESULT_OK) {
                // 获取传递的参数
                Intent dataIntent = result.getData();
                if (dataIntent != null) {
                    Bundle bundle = dataIntent.getExtras();
                    if (bundle != null) {
                        if (bundle.getString("cardTypeList") != null)
                            localCardTypeList = JSON.parseArray(bundle.getString("cardTypeList"), JSONObject.class);
                    }
                    loadData();
                }
            }
        }
    });

    /**
     * Names the navigation callbacks this fragment asks of its host: closing the modal, opening a
     * card's detail and opening the scan colour screen.
     */
    public interface MeasureFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean animated);

        void openColorDetail(ColorCard ColorCard);

        void openScanColorFragment(ColorCard ColorCard);

    }
}
