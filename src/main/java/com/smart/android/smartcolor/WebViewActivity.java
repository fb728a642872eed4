/*
 * Shows a web page in an embedded WebView, taking the URL and title from the intent extras "vrUrl"
 * and "title". A spinner HUD is shown before loading and is dismissed by the WebViewClient when a
 * page finishes or a key event goes unhandled. Settings are applied in iniWebSetting before the
 * client is attached and the URL is loaded, and onDestroy releases the WebView and the HUD.
 */
package com.smart.android.smartcolor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.Utility;

public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private KProgressHUD hud;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String URL = this.getIntent().getStringExtra("vrUrl");
		String URLTEXT = this.getIntent().getStringExtra("title");
		setContentView(R.layout.activity_webview);
		// A missing title extra falls back to a fixed default title.
		if(Utility.isObjectNull(URLTEXT))
			setTitle("用户协议");
		else
			setTitle(URLTEXT);
		showBackwardView("返回", true);
		webView = (WebView) findViewById(R.id.webView);
		hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("请稍候")
				.setBackgroundColor(getColor(R.color.gray3))
				.setDetailsLabel("正在加载数据...");
		hud.show();
		iniWebSetting();
		WebViewClient mClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				hud.dismiss();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning false lets the WebView load each navigated link itself instead of
				// handing it to another app.
				return false;
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				hud.dismiss();
				super.onUnhandledKeyEvent(view, event);
			}
		};
		webView.setWebViewClient(mClient);

		// Loads only when Utility.isObjectNull reports the extra as present.
		if (!Utility.isObjectNull(URL))
			webView.loadUrl(URL);

	}

	// 初始化webView 
	public void iniWebSetting() { 
		// Settings belong to this webView instance, so this must run after findViewById has
		// assigned it in onCreate.
		WebSettings webSettings = webView.getSettings(); 
		webSettings.setJavaScriptEnabled(true); // 允许使用JS脚本 
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); 
		webSettings.setAllowFileAccess(true); // 设置允许访问文件数据 
		webSettings.setSupportZoom(true); // 支持缩放功能 
		webSettings.setBuiltInZoomControls(true); 
		webSettings.setUseWideViewPort(true); 
		webSettings.setSupportMultipleWindows(true); 
		webSettings.setDomStorageEnabled(true); 
		webSettings.setGeolocationEnabled(true);
		//其他细节操作
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存

		webSettings.setLoadWithOverviewMode(false);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the HUD is dismissed and the superclass teardown runs,
		// and the field is nulled so it is not touched afterwards.
		webView.destroy();
		webView = null;
		hud.dismiss();
		super.onDestroy();
	}
}
