/*
 * Shows the current user's owner schemes as a paged list grouped by owner, filtered by a bottom
 * button row and an optional keyword search. Each query goes through LoadSchemeData, which builds
 * a '#'-quoted where-string from the filter index and keyword, appends the returned page to
 * schemeList and rebuilds the whole grouped adapter. Button clicks, pull-to-refresh, search and
 * reload all reset pageIndex and clear schemeList before loading. Load-more keeps both and fetches
 * the next page. Tapping a header or a row looks up that owner by id and hands the record to the
 * main activity.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.Category;
import com.smart.android.smartcolor.adapters.CategoryAdapter;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import scut.carson_ho.searchview.SearchView;

public class ShopUserSchemeListFragment extends BaseFragment {

    private SearchView search_view;
    private ListView listView;
    private RefreshLayout refreshLayout;
    private KProgressHUD hud;

    /**
     * Holds every row loaded so far across pages, in server order; bindDataView regroups this
     * whole list on each load.
     */
    private List<JSONObject> schemeList;
    private String keyword;
    /**
     * Total matching rows reported by the last response; load-more compares it with the rows
     * already requested.
     */
    private int totalRecords = 0;
    private final int pageSize = 50;
    /**
     * One-based index of the next page to request; it advances only after a page comes back
     * non-empty.
     */
    private int pageIndex = 1;

    private Button btn_noshared, btn_shared, btn_lockscheme, btn_all;
    /**
     * Active filter: 0 not shared, 1 shared, 2 locked scheme, 3 all (no extra condition).
     */
    private int selectOptIndex = 0;

    @Override
    protected void init() {
        setTitle("业主方案");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);

        schemeList = new ArrayList<>();
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        initView();
        // The first load happens here: clicking the button for selectOptIndex runs mListener,
        // which sets the selection and calls LoadSchemeData.
        setButtonEnable();
    }

    /**
     * Maps selectOptIndex to its button and clicks it, so values outside 0–3 click nothing and
     * trigger no load.
     */
    private void setButtonEnable() {
        switch (selectOptIndex){
            case 0:
                btn_noshared.performClick();
                break;
            case 1:
                btn_shared.performClick();
                break;
            case 2:
                btn_lockscheme.performClick();
                break;
            case 3:
                btn_all.performClick();
                break;
        }
    }

    private void initView(){
        //列表
        listView = getView().findViewById(R.id.listview);
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // A refresh starts over from page 1 with an empty list, keeping the current filter and
        // keyword.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            schemeList.clear();
            LoadSchemeData();

            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // pageIndex-1 pages have been requested, so this compares the total with rows already
            // covered. Example with pageSize 50 and total 120: at pageIndex 3, 100 < 120 so page 3
            // loads; after it pageIndex is 4, 150 >= 120 and no more data is set.
            if (totalRecords <= (pageIndex-1) * pageSize){
                refreshlayout.setNoMoreData(true);
            } else {
                LoadSchemeData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        //搜索控件初始
        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        search_view.setOnClickSearch((String string) -> startSearch());
        // Leaving the search view drops the keyword and reloads page 1 under the current filter.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = "";
            schemeList.clear();
            pageIndex = 1;
            LoadSchemeData();
        });
        //下面的按钮
        btn_noshared = getView().findViewById(R.id.btn_noshared);
        btn_shared = getView().findViewById(R.id.btn_shared);
        btn_lockscheme = getView().findViewById(R.id.btn_lockscheme);
        btn_all = getView().findViewById(R.id.btn_all);
        btn_noshared.setOnClickListener(mListener);
        btn_shared.setOnClickListener(mListener);
        btn_lockscheme.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    @Override
    public void reload() {
        schemeList.clear();
        pageIndex = 1;
        LoadSchemeData();
    }

    protected void startSearch(){
        // Works as a toggle: the first call only shows the search view, and the second call hides
        // it and runs the search with the typed keyword.
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            // '#' quotes the values of strWhere, so the keyword goes without it
            keyword = search_view.getKeywordText().replace("#", "");
            schemeList.clear();
            pageIndex = 1;
            LoadSchemeData();
        }
    }

    /**
     * While searching, the list, the bottom filter buttons and the main activity's radio group and
     * Bluetooth button are hidden so only the search view shows.
     */
    private void setSearchIsVisible(boolean isVisible){
        if (isVisible) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.linebtn).setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
            getMainActivity().mBluetoothButton.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
            getMainActivity().mBluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    private void LoadSchemeData() {
        // This local hud shadows the field of the same name; the success and failure callbacks
        // below dismiss this one.
        KProgressHUD hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Values are wrapped in '#' as quotes. The user number always restricts results to the
        // current client.
        String strwhere = String.format("clientNum=#%s#", StaticVariable.getUserNum());
        // The keyword is a prefix match on nickname, real name or mobile; "%%" in the format
        // yields a literal '%'. Example with keyword "li" and filter 1: "clientNum=#N# and
        // (nickname like #li%# or real_name like #li%# or mobile like #li%#) and
        // isSchemeShared=1".
        if (!Utility.isObjectNull(keyword)) strwhere = String.format("%s and (nickname like #%s%%# or real_name like #%s%%# or mobile like #%s%%#)", strwhere, keyword, keyword, keyword);
        // Index 3 has no case, so "all" adds no sharing or lock condition.
        switch (selectOptIndex) {
            case 0:
                strwhere = String.format("%s and isSchemeShared=0", strwhere);
                break;
            case 1:
                strwhere = String.format("%s and isSchemeShared=1", strwhere);
                break;
            case 2:
                strwhere = String.format("%s and islock_scheme=1", strwhere);
                break;
        }

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strwhere);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortField("id");
        // Results are sorted on id, direction 1, with one page of pageSize rows at pageIndex.
        pagerFilter.setSortDirection(1);

        ApiUtils.getInstance().request("Shop_user_PaletteMain", "ShopUserSchemeList", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                // The total is refreshed on every response, so the load-more check uses the latest
                // count even if the data changed between pages.
                totalRecords = jsonObject.getIntValue("total");
                List<JSONObject> schemeList_tmp = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // Rows are appended after existing ones; an empty page leaves pageIndex unchanged,
                // so the same page is requested again on the next load-more.
                if((schemeList_tmp!=null) && (schemeList_tmp.size() > 0)){
                    schemeList.addAll(schemeList.size(), schemeList_tmp);
                    pageIndex += 1;
                };
                // The adapter is rebuilt from the full schemeList even when nothing was added.
                bindDataView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询业主方案发生错误");
            }
        });
    }

    /**
     * Returns a stateful filter that passes an element only the first time its key is seen.
     * putIfAbsent returns null only for a new key, and each call creates its own map, so the state
     * lasts for one stream.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;  /** 对象属性是否重复 **/
    }

    private void bindDataView(){
        // Keeps the first row per shopuser_id, in list order, as the header record for that owner.
        List<JSONObject> Categorys = schemeList.stream()
                .filter(distinctByKey(m->m.getIntValue("shopuser_id")))
                .collect(Collectors.toList());

        CategoryAdapter categoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject item, int position, View convertView, ViewGroup parent) {
                // Views are inflated once and reused through convertView, so every field is set
                // again on each call.
                if (convertView == null) convertView = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.layout_shopuser_scheme_main, null);
                ((TextView)convertView.findViewById(R.id.textname)).setText(item.getString(Utility.isObjectNull(item.getString("real_name"))?"nickname":"real_name"));
                ((TextView)convertView.findViewById(R.id.textproject)).setText(item.getString("project"));
                ((TextView)convertView.findViewById(R.id.textarea)).setText(String.format("%d m²", item.getIntValue("projectArea")));
                ((TextView)convertView.findViewById(R.id.textaddress)).setText(item.getString("projectAddress"));
                return convertView;
            }
        };
        // Each owner gets its own child adapter. Every row with the same shopuser_id goes under
        // it, the header row included, in schemeList order.
        for (JSONObject jsonObject: Categorys){
            CommonAdapter<JSONObject> childAdapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_scheme_sub) {
                @Override
                public void convert(ViewHolder holder, JSONObject sub_item, int position) {
                    ImageView imageView = holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(imageView, sub_item.getString("fileUrl"));
                    holder.setText(R.id.texttitle, sub_item.getString("name"));
                    holder.setText(R.id.textarea, String.format("%dm²", sub_item.getIntValue("area")));
                    holder.setText(R.id.textdecoarea, String.format("%d m²", sub_item.getIntValue("decoArea")));
                    holder.setText(R.id.textprice, String.format("￥%.2f元", sub_item.getDouble("price")));
                }
            };

            // This scans the whole list once per owner, so the work grows with owners times rows.
            List<JSONObject> children = schemeList.stream()
                    .filter(m->m.getIntValue("shopuser_id")==jsonObject.getIntValue("shopuser_id"))
                    .collect(Collectors.toList());
            childAdapter.setData(children);
            categoryAdapter.addCategory(jsonObject, childAdapter);
        }

        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Header items are Category objects, and the exact class is compared. A header
            // resolves its owner from the first row of its child adapter, which has the same
            // shopuser_id, and any other item is a scheme JSONObject.
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)){
                JSONObject jsonObject = (JSONObject)((Category)parent.getAdapter().getItem(position)).getAdapter().getItem(0);
                openSchemeDetail(jsonObject.getIntValue("shopuser_id"));
            } else {
                openSchemeDetail(((JSONObject)parent.getAdapter().getItem(position)).getIntValue("shopuser_id"));
            }
        });
    }

    /**
     * Fetches at most one owner record whose id equals shopuser_id and opens the owner's scheme
     * screen with it; if no record comes back, nothing opens.
     */
    private void openSchemeDetail(int shopuser_id){
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere("id=" + shopuser_id);
        pagerFilter.setPageSize(1);
        pagerFilter.setPageIndex(1);
        pagerFilter.setSortField("id");
        pagerFilter.setSortDirection(1);

        ApiUtils.getInstance().request("Shop_user", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // This dismisses the fragment-level hud created in init, not a per-request one.
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                List<JSONObject> recordList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if((recordList!=null) && (recordList.size() > 0)){
                    getMainActivity().openShopUserSchemeFragment(recordList.get(0));
                };
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询业主信息发生错误");
            }
        });
    }

    /**
     * Shared by all four filter buttons: it marks only the clicked button as selected and records
     * its index. Then it reloads from page 1.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_noshared: {
                    selectOptIndex = 0;
                    btn_noshared.setSelected(true);
                    btn_shared.setSelected(false);
                    btn_lockscheme.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_shared: {
                    selectOptIndex = 1;
                    btn_noshared.setSelected(false);
                    btn_shared.setSelected(true);
                    btn_lockscheme.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_lockscheme: {
                    selectOptIndex = 2;
                    btn_noshared.setSelected(false);
                    btn_shared.setSelected(false);
                    btn_lockscheme.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_all: {
                    selectOptIndex = 3;
                    btn_noshared.setSelected(false);
                    btn_shared.setSelected(false);
                    btn_lockscheme.setSelected(false);
                    btn_all.setSelected(true);
                    break;
                }
            }
            // Clears the no-more-data state a previous filter may have set, so load-more works
            // again for the new filter.
            refreshLayout.setNoMoreData(false);
            // Changing the filter drops any search keyword; the search view's visibility is not
            // changed here.
            keyword = "";
            schemeList.clear();
            pageIndex = 1;
            LoadSchemeData();
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_schemelist;
    }

}
