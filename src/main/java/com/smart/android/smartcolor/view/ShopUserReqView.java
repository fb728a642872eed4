/*
 * Shows a shop user's questionnaire answers as question/option rows, with an optional reply
 * button. LoadData sets the button's visibility from the user's weixin_formid. When a user is
 * given, it also posts the user's favories string to Shop_user/InquireList. The response's Data is
 * parsed as an array of row objects and bound to the list. Pressing the reply button calls
 * replyToClient on the delegate set with setDetegate.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class ShopUserReqView extends LinearLayout {
    private final Context context;
    private ListView listView;
    private JSONObject shopUser;
    /**
     * Looked up once in initView so that LoadData can toggle it. Its click listener is attached
     * only in LoadData.
     */
    private Button btn_reply;

    public ShopUserReqView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    public ShopUserReqView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    public ShopUserReqView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    public ShopUserReqView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    /**
     * Host callback fired by the reply button. It receives no data from this view.
     */
    public interface onTemplateContentDetegate {
        //回复内容
        void replyToClient();
    }
    private onTemplateContentDetegate detegate;
    public void setDetegate(onTemplateContentDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * The reply button is only shown and wired when the user has a weixin_formid. A null shopUser
     * hides the button and skips LoadReqData, which reads favories from it.
     */
    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        if(shopUser == null || Utility.isObjectNull(shopUser.getString("weixin_formid"))) {
            btn_reply.setVisibility(GONE);
        } else {
            btn_reply.setVisibility(VISIBLE);
            // A later LoadData sets a new listener, which replaces the earlier one, so repeated
            // loads do not stack handlers.
            findViewById(R.id.btn_reply).setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    detegate.replyToClient();
                }
            });
        }
        if (shopUser != null) {
            LoadReqData();
        }
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        btn_reply = findViewById(R.id.btn_reply);
    }

    private void LoadReqData() {
        //设置请求进度框
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();   //显示对话框

        JSONObject params = new JSONObject() {{
            // Sends favories as a raw string. fastjson's getString yields null when the key is
            // absent.
            put("favories", shopUser.getString("favories"));
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,"Shop_user", "InquireList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();      //取消显示对话框

                // Data is expected to be a JSON array whose items carry question and option
                // fields.
                List<JSONObject> list = JSONObject.parseArray(result.Data, JSONObject.class);
                bindListView(list);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();      //取消显示对话框
                ToastUtility.showShort("获取用户调查表失败");
            }
        });
    }

    private void bindListView(List<JSONObject> list) {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_req_item) {
            @Override
            public void convert(CommonAdapter.ViewHolder holder, JSONObject item, int position) {
                // question and option are read as untyped objects, so they go through
                // Utility.myConvertToString before being set as text.
                holder.setText(R.id.textquestion, Utility.myConvertToString(item.get("question")));
                holder.setText(R.id.textoption, Utility.myConvertToString(item.get("option")));
            }
        };
        // Every load builds a new adapter, which replaces the previous list content.
        adapter.setData(list);
        listView.setAdapter(adapter);
    }
}
