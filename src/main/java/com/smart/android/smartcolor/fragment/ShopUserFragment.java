/*
 * Lists the shop users whose promoter is the current user, fetched in pages of 50 from the
 * "Shop_user"/"ListExtend" API. The query is filtered by one of five tab buttons, by an optional
 * keyword search, and is extended by pull-to-refresh and load-more. shopUserList, pageIndex,
 * totalRecords, keyword and selectOptIndex are shared by every path: each reload clears the list
 * and sets pageIndex to 1 before loadData, and loadData appends rows and advances pageIndex only
 * when a page is non-empty. init builds the views and adapter, then simulates a click on the
 * current tab, which triggers the first load. Swiping a row offers deletion through the API, while
 * row taps and the map, add and feedback buttons hand off to the main activity.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scut.carson_ho.searchview.SearchView;

public class ShopUserFragment extends BaseFragment {

    /**
     * Rows per request; the same value also drives the load-more check in initView.
     */
    private final int pageSize = 50;
    /**
     * 1-based number of the next page to request; loadData advances it only after a page arrives
     * with rows.
     */
    private int pageIndex = 1;
    /**
     * Total matching rows reported by the server on the latest page; used to stop load-more, shown
     * in the count label and passed to the map screen.
     */
    private int totalRecords = 0;
    //0：近一周注册的，1：最近一周登陆的，2：待回复的，3：已停用的，4：全部业主
    private int selectOptIndex = 2;

    private SwipeMenuListView listView;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Holds every row loaded so far across pages; it is created once in init and then cleared in
     * place, because the adapter and the map screen receive this same list object.
     */
    private List<JSONObject> shopUserList;
    private TextView textClientSum;
    private SearchView search_view;
    private Button btn_near;
    private Button btn_login;
    private Button btn_need;
    private Button btn_stop;
    private Button btn_all;
    private KProgressHUD hud;
    private RefreshLayout refreshLayout;
    /**
     * Search text for the name/mobile prefix filter; null or empty adds no condition, and each tab
     * click resets it to "".
     */
    private String keyword;
    /**
     * Shared by the five tab buttons: it stores the tab's index, leaves exactly that button
     * selected, and restarts the query from page 1. For example, tapping btn_stop sets index 3, so
     * loadData adds "StopFlag=1".
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.btn_near:
                    selectOptIndex = 0;
                    btn_near.setSelected(true);
                    btn_login.setSelected(false);
                    btn_need.setSelected(false);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_login:
                    selectOptIndex = 1;
                    btn_near.setSelected(false);
                    btn_login.setSelected(true);
                    btn_need.setSelected(false);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_need:
                    selectOptIndex = 2;
                    btn_near.setSelected(false);
                    btn_login.setSelected(false);
                    btn_need.setSelected(true);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_stop:
                    selectOptIndex = 3;
                    btn_near.setSelected(false);
                    btn_login.setSelected(false);
                    btn_need.setSelected(false);
                    btn_stop.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_all:
                    selectOptIndex = 4;
                    btn_near.setSelected(false);
                    btn_login.setSelected(false);
                    btn_need.setSelected(false);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(true);
                    break;
                default:
                    break;
            }

            // Load-more may have marked the previous filter as exhausted, and the new filter needs
            // that flag cleared to page again.
            refreshLayout.setNoMoreData(false);
            keyword = "";
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        }
    };

    /**
     * Registered as a field initializer so it exists before the fragment is created, as AndroidX
     * requires. A grant opens the map with the rows and total loaded so far, while a denial or a
     * missing result shows the permission dialog.
     */
    private final ActivityResultLauncher<String[]> gpsPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {
                    // The result map may lack the key, so it is checked before unboxing; an absent
                    // key skips both branches and falls through to the dialog below.
                    if (isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null) {
                        if (isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            getMainActivity().openShopUserMapFragment(shopUserList, totalRecords);
                            return;
                        } else {
                            ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
                            return;
                        }
                    }
                    ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
                }
            });

    /**
     * Screens the hosting activity opens for this fragment; the code here reaches them through
     * getMainActivity().
     */
    public interface ShopUserFragmentDelegate{
        void openShopUserInfoFragment(JSONObject shopUser);
        void openShopUserDetailFragment(JSONObject shopUser);
        void openShopUserFavFragment(JSONObject shopUser);
        void openShopUserFeedbackListFragment();
        void openShopUserMapFragment(List<JSONObject> shopUserList,int totalRecords);
        void closeModalFragment(Fragment fragment, boolean goback);
        void openShopUserAddFragment();
    }



    @Override
    protected int layoutId() {
        return R.layout.fragment_shop_user;
    }

    @Override
    protected void init() {

        setTitle("我的业主");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);

        // Loading HUD used by loadData; deleteShopUser later replaces this field with a HUD
        // labelled for deletion, and loadData shows whichever HUD the field holds at that time.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        // 数据尚未加载的提示

        initView();

        // The list must exist before bindListView gives it to the adapter and before any loadData
        // callback appends to it.
        shopUserList = new ArrayList<JSONObject>();
        bindListView();

        shopUserList.clear();
        pageIndex = 1;
        // No data has been requested yet; the simulated tab click here performs the first load.
        setButtonEnable();
    }

    /**
     * Clicks the tab matching selectOptIndex so that mListener does both the button selection and
     * the load; with the default 2, btn_need is clicked. Values outside 0–4 click nothing, so
     * nothing loads.
     */
    private void setButtonEnable() {

        switch (selectOptIndex) {
            case 0:
                btn_near.performClick();
                break;

            case 1:
                btn_login.performClick();
                break;

            case 2:
                btn_need.performClick();
                break;

            case 3:

                btn_stop.performClick();
                break;

            case 4:
                btn_all.performClick();
                break;

            default:
                break;
        }

    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    @Override
    public void reload() {
        shopUserList.clear();
        pageIndex = 1;
        loadData();
    }

    /**
     * Works as a two-step toggle: the first call only opens the search panel, and the next call
     * closes it and queries with the typed text. It is reached from the nav icon and from the
     * search view's search action.
     */
    protected void startSearch() {
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        }else{

            setSearchIsVisible(false);
            // '#' quotes the values of strWhere, so the keyword goes without it
            keyword = search_view.getKeywordText().replace("#", "");
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * true swaps the list, count label, both button rows and the main activity's radio group and
     * bluetooth button out for the search view, so the panel gets the screen; false restores them
     * all and hides the keyboard.
     */
    private void setSearchIsVisible(Boolean flag) {

        if (flag == true) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            textClientSum.setVisibility(View.GONE);
            getView().findViewById(R.id.linebtn).setVisibility(View.GONE);
            getView().findViewById(R.id.lineopt).setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
            getMainActivity().mBluetoothButton.setVisibility(View.GONE);
        }
        else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            textClientSum.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lineopt).setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
            getMainActivity().mBluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    private void initView(){

        textClientSum = getView().findViewById(R.id.textClientSum);

        listView = getView().findViewById(R.id.listview);
        // Each row gets a single swipe item, which is why the menu click listener treats index 0
        // as delete.
        SwipeMenuCreator creator = menu -> {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(context);
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
            // set item width
            deleteItem.setWidth(ConvertUtils.dp2px(56));
            // set a icon
            deleteItem.setIcon(R.mipmap.icon_delete);
            // add to menu
            menu.addMenuItem(deleteItem);
        };
        // set creator
        listView.setMenuCreator(creator);

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Pull-to-refresh restarts at page 1; finishRefresh(1500) closes the indicator after 1500
        // ms whether or not the request has returned.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            shopUserList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // (pageIndex - 1) * pageSize counts the rows already requested. With a total of 120,
            // after two pages pageIndex is 3 and 100 < 120, so the third page loads; after it
            // pageIndex is 4 and 150 >= 120, so no more data is flagged.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            }
            else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // The panel is visible when its own search action fires, so startSearch takes its
        // close-and-query branch.
        search_view.setOnClickSearch(s -> startSearch());
        // Back closes the panel, drops the keyword and reloads the current tab without a filter.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = "";
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        });

        btn_near = getView().findViewById(R.id.btn_near);
        btn_login = getView().findViewById(R.id.btn_login);
        btn_need = getView().findViewById(R.id.btn_need);
        btn_stop = getView().findViewById(R.id.btn_stop);
        btn_all = getView().findViewById(R.id.btn_all);

        btn_near.setOnClickListener(mListener);
        btn_login.setOnClickListener(mListener);
        btn_need.setOnClickListener(mListener);
        btn_stop.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);

        getView().findViewById(R.id.btn_myqccode).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ShopShareQcCodeFragment.newInstance().show(fragmentManager,"shopqccode");
            }
        });

        getView().findViewById(R.id.btn_add).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openShopUserAddFragment();
            }
        });

        getView().findViewById(R.id.btn_feedback).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openShopUserFeedbackListFragment();
            }
        });

        getView().findViewById(R.id.btn_map).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Asks only for coarse location; the gpsPermission callback decides whether the
                // map opens.
                gpsPermission.launch(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        });
    }

    // 加载家装公司的业主列表信息
    private void loadData() {
        // Builds a where string starting from the current user's promoter id, adds the keyword and
        // tab conditions, and requests page pageIndex sorted on sortField. The HUD is dismissed in
        // both callbacks.
        hud.show();

        // 查询条件
        String where = "promoter_id=" + StaticVariable.getUserId();

        // %% emits a literal %, giving a prefix match; for example, keyword "138" adds " and
        // (nickname like #138%# or mobile like #138%#)".
        if (!Utility.isObjectNull(keyword)) {
            where = String.format("%s and (nickname like #%s%%# or mobile like #%s%%#)", where, keyword, keyword);
        }

        // ID is the default sort key; tabs 0 and 1 sort on the same timestamp they filter by.
        String sortField = "ID";
        switch (selectOptIndex) {
            case 0:
                where = String.format("%s and StopFlag=0 and register_time>%s", where, System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L);
                sortField = "register_time";
                break;

            case 1:
                where = String.format("%s and StopFlag=0 and last_login_time>%s", where, System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L);
                sortField = "last_login_time";
                break;

            case 2:
                where = String.format("%s and StopFlag=0 and ISNULL(pushmessage,##)<>##", where);
                break;

            case 3:
                where = String.format("%s and StopFlag=1", where);
                break;

            // Tab 4 and any unknown index add no condition beyond the promoter and keyword
            // filters.
            case 4:
            default:
                break;
        }

        PagerFilter pagerFilter=new PagerFilter();
        pagerFilter.setStrWhere(where);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortField(sortField);
        pagerFilter.setSortDirection(1);

        ApiUtils.getInstance().request("Shop_user","ListExtend",pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // result.Data is expected to be a JSON object with "total" and "recordList"
                // fields.
                com.alibaba.fastjson.JSONObject jsonObject= com.alibaba.fastjson.JSONObject.parseObject(result.Data);
                totalRecords=jsonObject.getIntValue("total");
                List<JSONObject> jsonObjectList=jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page neither appends nor advances pageIndex, so the next load-more
                // requests the same page number again.
                if (jsonObjectList != null && jsonObjectList.size() > 0) {
                    shopUserList.addAll(shopUserList.size(), jsonObjectList);
                    ++pageIndex;
                }
                textClientSum.setText(String.format("共有 %s 位业主", totalRecords));
                // With rows, the adapter just receives the list. With none, bindListView builds a
                // new adapter on the empty list and reattaches the item and menu listeners.
                if (shopUserList.size() > 0) {
                    adapter.setData(shopUserList);
                } else {
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // On failure only the HUD closes; the list, pageIndex and count keep their
                // previous values.
                hud.dismiss();
            }
        });
    }

    /**
     * Creates the adapter whose convert fills one row from a user JSON object, attaches it with
     * the click and swipe handlers, and is called from init and whenever a load leaves the list
     * empty.
     */
    private void bindListView() {

        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {

                ImageView imageAvatar = (ImageView) holder.getView(R.id.imageavt);
                // A non-empty avatar URL is loaded into the image; otherwise the placeholder is
                // set.
                if (!Utility.isObjectNull(item.get("avatar"))){
                    ClassFun.getInstance().imageFromUrl(imageAvatar, Utility.myConvertToString(item.get("avatar")));
                }
                else {
                    imageAvatar.setImageResource(R.mipmap.noperson);
                }

                // The shown name is real_name, falling back to nickname when real_name is null or
                // empty.
                String realor_name = "real_name";

                if (Utility.isObjectNull(item.get(realor_name))) {
                    realor_name = "nickname";
                }

                holder.setText(R.id.textname, Utility.myConvertToString(item.get(realor_name)));

                // 性别
                holder.setText(R.id.textsex, item.getString("gender"));

                // 手机
                if (!Utility.isObjectNull(item.getString("mobile"))) {
                    holder.setText(R.id.textmobile, String.format("手机： %s", Utility.myConvertToString(item.get("mobile"))));
                    holder.getView(R.id.textmobile).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.textmobile).setVisibility(View.GONE);
                }

                // 生日
                if (0L < item.getLongValue("birthday")) {
                    holder.setText(R.id.textbirth, String.format("生日： %s", Utility.myConvertLongToDate(item.getLongValue("birthday"))));
                    holder.getView(R.id.textbirth).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.textbirth).setVisibility(View.GONE);
                }

                // 注册时间
                holder.setText(R.id.textregtime, String.format("注册时间： %s", TimeUtil.getTimeStr(item.getLongValue("register_time"))));

                // 最近登录
                holder.setText(R.id.textlogintime, String.format("最近登录： %s", TimeUtil.getTimeStr(item.getLongValue("last_login_time"))));

                // 来源
                holder.setText(R.id.txtsource, "来源：" + Utility.myConvertToString(item.get("source")));

                // 待回复
                if (!Utility.isObjectNull(item.getString("pushmessage"))) {

                    holder.setText(R.id.txtmessage, "待回复：" + Utility.myConvertToString(item.get("pushmessage")));
                    holder.getView(R.id.txtmessage).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.txtmessage).setVisibility(View.GONE);
                }

                // The tag shows if the user is stopped or archived. The texts below are set in
                // order, so when both flags are true the "stopped" text overwrites "archived".
                if (item.getBooleanValue("stopFlag") || item.getBooleanValue("islock_scheme")){
                    holder.getView(R.id.textstopflag).setVisibility(View.VISIBLE);
                }
                else{
                    holder.getView(R.id.textstopflag).setVisibility(View.GONE);
                }

                if (item.getBooleanValue("islock_scheme")){
                    holder.setText(R.id.textstopflag, "已归档");
                }

                if (item.getBooleanValue("stopFlag")){
                    holder.setText(R.id.textstopflag, "已停用");
                }

            }
        };
        adapter.setData(shopUserList);
        listView.setAdapter(adapter);

        // Tapping a row opens its info screen with the row object read back from the adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // 设置点击阴影，点击后不褪色
            view.setSelected(true);
            JSONObject jsonObject = (JSONObject)parent.getAdapter().getItem(position);
            getMainActivity().openShopUserInfoFragment(jsonObject);
        });

        // Index 0 is the only swipe item, delete, and it asks for confirmation first; returning
        // false lets the swipe menu close after the click.
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            if (index == 0) {
                new MyAlertDialog(context).builder()
                        .setTitle("删除业主")
                        .setMsg("删除业主后，该业主的所有信息将丢失，并且不可恢复。是否确定要删除？")
                        .setPositiveButton("确认", v -> deleteShopUser(position)).setNegativeButton("取消", v -> {
                }).show();
            }
            return false;
        });

    }

    // 删除家装公司的业主信息
    private void deleteShopUser(int pos) {

        // Replaces the shared HUD field with one labelled for deletion.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在删除业主...");
        hud.show();

        // The request body wraps the whole row object under the key "shopUser", built with an
        // anonymous JSONObject subclass initializer.
        JSONObject jsonObject = new JSONObject(){{
            put("shopUser", shopUserList.get(pos));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "DeleteShopUser", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("删除业主成功");

                // The count is decremented only while positive, so it never goes below zero.
                if (totalRecords > 0) {
                    --totalRecords;
                    textClientSum.setText(String.format("共有 %d 位业主", totalRecords));
                }

                // Removes the row at the position captured when the confirmation was requested,
                // then refreshes the adapter.
                shopUserList.remove(pos);
                adapter.setData(shopUserList);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // The server's error message is shown and the list is left unchanged.
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

}
