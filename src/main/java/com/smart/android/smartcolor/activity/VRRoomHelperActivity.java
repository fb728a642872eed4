/*
 * Lets the user pick a VR room template for a palette list supplied by the caller, then hands off
 * to VRRoomConfigActivity and passes its result back. Rooms come page by page from the
 * "App_VRRoom" API, filtered by the space and style spinners, and are appended to vrRoomList,
 * which backs the grid adapter. A grid tap stores its position in selectedVRRoomIndex. Confirm
 * fetches that room's samples and launches the config screen through the result launcher. On
 * RESULT_OK the room, the share flag and the returned vrItems go back to the caller, and this
 * screen finishes.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.angmarch.views.NiceSpinner;

public class VRRoomHelperActivity extends BaseActivity {
    private KProgressHUD hud;
    private GridView gridview;
    private boolean isNeedShare;

    /**
     * Both are null until a spinner item is picked. The "不限" entry yields "", and loadVRRoomList
     * adds no clause for that field when Utility.isObjectNull reports the value.
     */
    private String selSpaceNum, selStyleNum;
    /**
     * Holds the server's "total" from the latest page response. The load-more check uses it to
     * decide whether another page exists.
     */
    private int totalRecords = 0;
    private final int pageSize = 15;
    /**
     * One-based index of the next page to request. It advances only when a response contains rows,
     * and every filter change or refresh resets it to 1.
     */
    private int pageIndex = 1;
    /**
     * Position in vrRoomList of the tapped room, or -1 when nothing is selected. Confirm refuses
     * to proceed while it is -1.
     */
    private int selectedVRRoomIndex = -1;
    private List<Map> vrRoomList, paletteList;
    private CommonAdapter<Map> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrroom_helper);
        setTitle("选择VR效果图");

        Bundle extras = getIntent().getExtras();
        // Without the palette list nothing can be configured, so the screen closes. The return
        // stops the rest of onCreate from running.
        if ((extras == null) || (extras.get("paletteList") == null)) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        paletteList = (List<Map>)extras.get("paletteList");
        if (paletteList == null || paletteList.size() == 0) {
            ToastUtility.showShort("没有配置效果图的色卡");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        // Not read here; it is only forwarded to the config screen and back to the caller.
        isNeedShare = extras.getBoolean("isNeedShare",false);

        showBackwardView("返回",true);

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        initView();

        // The list must exist before bindGridView hands it to the adapter and before
        // loadVRRoomList appends to it.
        vrRoomList = new ArrayList<>();
        bindGridView();

        loadVRRoomList();
    }

    private void initView(){
        //空间选择框
        NiceSpinner spaceSpinner = (NiceSpinner) findViewById(R.id.SpaceSpinner);
        // The labels and the codes on the next line are parallel lists: the spinner position
        // indexes both, so they must keep the same length and order.
        LinkedList<String> dataset = new LinkedList<>(Arrays.asList("不限","会客厅","餐厅","卧室","小孩房","书房"));
        LinkedList<String> spaceList = new LinkedList<>(Arrays.asList("","01","06","02","03","04"));
        spaceSpinner.attachDataSource(dataset);
        spaceSpinner.setText("选择空间");
        spaceSpinner.setOnSpinnerItemSelectedListener((parent,view,position,id) -> {
            selSpaceNum = spaceList.get(position);

            // A new filter starts from scratch: rows are cleared, paging restarts at page 1 and
            // the old selection is dropped, because its index no longer matches the list.
            vrRoomList.clear();
            pageIndex = 1;
            ((RefreshLayout) findViewById(R.id.refreshLayout)).setNoMoreData(false);
            selectedVRRoomIndex = -1;
            loadVRRoomList();
        });

        //风格选择框
        NiceSpinner spinnerStyle = (NiceSpinner) findViewById(R.id.StyleSpinner);
        dataset = new LinkedList<>(Arrays.asList("不限","现代","简欧","中式","欧式","地中海","其他"));
        // Codes are parallel to the style labels above, and position 0 ("不限") maps to "" so no
        // style filter is applied.
        LinkedList<String> styleList = new LinkedList<>(Arrays.asList("","02","03","06","04","08","15"));
        spinnerStyle.attachDataSource(dataset);
        spinnerStyle.setText("选择风格");
        spinnerStyle.setOnSpinnerItemSelectedListener((parent,view,position,id) -> {
            selStyleNum = styleList.get(position);

            vrRoomList.clear();
            pageIndex = 1;
            ((RefreshLayout) findViewById(R.id.refreshLayout)).setNoMoreData(false);
            selectedVRRoomIndex = -1;
            loadVRRoomList();
        });

        gridview = (GridView)findViewById(R.id.gridview);
        RefreshLayout refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            vrRoomList.clear();
            pageIndex = 1;
            selectedVRRoomIndex = -1;
            loadVRRoomList();
            // The indicator is closed after a fixed delay, whether or not the request has
            // finished.
            refreshlayout.finishRefresh(1500);
        });
        //加载更多： 上拉
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            selectedVRRoomIndex = -1;
            // Worked example with 40 records: after three pages pageIndex is 4, and (4-1)*15 = 45
            // ≥ 40, so no more data. After two pages, 30 < 40, so another page loads.
            if (totalRecords <= (pageIndex - 1) * pageSize){
                refreshlayout.setNoMoreData(true);
            }else {
                loadVRRoomList();
                refreshlayout.finishLoadMore(1500);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Guard for saveVRData, which indexes vrRoomList with this value.
                if (selectedVRRoomIndex == -1){
                    ToastUtility.showShort("请选择VR模版");
                    return;
                }

                saveVRData();
            }
        });

    }

    private void saveVRData(){
        Map vrRoom = vrRoomList.get(selectedVRRoomIndex);
        String vrroomNum = Utility.myConvertToString(vrRoom.get("number"));

        hud.show();

        //获取模版数据
        String strWhere = "VRRoomNum=#" + vrroomNum + "#";

        // Double-brace initialization configures an anonymous PagerFilter subclass. Only the first
        // page of at most 50 samples is requested.
        PagerFilter pf = new PagerFilter(){
            {
                setStrWhere(strWhere);
                setSortField("ID");
                setSortDirection(0);
                setPageSize(50);
                setPageIndex(1);
            }
        };

        ApiUtils.getInstance().request("App_VRRoomSample", pf, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ret) {
                hud.dismiss();

                JSONObject jo = JSONObject.parseObject(ret.Data);
                List<JSONObject> list = jo.getJSONArray("recordList").toJavaList(JSONObject.class);

                Intent intent = new Intent(VRRoomHelperActivity.this, VRRoomConfigActivity.class);
                // The config screen receives the palette, the room's samples and the room map.
                // isFinishedConfig=false is passed along with them.
                intent.putExtra("paletteList",(Serializable)paletteList);
                intent.putExtra("sampleList",(Serializable)list);
                intent.putExtra("vrroom",(Serializable)vrRoomList.get(selectedVRRoomIndex));
                intent.putExtra("isFinishedConfig",false);
                intent.putExtra("isNeedShare",isNeedShare);
                launcher.launch(intent);
            }

            @Override
            public void failure(ApiResult ret) {
                hud.dismiss();
                ToastUtility.showLong("查询VR数据发生错误！" + ret.Errmsg);
            }
        });
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any other result code, or a result without data or extras, leaves this
                    // screen open with its selection intact.
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            Bundle extras = result.getData().getExtras();

                            if (extras != null) {
                                List<Map> vrItems = (List<Map>) extras.get("vrItems");
                                // Relies on selectedVRRoomIndex still pointing at the room that
                                // was sent to the config screen.
                                Map room = vrRoomList.get(selectedVRRoomIndex);
                                //房间数据回传
                                Intent intent = new Intent();
                                intent.putExtra("room", (Serializable) room);
                                //输出是否是分享
                                intent.putExtra("isNeedShare", isNeedShare);
                                //输出VRItems
                                intent.putExtra("vrItems",(Serializable)vrItems);
                                setResult(RESULT_OK, intent);
                                // Closes through MyApp instead of calling finish() directly, as in
                                // onCreate.
                                MyApp.getInstance().finishActivity(VRRoomHelperActivity.this);
                            }

                        }
                    }
                }
            });

    /**
     * For each sample, adds the first palette entry whose subRemark text appears inside the
     * sample's name. A sample with no match adds nothing, and one palette entry can be added
     * several times. Example: samples "墙面A" and "墙面B" with a single palette entry whose subRemark
     * is "墙面" give that entry twice.
     */
    private List<Map> getVrItems(List<JSONObject> sampleList) {
        List<Map> vrItems = new ArrayList<Map>();
        for(JSONObject item:sampleList){
            for (Map paletteItem : paletteList){
                if (item.getString("name").contains((Utility.myConvertToString(paletteItem.get("subRemark"))))) {
                    vrItems.add(paletteItem);
                    break;
                }
            }
        }
        return vrItems;
    }

    /**
     * 判断调色板中是否有模板配色所需的数据
     */
    private boolean checkVRdata(List<JSONObject> sampleList ) {
        String errName = "";
        boolean isPass = true;
        // Stops at the first sample with no matching palette entry, so the toast names only that
        // one sample.
        for (JSONObject item : sampleList) {
            if (!getColor(item.getString("name"))) {
                isPass = false;
                errName = item.getString("name");
                break;
            }
        }
            if (!isPass) {
                ToastUtility.showLong("调色板中没有适合 " + errName + " 的色卡");
            }
        return isPass;
    }

    /**
     * 判断调色板中是否有对应的色块
     */
    private boolean getColor(String substanceName) {
        // Returns true as soon as any palette entry's subRemark is a substring of the given name.
        // It does the same matching as getVrItems but only reports whether a match exists.
        for (Map item : paletteList) {
            if (substanceName.contains(Utility.myConvertToString(item.get("subRemark")))) {
                return true;
            }
        }
        return false;
    }

    private void loadVRRoomList(){
        hud.show();

        // The StopFlag clause is always present, and the chosen filters are ANDed onto it.
        // Example: space "01" with no style gives "StopFlag=0 and SpaceTypeNum=#01#".
        String baseWhere = "StopFlag=0";
        if(!Utility.isObjectNull(selSpaceNum)){
            baseWhere = String.format("%s and SpaceTypeNum=#%s#",baseWhere,selSpaceNum);
        }
        if(!Utility.isObjectNull(selStyleNum)) {
            baseWhere = String.format("%s and StyleNum=#%s#",baseWhere, selStyleNum);
        }

        String wheres = baseWhere;

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(wheres);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);

        //添加页码参数
        filter.setPageIndex(pageIndex);

        ApiUtils.getInstance().request("App_VRRoom", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ret) {
                hud.dismiss();

                JSONObject jo = JSONObject.parseObject(ret.Data);
                // totalRecords is refreshed on every page response, so the load-more check always
                // uses the server's latest count.
                totalRecords = jo.getIntValue("total");

                List<JSONObject> list = jo.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page leaves the list and pageIndex unchanged, so the next load-more
                // asks for the same page again.
                if(list!=null && list.size()>0) {
                    //数据追加
                    vrRoomList.addAll(vrRoomList.size(), list);
                    // Passes the same list object again so the adapter shows the appended rows.
                    adapter.setData(vrRoomList);

                    pageIndex = pageIndex + 1;
                }
            }

            @Override
            public void failure(ApiResult ret) {
                // A failed load only hides the progress indicator; the list and paging state stay
                // as they were.
                hud.dismiss();
            }
        });
    }

    /**
     * 绑定VR效果图列表
     */
    private void bindGridView(){
        adapter = new CommonAdapter<Map>(this,R.layout.layout_spacehelperlist_item) {
            @Override
            public void convert(ViewHolder holder, Map map, int position) {
                ImageView image = (ImageView) holder.getView(R.id.imageView);

                //图片地址
                String vrRoomNum = Utility.myConvertToString(map.get("number"));
                // The logo address is built from the room's "number" field inside a fixed path.
                String imgUrl = String.format("%s/VRRoom/%s/%s/LOGO.PNG?x-oss-process=style/logo",
                        "https://vr.paintdemo.example","02",vrRoomNum);
                ClassFun.getInstance().imageFromUrl(image,imgUrl);

                //方案名称
                holder.setText(R.id.textname,Utility.myConvertToString(map.get("name")));
                // The style and space names are shown as the raw map values, through
                // String.format.
                holder.setText(R.id.textstyle,String.format("%s风格",map.get("styleName")));
                holder.setText(R.id.textspace,String.format("%s",map.get("spaceTypeName")));
            }
        };

        adapter.setData(vrRoomList);
        gridview.setAdapter(adapter);
        // The grid position indexes vrRoomList directly because the adapter displays that same
        // list.
        gridview.setOnItemClickListener((adapterView, view, index, l) -> {
            selectedVRRoomIndex = index;
            view.setSelected(true);
        });
    }

}
