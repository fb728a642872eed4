/*
 * Shows a dialog for choosing between two search modes, which returns the choice (0 or 1) to the
 * listener set through setSearchActionListener, and also offers a button that opens a mini program
 * home page. onCreateDialog inflates the layout and wires it before the dialog is built, and the
 * saved mode from StaticVariable preselects a radio button. Save passes the choice on only when
 * one is selected; cancel and the mini program button just close the dialog.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

public class ColorSearchConfigFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener{
    private View view;
    /**
     * Kept from onAttach because the button handlers cast it to AppCompatActivity to check whether
     * it is finishing.
     */
    private Context context;
    private searchActionBackCall listener;

    public interface searchActionBackCall{
        void getAction(int selectedSearchAction);
        void cancelAction();
    }

    /**
     * Stays -1 until a radio button is checked, which makes save show a prompt instead of closing.
     */
    private int selectedIndex = -1;
    public static ColorSearchConfigFragment newInstance() {
        ColorSearchConfigFragment dialog = new ColorSearchConfigFragment();
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_color_searchconfig, null);
        // Build the dialog
        builder.setView(view);
        initView();
        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        this.context=context;
        super.onAttach(context);
    }

    private void initView(){
        RadioGroup radiogroup = view.findViewById(R.id.radiogroup);
        // The listener is set before the saved mode is applied, so the setChecked calls below also
        // set selectedIndex; a stored mode other than 0 or 1 leaves it at -1.
        radiogroup.setOnCheckedChangeListener(this);
        if(StaticVariable.getSearchaction()==0){
            ((RadioButton)view.findViewById(R.id.radiolocal)).setChecked(true);
        }else if(StaticVariable.getSearchaction()==1){
            ((RadioButton)view.findViewById(R.id.radioremote)).setChecked(true);
        }
        View btncancel = view.findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                AppCompatActivity activity =(AppCompatActivity) context;
                // Like save, cancel calls the listener only when one has been set through
                // setSearchActionListener.
                if(listener!=null)listener.cancelAction();
                // Dismisses with state loss allowed, and only when the activity is not already
                // finishing.
                if(!activity.isFinishing())dismissAllowingStateLoss();
            }
        });
        View btnsave = view.findViewById(R.id.btn_save);
        btnsave.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                AppCompatActivity activity =(AppCompatActivity) context;
                // A finishing activity makes save do nothing, neither calling the listener nor
                // dismissing.
                if(activity.isFinishing())return;
                if(selectedIndex<0){
                    ToastUtility.showShort("请选择一种模式");
                }else{
                    if(listener!=null)listener.getAction(selectedIndex);
                    dismissAllowingStateLoss();
                }
            }
        });

        View btnminip=view.findViewById(R.id.btnminip);
        btnminip.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String page="/pages/index/index";
                // Logged-in users get their user id and customer number added to the page query.
                if(StaticVariable.getLoginState())page="/pages/index/index?userId="+StaticVariable.getUserId()+"&cusnum="+StaticVariable.getCusNum();
                ClassFun.getInstance().LaunchWxMiniProgram(context,page,"YOUR_MINI_PROGRAM_ID");
                dismissAllowingStateLoss();
            }
        });
    }

    public void setSearchActionListener(searchActionBackCall listener){
        this.listener=listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if(i==R.id.radiolocal){
            selectedIndex=0;
        }else if(i==R.id.radioremote){
            selectedIndex=1;
        }
    }
}
