/*
 * Shows an HTML string in a frameless, translucent dialog built around a WebView. newInstance puts
 * the text into the arguments bundle under "text", onCreate reads it into pushText, and
 * onCreateView loads it. The fragment therefore needs that argument before onCreate runs. Tapping
 * a link opens it in the outside browser and closes the dialog. The close button also closes the
 * dialog.
 */
package com.belvaren.shoppinglist.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;

public class PushFragment extends DialogFragment {

    private String pushText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-frame style with a translucent theme leaves all visible chrome to the inflated
        // layout, including the close button.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        pushText = getArguments().getString("text");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ad_content, container, false);

        WebView webView = (WebView) v.findViewById(R.id.ad_content_view);
        webView.setBackgroundColor(Color.WHITE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.Navigation.openBrowser(view.getContext(), url);
                dismiss();
                return true;
            }
        });

        View btnClose = v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The HTML is loaded as data with empty base and history URLs, so relative links in it
        // have no page to resolve against.
        webView.loadDataWithBaseURL("", pushText, "text/html", "utf-8", "");

        return v;
    }

    public static PushFragment newInstance(Context context, String text) {
        PushFragment frag = new PushFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        frag.setArguments(args);
        return frag;
    }

}
