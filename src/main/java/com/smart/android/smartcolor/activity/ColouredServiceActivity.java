/*
 * Takes a shop user and a list of chosen sample items from the intent, lists the items with their
 * weights, and prefills contact, mobile and address from the shop user. On submit it posts one
 * order header built from the shop user, the signed-in client and the form fields. It then posts
 * one detail record per item, each tied to the id the header reply returns. The activity finishes
 * with RESULT_OK only after every detail post succeeds; a failure shows one toast and leaves the
 * form open.
 */
package com.smart.android.smartcolor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.List;

/**
 * 申请调色服务：为客户所选的颜色生成调色订单
 */
public class ColouredServiceActivity extends BaseActivity {

    private JSONObject shopUser;
    private List<JSONObject> items;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coloured_service);
        setTitle("申请调色");
        showBackwardView("返回", true);
        // Both extras are read without null checks, so the caller must always pass shopUser and
        // items.
        shopUser = (JSONObject) getIntent().getSerializableExtra("shopUser");
        items = (List<JSONObject>) getIntent().getSerializableExtra("items");

        StringBuilder text = new StringBuilder();
        // Each item becomes one line of name and weight with one decimal, e.g. a weight of 2
        // prints as "2.0 KG". A missing weight reads as 0 and prints as 0.0.
        for (JSONObject item : items)
            text.append(String.format("%s  %.1f KG\n", item.getString("sampleName"), item.getDoubleValue("weight")));
        ((TextView) findViewById(R.id.textitems)).setText(text.toString());
        ((EditText) findViewById(R.id.editcontact)).setText(shopUser.getString("real_name"));
        ((EditText) findViewById(R.id.editmobile)).setText(shopUser.getString("mobile"));
        ((EditText) findViewById(R.id.editaddress)).setText(shopUser.getString("address"));
        findViewById(R.id.btn_submit).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        JSONObject order = new JSONObject();
        order.put("orgNum", "01");
        // The order number is the current time in milliseconds, written as text.
        order.put("number", String.valueOf(System.currentTimeMillis()));
        order.put("shopuser_id", shopUser.getIntValue("id"));
        order.put("shopUser_name", shopUser.getString("nickname"));
        order.put("clientNum", StaticVariable.getUserNum());
        order.put("clientName", StaticVariable.getUserName());
        order.put("clientMobile", StaticVariable.getUserInfo().getString("mobile"));
        // Contact, mobile, address and remark are read from the fields at submit time, so edits
        // made to the prefilled values are what get sent.
        order.put("contactName", ((EditText) findViewById(R.id.editcontact)).getText().toString());
        order.put("mobile", ((EditText) findViewById(R.id.editmobile)).getText().toString());
        order.put("address", ((EditText) findViewById(R.id.editaddress)).getText().toString());
        order.put("remark", ((EditText) findViewById(R.id.editremark)).getText().toString());
        order.put("delivery_mode", 0);
        order.put("fee", 0);
        order.put("amount", 0);
        order.put("pay_status", 0);
        order.put("createTime", System.currentTimeMillis());
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColouredOrder", order, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The header's new id is read from the id field of the reply's Data JSON, and
                // every detail is linked to it.
                int mainId = JSONObject.parseObject(result.Data).getIntValue("id");
                // Single-element arrays let the anonymous callbacks change these counters.
                // ApiUtils posts all callbacks to the main thread, so they never run at the same
                // time and need no locking.
                final int[] pending = {items.size()};
                final boolean[] failed = {false};
                for (JSONObject item : items) {
                    // The item's own id is dropped and MainId is set to the header id before the
                    // detail is posted.
                    JSONObject detail = new JSONObject(item);
                    detail.remove("id");
                    detail.put("MainId", mainId);
                    ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColouredOrderDetail", detail, new ApiUtils.ApiCallBack() {
                        @Override
                        public void success(ApiResult detailResult) {
                            // Only a success counts down, so finishing needs every detail to
                            // succeed. For example, with 3 items the third success takes pending
                            // from 1 to 0 and finishes the activity.
                            if (--pending[0] == 0 && !failed[0]) {
                                setResult(RESULT_OK);
                                MyApp.getInstance().finishActivity(ColouredServiceActivity.this);
                            }
                        }

                        @Override
                        public void failure(ApiResult detailResult) {
                            // The flag lets only the first failed detail show a toast, however
                            // many fail.
                            if (!failed[0]) {
                                failed[0] = true;
                                ToastUtility.showShort("申请调色失败！" + detailResult.Errmsg);
                            }
                        }
                    });
                }
                // With no items the loop posts nothing, so no detail callback could ever finish
                // the activity; it finishes here, straight after the header succeeds.
                if (items.isEmpty()) {
                    setResult(RESULT_OK);
                    MyApp.getInstance().finishActivity(ColouredServiceActivity.this);
                }
            }

            @Override
            public void failure(ApiResult result) {
                // When the header post fails, no detail is sent and the form stays open for
                // another try.
                ToastUtility.showShort("申请调色失败！" + result.Errmsg);
            }
        });
    }
}
