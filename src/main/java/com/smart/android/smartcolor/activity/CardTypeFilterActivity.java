/*
 * Lets the user tick which card types to use, grouped under their brands, and returns the ticked
 * ones as JSON in the result extra cardTypeList. The caller passes every card type as a JSON array
 * in allCardTypeList. loadData marks each one checked from the saved filter and collects the
 * distinct brands, and bindListView builds one section per brand whose rows are that brand's card
 * types. Taps flip the isChecked key on the shared JSONObjects, and checkData rebuilds
 * cardTypeList from those flags. The save button also persists the filter, while the OK button,
 * shown only when isSaveFilter is false, just returns it.
 */
package com.smart.android.smartcolor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.Category;
import com.smart.android.smartcolor.adapters.CategoryAdapter;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CardTypeFilterActivity extends BaseActivity {

	private CategoryAdapter mCategoryAdapter;
	private ListView listView;
	private List<JSONObject> allCardTypeList;
	private List<JSONObject> cardTypeList;
	private boolean isSaveFilter;

	/**
	 * Holds the state that the next tap on the select-all button applies; it starts true, so the
	 * first tap checks everything.
	 */
	private boolean isCheckAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardtypefilter);
		setTitle("色卡筛选");
		showBackwardView("返回", true);
		showShareView("全选", true);

		Bundle bundle = this.getIntent().getExtras();
		// Without the allCardTypeList extra there is nothing to show, so the screen closes after a
		// toast.
		if (bundle != null && bundle.getString("allCardTypeList") != null) {
			isCheckAll = true;

            allCardTypeList = JSON.parseArray(bundle.getString("allCardTypeList"), JSONObject.class);
			isSaveFilter = bundle.getBoolean("isSaveFilter", false);

			initView();
			loadData();
		} else {
			ToastUtility.showShort("参数错误");
			MyApp.getInstance().finishActivity(this);
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listview);

		findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {

				if (!checkData()) return;

				// Fewer checked than available means a real filter, stored in memory and in shared
				// preferences under cardTypeFilterList. When all are checked the filter is removed
				// instead, and the null list makes isChecked treat every card type as checked next
				// time. Example: 10 card types with 3 checked saves those 3, while 10 of 10
				// deletes the key.
				if (allCardTypeList.size() != cardTypeList.size()) {
					StaticVariable.setLocalCardTypeList(cardTypeList);
                    ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(),
			                "cardTypeFilterList", JSON.toJSONString(cardTypeList));
				} else {
					StaticVariable.setLocalCardTypeList(null);
					ClassFun.getInstance().deleteSharedPre(MyApp.getInstance().getApplicationContext(),
                            "cardTypeFilterList");
				}

				closeActivity();
			}
		});

        Button buttonOK = (Button) findViewById(R.id.btn_ok);
        if (!isSaveFilter) {
            buttonOK.setOnClickListener(new NoDoubleClickListener() {

                @Override
                public void onNoDoubleClick(View v) {

                    if (!checkData()) return;

                    closeActivity();
                }
            });
        } else {
            buttonOK.setVisibility(View.GONE);
        }

		findViewById(R.id.btn_share).setOnClickListener(v -> {
            // Writes the current target state to every card type, then flips it so the label names
            // the next action. Example: the first tap checks all and the label becomes 全消; the
            // next tap unchecks all and the label returns to 全选.
            for (JSONObject jsonObject : allCardTypeList) {
                jsonObject.put("isChecked", isCheckAll);
            }

            mCategoryAdapter.notifyDataSetChanged();

            isCheckAll = !isCheckAll;
            if (isCheckAll) {
                showShareView("全选", true);
            } else {
                showShareView("全消", true);
            }
        });
	}

	private boolean checkData() {

		// 过滤色卡
		cardTypeList = new ArrayList<>();
        // Runs on each button press, so the result reflects the flags at that moment rather than
        // what was loaded.
        for (JSONObject cardType : allCardTypeList) {
            if (cardType.getBooleanValue("isChecked")) {
                cardTypeList.add(cardType);
            }
        }

		// An empty selection is rejected, so the caller never receives an empty filter.
		if (cardTypeList.size() == 0) {
			ToastUtility.showShort("至少选择一个品牌");
			return false;
		}

		return true;
	}

	private void closeActivity() {
		Intent intent = new Intent();
		// The selection goes back as a JSON string, the same format the caller used for
		// allCardTypeList.
		intent.putExtra("cardTypeList", JSON.toJSONString(cardTypeList));
		setResult(Activity.RESULT_OK, intent);
		MyApp.getInstance().finishActivity(CardTypeFilterActivity.this);
	}

    private void loadData() {
        // The LinkedHashSet keeps brands in first-seen order. fastjson's JSONObject compares by
        // content, so card types that share brandName, brandNum and brandLogo add only one brand
        // entry.
        LinkedHashSet<JSONObject> allBrandList = new LinkedHashSet<>();
        for (JSONObject cardType : allCardTypeList) {

            // Each card type is marked from the saved filter before any row is drawn, so the list
            // opens showing the saved selection.
            cardType.put("isChecked", isChecked(cardType.getString("number")));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brandName", cardType.get("brandName"));
            jsonObject.put("brandNum", cardType.get("brandNum"));
            jsonObject.put("brandLogo", cardType.get("brandLogo"));
			allBrandList.add(jsonObject);
        }

        bindListView(allBrandList);
    }

    private boolean isChecked(String cardTypeNumber) {
        // Reads the filter saved in StaticVariable and keeps it in cardTypeList until checkData
        // rebuilds that field. No saved filter, or an empty one, means nothing is filtered, so
        // every card type counts as checked.
        cardTypeList = StaticVariable.getLocalCardTypeList();

        if (cardTypeList == null || cardTypeList.size() == 0) return true;

        // When a filter is present, a card type without a number cannot match any entry.
        if (Utility.isObjectNull(cardTypeNumber)) return false;

        for (JSONObject cardType : cardTypeList) {
            String number = cardType.getString("number");
            if (cardTypeNumber.equals(number)) return true;
        }

        return false;
    }

    private void bindListView(LinkedHashSet<JSONObject> allBrandList)
    {
        // CategoryAdapter
        mCategoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject category, int position, View convertView, ViewGroup parentView) {

                if (convertView == null) {
                    // Inflate the layout for the category row
                    convertView = getLayoutInflater().inflate(R.layout.layout_brand_title, null);
                }

                // Set the category name
                TextView textView = convertView.findViewById(R.id.texttitle);
                textView.setText(category.getString("brandName"));
                // Set the category image
                String logo = category.getString("brandLogo");
                ImageView imageView = convertView.findViewById(R.id.imagelogo);

                // Brand logos load from assets at brand/<logo>.png. An empty name, a missing file
                // or an image that does not decode all fall back to the launcher icon.
                if (Utility.isObjectNull(logo)) {
                    imageView.setImageResource(R.mipmap.ic_launcher);
                } else {
                    Bitmap bitmap = null;
                    try {
                        String filename = String.format("brand/%s.png", logo);
                        InputStream is = getAssets().open(filename);
                        // 使用BitmapFactory将输入流转换为Bitmap
                        bitmap = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (bitmap == null) {
                        imageView.setImageResource(R.mipmap.ic_launcher);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                return convertView;
            }
        };

        // Each brand gets its own row adapter, holding only the card types whose brandNum equals
        // the brand's, as returned by getBrandCardType.
        for (JSONObject category : allBrandList) {
            // Create a new CommonAdapter for each category
            CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(CardTypeFilterActivity.this, R.layout.layout_cardtype_item) {

                @Override
                public void convert(ViewHolder holder, JSONObject item, int position) {

                    View arrow = holder.getView(R.id.arrow);
                    arrow.setVisibility(View.GONE);

                    View isDownload = holder.getView(R.id.isDownload);
                    isDownload.setVisibility(View.GONE);

                    holder.setText(R.id.name, item.getString("name"));
                    CheckBox isChecked = (CheckBox) holder.getView(R.id.isChecked);
                    // The check box only mirrors the isChecked key; the row click listener below
                    // changes the key and redraws the list.
                    isChecked.setChecked(item.getBooleanValue("isChecked"));

                    ImageView imageLogo = (ImageView) holder.getView(R.id.logo);

                    String logo = item.getString("logo");
                    if (!Utility.isObjectNull(logo)) {
                        Bitmap bitmap = null;
                        try {
                            String filename = String.format("brand/%s.png", logo);
                            InputStream is = getAssets().open(filename);
                            // 使用BitmapFactory将输入流转换为Bitmap
                            bitmap = BitmapFactory.decodeStream(is);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (bitmap == null) {
                            imageLogo.setImageResource(R.mipmap.ic_launcher);
                        } else {
                            imageLogo.setImageBitmap(bitmap);
                        }
                    } else {
                        imageLogo.setImageResource(R.mipmap.ic_launcher);
                    }
                }
            };

            adapter.setData(getBrandCardType(category.getString("brandNum")));

            // Add the adapter to the category adapter
            mCategoryAdapter.addCategory(category, adapter);
        }

        listView.setAdapter(mCategoryAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Brand header rows come back as Category items and cannot be toggled. Other items are
            // the card-type JSONObjects themselves, so flipping the key here changes the same
            // objects that checkData reads.
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                return;
            }

            JSONObject cardType = (JSONObject) parent.getAdapter().getItem(position);
            if (cardType != null) {
				cardType.put("isChecked", !cardType.getBooleanValue("isChecked"));
				mCategoryAdapter.notifyDataSetChanged();
            }
        });
    }

	private List<JSONObject> getBrandCardType(String brandNum) {
		List<JSONObject> brandCardTypeList = new ArrayList<>();

        for (JSONObject cardType : allCardTypeList) {
            // The null check means a brand without a brandNum matches no card types, so its
            // section has no rows.
            if (brandNum != null && brandNum.equals(cardType.getString("brandNum"))) {
                brandCardTypeList.add(cardType);
            }
        }

		return brandCardTypeList;
	}
}
