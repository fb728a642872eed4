/*
 * Shows a paged list of feedback entries for the current client number and lets the user reply to
 * one. `LoadFeedbackData` fetches pages from `Shop_feedback`/`ListExtend`. Pull-to-refresh,
 * load-more and the three filter buttons all drive that loader through the shared `feedbackList`,
 * `pageIndex`, `totalRecords` and `selectOptIndex`. Every full reload clears the list and sets
 * `pageIndex` to 1 first, because the loader appends each page. Tapping a row opens
 * `ShopUserFeedbackFragment`. Its reply callback runs a chain of calls: look up the shop user,
 * send the reply through `ReplyWxMsgToClient`, save the feedback with status 1, then reload.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 业主的操作反馈
 */
public class ShopUserFeedbackListFragment  extends BaseFragment{

    private TextView textClientSum;
    private ListView listView;
    private List<JSONObject> feedbackList;//反馈列表
    /**
     * Used both as the request page size and in the load-more end check, so both stay consistent.
     */
    private final int pageSize= 15;
    /**
     * One-based index of the next page to request; it only advances after a non-empty page
     * arrives.
     */
    private int pageIndex=1;
    /**
     * The server's total count for the current filter, read from "total" on each successful load.
     */
    private int totalRecords=0;
    private RefreshLayout refreshLayout;
    private Button btn_no,btn_yes,btn_all;
    /**
     * `LoadFeedbackData` turns 0 and 1 into a status clause; 2 adds no status clause.
     */
    private int selectOptIndex=0;//0表示未回复,1表示已回复,2表示全部

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_feedbacklist;
    }

    @Override
    protected void init() {
        setTitle("业主反馈");
        enableLeftButton("返回",0);
        // `initView` must run before `bindListView`, which needs `listView`, and before any load,
        // which writes to `textClientSum`.
        initView();
        pageIndex=1;
        // Created before `bindListView` hands it to the adapter and before the first load appends
        // to it.
        feedbackList=new ArrayList<>();
        bindListView();
        LoadFeedbackData();
    }

    private void initView() {
        listView =getView().findViewById(R.id.listView);
        textClientSum =getView().findViewById(R.id.textClientSum);

        //设置下拉刷新的监听器
        refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        // Pull-to-refresh starts over from page 1. `finishRefresh(1500)` only ends the animation
        // after a delay and does not wait for the request.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            feedbackList.clear();
            pageIndex=1;
            LoadFeedbackData();
            refreshLayout.finishRefresh(1500);
        });
        //设置上拉加载的监听器
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            //已加载全部数据时不再加载
            if(totalRecords<=(pageIndex-1)*pageSize){
                // The no-more-data flag stays set until a filter button clears it.
                refreshLayout.setNoMoreData(true);
            }else{
                LoadFeedbackData();
                refreshLayout.finishLoadMore(1500);
            }
        });

        btn_no=getView().findViewById(R.id.btn_no);
        btn_yes=getView().findViewById(R.id.btn_yes);
        btn_all=getView().findViewById(R.id.btn_all);
        btn_no.setOnClickListener(mListener);
        btn_yes.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);
        // Matches the initial `selectOptIndex` of 0.
        btn_no.setSelected(true);
    }


    /**
     * Each button sets the filter index and highlights only itself. The shared tail then clears
     * no-more-data and the list, so the new filter starts from page 1.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_no:{
                    selectOptIndex=0;
                    btn_no.setSelected(true);
                    btn_yes.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_yes:{
                    selectOptIndex=1;
                    btn_no.setSelected(false);
                    btn_yes.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_all:{
                    selectOptIndex=2;
                    btn_no.setSelected(false);
                    btn_yes.setSelected(false);
                    btn_all.setSelected(true);
                    break;
                }
            }
            refreshLayout.setNoMoreData(false);
            feedbackList.clear();
            pageIndex=1;
            LoadFeedbackData();
        }
    };

    /**
     * 加载反馈的数据
     */
    private void LoadFeedbackData() {
        KProgressHUD hud= KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The client number is wrapped in # characters inside the where text. Example:
        // `selectOptIndex` 1 gives "clientNum=#<num># and status=1".
        String strWhere="clientNum=#"+ StaticVariable.getUserNum()+"#";
        if(selectOptIndex==0){
            strWhere=String.format("%s and status=0",strWhere);
        }else if(selectOptIndex==1){
            strWhere=String.format("%s and status=1",strWhere);
        }
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        // Rows are sorted on ID with direction code 1 as the API receives it.
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        ApiUtils.getInstance().request("Shop_feedback","ListExtend",filter,new ApiUtils.ApiCallBack(){
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // `result.Data` is a JSON string holding "total" and the "recordList" array.
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords =jsonObject.getIntValue("total");
                List<JSONObject> temp =jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page leaves `pageIndex` unchanged, so a later load-more asks for the
                // same page again.
                if (temp!=null && temp.size()>0){
                    // Appends after the rows already shown, which is why every full reload clears
                    // the list first.
                    feedbackList.addAll(feedbackList.size(),temp);
                    pageIndex++;
                }
                //设置反馈数目
                textClientSum.setText(String.format("共有 %s 个反馈信息",totalRecords));
                // With rows, the existing adapter gets the list. With none, the adapter is rebuilt
                // so stale rows from the previous filter disappear.
                if(feedbackList.size()>0){
                    adapter.setData(feedbackList);
                }else{
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // `pageIndex` is unchanged on failure, so the next load retries the same page.
                hud.dismiss();
                ToastUtility.showShort("获取业主反馈失败");
            }
        });
    }

    /**
     * Created in `bindListView`, which `init` calls before the first load, so the success callback
     * never finds it null.
     */
    private CommonAdapter<JSONObject> adapter;
    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context,R.layout.layout_shopuser_feedback_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                //add_time
                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(item.getLongValue("add_time")));
                TextView textreply=(TextView) holder.getView(R.id.textreply);
                // Only status 0 shows as unreplied in red; any other status shows as replied in
                // blue.
                if(item.getIntValue("status")==0){
                    textreply.setText("未回复");
                    textreply.setTextColor(ColorUtils.getColor(R.color.material_red));//设置未回复为红色
                }else{
                    textreply.setText("已回复");
                    textreply.setTextColor(ColorUtils.getColor(R.color.material_blue));//设置已回复为蓝色
                }
                holder.setText(R.id.textcontent,item.getString("content"));
            }
        };
        adapter.setData(feedbackList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            //进入详情页面用于设置回复信息
            ShopUserFeedbackFragment mDialog = ShopUserFeedbackFragment.newInstance(null,(JSONObject)parent.getAdapter().getItem(position));
            mDialog.setOnReplayShoperUserListener(mExtra -> {
                //回复业主的消息
                sendMsgToClient("pages/index/index?userId="+StaticVariable.getUserId()+"&cusnum="+StaticVariable.getCusNum(),mExtra);
            });
            mDialog.show(fragmentManager,"ShopUserFeedbackFragment");
        });
    }

    /**
     * Shared by `sendMsgToClient` and `replyToClient`, because one spinner spans the whole
     * three-request chain and is dismissed at whichever step ends it.
     */
    private KProgressHUD hud;

    /**
     * 发送消息给业主
     * @param mPath 跳转页面的路径
     * @param mExtra 反馈信息的详情
     */
    private void sendMsgToClient(String mPath, JSONObject mExtra) {
        hud= KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        //先根据user_id查询出业主信息
        PagerFilter filter = new PagerFilter();
        // Looks up the shop user whose id equals the feedback's "user_id", taking only the first
        // record of a one-row page.
        filter.setStrWhere("id="+mExtra.getIntValue("user_id"));
        filter.setSortField("id");
        filter.setSortDirection(1);
        filter.setPageSize(1);
        filter.setPageIndex(1);
        ApiUtils.getInstance().request("Shop_user",filter,new ApiUtils.ApiCallBack(){
            @Override
            public void success(ApiResult result) {
                JSONObject resultData =JSONObject.parseObject(result.Data);
                List<JSONObject> temp =resultData.getJSONArray("recordList").toJavaList(JSONObject.class);
                if(temp!=null&& temp.size()>0){
                    replyToClient(mPath,temp.get(0),mExtra);
                }else{
                    hud.dismiss();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("获取业主信息失败");
            }
        });
    }

    /**
     * 回复业主的微信信息
     * @param mPath 表示跳转的页面
     * @param shopuser 业主信息
     * @param mExtra 回复信息的反馈内容
     */
    private void replyToClient(String mPath, JSONObject shopuser, JSONObject mExtra) {
        // Builds the request body with an instance initializer: the found user record, sender
        // name, a fixed title, the reply text from `mExtra`'s "replymsg", and the page path.
        JSONObject jsonObject=new JSONObject(){
            {
                put("userInfo",shopuser);
                put("sender",StaticVariable.getUserName());
                put("title","装修顾问回复");
                put("message",mExtra.getString("replymsg"));
                put("page",mPath);
            }
        };
        // The feedback is only marked as replied after this POST succeeds, so a failed send leaves
        // its status untouched.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,"Shop_user","ReplyWxMsgToClient",jsonObject,new ApiUtils.ApiCallBack(){
            @Override
            public void success(ApiResult apiResult) {
                //保存回复：状态、回复内容、回复时间和回复人
                mExtra.put("status",1);
                ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT,"Shop_feedback",mExtra,new ApiUtils.ApiCallBack(){
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        // Reloads from page 1 so the replied row shows its new status under the
                        // current filter.
                        feedbackList.clear();
                        pageIndex=1;
                        LoadFeedbackData();
                        ToastUtility.showShort("回复业主微信信息成功");
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        // Shows the server's error text, as the outer failure handler also does.
                        ToastUtility.showShort(result.Errmsg);
                    }
                });
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }
}
