/*
 * Lets the user choose color card sets and download their data into the local SQLite store. On
 * create it reads the local card types, then reuses the server card list cached in StaticVariable
 * or fetches it with loadData. bindDataView merges the two into cardTypeList, grouped under brand
 * headers in the list, where tapping a row toggles its isChecked flag. The update button runs
 * syncColorCard, which confirms with the user; download then fetches the checked cards one after
 * another, with dowloadCount as the shared cursor. downloadFinished records the new card types and
 * rebuilds the list.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CardTypeAdapter;
import com.smart.android.smartcolor.adapters.Category;
import com.smart.android.smartcolor.adapters.CategoryAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.BadgeUtils;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class UpdateColorCardActivity extends BaseActivity {

    private ListView listView;
    /**
     * Card types already stored locally; isDownloaded compares against them by number and version,
     * and downloadFinished reloads them.
     */
    private List<JSONObject> localCardTypeList;
    private KProgressHUD hud;
    /**
     * Server card list as received, possibly including stopped cards; cached in StaticVariable so
     * reopening the screen skips the request.
     */
    private List<JSONObject> serverCardTypeList;
    /**
     * Display rows built from serverCardTypeList minus stopped cards; syncColorCard reads their
     * isChecked flags.
     */
    private List<JSONObject> cardTypeList;
    /**
     * Index into the list passed to download of the card being fetched; reset to 0 before each
     * sync and on failure.
     */
    private int dowloadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatecolorcard);
        this.setTitle("同步色卡");
        showBackwardView("返回", true);
        showShareView("更新", true);

        // Clears the launcher badge count, only on devices whose brand is huawei or honor.
        if(android.os.Build.BRAND.toLowerCase().equals("huawei") || android.os.Build.BRAND.toLowerCase().equals("honor")){
            BadgeUtils.setCount(0,UpdateColorCardActivity.this);
        }
        initView();

        this.serverCardTypeList = StaticVariable.getServerCardTypeList();

        // The server is queried only when nothing is cached yet; otherwise the cached list is
        // bound straight away.
        if (this.serverCardTypeList == null || this.serverCardTypeList.size() == 0) {
            loadData();
        }
        else {
            bindDataView();
        }
        // Keeps the screen on for as long as this activity's window is shown, which covers the
        // long download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onBackward() {
        // Always reports RESULT_OK on back, whether or not anything was downloaded.
        setResult(RESULT_OK);
        super.onBackward();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initView() {

        this.listView = (ListView) this.findViewById(R.id.listview);

        // Must be read before bindDataView runs, because isDownloaded relies on it; onCreate calls
        // initView first.
        this.localCardTypeList = SqlLiteHelper.getInstance(this).getCardTypeList();

        this.findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                syncColorCard();
            }
        });
    }

    private void loadData() {

        String message = "正在更新色卡...";
        this.hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(this.getColor(R.color.gray3))
                .setDetailsLabel(message);
        this.hud.show();

        PagerFilter filter = new PagerFilter() {
            {
                // Server-side filter passed through as is, with a single page of at most 200
                // records sorted by OrderBy.
                setStrWhere("OrgNum=#01# and StopFlag=0");

                setSortField("OrderBy");

                setSortDirection(0);
                setPageSize(200);
                setPageIndex(1);
            }
        };

        ApiUtils.getInstance().request("Gy_CardType", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                hud.dismiss();

                JSONObject obj = JSONObject.parseObject(res.Data);
                // res.Data is JSON text whose recordList array holds one object per card type.
                serverCardTypeList =  obj.getJSONArray("recordList").toJavaList(JSONObject.class);

                // Nothing is cached on an empty result, so the next visit queries again.
                if (serverCardTypeList == null || serverCardTypeList.size() == 0) {
                    ToastUtility.showShort("没有可供下载的色卡！");
                    return;
                }

                StaticVariable.setServerCardTypeList(serverCardTypeList);

                bindDataView();

            }

            @Override
            public void failure(ApiResult res) {
                // On failure the list stays unbound, so cardTypeList stays null and syncColorCard
                // shows its error toast.
                hud.dismiss();
                ToastUtility.showShort(res.Errmsg);
            }
        });

    }

    private void bindDataView() {
        // Builds each brand header from brandName and brandLogo. The logo is read from assets at
        // brand/<logo>.png, and the launcher icon is used when the logo is empty or the file
        // cannot be opened or decoded.
        CategoryAdapter mCategoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject itemObj, int position,
                                        View oldView, ViewGroup parent) {

                Bitmap bm = null;
                if (oldView == null) {
                    oldView = getLayoutInflater().inflate(
                            R.layout.layout_brand_title, null);
                }
                TextView textTitle = (TextView) oldView.findViewById(R.id.texttitle);
                textTitle.setText(itemObj.getString("brandName"));
                String logo = itemObj.getString("brandLogo");
                ImageView imagelogo = (ImageView) oldView.findViewById(R.id.imagelogo);

                if (Utility.isObjectNull(logo)) {
                    imagelogo.setImageResource(R.mipmap.ic_launcher);
                }
                else  {

                    try {

                        String filePath = String.format("brand/%s.png", logo);

                        InputStream is = getAssets().open(filePath);
                        bm = BitmapFactoryInstrumentation.decodeStream(is);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (bm == null) {
                        imagelogo.setImageResource(R.mipmap.ic_launcher);
                    }
                    else {
                        imagelogo.setImageBitmap(bm);
                    }
                }

                return oldView;
            }
        };

        // Fastjson JSONObject compares by contents, so cards sharing brandName, brandNum and
        // brandLogo collapse into one header, kept in first-seen order; e.g. three cards of one
        // brand give one section.
        final LinkedHashSet<JSONObject> brandTypeList = new LinkedHashSet<>();
        this.cardTypeList = new ArrayList<>();

        for (Map card : this.serverCardTypeList) {

            // A stopped card has its local color data and card type deleted and is left out of the
            // list.
            if (Utility.myConvertBool(card.get("stopFlag"))) { // 停用的卡片
                SqlLiteHelper.getInstance(this).deleteAllColorCardData(Utility.myConvertToString(card.get("number")));
                SqlLiteHelper.getInstance(this).deleteCardType(Utility.myConvertToString(card.get("number")));
                continue;
            }

            JSONObject obj = new JSONObject();
            obj.put("number", card.get("number"));
            obj.put("logo", card.get("logo"));
            obj.put("name", card.get("name"));
            obj.put("brandNum", card.get("brandNum"));
            obj.put("brandName", card.get("brandName"));
            obj.put("brandLogo", card.get("brandLogo"));
            obj.put("count", card.get("cardCount"));
            obj.put("orderby", card.get("orderBy"));

            // Status code: 0 means not downloaded, 1 means current and 2 means the server has a
            // newer version; only code 2 starts out checked.
            int isDownloaded = this.isDownloaded(card.get("number"), card.get("version"));
            obj.put("isDownload", isDownloaded);
            obj.put("isChecked", isDownloaded == 2);
            obj.put("version", card.get("version"));

            this.cardTypeList.add(obj);

            JSONObject brandObj = new JSONObject();
            brandObj.put("brandName", card.get("brandName"));
            brandObj.put("brandNum", card.get("brandNum"));
            brandObj.put("brandLogo", card.get("brandLogo"));
            brandTypeList.add(brandObj);
        }

        Iterator<JSONObject> it = brandTypeList.iterator();

        while (it.hasNext()) {
            JSONObject brandType = it.next();

            // Each brand section gets the cards whose brandNum matches, in cardTypeList order.
            mCategoryAdapter.addCategory(brandType, new CardTypeAdapter(this, getBrandCardType(brandType.getString("brandNum"))));
        }

        this.listView.setAdapter(mCategoryAdapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Clicks on brand headers do nothing.
                if (parent.getAdapter().getItem(position).getClass()
                        .equals(Category.class)) {
                }
                else {
                    final JSONObject json = (JSONObject) parent.getAdapter().getItem(position);

                    // isDownload holds the int code from isDownloaded, and fastjson converts it to
                    // Boolean here. A downloaded but unchecked card asks for confirmation before
                    // being checked again; every other row just toggles.
                    if (json != null && json.getBoolean("isDownload") && !json.getBoolean("isChecked")) {
                        new MyAlertDialog(UpdateColorCardActivity.this).builder()
                                .setTitle("选择色卡品牌")
                                .setMsg("该品牌色已经完成下载，重新下载会影响更新速度，是否确定要重新下载？")
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        json.put("isChecked", true);
                                        mCategoryAdapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                json.put("isChecked", false);
                                mCategoryAdapter.notifyDataSetChanged();
                            }
                        }).show();
                    }
                    else {

                        json.put("isChecked", !json.getBooleanValue("isChecked"));
                        mCategoryAdapter.notifyDataSetChanged();
                    }
                }
            }
        });


    }

    /**
     * Linear scan of cardTypeList, run once per brand.
     */
    private List<JSONObject> getBrandCardType(String brandNum) {
        List<JSONObject> list = new ArrayList<>();

        for (JSONObject card : this.cardTypeList) {
            if (brandNum.equals(card.getString("brandNum"))) {
                list.add(card);
            }
        }

        return  list;
    }

    /**
     * The local record is found by number. If its version is lower than the server's it returns 2,
     * even when no rows are stored; e.g. local version 3 against server "4" gives 2. Otherwise it
     * returns 0 when SqlLiteHelper counts no rows, else 1. A missing record, or no local list at
     * all, returns 0.
     */
    private int isDownloaded(Object cardNumber, Object version) {

        if (this.localCardTypeList == null || this.localCardTypeList.size() == 0) {
            return 0;
        }

        for (JSONObject item : this.localCardTypeList) {
            if (item.getString("number").equals(cardNumber)) {

                if (item.getIntValue("version") < Utility.myConvertInt(version)) {
                    return 2;
                }

                if (SqlLiteHelper.getInstance(this).getCounts(Utility.myConvertToString(cardNumber)) == 0) {
                    return 0;
                }


                return 1;
            }
        }

        return 0;
    }

    private void syncColorCard() {

        // An empty or null list means bindDataView never ran with server data, e.g. after loadData
        // failed.
        if (this.cardTypeList == null || this.cardTypeList.size() == 0) {
            ToastUtility.showShort("获取色卡信息发生错误，请检查网络是否正常");
            return;
        }

        final List<JSONObject> needDownloadCardType = new ArrayList<>();

        // Collects the checked rows in list order, which sets the download order.
        for (int i = 0; i < this.cardTypeList.size(); i ++) {
            if (this.cardTypeList.get(i).getBoolean("isChecked")) {
                needDownloadCardType.add(this.cardTypeList.get(i));
            }
        }

        if (needDownloadCardType.size() == 0) {
            ToastUtility.showShort("请选择需要下载的色卡品牌");
            return;
        }

        String message = null;
        // More than five sets triggers a warning that includes the count; e.g. 6 selected gives a
        // message naming 6.
        if (needDownloadCardType.size() > 5) {
            message = String.format("您一次性选择下载 %s 套色卡，这有可能由于下载时间过长而导致更新失败。是否确定现在就要更新？", needDownloadCardType.size());
        }
        else {
            message = "更新色卡的整个过程大概需要 3~5 分钟，请耐心等待，是否确定现在就要更新？";
        }

        new MyAlertDialog(this).builder()
                .setTitle("更新色卡")
                .setMsg(message)
                .setPositiveButton("是", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The determinate HUD is only created here; download sets its maximum, its
                        // label and shows it for each card.
                        hud = KProgressHUD.create(UpdateColorCardActivity.this)
                                .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                                .setSize(180, 90);

                        // Resets the cursor so an earlier finished or failed run does not make
                        // download skip cards.
                        dowloadCount = 0;

                        download(needDownloadCardType);
                    }
                }).setNegativeButton("否", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * Each call fetches items[dowloadCount]. The success callback advances the cursor and calls
     * download again, and the call that finds the cursor past the end hands over to
     * downloadFinished.
     */
    private void download(final List<JSONObject> items) {

        if (dowloadCount >= items.size()) {
            downloadFinished(items);
            return;
        }

        final JSONObject card = items.get(dowloadCount);

        // One progress step per 100 records plus one; e.g. count 250 gives a maximum of 3,
        // compared with the pageIndex that updateDatabase reports.
        final int hudMax = card.getIntValue("count") / 100 + 1;

        if (hud != null && !isFinishing() && !isDestroyed()) {
            hud.setMaxProgress(hudMax);
            hud.setDetailsLabel(String.format("正在更新 %s...", card.getString("name")));
            hud.show();
        }

        // The callback is treated as a running report: each success updates progress from
        // pageIndex, and only the report whose totalRecord equals the card's expected count moves
        // on to the next card.
        SqlLiteHelper.getInstance(this).updateDatabase(card.getString("number"), new IMapCallBack() {
            @Override
            public void success(Map map) {

                if (hud.isShowing() && !isFinishing() && !isDestroyed()) {
                    hud.setProgress(Utility.myConvertInt(map.get("pageIndex")));
                }

                int syncCount = card.getIntValue("count");
                int totalRecord = Utility.myConvertInt(map.get("totalRecord"));
                // If totalRecord never equals count, the chain does not advance and
                // downloadFinished is not reached.
                if (syncCount == totalRecord) {

                    if (hud.isShowing() && !isFinishing() && !isDestroyed()) {
                        hud.dismiss();
                    }

                    dowloadCount++;
                    download(items);
                }
            }

            @Override
            public void failure(String message) {
                ToastUtility.showShort(message);

                // Failure stops the chain; downloadFinished is not called, so no card type from
                // this run is recorded locally.
                dowloadCount = 0;

                hud.dismiss();
            }
        });
    }

    /**
     * Saves each downloaded card type, reloads the local list and rebinds, so isDownloaded now
     * reports the new versions.
     */
    private void downloadFinished(List<JSONObject> needDownloadCardType) {

        for (JSONObject item: needDownloadCardType) {
            SqlLiteHelper.getInstance(this).updateCardType(item);
        }

        this.localCardTypeList = SqlLiteHelper.getInstance(this).getCardTypeList();

        bindDataView();

        List<JSONObject> cardTypeFilterList = StaticVariable.getLocalCardTypeList();
        // Marks the color cards as ready whether or not the filter prompt follows.
        StaticVariable.setIsColorCardReady(true);
        // Prompts only when a filter list already exists and its size differs from the local
        // card-type count; an empty filter list gives no prompt.
        if (cardTypeFilterList.size() != 0 && (cardTypeFilterList.size() != localCardTypeList.size())) {
            addCardToFilter();
        }

    }

    private void addCardToFilter() {
        new MyAlertDialog(this).builder()
                .setTitle("更新色卡成功")
                .setMsg("您选择的色卡已经更新完毕。如需色卡生效，还须将相关色卡加入筛选, 是否现在就进行设置？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(UpdateColorCardActivity.this, CardTypeFilterActivity.class);
                        // Passes the whole reloaded local card-type list as a JSON string, with
                        // isSaveFilter set, to the filter screen.
                        intent.putExtra("allCardTypeList", JSON.toJSONString(localCardTypeList));
                        intent.putExtra("isSaveFilter", true);
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
    }


}
