/*
 * Shows one shop customer's colour scheme as a list of rooms loaded from the Shop_user_PaletteMain
 * service, and lets staff add, rename, resize and remove rooms, generate space and VR renderings,
 * publish or unpublish the scheme, and share it as an image. Data flows from LoadSchemeData into
 * roomList, which bindGridView renders; each row action calls the server and then either reloads
 * or rebinds the list. Renderings fetch the room's colours through loadPaletteList into colorList,
 * remember the room in selectedRoom, then start an activity whose result callback posts the new
 * space or VR number for that room. setArgs must be called before init, since nearly every method
 * reads shopUser, and isModi records any change and is handed back when the fragment closes.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WebViewActivity;
import com.smart.android.smartcolor.activity.ShopUserPaleteHelperActivity;
import com.smart.android.smartcolor.activity.SpaceHelperActivity;
import com.smart.android.smartcolor.activity.VRRoomConfigActivity;
import com.smart.android.smartcolor.activity.VRRoomHelperActivity;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ShopUserSchemeFragment extends BaseFragment {
    /**
     * Set true after any successful server change and passed to closeModalFragment when the user
     * leaves through the left button.
     */
    private boolean isModi = false;
    private ListView listView;
    private Button btn_sharepalette;
    /**
     * One JSON record per room; replaced wholesale by LoadSchemeData and edited in place by
     * rename, delete and rendering callbacks. Row listeners index into it by adapter position at
     * click time.
     */
    private List<JSONObject> roomList;
    /**
     * Colour records of the room last fetched through loadPaletteList; read later by the VR config
     * launch, the broadcast receiver and addSpaceSuccess, which sends it as the "sub" list.
     */
    private List<JSONObject> colorList;
    /**
     * Customer record supplied by setArgs; its stopFlag, islock_scheme and isSchemeShared values
     * decide which buttons show, and updateShopUserShareFlag sends the whole object back with PUT.
     */
    private JSONObject shopUser;
    /**
     * Created in init; showVRRoomConfig, addSpaceSuccess and addVRROOMSuccess replace it with a
     * new instance carrying another detail label, so later show and dismiss calls act on whichever
     * instance was assigned last.
     */
    private KProgressHUD hud;
    /**
     * Room that the pending edit or rendering belongs to; set before a dialog or launcher opens
     * and read in the later async callback, so it must not change in between.
     */
    private JSONObject selectedRoom;
    /**
     * Registered in onResume and unregistered in onDetach; null means no receiver is currently
     * registered.
     */
    private BroadcastReceiver mBroadcastReceiver;

    //region 权限与返回数据监听
