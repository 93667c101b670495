/*
 * Shows a captcha prompt as an alert dialog and reports the typed answer to an AuthWatcher.
 * showCaptchaDialog builds a vertical layout holding a spinner and three hidden views: image,
 * title and text field. It shows the dialog, then starts downloading the image, and when the
 * download task finishes the views appear and the spinner is hidden. The view fields are set by
 * createView, so downloadImage depends on it having run first, and each call replaces them.
 */
package com.belvaren.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvaren.social.utils.AuthWatcher;
import com.belvaren.social.utils.BitmapDownloaderTask;

public class CapthcaDialogContainer {

    private LinearLayout mContent;

    private Context mContext;

    private ProgressBar mProgressBar;

    private ImageView captchaImage;

    private EditText captchaText;

    private TextView title;

    public CapthcaDialogContainer(Context context){
        mContext = context;
    }
    
    /**
     * OK sends the field's text to onFinished and Cancel sends onError(null), and a null callback
     * is skipped. Dismissing with the back key runs the empty cancel listener, so the watcher
     * hears nothing.
     */
    public void showCaptchaDialog(String title, String url, final AuthWatcher callback) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).setPositiveButton(android.R.string.ok, new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onFinished(captchaText.getText().toString());
                }
            }
        }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onError(null);
                }
            }
        }).setView(createView(mContext, title)).create();
        
        dialog.setOnCancelListener(new OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        
        dialog.show();
        // The download starts after show, so the spinner is visible while the image loads.
        downloadImage(url);
        
    }
    
    private View createView(Context context, String text) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Views are added in display order: spinner first, then image, title and answer field.
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpProgressBar(scale);
        setUpContent(scale, text);
        return mContent;
    }

    private void setUpContent(final float scale, String text) {
        captchaImage = new ImageView(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Hidden until the download finishes, like the title and answer field.
        captchaImage.setVisibility(View.GONE);
        mContent.addView(captchaImage, lp);

        title = new TextView(mContext);
        title.setTextColor(Color.WHITE);
        title.setTextSize(14);
        title.setText(text);
        title.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Padding is dp times density, so at scale 2 this is 20 px on the left and 10 px on top.
        title.setPadding((int) (10.0f * scale), (int) (5.0f * scale), 0, 0);
        mContent.addView(title, lp1);

        captchaText = new EditText(mContext);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // A 10 dp margin on every side, which is 20 px at scale 2.
        final int margin = (int) (10.0f * scale);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        lp2.setMargins(margin, margin, margin, margin);
        captchaText.setVisibility(View.GONE);
        mContent.addView(captchaText, lp2);
    }

    private void downloadImage(String url) {
        BitmapDownloaderTask downloaderTask = new BitmapDownloaderTask(captchaImage) {
            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                captchaImage.setVisibility(View.VISIBLE);
                captchaText.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        };
        downloaderTask.execute(url);
    }

    private void setUpProgressBar(float scale) {
        mProgressBar = new ProgressBar(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Leaves 40 dp of space below the spinner.
        mProgressBar.setPadding(0, 0, 0, (int) (40 * scale));
        mContent.addView(mProgressBar, lp);
    }
}
