/*
 * Shows one customer feedback entry in a dialog, with the submitting shop user's avatar, and lets
 * staff type a short reply. newInstance packs the shop user and the feedback into the arguments.
 * onCreateView inflates the layout, and initView reads the arguments back, fills in the labels and
 * switches to read-only when the entry is already answered. A send tap checks the text, writes the
 * reply, time and replier into the feedback object, passes it to the listener and closes the
 * dialog. The caller sets the listener, and onDetach drops it.
 */
package com.smart.android.smartcolor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CircleImageView;

public class ShopUserFeedbackFragment extends DialogFragment {
    /**
     * Receives the updated feedback when a reply is sent. It is set through
     * setOnReplayShoperUserListener and cleared in onDetach.
     */
    private onReplayShoperUserListener mListener;

    private View view;
    private CircleImageView avtImageView;
    /**
     * Captured in onAttach, which runs before onCreateView, so it is already set when initView
     * creates the avatar loader.
     */
    private Context context;
    private EditText textreply;
    /**
     * Kept as a field because btnSendMsg writes the reply into the object after initView has read
     * it from the arguments.
     */
    private JSONObject feedback;

    /**
     * shopUser may be null, in which case the avatar row is hidden. feedback must be present,
     * because initView reads its fields without a null check.
     */
    public static ShopUserFeedbackFragment newInstance(JSONObject shopUser, JSONObject feedback) {
        ShopUserFeedbackFragment fragment = new ShopUserFeedbackFragment();
        Bundle args = new Bundle();
        args.putSerializable("shopUser", shopUser);
        args.putSerializable("feedback", feedback);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_shopuser_feedback, container, false);
        initView();
        return view;
    }

    private void initView() {
        JSONObject shopUser = (JSONObject) getArguments().getSerializable("shopUser");
        feedback = (JSONObject) getArguments().getSerializable("feedback");
        avtImageView = view.findViewById(R.id.avtImageView);
        textreply = view.findViewById(R.id.textreply);
        TextView textname = view.findViewById(R.id.textname);
        TextView textmobile = view.findViewById(R.id.textmobile);
        TextView texttype = view.findViewById(R.id.texttype);
        TextView textsource = view.findViewById(R.id.textsource);
        TextView textcontent = view.findViewById(R.id.textcontent);
        TextView textreplaytime = view.findViewById(R.id.textreplaytime);
        TextView textreplyman = view.findViewById(R.id.textreplyman);

        textname.setText(feedback.getString("user_name"));
        // fastjson's value getters read a missing feed_Type as 0, which shows as the first type
        // label, and a missing replytime as 0.
        texttype.setText(feedbackType(feedback.getIntValue("feed_Type")));
        textmobile.setText(feedback.getString("mobile"));
        textsource.setText(feedbackSource(feedback.getString("source")));
        textcontent.setText(feedback.getString("content"));
        textreplaytime.setText(TimeUtil.getTimeStr(feedback.getLongValue("replytime")));
        textreplyman.setText(feedback.getString("replyman"));

        // A positive status marks an entry that has already been answered. The reply box then
        // shows the stored reply and is disabled, the send button is hidden, and the reply-time
        // and replier rows are made visible.
        if (feedback.getIntValue("status") > 0) {
            textreply.setEnabled(false);
            textreply.setText(feedback.getString("replymsg"));
            view.findViewById(R.id.btn_send).setVisibility(View.GONE);
            view.findViewById(R.id.linetime).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lineman).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Cancel hides the keyboard and closes the dialog without touching the feedback
                // object or calling the listener.
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btnSendMsg();
            }
        });

        if (shopUser != null) {
            // The avatar value is converted to a string first. The image is downloaded only when
            // Utility.isObjectNull rejects that string; otherwise the default person image is
            // shown.
            String picPath = Utility.myConvertToString(shopUser.get("avatar"));
            if (!Utility.isObjectNull(picPath)) {
                AsyncImageLoader loader = new AsyncImageLoader(context);
                // The callback sets the image only when a bitmap arrives, so a failed download
                // leaves the image view as it was.
                loader.downloadImage(picPath, 0, false, (bitmap, position) -> {
                    if (bitmap != null) {
                        avtImageView.setImageBitmap(bitmap);
                    }
                });
            } else {
                avtImageView.setImageResource(R.mipmap.noperson);
            }
        } else {
            view.findViewById(R.id.lineavt).setVisibility(View.GONE);
        }
    }

    /**
     * Maps feed_Type codes 0 to 5 to fixed labels. Any other value, including negative ones, gets
     * the fallback label.
     */
    private String feedbackType(int val) {
        String s = "";
        switch (val) {
            case 0: {
                s = "商品相关";
                break;
            }
            case 1: {
                s = "物流状况";
                break;
            }
            case 2: {
                s = "客户服务";
                break;
            }
            case 3: {
                s = "优惠活动";
                break;
            }
            case 4: {
                s = "功能异常";
                break;
            }
            case 5: {
                s = "产品建议";
                break;
            }
            default:
                s = "其他";
                break;
        }
        return s;
    }

    /**
     * Maps the three known source keys to labels. equals is called on the constant, so a null
     * source gets the fallback label instead of throwing.
     */
    private String feedbackSource(String source) {
        if ("scheme".equals(source))
            return "家居装修设计";
        else if ("shop".equals(source))
            return "涂料超市";
        else if ("color".equals(source))
            return "智能配色";
        else
            return "未知";
    }

    private void btnSendMsg() {
        // The reply must be 1 to 10 characters long, counted in chars. For example, an
        // 11-character reply is rejected with a toast, and the dialog stays open so it can be
        // edited.
        if (textreply.getText().length() == 0) {
            ToastUtility.showLong("请输入回复内容");
            return;
        }
        if (textreply.getText().length() > 10) {
            ToastUtility.showLong("回复内容不能大于10个字");
            return;
        }
        // The current time in epoch milliseconds and the logged-in user's name are stored with the
        // text, under the same keys initView reads to show an answered entry.
        feedback.put("replymsg", textreply.getText().toString());
        feedback.put("replytime", System.currentTimeMillis());
        feedback.put("replyman", StaticVariable.getUserName());
        // Skipped if no listener was set, or if onDetach has already cleared it.
        if (mListener != null) {
            mListener.replyShopUser(feedback);
        }
        // The dialog closes whether or not a listener received the reply.
        dismiss();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setOnReplayShoperUserListener(onReplayShoperUserListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Host callback that receives the feedback object after btnSendMsg has filled in replymsg,
     * replytime and replyman.
     */
    public interface onReplayShoperUserListener {
        void replyShopUser(JSONObject feedback);
    }
}
