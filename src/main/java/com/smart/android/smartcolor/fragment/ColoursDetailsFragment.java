/*
 * Shows the detail of one popular-colour type passed in through setArgs: a square header image and
 * a list of that type's colours fetched from a remote API, plus a share action. setArgs must be
 * called before init; it stores the type object and maps its id to a bundled image resource, and
 * init closes the fragment with a toast when no type was given. The share button asks for storage
 * write permission, then takes a bitmap from the bundled resource or downloads file_url, passes it
 * to the QR-code helper with a web URL, saves the result locally and opens a mini-program share
 * dialog. Tapping a colour row opens a sample screen for that colour's id.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.view.NoScrollListView;

import java.util.List;

public class ColoursDetailsFragment extends BaseFragment {
    public interface ColoursDetailsFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean animated);
    }
    // 外部传入参数
    private JSONObject colorType; // 流行色类型对象

    // 异步任务框
    private KProgressHUD hud = null;

    // 类型图标资源
    private int rsId = 0;

    //view
    private NoScrollListView listView;

    // 流行色列表
    private List<JSONObject> colorList;

    @Override
    protected int layoutId() {
        return R.layout.fragment_colours_details;
    }
    @Override
    protected void init() {
        // colorType is null when setArgs was never called; returning here skips initView and
        // loadColorList, which both read it.
        if (colorType == null) {
            ToastUtility.showShort("参数错误！");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        setTitle(String.format("%s详情",colorType.getString("name")));
        enableLeftButton("返回", 0);
        enableRightButton("分享", 0);

        initView();
        loadColorList();
    }

    @Override
    protected void navRightClicked() {
        // Sharing always begins with the permission request; the callback below does the rest.
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    // rsId > 0 means setArgs matched a bundled image; otherwise file_url is
                    // downloaded asynchronously and sendShare runs in its callback, possibly with
                    // a null bitmap.
                    if (rsId > 0) {
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rsId);
                        sendShare(bitmap);
                    } else {
                        AsyncImageLoader task = new AsyncImageLoader(context);
                        task.downloadImage(colorType.getString("file_url"), 0, false,
                            (bitmap, id) -> {
                                sendShare(bitmap);
                            });
                    }
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
                }
            }
        });

    private void sendShare(Bitmap bitmap) {
        // A null bitmap covers a failed download as well as an undecodable resource.
        if (bitmap == null) {
            ToastUtility.showShort("下载分享图片发生错误");
            return;
        }
        String title = String.format("您的朋友：%s, 为您分享了流行色-%s的搭配方案", StaticVariable.getUserName(), colorType.getString("name"));
        String miniProgramWebpageUrl = "https://color.sample-host.example/colorname?colorType_id=" + colorType.getIntValue("id");
        String miniProgramPath = String.format("/pages/feeling/colorname/colorname?colorType_id=%s", colorType.getIntValue("id"));
        // When logged in, both the web URL and the mini-program path also carry userId; for
        // example, type id 3 and user 42 give "colorType_id=3&userId=42".
        if (StaticVariable.getLoginState()) {
            miniProgramWebpageUrl = "https://color.sample-host.example/colorname?colorType_id=" + colorType.getIntValue("id") +
                    "&userId=" + StaticVariable.getUserId();
            miniProgramPath = String.format("/pages/feeling/colorname/colorname?colorType_id=%s&userId=%s",
                    colorType.getIntValue("id"), StaticVariable.getUserId());
        }

        // The helper receives the web URL (not the mini-program path) along with the source
        // bitmap, and the bitmap it returns is what gets saved and shared.
        bitmap = ImageUtil.getQcCodePic(context, miniProgramWebpageUrl, bitmap);
        String imgPath = ImageUtil.saveImageToLocal(bitmap, "SmartColorShareImage_colorscheme");
        // If saving fails, sharing stops without a message.
        if (imgPath == null) {
            return;
        }

        ShareAsMiniProgramFragment fragment = ShareAsMiniProgramFragment.newInstance("http://www.sample-host.example", title, title, imgPath,
                miniProgramPath, miniProgramWebpageUrl, "YOUR_MINI_PROGRAM_ID");
        fragment.show(fragmentManager, "qccode");
    }

    /**
     * Must be called before the fragment initialises. The type must carry an integer id, since the
     * switch unboxes the result of getInteger. For example, id 4 selects line_green, while 8, 9
     * and any other unlisted id leave rsId at 0, so images come from file_url.
     */
    public void setArgs(JSONObject colorType) {
        this.colorType = colorType;
        switch (colorType.getInteger("id")) {
            case 1:
                rsId = R.mipmap.line_red;
                break;
            case 2:
                rsId = R.mipmap.line_orange;
                break;
            case 3:
                rsId = R.mipmap.line_yellow;
                break;
            case 4:
                rsId = R.mipmap.line_green;
                break;
            case 5:
                rsId = R.mipmap.line_blue;
                break;
            case 6:
                rsId = R.mipmap.line_indigo;
                break;
            case 7:
                rsId = R.mipmap.line_purple;
                break;
            case 10:
                rsId = R.mipmap.line_gray;
                break;
            default:
                rsId = 0;
                break;
        }
    }

    private void initView() {
        listView = getView().findViewById(R.id.listView);
        //大图
        ImageView imageMap = getView().findViewById(R.id.imageMap);
        // The header image is square, with both sides set to the screen width.
        imageMap.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(),
                ScreenUtils.getScreenWidth()));
        if (rsId > 0) {
            imageMap.setImageResource(rsId);
        } else {
            ClassFun.getInstance().imageFromUrl(imageMap, colorType.getString("file_url"));
        }
    }

    /**
     * 加载流行色
     */
    private void loadColorList() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject params = new JSONObject() {{
            put("typeid", colorType.getIntValue("id"));
        }};

        ApiUtils.getInstance().request("https://color.sample-host.example/api/color",
                ApiUtils.RequestMethod.POST, "ColorList", params, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        // Data is parsed as a bare JSON array; a null or empty result shows the
                        // error toast and leaves the list unbound.
                        JSONArray json = JSONArray.parseArray(result.Data);

                        colorList = json == null ? null : json.toJavaList(JSONObject.class);
                        if (colorList == null || colorList.size() <= 0) {
                            ToastUtility.showLong("加载数据错误，请重试！");
                            return;
                        }
                        bindGridView();
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showLong("加载数据错误，请重试！");
                    }
                });
    }

    /**
     * 绑定流行色列表
     */
    private void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colourslist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                TextView textColor = holder.getView(R.id.textcolor);
                // hexstring drives the swatch background, the title's text colour and the RGB
                // line, which shows the hex followed by the RGB object's toString.
                textColor.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(item.getString("hexstring")));

                TextView textTitle = holder.getView(R.id.texttitle);
                textTitle.setText(item.getString("title"));
                textTitle.setTextColor(ColorSpaceHelper.getInstance().String2Color(item.getString("hexstring")));

                holder.setText(R.id.textname, String.format("%s/%s", item.getString("name_en"), item.getString("name")));

                RGB rgb = ColorSpaceHelper.getInstance().String2Rgb(item.getString("hexstring"));
                holder.setText(R.id.textrgb, String.format("%s/%s", item.getString("hexstring"), rgb.toString()));
            }
        };
        adapter.setData(colorList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
                    JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
                    // The tapped colour's own id, not the type id, selects the sample screen.
                    getMainActivity().openColoursSampleFragment(item.getIntValue("id"));
                }
        );
    }
}
