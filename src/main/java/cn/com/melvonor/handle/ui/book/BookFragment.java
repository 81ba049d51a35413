/*
 * Shows the user manual in a WebView, choosing the bundled asset page from the "app_language"
 * preference each time the view is created.
 */
package cn.com.melvonor.handle.ui.book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.com.melvonor.base.BaseFragment;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.app.SharedPrefs;

/**
 * 用户手册
 */
public class BookFragment extends BaseFragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bookView = inflater.inflate(R.layout.fragment_book, container, false);
        webView = (WebView) bookView.findViewById(R.id.webView);
        /**
         * 获取配置文件中语言的值
         */
        switch (SharedPrefs.getString("app_language")) {
            case "english":
                webView.loadUrl("file:///android_asset/en/book/index.html");
                break;
            case "simplified_chinese":
                webView.loadUrl("file:///android_asset/zh/simplified/book/index.html");
                break;
            case "traditional_chinese":
                webView.loadUrl("file:///android_asset/zh/traditional/book/index.html");
                break;
            // Any unrecognised language key falls back to the English manual, the same page that
            // "english" loads.
            default:
                webView.loadUrl("file:///android_asset/en/book/index.html");
                break;
        }
        return bookView;
    }
}
