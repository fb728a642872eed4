/*
 * Shows the server's catalogue of color-card types grouped by brand, lets the user tick card
 * types, and downloads the ticked ones one after another into the local SQLite store. init takes
 * serverCardTypeList from a shared static cache or fetches it with loadData. bindDataView then
 * builds cardTypeList, marking each entry with a download state (0, 1 or 2) taken from
 * localCardTypeList, and decides whether the select-all and sync controls appear. The sync button
 * leads through syncColorCard into a download chain indexed by dowloadCount, and downloadFinished
 * re-reads local data and rebinds the list. The isChecked flags and isSelAll are shared by item
 * taps, choiceCards and syncColorCard.
 */
package com.smart.android.smartcolor.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.CardTypeFilterActivity;
import com.smart.android.smartcolor.adapters.CardTypeAdapter;
import com.smart.android.smartcolor.adapters.Category;
import com.smart.android.smartcolor.adapters.CategoryAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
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
import java.util.Objects;

public class ColorCardListFragment extends BaseFragment {

    /**
     * Progress overlay: starts as an indeterminate spinner and is replaced by a pie-style
     * determinate one when a download run is confirmed, so later show, setProgress and dismiss
     * calls act on whichever is current.
     */
    private KProgressHUD hud;
    private ListView listView;
    /**
     * Raw card-type records from the server, also kept in StaticVariable so that reopening the
     * fragment skips the network request.
     */
    private List<JSONObject> serverCardTypeList;
    /**
     * One entry per server record that is not stopped; the same objects are handed to the
     * per-brand CardTypeAdapter, so changing isChecked here changes what the list shows.
     */
    private List<JSONObject> cardTypeList;
    private Button btn_beginsync;
    private TextView texttitle;
    private boolean isSelAll;
    private CategoryAdapter mCategoryAdapter;
    /**
     * Card types saved locally; read in initView and read again after a download so download
     * states reflect the new data.
     */
    private List<JSONObject> localCardTypeList;
    /**
     * Position in the list being downloaded; set to 0 before each run and again on failure.
     */
    private int dowloadCount = 0;

    @Override
    protected int layoutId() {
        return R.layout.fragment_colorcardlist;
    }