// 权限监听
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    // On grant, only the first room is shared: its colour records are fetched by
                    // its number and handed to share. A denial shows the app's permission
                    // explanation dialog instead.
                    if (isGranted) {
                        // Guards both a list not yet loaded and a scheme with no rooms.
                        if (roomList == null || roomList.size() == 0) {
                            ToastUtility.showShort("没有可以分享的内容");
                            return;
                        }
                        loadPaletteList(roomList.get(0).getString("number"), new ApiUtils.ApiCallBack() {
                            @Override
                            public void success(ApiResult result) {
                                JSONObject data = JSONObject.parseObject(result.Data);
                                // The response Data is a JSON string whose recordList array holds
                                // the colour records in SubId order.
                                List<JSONObject> palette = data.getJSONArray("recordList").toJavaList(JSONObject.class);
                                share(palette);
                            }

                            @Override
                            public void failure(ApiResult result) {
                                ToastUtility.showShort(result.Errmsg);
                            }
                        });
                    } else {
                        ClassFun.getInstance().showPermissionsDialog(context,"读写存储卡");
                    }
                }
            });

    //新增方案界面数据返回监听
    private final ActivityResultLauncher<Intent> addSchemeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Result from ShopUserPaleteHelperActivity; the extras must carry a "palette" map,
                // which is stamped with the current user's number before addPalette posts it.
                // Cancelled results or missing extras are ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Bundle args = intent.getExtras();
                        if (args != null && args.get("palette") != null) {
                            Map palette = (Map) args.get("palette");
                            palette.put("clientNum", StaticVariable.getUserNum());
                            addPalette(palette);
                        }
                    }
                }
            });

    // 空间配色器界面数据返回监听
    private final ActivityResultLauncher<Intent> spaceHelper = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Bundle args = intent.getExtras();
                        if (args != null) {
                            // The "space" extra is read as a serializable map; addSpaceSuccess
                            // applies it to selectedRoom, which createSpaceHtml set before
                            // launching.
                            addSpaceSuccess((Map) args.getSerializable("space"));
                        }
                    }
                }
            });

    // vr配置界面数据返回监听
    private final ActivityResultLauncher<Intent> vrRoomLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Bundle args = intent.getExtras();
                        // Both VR screens (helper and config) and the broadcast-driven relaunch
                        // return here; the room map and its vrItems list go to addVRROOMSuccess.
                        if (args != null) addVRROOMSuccess((Map) args.get("room"), (List<Map>) args.get("vrItems"));
                    }
                }
            });
    //endregion

    //region  BaseFragment 回调函数
    @Override
    protected void init() {
        // Uses real_name, falling back to nickname when Utility.isObjectNull reports real_name
        // empty, then appends the scheme suffix.
        setTitle((Utility.isObjectNull(shopUser.getString("real_name")) ? shopUser.getString("nickname") : shopUser.getString("real_name")) + "方案");
        enableLeftButton("返回", 0);
        enableRightButton("分享", 0);
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        // initView runs first so listView is looked up before the async load tries to bind an
        // adapter to it.
        initView();
        LoadSchemeData();
    }

    @Override
    protected void navLeftClicked() {
        // Hands isModi back to the host before the base class handles the click.
        getMainActivity().closeModalFragment(self, isModi);
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        // Sharing is allowed only for a published scheme; after the storage permission request,
        // sharing continues in the storagePermission callback.
        if (!shopUser.getBooleanValue("isSchemeShared")) {
            ToastUtility.showLong("方案未发布，不能分享方案");
            return;
        }
        storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    //endregion

    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    private void initView() {
        listView = getView().findViewById(R.id.listView);

        Button btn_addpalette = getView().findViewById(R.id.btn_addpalette);
        btn_sharepalette = getView().findViewById(R.id.btn_sharepalette);

        // A stopped or locked customer gets no add or publish buttons and no separator lines; the
        // per-row buttons are handled in bindGridView.
        if (shopUser.getBooleanValue("stopFlag") || shopUser.getBooleanValue("islock_scheme")) {
            getView().findViewById(R.id.line1).setVisibility(View.GONE);
            getView().findViewById(R.id.line2).setVisibility(View.GONE);
            btn_addpalette.setVisibility(View.GONE);
            btn_sharepalette.setVisibility(View.GONE);
        }

        // Button text follows the published state; addPalette and updateShopUserShareFlag change
        // it later.
        if (shopUser.getBooleanValue("isSchemeShared"))
            btn_sharepalette.setText("取消发布");

        btn_addpalette.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isAdded())
                    return;
                // A customer whose promoter_id converts to 0 cannot get a new room.
                if (Utility.myConvertInt(shopUser.get("promoter_id")) == 0) {
                    ToastUtility.showLong("该业主没有指派顾问，不能制订方案");
                    return;
                }

                Intent intent = new Intent(context, ShopUserPaleteHelperActivity.class);
                addSchemeLauncher.launch(intent);
            }
        });

        btn_sharepalette.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Toggles: an unpublished scheme is checked and then published, a published one is
                // unpublished. bFlag is the target state passed to updateShopUserShareFlag.
                String title, msg;
                boolean bFlag;
                if (!shopUser.getBooleanValue("isSchemeShared")) {
                    bFlag = true;
                    if (roomList == null || roomList.size() == 0) {
                        ToastUtility.showShort("没有可以发布的内容");
                        return;
                    }

                    // Every room needs spaceNum, vrRoomNum and fileUrl; the first gap found stops
                    // publishing. Example: with two rooms where the second lacks vrRoomNum, the
                    // toast names the second room and nothing is sent.
                    for (JSONObject room : roomList) {
                        if (Utility.isObjectNull(room.getString("spaceNum"))) {
                            ToastUtility.showShort(String.format("%s空间效果图未生成, 不能发布", room.getString("name")));
                            return;
                        }
                        if (Utility.isObjectNull(room.getString("vrRoomNum"))) {
                            ToastUtility.showShort(String.format("%sVR效果图未生成, 不能发布", room.getString("name")));
                            return;
                        }
                        if (Utility.isObjectNull(room.getString("fileUrl"))) {
                            ToastUtility.showShort(String.format("%sVR封面未上传, 不能发布", room.getString("name")));
                            return;
                        }
                    }
                    title = "发布方案";
                    msg = "发布方案后，业主将可以在小程序中查看和修改方案，是否确定要发布方案！";
                } else {
                    bFlag = false;
                    title = "取消发布";
                    msg = "取消发布后，业主将不能在小程序中查看方案，是否确定取消发布！";
                }
                // Only the positive button acts, calling updateShopUserShareFlag with bAlert true
                // so the outcome is toasted.
                new MyAlertDialog(context).builder()
                        .setTitle(title)
                        .setMsg(msg)
                        .setPositiveButton("确定", v2 -> updateShopUserShareFlag(bFlag, true))
                        .setNegativeButton("取消", v2 -> {
                        }).show();
            }
        });

        // The paint-quantity estimate needs at least one room and a VR rendering for every room
        // before the estimate fragment opens.
        getView().findViewById(R.id.btn_goodsum).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (roomList == null || roomList.size() == 0) {
                    ToastUtility.showShort("请增加房间后再进行漆量估算");
                    return;
                }
                for (JSONObject room : roomList) {
                    if (Utility.isObjectNull(room.getString("vrRoomNum"))) {
                        ToastUtility.showShort(String.format("%s未设置VR效果图", room.getString("name")));
                        return;
                    }
                }
                getMainActivity().openShopUserGoodSumFragment(shopUser);
            }
        });
    }

    //region 加载界面和列表数据函数
    // 加载布局数据
    private void LoadSchemeData() {
        hud.show();
        // Selects this customer's rooms, sorted by ID, as one page of at most 100; any rooms
        // beyond 100 are not shown.
        String strWhere = "shopuser_id=" + shopUser.getIntValue("id");

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(100);
        filter.setPageIndex(1);

        ApiUtils.getInstance().request("Shop_user_PaletteMain", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject data = JSONObject.parseObject(result.Data);
                // Replaces roomList with the fresh records and rebuilds the adapter; a failure
                // leaves the previous list on screen.
                roomList = data.getJSONArray("recordList").toJavaList(JSONObject.class);

                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询方案发生错误");
            }
        });

    }

    // 绑定列表数据
    private void bindGridView() {
        // A new adapter is built on every call (after load, rename, delete or rendering), so each
        // change re-renders the whole list. Listeners read roomList.get(position) when clicked
        // rather than the bound record.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_shceme_item) {
            @Override
            public void convert(ViewHolder holder, final JSONObject palette, int position) {
                ImageView img_palette = (ImageView) holder.getView(R.id.imageView);

                // A random query value is appended, so each bind requests a distinct URL for the
                // room image.
                if (!Utility.isObjectNull(palette.get("fileUrl")))
                    ClassFun.getInstance().imageFromUrl(img_palette, Utility.myConvertToString(palette.get("fileUrl")) + "?t=" + Math.random());

                img_palette.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The image opens the detail of the room's oldPaletteNum.
                        String oldPaletteNum = roomList.get(position).getString("oldPaletteNum");
                        getMainActivity().openPaletteDetailFragment(oldPaletteNum);
                    }
                });

                holder.setText(R.id.textname, Utility.myConvertToString(palette.get("name")));
                // fastjson getIntValue yields 0 for a missing field, so a room without area,
                // decoArea or price shows 0.
                holder.setText(R.id.textarea, String.format("房间面积：%dm²", palette.getIntValue("area")));
                holder.setText(R.id.textdecoarea, String.format("涂刷面积：%dm²", palette.getIntValue("decoArea")));
                holder.setText(R.id.textprice, String.format("预算价格：¥%d元", palette.getIntValue("price")));
                holder.getView(R.id.lineheader).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) { setRoomArea(roomList.get(position)); }
                });

                holder.getView(R.id.btn_vr).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // No vrRoomNum yet starts VR creation directly; otherwise
                        // viewRebuilPalette with type 1 offers viewing or regenerating.
                        if (Utility.isObjectNull(roomList.get(position).get("vrRoomNum")))
                            createVRRoomHtml(roomList.get(position));
                        else viewRebuilPalette(roomList.get(position), 1);
                    }
                });

                holder.getView(R.id.btn_space).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Same pattern for the space rendering with type 0; createSpaceHtml
                        // additionally requires a VR rendering.
                        if (Utility.isObjectNull(roomList.get(position).get("spaceNum")))
                            createSpaceHtml(roomList.get(position));
                        else viewRebuilPalette(roomList.get(position), 0);
                    }
                });

                holder.getView(R.id.btn_del).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Deletion needs confirmation here, and delRoom still refuses locked
                        // rooms.
                        new MyAlertDialog(context).builder()
                                .setTitle("移除房间")
                                .setMsg("移除房间后，该房间的空间和VR效果图也一并删除，数据将不可恢复，是否确定要移除该房间？")
                                .setPositiveButton("确定", v2 -> delRoom(roomList.get(position)))
                                .setNegativeButton("取消", v2 -> {
                                }).show();
                    }
                });

                holder.getView(R.id.btn_rename).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) { renamePalette(roomList.get(position)); }
                });


                // Locked or stopped customers lose delete and rename on each row and get btn_color
                // instead.
                if (shopUser.getBooleanValue("islock_scheme") || shopUser.getBooleanValue("stopFlag"))  {
                    holder.getView(R.id.btn_del).setVisibility(View.GONE);
                    holder.getView(R.id.btn_rename).setVisibility(View.GONE);
                    holder.getView(R.id.btn_color).setVisibility(View.VISIBLE);
                }

                holder.getView(R.id.btn_color).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Opens the mini program palette page with room id, customer id, user id
                        // and customer number as query parameters.
                        String path = String.format("/pages/color/palette/palette?paletteId=%d&shopuser_id=%d&userId=%d&cusnum=%s",
                                roomList.get(position).getIntValue("id"), shopUser.getInteger("id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
                        ClassFun.getInstance().LaunchWxMiniProgram(context, path, "YOUR_MINI_PROGRAM_ID");
                    }
                });
            }
        };

        adapter.setData(roomList);
        listView.setAdapter(adapter);
    }
    //endregion

    //region 分享与方案函数
    // 分享方案
    private void share(List<JSONObject> palette) {
        // Downloads the image at the first colour record's fileUrl; the HUD is dismissed in the
        // callback whether or not the download worked.
        hud.show();
        AsyncImageLoader imageLoader = new AsyncImageLoader(context);

        imageLoader.downloadImage(palette.get(0).getString("fileUrl"), 0, false, (imageDrawable, positions) -> {
            hud.dismiss();
            if (imageDrawable != null) {
                sendShare(imageDrawable, palette);
            } else {
                ToastUtility.showShort("下载分享图片发生错误");
            }
        });
    }

    // 发送分享
    private void sendShare(Bitmap bm, List<JSONObject> palette) {
        // path is the mini program page; mUrl is the web link that getQcCodePic turns into a QR
        // code. Both carry the customer id, user id, customer number and mobile.
        String path = String.format("/pages/color/case/case?userId=%d&shopuser_id=%d&cusnum=%s&mobile=%s",
                StaticVariable.getUserId(), shopUser.getInteger("id"), StaticVariable.getCusNum(),shopUser.getString("mobile"));
        String mUrl = String.format("https://color.colorapp.example/case?shopuser_id=%d&userId=%d&cusnum=%s&mobile=%s",
                Utility.myConvertInt(shopUser.get("id")), StaticVariable.getUserId(), StaticVariable.getCusNum(),shopUser.getString("mobile"));
        String name = String.format("%s 家的配色方案", shopUser.getString("nickname"));

        // Composition order: swatch strip under the image, then the QR code from getQcCodePic,
        // then saved locally. A null path means the save failed and the share ends silently.
        Bitmap new_bm = drawColorImage(palette, bm);
        String imagePath = ImageUtil.saveImageToLocal(ImageUtil.getQcCodePic(context, mUrl, new_bm), "smartcolor_shareImage_case");
        if (imagePath == null) {
            return;
        }

        ShareAsMiniProgramFragment popFragment = ShareAsMiniProgramFragment.newInstance(
                "https://www.colorapp.example",
                name, "业主方案",
                imagePath, path, mUrl, "YOUR_MINI_PROGRAM_ID");
        popFragment.show(fragmentManager, "qccode");
    }

    // 绘制色块到图片
    // oldbm 原图，返回绘制后的Bitmap
    private Bitmap drawColorImage(List<JSONObject> colorList, Bitmap oldbm) {
        // At most six swatches share the width, with 3 px between neighbours. Example: a 1080 px
        // image with 4 colours gives (1080 - 3*3) / 4 = 267 px per slot.
        int maxWidth = Math.min(colorList.size(), 6);
        int width = (oldbm.getWidth() - (maxWidth - 1) * 3) / maxWidth;

        // White strip 250 px high, as wide as the source image, that holds the swatches.
        Bitmap bm = Bitmap.createBitmap(oldbm.getWidth(), 250, Bitmap.Config.ARGB_8888);
        Canvas canvasColor = new Canvas(bm);
        canvasColor.drawColor(Color.WHITE);

        for (int i = 0; i < maxWidth; i++) {
            // A record with l equal to 0 is skipped, leaving its slot white while the other
            // swatches keep their positions.
            if (colorList.get(i).getDoubleValue("l") == 0)
                continue;

            LAB lab = new LAB(ColorSpaceHelper.illuminant, colorList.get(i).getDoubleValue("l"), colorList.get(i).getDoubleValue("a"), colorList.get(i).getDoubleValue("b"));
            // Lab values are light-compensated before being converted to a screen colour.
            lab = ClassFun.getInstance().LightCompensate(lab, true);

            int currentColor = ColorSpaceHelper.getInstance().Lab2Color(lab);
            // The text colour is chosen for contrast against the swatch colour.
            int textColor = Util.getTextColorForBackground(currentColor);

            // 定义画笔
            Paint mPaint = new Paint();

            // 设置复合色块背景
            mPaint.setStyle(Paint.Style.FILL); //设置画笔模式为填充
            mPaint.setColor(currentColor);

            // Slot i spans from i*(width+3)+3 to i*(width+3)+width, so each swatch is width-3 px
            // wide and 247 px high. Example with width 267: slot 0 covers 3..267 and slot 1 covers
            // 273..537.
            Rect rectTmp = new Rect(i * (width + 3) + 3, 0, i * (width + 3) + width, 247);
            canvasColor.drawRect(rectTmp, mPaint);

            // Clears the fill settings before the same Paint is reused for text.
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);

            mPaint.setColor(textColor);
            mPaint.setTextSize(24);
            // Hex code of the colour in upper case, centred in the slot at baseline 60.
            String colText = ColorSpaceHelper.getInstance().Color2String(currentColor).toUpperCase();
            int colTextWidth = ImageUtil.getTextWidth(mPaint, colText);
            canvasColor.drawText(colText, rectTmp.left + (width - colTextWidth) / 2, 60, mPaint);

            mPaint.setTextSize(30);
            // Uses subRemark as the lower label, or "#" plus the 1-based index when empty; e.g. a
            // third swatch without a remark shows "#3" at baseline 220.
            colText = colorList.get(i).getString("subRemark");
            if (Utility.isObjectNull(colText))
                colText = "#" + (i + 1);
            colTextWidth = ImageUtil.getTextWidth(mPaint, colText);
            canvasColor.drawText(colText, rectTmp.left + (width - colTextWidth) / 2, 220, mPaint);
        }

        // Final height is the source height plus 253: a 3 px white gap, then the 250 px strip
        // drawn at y = source height + 3.
        Bitmap tbmp = Bitmap.createBitmap(oldbm.getWidth(), oldbm.getHeight() + 253, Bitmap.Config.ARGB_8888);

        Canvas newCanvas = new Canvas(tbmp);
        newCanvas.drawColor(Color.WHITE);
        newCanvas.drawBitmap(oldbm, 0, 0, null);
        newCanvas.drawBitmap(bm, 0, oldbm.getHeight() + 3, null);

        return tbmp;
    }
    //endregion

    //region 方案操作函数
    // 修改房间面积
    private void setRoomArea(JSONObject jsonObject) {
        // Empty or non-numeric input shows a toast and returns before dismiss, so the dialog stays
        // open for correction.
        MyAlertInputDialog inputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入")
                .setEditText("房间面积, 单位：m²");
        inputDialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(inputDialog.getResult())) {
                ToastUtility.showLong("房间面积不能为空!");
                return;
            }
            // 检验是否是数字
            if (!Utility.myIsNumberic(inputDialog.getResult())) {
                ToastUtility.showLong("房间面积只能是数字!");
                return;
            }

            KeyboardUtils.hideSoftInput(v);
            // saveRoomArea reads the room from selectedRoom, so it is set first.
            selectedRoom = jsonObject;
            // Parsed as a double and truncated: "12.8" becomes 12, and "0.5" becomes 0, which
            // saveRoomArea rejects.
            saveRoomArea(Double.valueOf(inputDialog.getResult()).intValue());
            inputDialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            inputDialog.dismiss();
        });

        inputDialog.show();
    }

    // 保存房间面积
    private void saveRoomArea(int area) {
        // The dialog is already closed at this point, so a rejected value only shows a toast.
        if (area <= 0) {
            ToastUtility.showLong("房间面积不能小于或等于零!");
            return;
        }

        // Double-brace initialisation: an anonymous JSONObject subclass filled in its initialiser.
        JSONObject args = new JSONObject() {{
            put("roomid", selectedRoom.getIntValue("id"));
            put("area", area);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ModifyRoomArea", args, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Reloads the whole list from the server instead of patching the single row.
                isModi = true;
                LoadSchemeData();
                ToastUtility.showShort("修改房间面积成功！");
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("修改房间面积发生错误！" + result.Errmsg);
            }
        });
    }

    // 修改色卡名字
    private void renamePalette(JSONObject jsonObject) {
        MyAlertInputDialog inputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入")
                .setEditText("房间名称");

        // An empty name is rejected and the dialog stays open; otherwise savePalette sends it.
        inputDialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(inputDialog.getResult())) {
                ToastUtility.showLong("房间名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            savePalette(inputDialog.getResult(), jsonObject);
            inputDialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            inputDialog.dismiss();
        });

        inputDialog.show();
    }

    // 保存色卡
    private void savePalette(String name, JSONObject jsonObject) {
        // Copies the record by a JSON round trip so the new name is sent without touching the
        // displayed row; that row is renamed only after the server accepts.
        Map toSave = JSONObject.parseObject(jsonObject.toJSONString());
        toSave.put("name", name);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user_PaletteMain", toSave, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Even in the success callback a nonzero Errno counts as failure and leaves the
                // local name unchanged.
                if (result.Errno == 0) {
                    jsonObject.put("name", name);
                    bindGridView();
                    isModi = true;
                } else
                    ToastUtility.showShort("修改房间名称发生错误！");
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("修改房间名称发生错误！" + result.Errmsg);
            }
        });
    }

    // 加载vr配置界面
    private void showVRRoomConfig(String num) {
        // Replaces the shared HUD field with a fresh instance before showing it.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        hud.show();

        JSONObject args = new JSONObject() {{
            put("vrRoomNum", num);
        }};

        // Fetches the samples of an existing VR room and opens the config screen with colorList,
        // the samples and the room; a failure only dismisses the HUD, with no message.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_VRRoom", "getVRRoomSamples", args, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject data = JSONObject.parseObject(result.Data);
                List<JSONObject> vrItems = data.getJSONArray("vrItems").toJavaList(JSONObject.class);
                Intent intent = new Intent(context, VRRoomConfigActivity.class);
                intent.putExtra("paletteList", (Serializable) colorList);
                intent.putExtra("sampleList", (Serializable) vrItems);
                intent.putExtra("vrroom", (Serializable) data.get("vrRoom"));
                intent.putExtra("isFinishedConfig", true);
                intent.putExtra("isNeedShare", false);

                vrRoomLauncher.launch(intent);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
            }
        });
    }

    // 生成VR图
    private void createVRRoomHtml(JSONObject palette) {
        // Stored before the async fetch so addVRROOMSuccess updates this room when the VR screen
        // returns.
        selectedRoom = palette;

        loadPaletteList(palette.getString("number"), new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // A result arriving after the fragment is detached is dropped.
                if (!isAdded())
                    return;

                JSONObject data = JSONObject.parseObject(result.Data);
                colorList = data.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An existing VR room with more than one colour opens the config screen for that
                // room; otherwise, including a first creation, VRRoomHelperActivity starts afresh.
                // Example: regenerating a room with 3 colours goes to config, one with a single
                // colour to the helper.
                if (colorList.size() > 1 && !Utility.isObjectNull(palette.get("vrRoomNum")))
                    showVRRoomConfig(Utility.myConvertToString(palette.get("vrRoomNum")));
                else {
                    Intent intent = new Intent(context, VRRoomHelperActivity.class);
                    intent.putExtra("paletteList", (Serializable) colorList);
                    intent.putExtra("isNeedShare", false);

                    vrRoomLauncher.launch(intent);
                }

            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showLong("查询房间色卡发生错误！" + result.Errmsg);
            }
        });
    }

    // 生成空间图
    private void createSpaceHtml(JSONObject jsonObject) {
        selectedRoom = jsonObject;
        // A space rendering requires an existing VR rendering.
        if (Utility.isObjectNull(selectedRoom.getString("vrRoomNum"))) {
            ToastUtility.showShort("请先生成VR效果图再生成空间图");
            return;
        }

        loadPaletteList(selectedRoom.getString("number"), new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Stops when the fragment is detached or the host activity, cast to
                // AppCompatActivity, is finishing or destroyed.
                if (!isAdded() || ((AppCompatActivity) context).isFinishing() || ((AppCompatActivity) context).isDestroyed())
                    return;

                JSONObject data = JSONObject.parseObject(result.Data);
                colorList = data.getJSONArray("recordList").toJavaList(JSONObject.class);

                // colorList is kept for addSpaceSuccess, which sends it with the space number; the
                // intent itself carries only isNeedShare.
                Intent intent = new Intent(context, SpaceHelperActivity.class);
                intent.putExtra("isNeedShare", false);

                spaceHelper.launch(intent);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showLong("查询房间色卡发生错误！" + result.Errmsg);
            }
        });
    }

    // 以前是否做过
    private void viewRebuilPalette(JSONObject jsonObject, int nType) {
        // nType 0 means space and 1 means VR; the positive button views the existing result, the
        // negative one regenerates it.
        new MyAlertDialog(context).builder()
                .setTitle("请选择")
                .setMsg("效果图已经生成过")
                .setPositiveButton("查看效果图", v2 -> {
                    openPaletteMiniProgram(jsonObject, nType);
                })
                .setNegativeButton("重新生成", v -> {
                    if (nType == 0)
                        createSpaceHtml(jsonObject);
                    else createVRRoomHtml(jsonObject);
                }).show();
    }

    // 打开色卡小程序
    private void openPaletteMiniProgram(JSONObject palette, int paletteType) {
        if (!isAdded())
            return;
        // Space always opens the mini program case page; VR opens a web view of the room's VR page
        // unless the room's isShared converts to true, in which case the case page opens.
        if (paletteType == 0) {
            String path = String.format("/pages/color/case/case?userId=%d&shopuser_id=%d&cusnum=%s",
                    StaticVariable.getUserId(), shopUser.getIntValue("id"), StaticVariable.getCusNum());
            ClassFun.getInstance().LaunchWxMiniProgram(context, path, "YOUR_MINI_PROGRAM_ID");
        } else {
            if (!Utility.myConvertBool(palette.get("isShared"))) {
                Intent intent = new Intent(context, WebViewActivity.class);
                // VR page address is built from a base, the fixed "01" segment, the room's
                // shopuser_id and its number.
                String k = String.format("%s/VRRoom/ShopUserVR/%s/%s/%s/index.html", "https://vr.colorapp.example", "01", Utility.myConvertInt(palette.get("shopuser_id")), Utility.myConvertToString(palette.get("number")));
                intent.putExtra("title", Utility.myConvertToString(palette.get("name")) + "VR效果");
                intent.putExtra("vrUrl", k);
                startActivity(intent);
            } else {
                String path = String.format("/pages/color/case/case?userId=%d&shopuser_id=%d&cusnum=%s",
                        StaticVariable.getUserId(), shopUser.getIntValue("id"), StaticVariable.getCusNum());
                ClassFun.getInstance().LaunchWxMiniProgram(context, path, "YOUR_MINI_PROGRAM_ID");
            }
        }
    }

    // 删除房间
    private void delRoom(JSONObject palette) {
        // Locked rooms are refused before any request is made.
        if (palette.getBooleanValue("isLocked")) {
            ToastUtility.showLong("该房间已经被锁定，不能删除");
            return;
        }
        hud.show();

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user_PaletteMain", "DeletePalette", palette, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                isModi = true;
                hud.dismiss();
                // Removes the same record instance from roomList; when the last room goes the
                // scheme is unpublished without a toast (bAlert false).
                roomList.remove(palette);

                if (roomList.size() == 0)
                    updateShopUserShareFlag(false, false);
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("移除房间错误");
            }
        });
    }

    /**
     * Shows the HUD, queries ListExtend for the active colour records of one room number
     * (StopFlag=0, sorted by SubId, at most 50), and dismisses the HUD before forwarding, so
     * callers never manage it.
     */
    private void loadPaletteList(String paletteNum, ApiUtils.ApiCallBack callBack) {
        hud.show();

        //根据方案编号获取方案色卡
        String strWhere = "Number=#" + paletteNum + "# and StopFlag=0";

        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("SubId");
            setSortDirection(0);
            setPageSize(50);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("Shop_user_PaletteMain", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                callBack.success(result);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                callBack.failure(result);
            }
        });
    }

    // 增加色卡
    private void addPalette(Map palette) {
        hud.show();

        // Request copies number and fileUrl from the returned palette and adds the current user
        // number and this customer's id.
        JSONObject createModel = new JSONObject() {{
            put("number", palette.get("number"));
            put("clientNum", StaticVariable.getUserNum());
            put("shopuser_id", shopUser.getIntValue("id"));
            put("fileUrl", palette.get("fileUrl"));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user_PaletteMain", "AddPalette", createModel, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // A new room marks the scheme unpublished locally only, resetting the flag and
                // button text before the list reloads.
                shopUser.put("isSchemeShared", false);
                btn_sharepalette.setText("发布方案");
                LoadSchemeData();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("增加房间发生错误");
            }
        });

    }

    // 请求生成空间图
    private void addSpaceSuccess(Map space) {
        // Replaces the HUD with one whose label announces the space rendering.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在生成空间效果图...");

        hud.show();
        // Posts the space number with the colours last fetched into colorList; on success only
        // selectedRoom is updated and the list rebound, without reloading.
        JSONObject createModel = new JSONObject();
        createModel.put("spaceNum", space.get("number"));
        createModel.put("sub", colorList);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "CreateSpace", createModel, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                isModi = true;
                selectedRoom.put("spaceNum", space.get("number"));
                bindGridView();
                ToastUtility.showLong("生成空间效果图成功");
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    // 请求生成vr图
    private void addVRROOMSuccess(Map vrroom, List<Map> roomItems) {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在生成VR效果图...");
        hud.show();

        JSONObject createModel = new JSONObject();
        createModel.put("vrRoomNum", vrroom.get("number"));
        createModel.put("vrItems", roomItems);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "CreateVRRoom", createModel, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                isModi = true;
                // The response carries the room's price and areas; roomArea is stored as area and
                // totalDecoArea as decoArea so the row shows the new figures after rebinding.
                JSONObject roomInfo = JSONObject.parseObject(result.Data);
                selectedRoom.put("vrRoomNum", vrroom.get("number"));
                selectedRoom.put("price", Utility.myConvertInt(roomInfo.getIntValue("price")));
                selectedRoom.put("area", Utility.myConvertInt(roomInfo.getIntValue("roomArea")));
                selectedRoom.put("vrRoomArea", Utility.myConvertInt(roomInfo.getIntValue("vrRoomArea")));
                selectedRoom.put("decoArea", Utility.myConvertInt(roomInfo.getIntValue("totalDecoArea")));

                ToastUtility.showLong("生成VR效果图成功");
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    // 发布方案以后维护分享标志
    // bShared = true 发布 false取消发布
    // bAlert 是否直接提出提示
    private void updateShopUserShareFlag(boolean bShared, boolean bAlert) {
        hud.show();

        // The flag is written into shopUser first because the whole object is the PUT body; it is
        // stored as 1 or 0, and the old boolean is restored on failure.
        boolean oldflag = shopUser.getBooleanValue("isSchemeShared");
        shopUser.put("isSchemeShared", (bShared ? 1 : 0));

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                isModi = true;
                String msg;
                if (bShared) {
                    btn_sharepalette.setText("取消发布");
                    // 给业主发一次消息通知
                    if (!Utility.isObjectNull(shopUser.getString("weixin_formid")))
                        sendMsgToShopUser();
                    msg = "发布方案成功";
                } else {
                    btn_sharepalette.setText("发布方案");
                    msg = "取消发布成功";
                }

                // bAlert false keeps automatic unpublishing silent, e.g. after the last room is
                // deleted.
                if (bAlert)
                    ToastUtility.showShort(msg);
            }

            @Override
            public void failure(ApiResult result) {
                shopUser.put("isSchemeShared", oldflag);

                if (bAlert)
                    ToastUtility.showShort(result.Errmsg);
                hud.dismiss();
            }
        });
    }

    // 发布方案后 再给业主发一个消息
    private void sendMsgToShopUser() {
        // Page path inside the mini program that the notification opens, carrying user id and
        // customer number.
        String mpage = "pages/index/index?userId=" + StaticVariable.getUserId() + "&cusnum=" + StaticVariable.getCusNum();
        JSONObject msgCS = new JSONObject() {{
            put("userInfo", shopUser);
            put("sender", StaticVariable.getUserName());
            put("title", "装修方案完成");
            put("message", "打开小程序查看详情");
            put("page", mpage);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ReplyWxMsgToClient", msgCS, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Clearing weixin_formid means a later publish in this session skips the
                // notification, since updateShopUserShareFlag checks that field; failures are
                // ignored.
                shopUser.put("pushmessage", "");
                shopUser.put("weixin_formid", "");
                shopUser.put("feedbackId", 0);
            }

            @Override
            public void failure(ApiResult result) {
            }
        });
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // Registers only once; later onResume calls find the receiver already set and do nothing.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On the cancel-config broadcast, VRRoomHelperActivity is reopened with the
                    // current colorList and its result goes to vrRoomLauncher; any exception is
                    // only logged.
                    if ("com.android.smart.smartcolor.cancelconfigvr".equals(intent.getAction())) {
                        try {
                            Intent in = new Intent(context, VRRoomHelperActivity.class);
                            in.putExtra("paletteList", (Serializable) colorList);
                            in.putExtra("isNeedShare", false);
                            vrRoomLauncher.launch(in);
                        } catch (Exception ex) {
                            LogUtils.eTag("hhhhh", ex.toString());
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.android.smart.smartcolor.cancelconfigvr");
            context.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters and clears the field so the next onResume registers a new receiver.
        if (mBroadcastReceiver != null) {
            context.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_scheme;
    }

}
