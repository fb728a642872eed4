/*
 * Shows a dialog with a QR code and share buttons for content the caller prepared and passed
 * through newInstance into the arguments Bundle. onCreateDialog inflates the layout, and initView
 * then reads the arguments back. It decodes the saved image file into a bitmap and draws a QR code
 * of miniUrl with the launcher icon as its logo. The three share buttons route to onClick, which
 * requires the WX app, picks a share target per button and then closes the dialog.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

public class ShareAsMiniProgramFragment extends DialogFragment implements View.OnClickListener{

    private ImageView imageView_Qccode;
    private View view;
    /**
     * Captured in onAttach so that onClick can pass it to the share helpers.
     */
    private Context context;
    private String shareUrl;
    private String shareTitle;
    private String shareContent;
    private Bitmap shareImage;
    private String miniPath;
    private String miniUrl;
    private String orgId;

    /**
     * param2 and param3 become the title and content. Only the image's file path is stored, and
     * the file is decoded when the dialog is built.
     */
    public static ShareAsMiniProgramFragment newInstance(String shareUrl, String param2, String param3, String imageUrl, String miniPath, String miniUrl, String orgId) {
        ShareAsMiniProgramFragment fragment = new ShareAsMiniProgramFragment();
        Bundle args = new Bundle();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", param2);
        args.putString("shareContent", param3);
        args.putString("imageUrl", imageUrl);
        args.putString("miniPath", miniPath);
        args.putString("miniUrl", miniUrl);
        args.putString("orgId", orgId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        //加载布局
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog has no view hierarchy yet. initView must
        // run after this line because it looks up views inside this layout.
        view = inflater.inflate(R.layout.fragment_shareasqccode, null);
        builder.setView(view);
        initView();
        return builder.create();
    }

    private void initView()
    {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");

        String imageUrl = getArguments().getString("imageUrl");
        // BitmapFactory returns null for a path it cannot decode. Such a null is kept and passed
        // unchanged to the share calls.
        shareImage = BitmapFactory.decodeFile(imageUrl);
        miniPath = getArguments().getString("miniPath");
        miniUrl = getArguments().getString("miniUrl");
        orgId = getArguments().getString("orgId");

        TextView texttitle = (TextView) view.findViewById(R.id.texttitle);
        texttitle.setText("扫描二维码查看内容，或直接微信分享");
        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);
        view.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ShareAsMiniProgramFragment.this.dismiss();
            }
        });
        view.findViewById(R.id.btn_wx).setOnClickListener(this);
        view.findViewById(R.id.btn_time).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);
        UrlScanQcCode();
    }

    private void UrlScanQcCode()
    {
        // The QR code side is 250 dp converted to pixels, so it keeps the same on-screen size
        // across screen densities.
        int dpsize = ConvertUtils.dp2px(250f);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap bt = ClassFun.getInstance().createQRCodeWithLogo(miniUrl, dpsize, logo);
        imageView_Qccode.setImageBitmap(bt);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }
        // The tag selects the share target: 2 for the fav button, 1 for the time button, and 0 for
        // the plain picture share from the wx button.
        int tag = 0;
        switch (v.getId()) {
            case R.id.btn_fav:
                tag = 2;
                ClassFun.getInstance().WXsharePic(context, shareImage, shareContent, tag);
                break;
            case R.id.btn_time:
                tag = 1;
                ClassFun.getInstance().WXsharePic(context, shareImage, shareContent, tag);
                break;
            case R.id.btn_wx:
                // Without a mini program path, the wx button falls back to sharing the picture
                // with tag 0.
                if (Utility.isObjectNull(miniPath) ) {
                    ClassFun.getInstance().WXsharePic(context, shareImage, shareContent, 0);
                }else {
                    ClassFun.getInstance().WXshareToMiniProgram(context, orgId, miniPath, shareUrl, shareTitle, shareContent, shareImage);
                }
                break;
        }
        // Runs after any of the three buttons, but is skipped when the WX app is missing because
        // the method returns early.
        dismiss();
    }
}
