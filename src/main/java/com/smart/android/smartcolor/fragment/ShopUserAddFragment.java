/*
 * Builds an "add owner" form in which a consultant types an owner's details and picks gender and
 * house type from pop-up lists, then POSTs them as a new record. `init` wires the eight one-line
 * rows through `initView`. The save button runs `checkData`, which calls `saveShopUserInfo` only
 * when every check passes. The two picker rows write their choice into the `sex` and `project`
 * fields, which the save step reads instead of the row text. The request's callback either closes
 * this modal fragment or shows an error toast.
 */
package com.smart.android.smartcolor.fragment;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserAddFragment extends BaseFragment {

    private MyOneLineView textname;
    private MyOneLineView textmobile;
    private MyOneLineView textpassword;
    private MyOneLineView textwechat;
    private MyOneLineView textaddress;
    private MyOneLineView textsex;
    private MyOneLineView textproject;
    private MyOneLineView textarea;

    private KProgressHUD hud;

    /**
     * Empty until the user confirms a choice in a picker. `checkData` refuses to save while `sex`
     * is empty, but `project` has no check, so an unpicked house type is sent as "".
     */
    private String sex="";
    private String project="";

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_add;
    }

    @Override
    protected void init() {
        setTitle("新增业主");
        enableLeftButton("返回", 0);
        enableRightButton("保存", 0);

        initView();
    }

    @Override
    protected void navLeftClicked() {
        // Hides the soft keyboard bound to this fragment's view before the base class handles the
        // back action.
        KeyboardUtils.hideSoftInput(getView());
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        KeyboardUtils.hideSoftInput(getView());
        // Nothing is saved directly from here; the request is sent only if `checkData` reaches its
        // last line.
        checkData();
    }

    private void initView(){
        textname = getView().findViewById(R.id.textname);
        textmobile = getView().findViewById(R.id.textmobile);
        textpassword = getView().findViewById(R.id.textpassword);
        textwechat = getView().findViewById(R.id.textwechat);
        textaddress = getView().findViewById(R.id.textaddress);
        textproject = getView().findViewById(R.id.textproject);
        textsex = getView().findViewById(R.id.textsex);
        textarea = getView().findViewById(R.id.textarea);

        textname.initItemWidthEdit(R.mipmap.icon_name, "姓名", "请输入真实姓名");
        textsex.initMine(R.mipmap.btn_user, "性别", "请选择", true);
        textsex.setRightTextColor(R.color.material_blue);
        // Tapping anywhere on the gender row hides the keyboard and opens the gender picker; the
        // row's right text changes only from the picker's callback.
        textsex.setOnRootClickListener(view -> {
            KeyboardUtils.hideSoftInput(view);
            showSexDialog();
        },0);

        textmobile.initItemWidthEdit(R.mipmap.icon_phone, "手机", "请输入手机号码");
        textpassword.initItemWidthEdit(R.mipmap.icon_name, "密码", "请输入登录密码");
        textwechat.initItemWidthEdit(R.mipmap.icon_wechat, "微信", "请输入微信号码");
        textaddress.initItemWidthEdit(R.mipmap.icon_address, "项目地址", "请输入项目地址");
        textarea.initItemWidthEdit(R.mipmap.icon_name, "项目面积", "请输入项目面积");

        textproject.initMine(R.mipmap.btn_user, "户型", "请选择", true);
        textproject.setRightTextColor(R.color.material_blue);
        textproject.setOnRootClickListener(view -> {
            KeyboardUtils.hideSoftInput(view);
            showProjectDialog();
        },1);
    }

    private void showSexDialog(){
        List<String> myData = new ArrayList<>();
        myData.add("男");
        myData.add("女");

        // The cast needs the fragment's context to be an `AppCompatActivity`; any other context
        // throws `ClassCastException` here.
        OptionPicker picker = new OptionPicker((AppCompatActivity)this.context);
        picker.setData(myData);
        picker.setTitle("请选择性别");
        picker.setHeight(900);

        // Position 0 is only pre-highlighted; `sex` stays empty until the user confirms a choice.
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        // The confirmed item is both stored for the request and shown on the row, so what the user
        // sees is what gets sent.
        picker.setOnOptionPickedListener((position, item) -> {
            sex = Utility.myConvertToString(item);
            textsex.setRightText(sex);
        });
        picker.show();
    }

    private void showProjectDialog(){
        List<String> myData = new ArrayList<>();
        myData.add("1房1厅");
        myData.add("2房1厅");
        myData.add("3房1厅");
        myData.add("3房2厅");
        myData.add("4房2厅");
        myData.add("别墅");
        myData.add("办公室");
        myData.add("其他");

        OptionPicker picker = new OptionPicker((AppCompatActivity)this.context);
        picker.setData(myData);
        picker.setTitle("请选择户型");
        picker.setHeight(900);

        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        picker.setOnOptionPickedListener((position, item) -> {
            // The chosen label, for example "3房2厅", is sent verbatim as the `project` value.
            project = Utility.myConvertToString(item);
            textproject.setRightText(project);
        });
        picker.show();
    }

    /**
     * Checks run in a fixed order: name, gender, non-empty mobile, mobile format, password, then
     * area. The first failure shows a toast and returns. WeChat and address are never checked and
     * may be sent empty.
     */
    private void checkData(){
        if(textname.getEditContent().length() == 0){
            ToastUtility.showLong("真实姓名不能为空");
            return;
        }

        if(Utility.isObjectNull(sex)){
            ToastUtility.showLong("请选择业主性别");
            return;
        }

        if(textmobile.getEditContent().length() == 0){
            ToastUtility.showLong("手机号码不能为空");
            return;
        }

        // A non-empty number must also match `RegexUtils`' exact mobile-number pattern, so a short
        // or non-numeric entry stops here.
        if(!RegexUtils.isMobileExact(textmobile.getEditContent())){
            ToastUtility.showLong("手机号码格式不正确");
            return;
        }

        if(textpassword.getEditContent().length() == 0){
            ToastUtility.showLong("登录密码不能为空");
            return;
        }

        // Area is optional: a blank field skips the number check and is later sent as 0, while any
        // text entered must pass `myIsNumberic`.
        if(textarea.getEditContent().length()>0){
            if(!Utility.myIsNumberic(textarea.getEditContent())){
                ToastUtility.showLong("面积必须是数字");
                return;
            }
        }

        saveShopUserInfo();
    }

    private void saveShopUserInfo(){
        // The progress HUD is shown before the request starts and is dismissed in both the success
        // and failure callbacks.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        // A blank area fails to parse and is sent as 0. A decimal such as "85.5" is cut to its
        // whole part, as ShopUserProjectFragment does.
        int area = 0;
        try {
            area = Double.valueOf(textarea.getEditContent()).intValue();
        }catch (NumberFormatException nfe){ }

        JSONObject shopUser = new JSONObject();
        // The one entered name fills both `nickname` and `real_name`. `register_time` is the
        // device clock in epoch milliseconds. Level 1, `client_id` 0 and the source label are
        // fixed values. The promoter fields and `cusnum` come from the logged-in user held in
        // `StaticVariable`.
        shopUser.put("nickname", textname.getEditContent());
        shopUser.put("real_name", textname.getEditContent());
        shopUser.put("gender", sex);
        shopUser.put("mobile", textmobile.getEditContent());
        shopUser.put("password", textpassword.getEditContent());
        shopUser.put("wechat", textwechat.getEditContent());
        shopUser.put("address", textaddress.getEditContent());
        shopUser.put("area", area);
        shopUser.put("project", project);
        shopUser.put("register_time", System.currentTimeMillis());
        shopUser.put("user_level_id", 1);
        shopUser.put("promoter_id", StaticVariable.getUserId());
        shopUser.put("promoter_name", StaticVariable.getUserName());
        shopUser.put("client_id", 0);
        shopUser.put("source","顾问手工添加");
        shopUser.put("cusnum", StaticVariable.getCusNum());

        // The double-brace anonymous subclass wraps the record under the single key "shopUser",
        // the shape the request body takes.
        JSONObject body = new JSONObject(){{
            put("shopUser", shopUser);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "AddShopUser", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("新增业主成功！");
                // On success the form closes itself, passing true for the host's refresh flag.
                getMainActivity().closeModalFragment(self,true);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // Error number 50003 gets its own message, saying the phone number is already used
                // by another owner. Every other failure gets a generic save-error toast.
                if(result.Errno == 50003){
                    ToastUtility.showShort("您输入的电话号码已被其他业主占用！");
                }
                else{
                    ToastUtility.showShort("新增业主信息时发生错误！");
                }
            }
        });
    }
}
