/*
 * Collects a real name and an 18-digit ID card number and checks both locally. It then sends the
 * signed-in user's record, with those fields and is_real set, to the Gy_Client update endpoint. On
 * success it returns the saved user from the reply as a HashMap in the user extra with RESULT_OK.
 * A failed check or server call shows a toast and keeps the activity open.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.RegexUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.HashMap;

/**
 * 实名认证：填写真实姓名和身份证号，保存后返回用户资料
 */
public class UploadIDCardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_idcard);
        setTitle("实名认证");
        showBackwardView("返回", true);
        findViewById(R.id.btn_submit).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Both inputs are trimmed, so a name made only of spaces counts as empty.
        String name = ((EditText) findViewById(R.id.editrealname)).getText().toString().trim();
        String idCard = ((EditText) findViewById(R.id.editidcard)).getText().toString().trim();
        if (name.length() == 0) {
            ToastUtility.showShort("真实姓名不能为空");
            return;
        }
        // The ID number must pass the utility library's exact 18-digit check; any other length is
        // rejected before any request.
        if (!RegexUtils.isIDCard18Exact(idCard)) {
            ToastUtility.showShort("身份证号码格式不正确");
            return;
        }
        // The stored user info is copied into a new HashMap before the changes, so the map held by
        // StaticVariable is not edited by these puts.
        JSONObject user = new JSONObject(new HashMap<>(StaticVariable.getUserInfo()));
        user.put("real_name", name);
        user.put("id_card", idCard);
        user.put("is_real", true);
        // The PUT updates by primary key, so the record is chosen by the id carried over from the
        // stored user info.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", user, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                Intent intent = new Intent();
                // The reply's Data is parsed and copied into a HashMap so it can go into the
                // intent as Serializable. This activity does not update StaticVariable itself.
                intent.putExtra("user", new HashMap<>(JSONObject.parseObject(result.Data)));
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(UploadIDCardActivity.this);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("实名认证失败！" + result.Errmsg);
            }
        });
    }
}
