/*
 * An activity that routes page navigation for its fragments. Each open method builds a new
 * fragment, passes it its arguments through setArgs and hands it to showModalFragment.
 * showModalFragment pushes the page onto the current tab's stack in tabFragments and puts it into
 * the shared content_frag container. closeModalFragment pops the closed page and everything above
 * it, then shows or reloads the page beneath. When a tab's stack empties, it falls back to that
 * tab's root in tabsInstance, which setFragment shows by replacing the container. selectedTabIndex
 * picks the stack that all of these methods act on, so a tab switch must update it before new
 * pages are pushed.
 */
package com.smart.android.smartcolor;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.base.BaseUpdateActivity;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.fragment.BluetoothFragment;
import com.smart.android.smartcolor.fragment.CameraPickColorFragment;
import com.smart.android.smartcolor.fragment.ClientInComeFragment;
import com.smart.android.smartcolor.fragment.ClientOrderBillFragment;
import com.smart.android.smartcolor.fragment.ClientOrderIncomeFragment;
import com.smart.android.smartcolor.fragment.ClientPayBillFragment;
import com.smart.android.smartcolor.fragment.ClientSettementFragment;
import com.smart.android.smartcolor.fragment.ClientSettlementBillFragment;
import com.smart.android.smartcolor.fragment.ColorAnalyseFragment;
import com.smart.android.smartcolor.fragment.ColorCardDetailFragment;
import com.smart.android.smartcolor.fragment.ColorCardListFragment;
import com.smart.android.smartcolor.fragment.ColorDetailFragment;
import com.smart.android.smartcolor.fragment.ColorGradientFragment;
import com.smart.android.smartcolor.fragment.ColorPickerFragment;
import com.smart.android.smartcolor.fragment.ColoursDetailsFragment;
import com.smart.android.smartcolor.fragment.ColoursSampleFragment;
import com.smart.android.smartcolor.fragment.CompareColorFragment;
import com.smart.android.smartcolor.fragment.CoordinateColorFragment;
import com.smart.android.smartcolor.fragment.HistoryFragment;
import com.smart.android.smartcolor.fragment.ManualAutoColorFragment;
import com.smart.android.smartcolor.fragment.ManualInputColorFragment;
import com.smart.android.smartcolor.fragment.ManualPickPictureFragment;
import com.smart.android.smartcolor.fragment.MeasureFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.MyColorFavFragment;
import com.smart.android.smartcolor.fragment.MyColoursFavFragment;
import com.smart.android.smartcolor.fragment.MyFeelingDetailFragment;
import com.smart.android.smartcolor.fragment.MyFeelingFavFragment;
import com.smart.android.smartcolor.fragment.MyFeelingFragment;
import com.smart.android.smartcolor.fragment.OrderColouredFragment;
import com.smart.android.smartcolor.fragment.OrderDetailFragment;
import com.smart.android.smartcolor.fragment.OrderListFragment;
import com.smart.android.smartcolor.fragment.PaletteDetailFragment;
import com.smart.android.smartcolor.fragment.PaletteFragment;
import com.smart.android.smartcolor.fragment.PopularColorFragment;
import com.smart.android.smartcolor.fragment.QCModelFragment;
import com.smart.android.smartcolor.fragment.ScanColorDetailFragment;
import com.smart.android.smartcolor.fragment.ShopOrderFragment;
import com.smart.android.smartcolor.fragment.ShopPromotionDetailFragment;
import com.smart.android.smartcolor.fragment.ShopPromotionFragment;
import com.smart.android.smartcolor.fragment.ShopUserAddFragment;
import com.smart.android.smartcolor.fragment.ShopUserDetailFragment;
import com.smart.android.smartcolor.fragment.ShopUserFavFragment;
import com.smart.android.smartcolor.fragment.ShopUserFeedbackListFragment;
import com.smart.android.smartcolor.fragment.ShopUserFragment;
import com.smart.android.smartcolor.fragment.ShopUserGoodSumFragment;
import com.smart.android.smartcolor.fragment.ShopUserInfoFragment;
import com.smart.android.smartcolor.fragment.ShopUserMapFragment;
import com.smart.android.smartcolor.fragment.ShopUserProposalFragment;
import com.smart.android.smartcolor.fragment.ShopUserSchemeFragment;
import com.smart.android.smartcolor.fragment.ShopUserSchemeListFragment;
import com.smart.android.smartcolor.fragment.UserInfoFragment;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.List;

