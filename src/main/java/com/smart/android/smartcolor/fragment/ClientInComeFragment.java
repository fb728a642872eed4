/*
 * Shows income management as a two-page ViewPager, with an OrderCustomerPayView on page 0 and an
 * OrderCustomerTotalView on page 1. Two buttons above the pager act as a segmented control. Button
 * taps set activeSegment, recolor both buttons and move the pager. Swipes go the other way,
 * clicking the matching button and reloading that page. The fragment is the pay view's delegate,
 * so choosing a bill there opens the pay bill screen.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.view.OrderCustomerPayView;
import com.smart.android.smartcolor.view.OrderCustomerTotalView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desc 收益管理
 */
public class ClientInComeFragment extends BaseFragment implements OrderCustomerPayView.IOrderClinetPaygDetegate {
    private ViewPager vp;
    private int activeSegment;
    private Button toggleButtontotal,toggleButtonpay;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_income;
    }

    @Override
    public void openClientPayBill(int order_id) {
        // Called by the pay view through setDetegate, handing the chosen order id to the main
        // activity.
        getMainActivity().openClientPayBillFragment(order_id);
    }

    @Override
    protected void init() {
        setTitle("收益管理");
        enableLeftButton("返回",0);

        // initView must come first, because loadTabViews sets the adapter on vp, which is only
        // assigned there.
        initView();
        loadTabViews();

        // Index 0 matches the pager's starting page, and setupSegmentedControl likewise marks the
        // pay button as selected first.
        activeSegment = 0;
        setupSegmentedControl();
    }

    private void initView(){
        vp = getView().findViewById(R.id.vp);
        toggleButtontotal=getView().findViewById(R.id.toggleButtontotal);
        toggleButtonpay=getView().findViewById(R.id.toggleButtonpay);
    }

    //设置视图交互功能
    private void setupSegmentedControl(){
        refreshSegmentedButtonColors(toggleButtonpay,true);
        refreshSegmentedButtonColors(toggleButtontotal,false);

        // One listener serves both buttons; view identity picks the segment index, which also
        // becomes the pager page.
        View.OnClickListener listener = (v) -> {
            if(v==toggleButtonpay){
                activeSegment=0;
                refreshSegmentedButtonColors(toggleButtonpay,true);
                refreshSegmentedButtonColors(toggleButtontotal,false);
            }
            else if(v==toggleButtontotal){
                activeSegment=1;
                refreshSegmentedButtonColors(toggleButtonpay,false);
                refreshSegmentedButtonColors(toggleButtontotal,true);
            }
            vp.setCurrentItem(activeSegment);
        };
        toggleButtontotal.setOnClickListener(listener);
        toggleButtonpay.setOnClickListener(listener);
    }

    /**
     * A selected button gets white text on material_blue and an unselected one the inverse, giving
     * a two-state toggle look.
     */
    private void refreshSegmentedButtonColors(Button button,boolean selected){
        if(selected){
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        }
        else{
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    //加载视图
    private void loadTabViews(){
        List<View> mlist = new ArrayList<>();
        OrderCustomerPayView payView=new OrderCustomerPayView(context);
        // Only the pay view loads at creation; the total view gets its first loadData when page 1
        // is selected.
        payView.loadData();
        payView.setDetegate(this);
        mlist.add(payView);

        OrderCustomerTotalView totalView=new OrderCustomerTotalView(context);
        mlist.add(totalView);

        TabAdapter adapter = new TabAdapter(mlist);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                activeSegment = position;
                switch (position) {
                    case 0:
                        // performClick runs the shared button listener to recolor the buttons, and
                        // its setCurrentItem then targets the page already selected. Each visit to
                        // a page reloads it.
                        toggleButtonpay.performClick();
                        payView.loadData();
                        break;
                    case 1:
                        toggleButtontotal.performClick();
                        totalView.loadData();
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }
}
