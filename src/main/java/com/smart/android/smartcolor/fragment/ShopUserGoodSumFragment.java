/*
 * Shows one shop user's paint consumption summary. On init it requests the server's
 * GoodsConsumeCal calculation for the user, fills four room totals and a list of colour cards with
 * area and weight, and lets the user tick cards. Tapping a row flips the isChecked flag on the
 * shared JSONObject in colorList; the colouring button gathers the ticked rows, asks the server
 * whether an order already exists, and launches ColouredServiceActivity, warning first if one
 * does. Tapping a swatch or row content resolves the card from the local SQLite cache or the
 * ColorCard API and opens it.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.ColouredServiceActivity;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopUserGoodSumFragment extends BaseFragment {

    /**
     * Set only through setArgs, and init, initView and every callback dereference it, so setArgs
     * must be called before the fragment initializes.
     */
    private JSONObject shopUser;
    /**
     * Room totals from the last successful load; stays null until loadData succeeds, so the right
     * button pressed before then passes null on.
     */
    private JSONObject room;
    private KProgressHUD hud;
    private TextView textroomface;
    private TextView textroomarea;
    private TextView textsamplearea;
    private TextView textroomback;
    private ListView listView;

    /**
     * The same objects are shown by the adapter, changed by row taps (isChecked) and read by
     * checkItemSelected, so selection state lives only in these objects and is replaced on every
     * reload.
     */
    private List<JSONObject> colorList;

    private CommonAdapter<JSONObject> adapter;

    public interface ShopUserGoodSumFragmentDelegate {
        void openShopUserProposalFragment(JSONObject item);

        void closeModalFragment(Fragment fragment, boolean animated);
    }

    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_goodsum;
    }

    @Override
    protected void init() {
        // Uses real_name, falling back to nickname when Utility.isObjectNull reports real_name as
        // null or empty.
        setTitle(Utility.isObjectNull(shopUser.getString("real_name")) ? shopUser.getString("nickname") : shopUser.getString("real_name"));
        enableLeftButton("返回", 0);
        enableRightButton("比价", 0);
        // One HUD is shared by loadData and getColorCard; each shows it before a request and
        // dismisses it in both the success and failure callbacks.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        // initView must run first because bindListView, reached from loadData's callback, writes
        // to the views it looks up.
        loadData();
    }

    @Override
    protected void navRightClicked() {
        getMainActivity().openShopUserProposalFragment(room);
    }

    private void initView() {
        textroomface = (TextView) getView().findViewById(R.id.textroomface);
        textroomarea = (TextView) getView().findViewById(R.id.textroomarea);
        textsamplearea = (TextView) getView().findViewById(R.id.textsamplearea);
        textroomback = (TextView) getView().findViewById(R.id.textroomback);
        listView = (ListView) getView().findViewById(R.id.listView);
        Button button = (Button) getView().findViewById(R.id.btn_colour);
        // A locked scheme or a stopped user hides the button, and bindListView hides each row
        // checkbox on the same test, so nothing can be ordered in that state.
        if (shopUser.getBooleanValue("islock_scheme") || shopUser.getBooleanValue("stopFlag")) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    //点击事件
                    checkItemSelected();
                }
            });
        }
    }

    private void orderColouredService(List<JSONObject> items) {
        // The server reply or dialog click that leads here may arrive after the fragment is
        // detached, when launching would have no valid host.
        if (!isAdded()) return;
        Intent intent = new Intent(context, ColouredServiceActivity.class);
        intent.putExtra("shopUser", shopUser);
        // The ArrayList built in checkItemSelected is Serializable, so the cast holds for that
        // caller.
        intent.putExtra("items", (Serializable) items);
        launcher.launch(intent);
    }

    private void checkCanOrder(IMapCallBack callBack) {
        // Only the count of existing orders for this user matters, so one record sorted by ID is
        // enough to get the total.
        String strWhere = "shopuser_id=" + shopUser.getIntValue("id");
        PagerFilter o = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_ColouredOrder", o, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject object = JSONObject.parseObject(result.Data);
                // An existing order reports failure with a null message, which checkItemSelected
                // turns into the overwrite confirmation; a request error passes Errmsg instead,
                // shown as a toast.
                if (object.getIntValue("total") > 0) {
                    callBack.failure(null);
                } else {
                    callBack.success(null);
                }
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }

    private void checkItemSelected() {
        List<JSONObject> items = new ArrayList<JSONObject>();
        // Returns silently when data never loaded, since the button exists before loadData
        // answers.
        if (this.colorList == null) return;
        for (JSONObject object : this.colorList) {
            if (object.getBooleanValue("isChecked")) {
                items.add(object);
            }
        }
        // Example: three rows with only the second ticked give items of size one and the order
        // check runs; with none ticked the user is prompted and no request is sent.
        if (items.size() == 0) {
            ToastUtility.showShort("请选择需要调色的色卡");
            return;
        }
        checkCanOrder(new IMapCallBack() {
            @Override
            public void success(Map map) {
                orderColouredService(items);
            }

            @Override
            public void failure(String message) {
                // A non-empty message means the request failed; a null message means an order
                // already exists and the user may still choose to continue.
                if (!Utility.isObjectNull(message)) {
                    ToastUtility.showShort(message);
                } else {
                    new MyAlertDialog(context).builder()
                            .setTitle("订购服务")
                            .setMsg("该业主已经申请过调色服务，本次申请有可能被拒绝，并且原有的调色订单将被覆盖，是否继续生成调色申请单")
                            .setPositiveButton("确定", v -> orderColouredService(items))
                            .setNegativeButton("取消", v -> {
                            }).show();
                }
            }
        });
    }

    /**
     * Created as a field initializer so it is registered before the fragment starts, as the
     * Activity Result API requires; only RESULT_OK shows the success toast, a cancel is silent.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Handle the Intent
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ToastUtility.showShort("申请调色成功, 为了提升色彩体验，我司实施免费调色服务");
                }
            });

    private void loadData() {
        hud.show();
        JSONObject o = new JSONObject() {{
            put("shopuser_id", shopUser.getIntValue("id"));
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,
                "Shop_user",
                "GoodsConsumeCal",
                o,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject object = JSONObject.parseObject(result.Data);
                        // colorList and room are both replaced before bindListView runs, since it
                        // reads both.
                        colorList = object.getJSONArray("colorList").toJavaList(JSONObject.class);
                        room = object.getJSONObject("room");
                        bindListView();
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        // On failure colorList stays null, so the colouring button does nothing
                        // and the summary texts keep their layout values.
                        ToastUtility.showLong("查询方案信息发生错误!");
                    }
                });
    }

    private void bindListView() {
        // Areas go through getIntValue and print as whole numbers, so 12.7 shows as 12; paint
        // weights keep one decimal, so 3.25 shows as 3.3.
        textroomarea.setText(String.format("总使用面积：%d m²", room.getIntValue("roomArea")));
        textsamplearea.setText(String.format("总涂刷面积：%d m²", room.getIntValue("roomSampleArea")));
        textroomface.setText(String.format("面漆用量(2遍)：%.1f KG", room.getDoubleValue("roomFace")));
        textroomback.setText(String.format("底漆用量(1遍)：%.1f KG", room.getDoubleValue("roomBack")));

        // A fresh adapter is built on each load over the colorList objects themselves, so later
        // flag changes show after notifyDataSetChanged.
        adapter = new CommonAdapter<JSONObject>(
                context,
                R.layout.layout_goodsconsumelist_item
        ) {
            @Override
            public void convert(ViewHolder holder, final JSONObject item, int position) {
                holder.setText(R.id.textnum, Utility.myConvertToString(item.get("sampleName")));
                // Row area is rounded to whole square metres, so 15.6 shows as 16 m².
                holder.setText(R.id.textarea, String.format("%.0f m²", item.getDoubleValue("area")));
                holder.setText(R.id.textweight, String.format("%.1f KG", item.getDoubleValue("weight")));
                holder.getView(R.id.linecolor).setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(item.getString("hexString")));
                CheckBox view = (CheckBox) holder.getView(R.id.isChecked);
                // The checkbox only mirrors isChecked; the list's item click listener does the
                // toggling. When locked it is hidden and its checked state is left as it was.
                if (shopUser.getBooleanValue("islock_scheme") || shopUser.getBooleanValue("stopFlag")) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setChecked(item.getBooleanValue("isChecked"));
                }
                // Swatch and content areas have their own click listeners, so taps there open the
                // card instead of reaching the item click listener that toggles selection.
                holder.getView(R.id.linecolor).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        //点击事件
                        viewColorCard(item);
                    }
                });
                holder.getView(R.id.linecontent).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        //点击事件
                        viewColorCard(item);
                    }
                });
            }
        }.setData(colorList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // Flips the flag on the shared object, then notifyDataSetChanged re-runs convert so
            // the checkbox shows the new value.
            item.put("isChecked", !item.getBooleanValue("isChecked"));
            adapter.notifyDataSetChanged();
        });
    }

    private void viewColorCard(JSONObject item) {
        getColorCard(item, new IColorCardpCallBack() {
            @Override
            public void success(ColorCard colorCard) {
                if (colorCard != null) {
                    // A card with stopFlag 1 is opened read-only in the scan view; any other value
                    // opens the full detail.
                    if (colorCard.getStopFlag() == 1) {
                        ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                        getMainActivity().openScanColorFragment(colorCard);
                    } else {
                        getMainActivity().openColorDetail(colorCard);
                    }
                } else {
                    // A null card here comes only from a failed lookup reported through success.
                    ToastUtility.showShort("该色卡可能已被删除！");
                }
            }

            @Override
            public void failure(String message) {
                ToastUtility.showShort(message);
            }
        });
    }

    private void getColorCard(final Map item, IColorCardpCallBack callBack) {
        ColorCard colorCard = null;
        // The local SQLite cache is tried first by sampleName; an empty name skips it and goes
        // straight to the server.
        if (!Utility.isObjectNull(item.get("sampleName")))
            colorCard = SqlLiteHelper.getInstance(context).getColorCard(Utility.myConvertToString(item.get("sampleName")));
        if (colorCard == null) {
            PagerFilter pagerFilter = new PagerFilter() {
                {
                    // Server query by card name wrapped in # characters, asking for a single
                    // record.
                    setStrWhere("Name=#" + item.get("sampleName") + "#");
                    setPageSize(1);
                    setPageIndex(1);
                }
            };
            hud.show();
            ApiUtils.getInstance().request("App_ColorCard", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    hud.dismiss();
                    JSONObject object = JSONObject.parseObject(result.Data);
                    List<ColorCard> colorCards = object.getJSONArray("recordList").toJavaList(ColorCard.class);
                    // An empty result list is reported as failure with the server's Errmsg
                    // appended.
                    if (colorCards != null && colorCards.size() > 0) {
                        callBack.success(colorCards.get(0));
                    } else {
                        callBack.failure("查询色卡失败！" + result.Errmsg);
                    }
                }

                @Override
                public void failure(ApiResult result) {
                    hud.dismiss();
                    callBack.failure("查询色卡失败！" + result.Errmsg);
                }
            });
        } else {
            // A cache hit answers at once on the calling thread, without showing the HUD.
            callBack.success(colorCard);
        }
    }

    /**
     * Delivers either the resolved card or a message for the user to getColorCard's caller.
     */
    interface IColorCardpCallBack {
        void success(ColorCard colorCard);

        void failure(String message);
    }
}