public class MainFragmeneDelegate extends BaseUpdateActivity implements ColorCardDetailFragment.ColorCardDetailFragmentDelegate, ColorCardListFragment.ColorCardListFragmentDelegate, ColorDetailFragment.ColorDetailFragmentDelegate, MeasureFragment.MeasureFragmentDelegate, ScanColorDetailFragment.ScanColorDetailFragmentDelegate, BluetoothFragment.BluetoothFragmentDelegate, PaletteDetailFragment.ColorPaletteDetailFragmentDelegate, PaletteFragment.ColorPaletteFragmentDelegate, OrderListFragment.OrderListFragmentDelegate, CoordinateColorFragment.CoordinateColorFragmentDelegate, MoreFragment.MoreFragmentDelegate, HistoryFragment.HistoryFragmentDelegate, OrderDetailFragment.OrderDetailFragmentDelegate, ManualInputColorFragment.ManualInputColorFragmentDelegate, ManualAutoColorFragment.ManualInputAutoFragmentDelegate, ManualPickPictureFragment.ManualPickPictureFragmentDelegate, ShopUserFragment.ShopUserFragmentDelegate, ShopPromotionFragment.ShopPromotionFragmentDelegate, PopularColorFragment.PopularColorFragmentDelegate, ColoursDetailsFragment.ColoursDetailsFragmentDelegate, MyFeelingFragment.MyFeelingFragmentDelegate, ShopUserDetailFragment.ShopUserFragmentDelegate, ShopUserGoodSumFragment.ShopUserGoodSumFragmentDelegate {
    /**
     * When set, setSelectedTab, setFragment, showModalFragment and reloadModalFragment relaunch
     * the app through AppUtils instead of touching any fragment.
     */
    protected boolean isDealloActivity;
    /**
     * One page stack per tab, indexed by selectedTabIndex, oldest page first and the top page
     * last. showModalFragment, popStack and clearTabFragment change these lists in place, so a
     * list must exist for every index that can be selected.
     */
    public List<List<Fragment>> tabFragments;
    /**
     * Root fragment of each tab, indexed like tabFragments. closeModalFragment falls back to the
     * current tab's entry when its stack is empty, and reloadModalFragment casts it to
     * BaseFragment, so roots must extend that class.
     */
    public Fragment[] tabsInstance;

    /**
     * Tab bar; setSelectedTab clears its check before choosing a button, so that re-selecting the
     * current tab is still a state change.
     */
    public RadioGroup mRadioGroup;
    /**
     * Tab 2 is chosen by clicking this view rather than by checking a radio button.
     */
    public RelativeLayout mBluetoothButton;
    /**
     * openInputColorFragment greys this label when it switches to tab 0.
     */
    public TextView mBluetoothTextView;
    /**
     * Starts at 2, so pages opened before any switch go onto tabFragments index 2. For that tab,
     * closeModalFragment takes no action once the stack empties.
     */
    public int selectedTabIndex = 2;


