/*
 * Shows a sign-in web page in a dialog, with a progress panel until the first page finishes
 * loading, after which the web content replaces it. Every link navigation and every finished page
 * is passed to the UrlLoader, which decides when sign-in is complete. A true answer stops loading
 * and dismisses the dialog. Load errors are forwarded to the loader's onError.
 */
package com.belvaren.social;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class AuthenticationDialog extends Dialog {

    public interface UrlLoader {
        /**
         * overrided is true when called for a link navigation and false when called after a page
         * has finished.
         */
        boolean finishLoading(String url, boolean overrided);
        void onError();
    }

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    /**
     * Margins in dp, width then height, subtracted from the display size to size the web content.
     */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };

    static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };

    private String mUrl;

    private WebView mWebView;

    private ProgressBar mProgressBar;

    private LinearLayout mProgressContent;

    private LinearLayout mContent;

    private UrlLoader mUrlLoader;

    public AuthenticationDialog(Context context, String url, UrlLoader loader) {
        super(context);
        mUrl = url;
        this.mUrlLoader = loader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // mContent must exist before setUpWebView runs, because that method adds the web view to
        // it.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpProgressBar();
        setUpWebView();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;

        float[] dimensions = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_PORTRAIT : DIMENSIONS_DIFF_LANDSCAPE;

        // With density 2 in portrait, the content is the display width minus 80 px and the height
        // minus 120 px. Each margin is multiplied by scale and rounded by adding 0.5.
        addContentView(mContent, new LinearLayout.LayoutParams(display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
                display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));

        // Hidden until onPageFinished first runs, so only the progress panel shows at first.
        mContent.setVisibility(View.GONE);

        // The progress panel is as wide as the content would be, capped at 600 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Math.min(display.getWidth()
                - (dimensions[0] * scale + 0.5f), (600 * scale)), LayoutParams.WRAP_CONTENT);
        mProgressContent.setPadding(0, (int) (40 * scale), 0, (int) (40 * scale));
        addContentView(mProgressContent, params);
        // Loading starts only once both panels are attached.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void cancel() {
        // Stops any page in flight before the dialog closes.
        mWebView.stopLoading();
        super.cancel();
    }

    private void setUpProgressBar() {

        mProgressContent = new LinearLayout(getContext());
        mProgressContent.setOrientation(LinearLayout.VERTICAL);

        mProgressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        mProgressContent.addView(mProgressBar, lp);
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SocialWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayoutParams(FILL);

        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                default:
                }
                return false;
            }
        });

        mContent.addView(mWebView);
    }

    class SocialWebViewClient extends WebViewClient {

        /**
         * Set on the first finished page so the panel swap happens once.
         */
        private boolean firstPageLoaded;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (mUrlLoader.finishLoading(url, true)) {
                mWebView.stopLoading();
                AuthenticationDialog.this.dismiss();
            } else {
                mWebView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!firstPageLoaded) {
                firstPageLoaded = true;
                mProgressContent.setVisibility(View.GONE);
                mContent.setVisibility(View.VISIBLE);
            }

            if (mUrlLoader.finishLoading(url, false)) {
                mWebView.stopLoading();
                AuthenticationDialog.this.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mUrlLoader.onError();
        }
    }
}
