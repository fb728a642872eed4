/*
 * Dialog that collects a title and content for a message to one shop user, shows that user's
 * avatar, and passes the two texts to a registered listener. newInstance stores the user object in
 * the arguments bundle. onCreateView inflates the layout, and initView reads the user back, wires
 * the cancel and send buttons and loads the avatar. Sending checks both fields first, then calls
 * the listener and dismisses. setTemplateContentListener has to be called before send is pressed,
 * because btnSendMsg calls mListener directly and onDetach clears it.
 */
package com.smart.android.smartcolor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;

import java.util.Map;

public class WeixinTemplateMsgFragment extends DialogFragment {
    private View view;
    private EditText textTitle, textContent;
    private CircleImageView avtImageView;
    /**
     * Captured in onAttach and passed to the image loader; onAttach runs before onCreateView, so
     * it is set by the time initView uses it.
     */
    private Context context;

    private onTemplateContentListener mListener;

    public static WeixinTemplateMsgFragment newInstance(JSONObject shopUser) {
        WeixinTemplateMsgFragment fragment = new WeixinTemplateMsgFragment();
        Bundle args = new Bundle();
        // The JSONObject is stored as a Serializable and read back in initView as a plain Map, so
        // fields such as "avatar" are looked up by key.
        args.putSerializable("shopUser", shopUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_weixintemplatemsg, container, false);
        initView();
        return view;
    }

    private void initView() {
        Map shopUser = (Map) this.getArguments().getSerializable("shopUser");
        avtImageView = (CircleImageView) view.findViewById(R.id.avtImageView);
        textTitle = (EditText) view.findViewById(R.id.textTitle);
        textContent = (EditText) view.findViewById(R.id.textContent);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // This view parameter is the clicked button and shadows the fragment's view field;
                // the keyboard is hidden before the dialog closes.
                KeyboardUtils.hideSoftInput(view);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                KeyboardUtils.hideSoftInput(view);
                btnSendMsg();
            }
        });
        String URLAvt = Utility.myConvertToString(shopUser.get("avatar"));
        // When the converted avatar counts as absent, the bundled placeholder image is shown
        // instead of starting a download.
        if (!Utility.isObjectNull(URLAvt)) {
            AsyncImageLoader loader = new AsyncImageLoader(context);
            loader.downloadImage(URLAvt, 0, false, (bitmap, i) -> {
                // The image is replaced only on a successful download; with a null bitmap the view
                // keeps whatever the layout gave it.
                if (bitmap != null) {
                    avtImageView.setImageBitmap(bitmap);
                }
            });
        } else
            avtImageView.setImageResource(R.mipmap.noperson);
    }

    private void btnSendMsg() {
        // Checks run in order: empty title, long title, empty content, long content. The first
        // failure shows a toast and returns with the dialog still open. Example: a 12-character
        // title passes the first check and stops at the second.
        if (textTitle.getText().length() == 0) {
            ToastUtility.showLong("请输入标题");
            return;
        }
        if (textTitle.getText().length() > 10) {
            ToastUtility.showLong("标题不能大于10个字");
            return;
        }
        if (textContent.getText().length() == 0) {
            ToastUtility.showLong("请输入信息内容");
            return;
        }
        // Content has the same 10-character limit as the title, counted on the edit text's length.
        if (textContent.getText().length() > 10) {
            ToastUtility.showLong("信息内容不能大于10个字");
            return;
        }
        mListener.templateContent(textTitle.getText().toString(), textContent.getText().toString());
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
        // Clearing the listener on detach drops the fragment's reference to the caller, so it must
        // be set again before the next send.
        mListener = null;
    }

    public void setTemplateContentListener(onTemplateContentListener listener) {
        mListener = listener;
    }

    public interface onTemplateContentListener {
        void templateContent(String title, String content);
    }
}
