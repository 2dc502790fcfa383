/*
 * Shows a web page in its own screen: the back arrow closes it, the title bar shows the starting
 * intent's "title" extra, and the WebView loads the "url" extra when one is given. A plain
 * WebViewClient is set before loading, so links followed inside the page stay in this WebView.
 */
package com.talneza.xiniuenglish.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;

/**
 * 网页：extra "title" 显示在标题栏，WebView 打开 extra "url"
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        returnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing "title" extra gives null, which TextView shows as an empty title.
        titleText.setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.webView);
        // 页面内的链接也在这里打开
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a url the WebView is never asked to load anything and stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
