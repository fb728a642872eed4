/*
 * Dialog for editing a shop user's project type, area and address. newInstance puts the user
 * object into the arguments. onCreateView inflates the layout, and initView fills the fields from
 * that object and loads the avatar. Saving validates the input, writes the values back into the
 * object and hands it to the listener set through setOnProjectSetListener, then closes the dialog.
 */
package com.smart.android.smartcolor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;

public class ShopUserProjectFragment extends DialogFragment {
    private onProjectSetListener mListener;
    private View view;
    private CircleImageView avtImageView;
    private EditText textproject,textarea,textaddress;
    private JSONObject shopUser;
    private Context context;

    /**
     * Create instances through this factory, because initView reads the "shopUser" argument and
     * fails without it.
     */
    public static ShopUserProjectFragment newInstance(JSONObject shopUser) {
        ShopUserProjectFragment fragment = new ShopUserProjectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("shopUser", shopUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_shopuser_project, container, false);
        initView();
        return view;
    }

    private void initView() {
        // btnSave writes the edits into this object and passes this same object to the listener.
        shopUser = (JSONObject) getArguments().getSerializable("shopUser");
        avtImageView = view.findViewById(R.id.avtImageView);
        textproject = view.findViewById(R.id.textproject);
        textarea = view.findViewById(R.id.textarea);
        textaddress = view.findViewById(R.id.textaddress);

        textproject.setText(shopUser.getString("project"));
        textaddress.setText(shopUser.getString("address"));
        // An area of 0, which is also what a missing key yields, shows an empty field instead of
        // "0".
        textarea.setText(String.format("%s", shopUser.getIntValue("area")==0?"":shopUser.getIntValue("area")));
        //底部按钮设置
        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btnSave();
            }
        });
        String avt = Utility.myConvertToString(shopUser.get("avatar"));
        if (!Utility.isObjectNull(avt)) {
            // context is set in onAttach, which runs before onCreateView, so it is available here;
            // a null bitmap leaves the image unchanged.
            AsyncImageLoader imageLoader = new AsyncImageLoader(context);
            imageLoader.downloadImage(avt, 0, false,
                    (imageBitmap, imageType) -> {
                        if (imageBitmap != null)
                            avtImageView.setImageBitmap(imageBitmap);
                    });
        } else {
            avtImageView.setImageResource(R.mipmap.noperson);
        }
    }

    /**
     * The checks run in order and stop at the first failure with a toast, so nothing is written
     * into shopUser until all of them pass.
     */
    private void btnSave() {
        if (textproject.getText().length() == 0) {
            ToastUtility.showLong("请输入项目户型");
            return;
        }
        if (textarea.getText().length() == 0) {
            ToastUtility.showLong("请输入项目面积");
            return;
        }
        if (!Utility.myIsNumberic(textarea.getText().toString())) {
            ToastUtility.showLong("项目面积只能是数字!");
            return;
        }

        // The number is truncated to an int: "85.7" is saved as 85, and "0.5" becomes 0, which the
        // next check rejects.
        int area = Double.valueOf(textarea.getText().toString()).intValue();
        if (area <= 0) {
            ToastUtility.showLong("项目面积不能小于或等于零");
            return;
        }
        if (textaddress.getText().length() == 0) {
            ToastUtility.showLong("请输入项目地址");
            return;
        }
        shopUser.put("project",textproject.getText().toString());
        shopUser.put("area",area);
        shopUser.put("address",textaddress.getText().toString());
        // Without a listener the edits still land in shopUser, but no caller is told about them.
        if (mListener != null)
            mListener.templateContent(shopUser);
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach keeps a dialog that is no longer attached from calling
        // back into its former host.
        mListener = null;
    }

    public void setOnProjectSetListener(onProjectSetListener mListener) {
        this.mListener = mListener;
    }

    public interface onProjectSetListener {
        void templateContent(JSONObject shopUser);
    }
}
