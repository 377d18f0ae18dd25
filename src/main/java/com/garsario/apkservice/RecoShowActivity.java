/*
 * Web page screen run inside a host activity, which must call setActivity before onCreate because
 * everything here is built on the host. onCreate loads the address from the json extra, or shows a
 * Retry button when offline; page scripts call download, which records the request and starts a
 * DownloadThread2 only if downloading is still false.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.garsario.apkservice.util.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

// 网页界面：显示 json 中的地址；网页通过 JavaScript 的 download 下载应用
public class RecoShowActivity extends Activity {
    Activity hostActivity;
    boolean downloading = false;
    List adInfo = null;
    Handler downloadHandler = new DownloadHandler(this);

    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hostActivity is read here, so setActivity has to have run already.
        url = hostActivity.getIntent().getStringExtra("json");
        webView = new WebView(hostActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener(new DownloadStartListener(this));
        // Only methods marked @JavascriptInterface, here just download, are visible to page
        // scripts on newer platforms; setActivity is not.
        webView.addJavascriptInterface(this, "apkservice");
        loadPage();
    }

    void loadPage() {
        if (DeviceHelper.isNetworkAvailable(hostActivity)) {
            hostActivity.setContentView(webView);
            webView.loadUrl(url);
        } else {
            Button retry = new Button(hostActivity);
            retry.setText("Retry");
            retry.setOnClickListener(new RetryClickListener(this));
            hostActivity.setContentView(retry);
        }
    }

    // 网页调用: apkservice.download(ident, title, address, size)
    @JavascriptInterface
    public void download(String ident, String title, String address, String size) {
        ArrayList info = new ArrayList();
        info.add(ident);
        info.add(title);
        info.add(address);
        info.add(size);
        // A request made while downloading is true replaces adInfo but starts no second thread.
        adInfo = info;
        if (!downloading) {
            downloading = true;
            new DownloadThread2(this).start();
        }
    }

    public void setActivity(Activity activity) {
        this.hostActivity = activity;
    }
}