    @Override
    protected void init() {
        setTitle("色卡集");
        this.enableLeftButton("返回", 0);

        // The app badge count is reset only on devices whose brand matches one of these two names,
        // ignoring case.
        if (android.os.Build.BRAND.equalsIgnoreCase("huawei") || android.os.Build.BRAND.equalsIgnoreCase("honor")) {
            BadgeUtils.setCount(0, this.context);
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在更新色卡...");

        initView();

        // The cached list is reused; the server is asked only when the cache is null or empty.
        serverCardTypeList = StaticVariable.getServerCardTypeList();
        if (serverCardTypeList == null || serverCardTypeList.size() == 0) {
            loadData();
        } else {
            bindDataView();
        }
    }


    @Override
    protected void navRightClicked() {
        choiceCards();
    }

    private void initView() {

        this.listView = (ListView) this.getView().findViewById(R.id.listview);
        // Must be loaded before bindDataView, because isDownloaded and checkUpdateStatus compare
        // server records against this list.
        this.localCardTypeList = SqlLiteHelper.getInstance(context).getCardTypeList();
        this.texttitle = (TextView) this.getView().findViewById(R.id.texttitle);
        // 开始下载
        this.btn_beginsync = (Button) this.getView().findViewById(R.id.btn_beginsync);
        this.btn_beginsync.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                syncColorCard();
            }
        });
    }

    private void loadData() {

        hud.show();

        // Asks for a single page of up to 200 records with StopFlag=0, sorted by OrderBy; anything
        // beyond that first page is not requested.
        PagerFilter pagerFilter = new PagerFilter() {{
            setStrWhere("OrgNum=#01# and StopFlag=0");
            setSortField("OrderBy");
            setSortDirection(0);
            setPageSize(200);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("Gy_CardType", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                // The overlay is dismissed on both success and failure, before the result is
                // handled.
                hud.dismiss();
                JSONObject result = JSONObject.parseObject(data.Data);
                List<JSONObject> result_list = result.getJSONArray("recordList").toJavaList(JSONObject.class);
                serverCardTypeList = result_list;
                // An empty result only shows a toast: the cache is left as it was and the list is
                // not bound.
                if (serverCardTypeList == null || serverCardTypeList.size() == 0) {
                    ToastUtility.showShort("没有可供下载的色卡！");
                } else {
                    StaticVariable.setServerCardTypeList(serverCardTypeList);
                    bindDataView();
                }
            }

            @Override
            public void failure(ApiResult obj) {
                hud.dismiss();
                ToastUtility.showShort(obj.Errmsg);
            }
        });
    }

    private void bindDataView() {
        hud.show();
        // Brand header rows show the brand name and a logo read from the assets path
        // brand/<brandLogo>.png, falling back to the launcher icon.
        this.mCategoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject category, int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = ColorCardListFragment.this.getLayoutInflater().inflate(R.layout.layout_brand_title, null);
                }

                ((TextView) convertView.findViewById(R.id.texttitle)).setText(category.getString("brandName"));
                String logo = category.getString("brandLogo");
                ImageView imagelogo = (ImageView) convertView.findViewById(R.id.imagelogo);
                if (Utility.isObjectNull(logo)) {
                    imagelogo.setImageResource(R.mipmap.ic_launcher);
                } else {
                    Bitmap bitmap = null;
                    try {
                        // For example, a brandLogo of "abc" opens brand/abc.png.
                        String assetsLogo = String.format("brand/%s.png", logo);
                        InputStream is = ColorCardListFragment.this.context.getAssets().open(assetsLogo);
                        bitmap = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // bitmap stays null both when the asset cannot be opened and when it cannot be
                    // decoded, so both cases fall back to the launcher icon.
                    if(bitmap == null) {
                        imagelogo.setImageResource(R.mipmap.ic_launcher);
                    }
                    else {
                        imagelogo.setImageBitmap(bitmap);
                    }
                }

                return convertView;
            }
        };

        LinkedHashSet<JSONObject> brandNameSet = new LinkedHashSet<JSONObject>();
        cardTypeList = new ArrayList<JSONObject>();
        for (Iterator item = serverCardTypeList.iterator(); item.hasNext(); ) {
            Map<String, Object> record = (Map<String, Object>) item.next();

            // A stopped record has its color data and its card-type row deleted from the local
            // database and is left out of the list.
            if (Utility.myConvertBool(record.get("stopFlag"))) {
                SqlLiteHelper.getInstance(context).deleteAllColorCardData(Utility.myConvertToString(record.get("number")));
                SqlLiteHelper.getInstance(context).deleteCardType(Utility.myConvertToString(record.get("number")));
                continue;
            }

            JSONObject cardType = new JSONObject();
            cardType.put("number", record.get("number"));
            cardType.put("logo", record.get("logo"));
            cardType.put("name", record.get("name"));
            cardType.put("brandNum", record.get("brandNum"));
            cardType.put("brandName", record.get("brandName"));
            cardType.put("brandLogo", record.get("brandLogo"));
            cardType.put("count", record.get("cardCount"));
            cardType.put("orderby", record.get("orderBy"));
            // Download state comes from comparing the local entry with the server version; see
            // isDownloaded.
            cardType.put("isDownload", isDownloaded(record.get("number"), record.get("version")));
            cardType.put("isChecked", false);
            cardType.put("version", record.get("version"));
            this.cardTypeList.add(cardType);

            JSONObject brand = new JSONObject();
            brand.put("brandName", record.get("brandName"));
            brand.put("brandNum", record.get("brandNum"));
            brand.put("brandLogo", record.get("brandLogo"));

            // JSONObject equality compares map contents, so records with the same brand name,
            // number and logo collapse into one category, kept in first-seen order.
            brandNameSet.add(brand);
        }

        for (JSONObject brand : brandNameSet) {

            // Each brand gets its own adapter holding the card types whose brandNum matches.
            mCategoryAdapter.addCategory(
                    brand
                    , new CardTypeAdapter(context, this.getBrandCardType(brand.getString("brandNum")))
            );
        }
        this.listView.setAdapter(mCategoryAdapter);
        this.listView.setOnItemClickListener((parent, v, position, id) -> {

            Object obj = parent.getAdapter().getItem(position);
            // Taps on brand header rows are ignored.
            if (obj.getClass().equals(Category.class)) {
                return;
            }

            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            if (item == null) {
                return;
            }
            // Only a downloaded (state 1), unchecked card opens its detail; states 0 and 2 toggle
            // their tick, and tapping a ticked downloaded card clears the tick.
            if (item.getIntValue("isDownload") == 1 && !item.getBooleanValue("isChecked")) {
                viewColorCard(item);
            } else {
                item.put("isChecked", !item.getBooleanValue("isChecked"));
                mCategoryAdapter.notifyDataSetChanged();
            }
        });
        // The sync controls appear when any local card is out of date, otherwise only when the
        // local and server list sizes differ, for example 3 local against 5 server records.
        boolean hasUpdate = checkUpdateStatus(localCardTypeList, serverCardTypeList);
        this.isSelAll = false;
        if (hasUpdate) {
            this.displayChoice(true);
        } else {
            this.displayChoice(localCardTypeList.size() != serverCardTypeList.size());
        }
        hud.dismiss();
    }

    /**
     * Returns true as soon as one local entry matches a server entry by number and the server
     * version is higher (local 2, server 3 gives true); it returns false when either list is null
     * or empty.
     */
    private boolean checkUpdateStatus(List<JSONObject> localList, List<JSONObject> serverList) {
        boolean flag = false;
        if (localList == null || localList.size() == 0 || serverList == null || serverList.size() == 0) {

        } else {
            for (JSONObject local : localList) {
                if (flag) {
                    break;
                }

                for (JSONObject server : serverList) {
                    // requireNonNull throws if a local entry has no number.
                    if (Objects.requireNonNull(local.get("number")).equals(server.get("number"))) {
                        if (server.getIntValue("version") > local.getIntValue("version")) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }

        return flag;
    }

    private void displayChoice(boolean isChoice) {
        if (isChoice) {
            this.enableRightButton("全选", 0);
            this.btn_beginsync.setVisibility(View.VISIBLE);
            this.texttitle.setVisibility(View.VISIBLE);
        } else {
            this.enableRightButton("", 0);
            this.btn_beginsync.setVisibility(View.GONE);
            this.texttitle.setVisibility(View.GONE);
        }
    }

    private void viewColorCard(JSONObject item) {
        // Falls back to 7 columns when no server record matches; if several records match, the
        // last one wins.
        int columns = 7;
        if (serverCardTypeList != null) {
            for (JSONObject server : serverCardTypeList) {
                if (item.getString("number").equals(server.getString("number"))) {
                    columns = server.getInteger("columns");
                }
            }
        }

        // Opens the detail screen through the main activity, passing the name, number and column
        // count.
        this.getMainActivity().openColorCardDetail(item.getString("name"),item.getString("number"),columns);
    }

    private List<JSONObject> getBrandCardType(String brandNum) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // Linear filter over cardTypeList; entries keep their cardTypeList order.
        for (JSONObject item : this.cardTypeList) {
            if (brandNum.equals(item.getString("brandNum"))) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 判断是否下载过
     * 0-未下载, 1-已下载, 2-需要更新
     *
     * @param cardType      色卡编号
     * @param serverVersion 服务器上的版本
     */
    private int isDownloaded(Object cardType, Object serverVersion) {
        // The first local entry with the same number decides: a lower local version gives 2,
        // otherwise 1 if the local store holds rows for that card and 0 if it holds none; no
        // match, or no local list at all, gives 0. Example: local version 1 and server version "2"
        // give 2.
        int flag = 0;
        if (this.localCardTypeList == null || this.localCardTypeList.size() == 0) {
        } else {
            for (JSONObject local : this.localCardTypeList) {
                if (local.getString("number").equals(cardType)) {
                    if (local.getIntValue("version") < Utility.myConvertInt(serverVersion)) {
                        flag = 2;
                        break;
                    } else {
                        // 检查是否有色卡数据
                        if (SqlLiteHelper.getInstance(context).getCounts(Utility.myConvertToString(cardType)) == 0) {
                            flag = 0;
                        } else {
                            flag = 1;
                        }
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 同步色卡
     */
    private void syncColorCard() {
        // An empty cardTypeList here means the server list was never bound.
        if (this.cardTypeList == null || this.cardTypeList.size() == 0) {
            ToastUtility.showShort("获取色卡信息发生错误，请检查网络是否正常");
            return;
        }

        // Ticked entries are collected in cardTypeList order, which is also the order they will be
        // downloaded in.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < this.cardTypeList.size(); i++) {
            if (this.cardTypeList.get(i).getBooleanValue("isChecked")) {
                list.add((JSONObject) this.cardTypeList.get(i));
            }
        }
        if (list.size() == 0) {
            ToastUtility.showShort("请选择需要下载的色卡品牌");
            return;
        }
        ((AppCompatActivity) this.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String msg = "";
        // More than 5 selected sets gets a warning that includes the count; otherwise a fixed
        // time-estimate message is shown.
        if (list.size() > 5) {
            msg = String.format("您一次性选择下载 %s 套色卡，这有可能由于下载时间过长而导致更新失败。是否确定现在就要更新？", list.size());
        } else {
            msg = "更新色卡的整个过程大概需要 3~5 分钟，请耐心等待，是否确定现在就要更新？";
        }
        new MyAlertDialog(this.context)
                .builder()
                .setTitle("更新色卡")
                .setMsg(msg)
                .setPositiveButton("是", v -> {
                    hud = KProgressHUD.create(context)
                            .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                            .setSize(180, 90);

                    // The chain always starts from the first selected card.
                    dowloadCount = 0;

                    download(list);
                })
                .setNegativeButton("否", v -> {
                }).show();
    }

    /**
     * Downloads the card at dowloadCount and recurses from the success callback to the next card;
     * once the index passes the end, downloadFinished runs.
     */
    private void download(List<JSONObject> cardTypeList) {
        AppCompatActivity activity = (AppCompatActivity) context;
        if (dowloadCount >= cardTypeList.size()) {
            downloadFinished(cardTypeList);
            // The finishing and destroyed checks keep the overlay from being shown or dismissed on
            // an activity that is going away.
            if (hud != null && hud.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                hud.dismiss();
            }
            return;
        }

        JSONObject card = cardTypeList.get(dowloadCount);
        // Progress maximum assumes pages of 100 records: a count of 250 gives 3, and 200 also
        // gives 3.
        int pageCount = (card.getIntValue("count") / 100) + 1;
        if (hud != null && !activity.isFinishing() && !activity.isDestroyed()) {
            hud.setMaxProgress(pageCount);
            hud.setDetailsLabel(String.format("%s...", card.getString("name")));
            hud.show();
        }

        // success can be reported more than once for one card; each call moves the progress to its
        // pageIndex.
        SqlLiteHelper.getInstance(context).updateDatabase(card.getString("number"), new IMapCallBack() {
            @Override
            public void success(Map data) {

                if (hud != null && hud.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    hud.setProgress(Utility.myConvertInt(data.get("pageIndex")));
                }

                // The chain only moves on when the reported totalRecord equals the card's expected
                // count.
                if (card.getIntValue("count") == Utility.myConvertInt(data.get("totalRecord"))) {
                    if (hud != null && hud.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        hud.dismiss();
                    }
                    dowloadCount++;
                    download(cardTypeList);
                }
            }

            @Override
            public void failure(String errmsg) {
                ToastUtility.showShort(errmsg);
                // On failure the index goes back to 0, the remaining cards are not attempted, and
                // a new run starts from the first card.
                dowloadCount = 0;
                if (hud != null && hud.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    hud.dismiss();
                }
            }
        });
    }

    /**
     * 下载完成后更新本地数据
     *
     * @param cardTypeList 下载的色卡品牌
     */
    private void downloadFinished(List<JSONObject> cardTypeList) {
        // Writes a card-type row for each downloaded card before the local list is re-read, so
        // isDownloaded sees the new versions.
        for (JSONObject item : cardTypeList) {
            SqlLiteHelper.getInstance(context).updateCardType(item);
        }

        this.localCardTypeList = SqlLiteHelper.getInstance(context).getCardTypeList();
        // Rebuilding creates a fresh cardTypeList, so every tick is cleared.
        this.bindDataView();

        List<JSONObject> list = StaticVariable.getLocalCardTypeList();
        StaticVariable.setIsColorCardReady(true);
        isSelAll = false;
        // Replaces the choice made inside bindDataView: now only a size mismatch between the local
        // and server lists shows the controls.
        this.displayChoice(this.localCardTypeList.size() != serverCardTypeList.size());

        // The filter prompt appears only when the shared local list is non-empty and its size
        // differs from the newly read local list.
        if (list.size() == 0 || list.size() == this.localCardTypeList.size()) {

        } else {
            addCardToFilter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a still-visible overlay so it does not outlive the fragment.
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    /**
     * @Des 添加更新过的色卡到品牌过滤界面 (弹出dialog);
     */
    private void addCardToFilter() {
        new MyAlertDialog(context)
                .builder()
                .setTitle("更新色卡成功")
                .setMsg("您选择的色卡已经更新完毕。如需色卡生效，还须将相关色卡加入筛选, 是否现在就进行设置？")
                .setPositiveButton("确定", view -> {
                    // The dialog can outlive the fragment's attachment, and startActivity needs an
                    // attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    Intent intent = new Intent(context, CardTypeFilterActivity.class);
                    // The filter screen receives the whole local card-type list serialized as a
                    // JSON string.
                    intent.putExtra("allCardTypeList", JSON.toJSONString(localCardTypeList));
                    intent.putExtra("isSaveFilter", true);
                    startActivity(intent);
                })
                .setNegativeButton("取消", v -> {
                }).show();
    }

    /**
     * @Des 全选或全消色卡
     */
    private void choiceCards() {

        if (this.cardTypeList == null || this.cardTypeList.size() == 0) {
            ToastUtility.showShort("获取色卡信息发生错误，请检查网络是否正常");
            return;
        }

        for (int i = 0; i < this.cardTypeList.size(); i++) {
            JSONObject item = this.cardTypeList.get(i);
            // Select mode ticks every unticked entry whose state is not 1 (states 0 and 2); clear
            // mode unticks every entry.
            if (!isSelAll) {
                if (item.getBooleanValue("isChecked") == false && item.getIntValue("isDownload") != 1) {
                    item.put("isChecked", true);
                }
            } else {
                item.put("isChecked", false);
            }
        }

        // The button label names the next action: after selecting it reads clear-all, after
        // clearing it reads select-all.
        if (isSelAll) {
            this.enableRightButton("全选", 0);
        } else {
            this.enableRightButton("全消", 0);
        }

        isSelAll = !isSelAll;
        mCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Callback contract for opening a card's detail screen, with the same name, number and column
     * arguments that viewColorCard passes.
     */
    public interface ColorCardListFragmentDelegate {
        void openColorCardDetail(String name, String number, int columns);
    }
}