    /**
     * Set to true for the length of the programmatic radio changes in openInputColorFragment, and
     * from the start of setSelectedTab.
     */
    protected boolean isStartClearRadio = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Like the other open methods, this makes a fresh instance on every call. Whether the page is
     * added or swapped in therefore depends only on showModalFragment comparing its class with the
     * top of the stack.
     */
    @Override
    public void openClientInComeFragment(){
        ClientInComeFragment fragment = new ClientInComeFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openClientOrderIncomeFragment(){
        ClientOrderIncomeFragment fragment = new ClientOrderIncomeFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openClientSettementFragment(){
        ClientSettementFragment fragment = new ClientSettementFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openClientSettlementBillFragment(int earningId) {
        ClientSettlementBillFragment fragment = new ClientSettlementBillFragment();
        // setArgs runs before showModalFragment commits the transaction, so the id is in place
        // before the fragment's lifecycle starts.
        fragment.setArgs(earningId);
        showModalFragment(fragment);
    }

    @Override
    public void openClientOrderBillFragment(int earningId){
        ClientOrderBillFragment fragment = new ClientOrderBillFragment();
        fragment.setArgs(earningId);
        showModalFragment(fragment);
    }

    @Override
    public void openClientPayBillFragment(int earningId){
        ClientPayBillFragment fragment = new ClientPayBillFragment();
        fragment.setArgs(earningId);
        showModalFragment(fragment);
    }

       @Override
    public void openShopOrderFragment() {
        ShopOrderFragment fragment = new ShopOrderFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserSchemeListFragment(){
        ShopUserSchemeListFragment fragment = new ShopUserSchemeListFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openUserInfoFragment(){
        UserInfoFragment fragment = new UserInfoFragment();
        showModalFragment(fragment);
    }

    /**
     * The JSONObject is handed on as received; it is not inspected here.
     */
    @Override
    public void openColoursDetailsFragment(JSONObject item) {
        ColoursDetailsFragment fragment = new ColoursDetailsFragment();
        fragment.setArgs(item);
        showModalFragment(fragment);
    }

    public void openColoursSampleFragment(int colorId) {
        ColoursSampleFragment fragment = new ColoursSampleFragment();
        fragment.setArgs(colorId);
        showModalFragment(fragment);
    }

    @Override
    public void openColorGradientFragment(JSONObject item) {
        ColorGradientFragment fragment = new ColorGradientFragment();
        fragment.setArgs(item);
        showModalFragment(fragment);
    }

    /**
     * Both values go to setArgs in one call, in the order received.
     */
    @Override
    public void openFeelingDetailFragment(int feeling, boolean isTrending) {
        MyFeelingDetailFragment fragment =  new MyFeelingDetailFragment();
        fragment.setArgs(feeling, isTrending);
        showModalFragment(fragment);
    }

    @Override
    public void openMyFeelingFragment() {
        MyFeelingFragment fragment = new MyFeelingFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openColorCardListFragment() {
        ColorCardListFragment fragment = new ColorCardListFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openMyFeelingFavFragment() {
        MyFeelingFavFragment fragment = new MyFeelingFavFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openMyColorFavFragment() {
        MyColorFavFragment fragment = new MyColorFavFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openMyColoursFavFragment() {
        MyColoursFavFragment fragment = new MyColoursFavFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openShopPromotionFragment() {
        ShopPromotionFragment fragment = new ShopPromotionFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openPaletteFragment() {
        PaletteFragment fragment = new PaletteFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openPromotionDetailFragment(JSONObject item) {
        ShopPromotionDetailFragment fragment = new ShopPromotionDetailFragment();
        fragment.setArgs(item);
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserGoodSumFragment(JSONObject options) {
        ShopUserGoodSumFragment fragment = new ShopUserGoodSumFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserSchemeFragment(JSONObject options) {
        ShopUserSchemeFragment fragment = new ShopUserSchemeFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserProposalFragment(JSONObject item) {
        ShopUserProposalFragment fragment = new ShopUserProposalFragment();
        fragment.setArgs(item);
        showModalFragment(fragment);
    }

    @Override
    public void openPaletteDetailFragment(String str) {
        PaletteDetailFragment fragment = new PaletteDetailFragment();
        fragment.setArgs(str);
        showModalFragment(fragment);
    }

    @Override
    public void openScanColorFragment(ColorCard options) {
        ScanColorDetailFragment fragment = new ScanColorDetailFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    /**
     * category, number and id are forwarded in that order to setArgs.
     */
    @Override
    public void openColorCardDetail(String category, String number, int id) {
        ColorCardDetailFragment fragment = new ColorCardDetailFragment();
        fragment.setArgs(category, number, id);
        showModalFragment(fragment);
    }

    @Override
    public void openColorDetail(ColorCard options){
        ColorDetailFragment fragment = new ColorDetailFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    /**
     * openMeasureFragment and openQCModelFragment take the same ColorCard but open different
     * classes. Opening one over the other therefore adds a page rather than replacing the top one.
     */
    @Override
    public void openMeasureFragment(ColorCard options){
        MeasureFragment fragment = new MeasureFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }
    @Override
    public void openQCModelFragment(ColorCard options){
        QCModelFragment fragment = new QCModelFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    /**
     * Switches to tab 0 with a new root page built from the given LAB value, instead of pushing a
     * page over the current tab.
     */
    @Override
    public void openInputColorFragment(LAB lab) {
        this.isStartClearRadio = true;
        // A new root on each call replaces the earlier tab 0 root. colorHadChanged is called on it
        // before it is committed to the container.
        this.tabsInstance[0] = new ManualInputColorFragment();
        ((ManualInputColorFragment)this.tabsInstance[0]).colorHadChanged(lab);

        // selectedTabIndex still holds the tab being left, so this clears that tab's stack and not
        // tab 0's. For example, coming from tab 3 with two pages open, both are dismissed and tab
        // 3's list ends empty.
        this.clearTabFragment();
        // Must come after clearTabFragment for the reason above. From here on, showModalFragment
        // pushes onto tab 0's stack.
        this.selectedTabIndex = 0;
        // setFragment replaces everything in content_frag with the new root.
        this.setFragment(this.tabsInstance[0]);
        final RadioButton radioButton = this.findViewById(R.id.input_rb);
        // Checks the input tab's button so the tab bar matches the page now shown.
        radioButton.setChecked(true);
        // The Bluetooth label is greyed as it is no longer the selected tab.
        this.mBluetoothTextView.setTextColor(this.getColor(R.color.gray_semi));

        // The flag is lowered only after every programmatic change above.
        this.isStartClearRadio = false;
    }

    @Override
    public void openCoordinateColorFragment(ColorCard options){
        CoordinateColorFragment fragment = new CoordinateColorFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    @Override
    public void openOrderFragment(){
        OrderListFragment fragment = new OrderListFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserFragment(){
        ShopUserFragment fragment = new ShopUserFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserDetailFragment(JSONObject userData) {
        ShopUserDetailFragment fragment = new ShopUserDetailFragment();
        fragment.setArgs(userData);
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserAddFragment() {
        ShopUserAddFragment fragment = new ShopUserAddFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserInfoFragment(JSONObject item) {
        ShopUserInfoFragment fragment = new ShopUserInfoFragment();
        fragment.setArgs(item);
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserFavFragment(JSONObject item) {
        ShopUserFavFragment fragment = new ShopUserFavFragment();
        fragment.setArgs(item);
        showModalFragment(fragment);
    }

    @Override
    public void openShopUserFeedbackListFragment() {
        ShopUserFeedbackListFragment fragment = new ShopUserFeedbackListFragment();
        showModalFragment(fragment);
    }

    /**
     * The list and index are forwarded unchecked; no bounds test on index is made here.
     */
    @Override
    public void openShopUserMapFragment(List<JSONObject> items, int index) {
        ShopUserMapFragment fragment = new ShopUserMapFragment();
        fragment.setArgs(items, index);
        showModalFragment(fragment);
    }

    @Override
    public void openOrderDetailFragment(JSONObject options) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }

    @Override
    public void openColorAnalyseFragment(ColorCard options) {
        ColorAnalyseFragment fragment = new ColorAnalyseFragment();
        fragment.setArgs(options);
        showModalFragment(fragment);
    }


    public void openManualAutoColorFragment(String colorId) {
        ManualAutoColorFragment fragment = new ManualAutoColorFragment();
        fragment.setArgs(colorId);
        showModalFragment(fragment);
    }

    /**
     * isQCModel is forwarded with colorId.
     */
    @Override
    public void openManualPickPictureFragment(String colorId, boolean isQCModel){
        ManualPickPictureFragment fragment = new ManualPickPictureFragment();
        fragment.setArgs(colorId, isQCModel);
        showModalFragment(fragment);
    }

    @Override
    public void openOrderColouredFragment(List<JSONObject> items, String colorId) {
        OrderColouredFragment fragment = new OrderColouredFragment();
        fragment.setArgs(items, colorId);
        showModalFragment(fragment);
    }

    @Override
    public void openHistoryFragment() {
        HistoryFragment fragment = new HistoryFragment();
        showModalFragment(fragment);
    }

    /**
     * from is forwarded unchanged.
     */
    @Override
    public void openCompareColorFragment(int from) {
        CompareColorFragment fragment = new CompareColorFragment();
        fragment.setArgs(from);
        showModalFragment(fragment);
    }

    @Override
    public void openCameraPickColorFragment() {
        CameraPickColorFragment fragment = new CameraPickColorFragment();
        showModalFragment(fragment);
    }

    @Override
    public void openColorPickerFragment() {
        ColorPickerFragment fragment = new ColorPickerFragment();
        showModalFragment(fragment);
    }

    /**
     * Selects a tab by driving the tab bar rather than by swapping fragments here. Indices 0, 1, 3
     * and 4 check a radio button, 2 clicks mBluetoothButton, and any other value only clears the
     * check. selectedTabIndex is not written in this method.
     */
    public void setSelectedTab(int index) {
        if (this.isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        // Raised before clearCheck, so it is already set during every check change this method
        // causes.
        this.isStartClearRadio = true;
        // setChecked(true) on a button that is already checked changes nothing. Clearing first
        // makes re-selecting the current tab, as closeModalFragment does, a real change.
        this.mRadioGroup.clearCheck();

        switch (index) {
            case 0:
                ((RadioButton)this.findViewById(R.id.input_rb)).setChecked(true);
                break;
            case 1:
                ((RadioButton)this.findViewById(R.id.color_rb)).setChecked(true);
                break;
            case 2:
                // Tab 2 has no radio button here; its click handler is triggered instead.
                this.mBluetoothButton.performClick();
                break;
            case 3:
                ((RadioButton)this.findViewById(R.id.card_rb)).setChecked(true);
                break;
            case 4:
                ((RadioButton)this.findViewById(R.id.more_rb)).setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tab root by replacing whatever is in content_frag, and records a back stack entry.
     * tabFragments is not touched here.
     */
    public void setFragment(Fragment fragment) {
        if (this.isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        try {
            FragmentManager manager = this.getSupportFragmentManager();
            // A destroyed manager cannot begin transactions, so the call returns without a
            // message.
            if (manager.isDestroyed()) {
                return;
            }

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            // Tagging with the class name lets the fragment be found by class. replace removes
            // every fragment in content_frag, including modal pages that were added over the
            // previous root.
            transaction.replace(R.id.content_frag, fragment, fragment.getClass().getName());
            // Unlike commit, this does not throw once state has been saved, but the change can be
            // lost if the activity is later restored.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            // Any failure is reported only as a short toast; the container keeps its previous
            // content.
            ToastUtility.showShort("打开标签页发生错误");
        }
    }

    /**
     * Opens a page over the current tab. A page of a new class is added on top of those already in
     * the container, while one of the same class as the top entry is swapped in through replace.
     */
    public void showModalFragment(Fragment fragment) {
        if (this.isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        try {
            FragmentManager manager = this.getSupportFragmentManager();
            if (manager.isDestroyed()) {
                return;
            }

            // One transaction is begun before the stack check, and both branches commit it once.
            FragmentTransaction transaction = manager.beginTransaction();

            // 判断栈里顶部的页面是不是想要打开的页面
            List<Fragment> fragments = this.tabFragments.get(this.selectedTabIndex);
            // Each tab keeps its own stack in tabFragments. If the top entry has the same class as
            // the requested fragment, it is replaced in the container rather than added. The top
            // entry is then set to the requested instance, so the stack never holds two adjacent
            // entries of one class. Reopening the top entry itself, as
            // closeModalFragment does, takes this branch and re-attaches that instance. As in
            // setFragment, the back stack keeps the pages replaced here alive for their return.
            if (fragments.size() > 0 && fragments.get(fragments.size() - 1).getClass().equals(fragment.getClass())) {
                fragments.set(fragments.size() - 1, fragment);
                transaction.addToBackStack(null);
                transaction.replace(R.id.content_frag, fragment, fragment.getClass().getName());
            } else {
                this.tabFragments.get(this.selectedTabIndex).add(fragment);
                // add, unlike replace, keeps earlier pages in the container under the new one and
                // records no back stack entry, so closing depends on popStack removing it
                // explicitly. Example: stack [A], opening B gives [A, B] with both present in
                // content_frag.
                transaction.add(R.id.content_frag, fragment, fragment.getClass().getName());
            }
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException illegalStateException) {
            ToastUtility.showShort("打开标签页发生错误");
        } catch (Exception e) {
            ToastUtility.showShort("打开内容页发生错误");
        }
    }

    /**
     * 关闭内容页
     * @param self 要关闭的内容页对象
     * @param refresh 返回上一个内容页的时候是否要调用其reload方法
     */
    @Override
    public void closeModalFragment(Fragment self, boolean refresh) {
        // 弹出当前的对象和之后打开的对象
        this.popStack(self);

        // 打开列表页
        List<Fragment> fragments = this.tabFragments.get(this.selectedTabIndex);
        // Pages remain, and the top one is the page that lay under the closed one.
        if (fragments.size() > 0) {
            if (refresh) {
                // Only reloaded: that page is still in the container, because it was added rather
                // than replaced.
                this.reloadModalFragment(fragments.get(fragments.size() - 1));
            } else {
                // showModalFragment sees the same class at the top and replaces the container
                // content with that instance, which also sets the stack top to itself.
                this.showModalFragment(fragments.get(fragments.size() - 1));
            }
        } else {
            // Stack empty: tab 2 gets no action, and other tabs go back to their root.
            if (this.selectedTabIndex != 2) {
                if (refresh) {
                    // The root is put back with setFragment, and reload is then called on it
                    // straight after the transaction is committed.
                    this.setFragment(this.tabsInstance[this.selectedTabIndex]);
                    this.reloadModalFragment(this.tabsInstance[this.selectedTabIndex]);
                } else {
                    // Re-selects the current index through the tab bar instead of calling
                    // setFragment directly.
                    this.setSelectedTab(this.selectedTabIndex);
                }
            }
        }
    }

    /**
     * Removes the closed page and every page above it from the current tab's stack. Pages are
     * matched by class, not by identity, and the lowest match wins. Example: stack [A, B, C, D]
     * with self of class B gives startIndex 1, removes D, C and B, and leaves [A]. With [A, B, A],
     * closing an A matches index 0 and empties the stack.
     */
    private void popStack(Fragment self) {
        List<Fragment> fragments = this.tabFragments.get(this.selectedTabIndex);
        int startIndex = -1;
        for (int index = 0; index < fragments.size(); index++) {
            Fragment myFrag = fragments.get(index);
            if (myFrag.getClass().equals(self.getClass())) {
                startIndex = index;
                break;
            }
        }

        int count = fragments.size();
        // No page of self's class in the stack means nothing is removed or dismissed.
        if (startIndex != -1) {
            count--;
            // Walking down from the top keeps the indices still to visit valid while entries are
            // removed. Each entry leaves both the container and the list.
            for (; count >= startIndex; count--) {
                this.dismissModalFragment(fragments.get(count));
                fragments.remove(count);
            }
        }
    }

    /**
     * Empties the current tab's stack from the top down, removing each page from the container.
     * selectedTabIndex picks the tab, so a caller switching tabs must clear before changing the
     * index.
     */
    public void clearTabFragment() {
        List<Fragment> fragments = this.tabFragments.get(this.selectedTabIndex);
        for (int i = fragments.size() - 1; i >= 0; i--) {
            this.dismissModalFragment(fragments.get(i));
            fragments.remove(i);
        }
    }

    private void dismissModalFragment(Fragment fragment) {
        FragmentManager manager = this.getSupportFragmentManager();
        // A null fragment or a destroyed manager is ignored, and the list entry is still removed
        // by the caller.
        if (fragment == null || manager.isDestroyed()) {
            return;
        }

        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            // Plain commit throws IllegalStateException after state has been saved. The catch
            // turns that into a toast, and the page stays in the container.
            transaction.commit();
        } catch (Exception e) {
            ToastUtility.showShort("关闭内容页发生错误");
        }
    }

    /**
     * Asks a page to refresh its content without changing the container or any stack.
     */
    public void reloadModalFragment(Fragment fragment) {
        if (this.isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        // A null fragment is skipped. Any non-null fragment is cast to BaseFragment, so other
        // types throw ClassCastException.
        if (fragment != null) {
            ((BaseFragment)fragment).reload();
        }
    }

}
