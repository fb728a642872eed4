/*
 * Every sign-in path ends in loginSuccess, which records the returned Gy_Client row in
 * StaticVariable and shared preferences before handing it to the caller's IMapCallBack. Every
 * failure reaches the same callback as a message to show. All server calls go through ApiUtils
 * asynchronously, and registration and password change each chain a second request before that
 * final step. The class keeps no state besides its single instance.
 */
package com.smart.android.smartcolor.wxapi;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.Utility;

import java.util.Map;

/** Sign-in against the server's Gy_Client rows: by mobile and password, or through the WeChat / Huawei apps. */
public class WXLogin {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile WXLogin instance;

    public enum loginByMobileAction {login, reg, password}

    public static WXLogin getInstance() {
        if (instance == null) {
            synchronized (WXLogin.class) {
                if (instance == null) instance = new WXLogin();
            }
        }
        return instance;
    }

    private static Context appContext() {
        return MyApp.getInstance().getApplicationContext();
    }

    // login：按手机号查用户并核对密码；reg：新增用户后登录；password：改密码后登录
    public void getUserInfoByMobile(loginByMobileAction action, String mobile, String password, IMapCallBack callBack) {
        // Only digits, plus signs, spaces and hyphens pass; null or anything else fails at once,
        // without a request.
        if (mobile == null || !mobile.matches("[0-9+ -]+")) {
            callBack.failure("手机号码格式不正确");
            return;
        }
        if (action == loginByMobileAction.reg) {
            JSONObject client = new JSONObject();
            // The new client's number joins C, the current milliseconds and getRandomString(3);
            // the mobile also serves as the display name.
            client.put("number", "C" + System.currentTimeMillis() + ClassFun.getInstance().getRandomString(3));
            client.put("name", mobile);
            client.put("mobile", mobile);
            client.put("password", password);
            client.put("stopFlag", false);
            client.put("createTime", System.currentTimeMillis());
            ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", client, new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    // Once the row is created, the same mobile and password go through the login
                    // path, so the caller gets the stored row rather than the posted object.
                    getUserInfoByMobile(loginByMobileAction.login, mobile, password, callBack);
                }

                @Override
                public void failure(ApiResult result) {
                    // Errno 50003 gets the already-registered message; any other error is passed
                    // on with the server's text.
                    callBack.failure(result.Errno == 50003 ? "该手机号码已经注册，请直接登录" : "注册用户失败：" + result.Errmsg);
                }
            });
            return;
        }
        PagerFilter filter = new PagerFilter();
        // Only one row is fetched, so when several rows share a mobile only the first one returned
        // is used.
        filter.setStrWhere("Mobile=#" + mobile + "#");
        filter.setPageSize(1);
        filter.setPageIndex(1);
        ApiUtils.getInstance().request("Gy_Client", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The response Data is JSON whose recordList holds the matching rows; an empty or
                // absent list means the number is not registered.
                JSONArray list = JSONObject.parseObject(result.Data).getJSONArray("recordList");
                if (list == null || list.isEmpty()) {
                    callBack.failure("该手机号码还没有注册");
                    return;
                }
                JSONObject client = list.getJSONObject(0);
                if (action == loginByMobileAction.login) {
                    // The typed password must equal the stored one exactly; a null password always
                    // fails.
                    if (password != null && password.equals(client.getString("password"))) loginSuccess(client, callBack);
                    else callBack.failure("密码不正确");
                    return;
                }
                // Reaching here means the password action: the fetched row gets the new password
                // and is written back whole.
                client.put("password", password);
                saveAndLogin(client, callBack);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }

    private void saveAndLogin(JSONObject client, IMapCallBack callBack) {
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", client, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The row comes from the PUT response's Data, not from the object that was sent.
                loginSuccess(JSONObject.parseObject(result.Data), callBack);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }

    // 记下登录用户：StaticVariable 的用户字段与设置 cusNum、clientNum、deviceModel
    private void loginSuccess(JSONObject client, IMapCallBack callBack) {
        // StaticVariable and the saved preferences are set before the callback runs, so code in
        // success already sees the signed-in user.
        StaticVariable.setUserInfo(client);
        StaticVariable.setUserId(client.getIntValue("id"));
        StaticVariable.setUserNum(client.getString("number"));
        StaticVariable.setUserName(client.getString("name"));
        StaticVariable.setUserUnionId(client.getString("unionId"));
        StaticVariable.setCusNum(client.getString("cusNum"));
        StaticVariable.setCusName(client.getString("cusName"));
        Context context = appContext();
        ClassFun.getInstance().saveSharedPre(context, "cusNum", Utility.myConvertToString(client.getString("cusNum")));
        ClassFun.getInstance().saveSharedPre(context, "clientNum", Utility.myConvertToString(client.getString("number")));
        ClassFun.getInstance().saveSharedPre(context, "deviceModel", Utility.myConvertToString(client.getString("deviceModel")));
        callBack.success(client);
    }

    // 微信：用微信授权得到的 access_token 向服务器换取用户（POST Gy_Client/WxLogin）
    public void getUserInfo(IMapCallBack callBack) {
        if (MyApp.mWxApi == null || !MyApp.mWxApi.isWXAppInstalled()) {
            callBack.failure("您还没有安装微信客户端");
            return;
        }
        // The token is read from shared preferences under access_token; an empty value means the
        // user must authorise again.
        String token = ClassFun.getInstance().readSharedPre(appContext(), "access_token");
        if (Utility.isObjectNull(token)) {
            callBack.failure("微信授权已失效，请重新授权");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("access_token", token);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", "WxLogin", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject client = JSONObject.parseObject(result.Data);
                // The avatar address is saved before loginSuccess stores the other preferences.
                ClassFun.getInstance().saveSharedPre(appContext(), "weixinAvtImage", Utility.myConvertToString(client.getString("avatarUrl")));
                loginSuccess(client, callBack);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }

    // 微信授权返回后登录，并记下登录方式为微信
    public void wxlogin(IMapCallBack callBack) {
        getUserInfo(new IMapCallBack() {
            @Override
            public void success(Map map) {
                // Last login method 0 is recorded, in memory and in preferences, only after a
                // successful sign-in.
                StaticVariable.setLastLoginMethord(0);
                ClassFun.getInstance().saveSharedPre(appContext(), "lastLoginMethord", "0");
                callBack.success(map);
            }

            @Override
            public void failure(String error) {
                callBack.failure(error);
            }
        });
    }

    // 华为帐号：需要华为移动服务（HMS Core）；用帐号的 unionId（huaweiUnionId）向服务器换取用户（POST Gy_Client/HuaweiLogin）
    public void getUserInfoByHuawei(AuthHuaweiId huaweiId, IMapCallBack callBack) {
        try {
            // getPackageInfo throws when the package is missing, which is taken to mean the
            // service is not installed.
            appContext().getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (Exception e) {
            callBack.failure("您还没有安装华为移动服务");
            return;
        }
        // A missing account or an empty unionId stops the sign-in before any request.
        if (huaweiId == null || Utility.isObjectNull(huaweiId.getUnionId())) {
            callBack.failure("华为帐号授权失败");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("huaweiUnionId", huaweiId.getUnionId());
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", "HuaweiLogin", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The server's Data holds the client row that is passed to loginSuccess.
                loginSuccess(JSONObject.parseObject(result.Data), callBack);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }
}
