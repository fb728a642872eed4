/*
 * Shows a paged grid of palettes fetched by POST from a remote API, with a search panel toggled by
 * the left nav button and a photo entry point on the right. init finds the views, binds an adapter
 * over the shared myFeelingList, then loads page 1. Each successful load appends to that list and
 * advances pageIndex, while pull-to-refresh, search submit and search back all clear the list and
 * reset pageIndex to 1 before loading again. The right button opens an action sheet whose choice
 * requests a permission, then opens an image picker or the camera activity, and the resulting
 * image path is passed to the main activity's manual-pick screen. The activity-result launchers
 * are registered as field initializers, so they exist before the fragment starts, as the Activity
 * Result API requires.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.guoqi.actionsheet.ActionSheet;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.CameraPreviewActivity;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.AlbumPhoto;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

public class ColourFeelingListFragment extends BaseFragment {
    // 异步任务框
    private KProgressHUD hud = null;
    // 搜索控件
    private SearchView search_view;
    // 关键词
    private String keyword;

    // 灵感数据
    private List<JSONObject> myFeelingList;
    /**
     * Created by bindGridView; loadData later pushes the grown list into it with setData instead
     * of rebuilding it.
     */
    private CommonAdapter<JSONObject> adapter;
    private GridView gridview;

    // 分页相关变量
    private int totalRecords = 0;
    /**
     * Sent to the API as "size" and also used by the load-more check to work out how many records
     * have already been fetched.
     */
    private final int pageSize = 20;
    /**
     * 1-based number of the next page to request; it advances only when a non-empty page arrives.
     */
    private int pageIndex = 1;

    @Override
    protected int layoutId() {
        return R.layout.fragment_colourfeeling_list;
    }
    @Override
    protected void init() {
        setTitle("灵感库");
        enableLeftButton("", R.mipmap.icon_search);
        enableRightButton("", R.mipmap.icon_add);

        // initView must run first: it finds the gridview that bindGridView attaches to and the
        // search_view that navLeftClicked reads.
        initView();
        // The list exists before bindGridView and loadData because the adapter is given it and the
        // success callback appends to it.
        myFeelingList = new ArrayList<>();
        this.pageIndex = 1;
        this.bindGridView();
        this.loadData();
    }

    @Override
    protected void navLeftClicked() {
        // The left button acts as a toggle: the first press opens search, and the second closes it
        // and reruns the query from page 1 with the typed keyword.
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            this.keyword = search_view.getKeywordText();
            myFeelingList.clear();
            this.pageIndex = 1;
            ((RefreshLayout) getView().findViewById(R.id.refreshLayout)).setNoMoreData(false);
            this.loadData();
        }
    }

    @Override
    protected void navRightClicked() {
        showPhoto();
    }

    /**
     * While searching, the grid and the main activity's radio group and Bluetooth button are
     * hidden; closing restores them and hides the keyboard.
     */
    private void setSearchIsVisible(boolean isSearch) {
        if (isSearch) {
            // 显示SearchView
            search_view.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
            getMainActivity().mBluetoothButton.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView()); // 隐藏键盘
            // 隐藏SearchView
            search_view.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
            getMainActivity().mBluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        gridview = getView().findViewById(R.id.gridview);
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Refresh restarts from an empty list at page 1; finishRefresh(1500) ends the spinner
        // after a fixed delay whether or not the request has returned.
        refreshLayout.setOnRefreshListener(rf -> {
            this.pageIndex = 1;
            myFeelingList.clear();
            this.loadData();
            rf.finishRefresh(1500);
        });

        // 我的收藏
        getView().findViewById(R.id.btn_mylist).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openMyFeelingFavFragment();
            }
        });

        refreshLayout.setOnLoadMoreListener(rf -> {
            // Pages fetched so far are pageIndex - 1. With total 45: after pages 1 and 2,
            // pageIndex is 3 and 40 < 45, so page 3 loads; then pageIndex is 4 and 60 >= 45, so no
            // more data is set. Because an empty page does not advance pageIndex, the same page
            // would be requested again.
            if (totalRecords <= (this.pageIndex - 1) * pageSize) {
                rf.setNoMoreData(true);
            } else {
                this.loadData();
                rf.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // Submitting a search closes it and runs the query, as the left button does.
        search_view.setOnClickSearch(string -> {
            // Reuses the toggle's close branch, because the panel is visible at this point.
            navLeftClicked();
        });
        // Back sets keyword to "" rather than leaving it null, and reloads the unfiltered list
        // from page 1.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            this.keyword = "";
            myFeelingList.clear();
            this.pageIndex = 1;
            refreshLayout.setNoMoreData(false);
            this.loadData();
        });
    }

    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                // The camera activity hands back the saved file path in the "ImagePath" extra; a
                // cancelled or empty result is ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        String iPath = data.getStringExtra("ImagePath");
                        getMainActivity().openManualPickPictureFragment(iPath, true);
                    }
                }
            }
    );
    /**
     * When granted, starts CameraPreviewActivity through takePhotoLauncher; when refused, shows
     * the permissions dialog labelled for the camera.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {
                if (result) {
                    // Open Camera Preview
                    Intent takePictureIntent = new Intent(context, CameraPreviewActivity.class);
                    takePhotoLauncher.launch(takePictureIntent);
                } else {
                    // Explain to the user that the feature is unavailable without the permission
                    ClassFun.getInstance().showPermissionsDialog(context, "相机");
                }
            });

    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean result) {
            if (result) {
                // Pick Pictures
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //选择图片
                    Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    openPhotoLauncher33.launch(intent);
                } else {
                    String[] mimeTypes = new String[]{"image/*"};
                    //选择图片
                    openPhotoLauncher.launch(mimeTypes);
                }
            } else {
                ClassFun.getInstance().showPermissionsDialog(context, "相册");
            }
        }
    });

    private final ActivityResultLauncher<String[]> openPhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            result -> {
                // OpenDocument yields a null Uri when the user cancels, so nothing happens; a Uri
                // that cannot be resolved to a path shows an error toast instead.
                if ((result != null)) {
                    String imagePath = AlbumPhoto.handleImgeOnKitKat(context, result);
                    if (Utility.isObjectNull(imagePath)) {
                        ToastUtility.showShort("打开图片发生错误!");
                        return;
                    }
                    getMainActivity().openManualPickPictureFragment(imagePath, true);
                }
            }
    );
    private final ActivityResultLauncher<Intent> openPhotoLauncher33 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The photo picker returns the chosen image's Uri as the data of the result
                    // intent.
                    if (result.getData() != null) {
                        // 获得照片路径
                        String imagePath = AlbumPhoto.handleImgeOnKitKat(context, result.getData().getData());
                        if (Utility.isObjectNull(imagePath)) {
                            ToastUtility.showShort("打开图片发生错误!");
                            return;
                        }
                        getMainActivity().openManualPickPictureFragment(imagePath, true);
                    }
                }
            }
    );

    // region show photo
    private void showPhoto() {
        // The sheet and the permission launchers need the fragment to be attached to its context.
        if (!isAdded()) {
            return;
        }

        ActionSheet.showSheet(context, (position) -> {
            switch (position) {
                case 100: // 相册
                    // Android 13 replaced READ_EXTERNAL_STORAGE with READ_MEDIA_IMAGES for image
                    // access, so the permission requested depends on the SDK level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        storagePermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        storagePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    break;
                case 200: // 相机
                    cameraPermission.launch(Manifest.permission.CAMERA);
                    break;
            }
        }, null);

    }
    // endregion

    /**
     * 获取灵感数据
     */
    private void loadData() {
        // A new HUD is built on every call; both callbacks dismiss whatever HUD the field holds.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // page and size are read from the fields when the call is made; keyword is null before any
        // search and "" after search back.
        JSONObject params = new JSONObject() {{
            put("app_userid", 0);
            put("unionId", "");
            put("page", pageIndex);
            put("size", pageSize);
            put("keyword", keyword);
        }};

        ApiUtils.getInstance().request("https://color.sample-host.example/api/palette",
                ApiUtils.RequestMethod.POST, "PaletteList", params, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        // Data is a JSON object holding a "data" array and a "total" count; total
                        // is refreshed on every response and drives the load-more check.
                        JSONObject json = JSONObject.parseObject(result.Data);
                        List<JSONObject> list = json.getJSONArray("data").toJavaList(JSONObject.class);
                        totalRecords = json.getIntValue("total");

                        if (list != null && list.size() > 0) {
                            // Pages are appended at the end, so they accumulate in request order.
                            myFeelingList.addAll(myFeelingList.size(), list);
                            pageIndex += 1;
                        }
                        // If the list is still empty, the adapter is rebuilt by bindGridView
                        // instead of being updated.
                        if(myFeelingList.size() > 0) {
                            adapter.setData(myFeelingList);
                        } else {
                            bindGridView();
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                    }
                });
    }

    /**
     * 绑定灵感库GridView
     */
    private void bindGridView() {
        // Each cell shows the name, the nickname and a sub-item count label, plus a thumbnail
        // loaded from fileUrl with a fixed query string appended.
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textnickname, Utility.myConvertToString(item.get("nickname")));
                holder.setText(R.id.textsubcount, String.format("共有%s个色卡", Utility.myConvertToString(item.get("subItemCount"))));
                ImageView img = holder.getView(R.id.imagefeeling);
                String imagePath = Utility.myConvertToString(item.get("fileUrl")) + "?x-oss-process=style/wechat";
                ClassFun.getInstance().imageFromUrl(img, imagePath);
            }
        };
        adapter.setData(myFeelingList);
        gridview.setAdapter(adapter);
        // Marks the tapped cell selected and opens the detail screen using the item's integer id.
        gridview.setOnItemClickListener(((parent, view, position, id) -> {
                    view.setSelected(true);
                    JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
                    getMainActivity().openFeelingDetailFragment(item.getIntValue("id"), true);

                }

        ));
    }
}
