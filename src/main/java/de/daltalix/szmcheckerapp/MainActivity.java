/*
 * Places a single WebView browser behind an advertising-ID consent dialog. On a fresh start the
 * activity either shows the dialog or, when consent was stored earlier in shared preferences,
 * loads the content directly. After recreation, onRestoreInstanceState makes that choice from the
 * saved answer flag instead. loadMainContent inflates the layout, passes the consent flag to
 * IOLSession and opens the entry URL, with a WebViewClient that switches between the page and an
 * error panel. mWebView stays null until that content loads.
 */
package de.daltalix.szmcheckerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.daltalix.lib.IOLSession;

public class MainActivity extends Activity {

    /**
     * Bundle key for whether the dialog was answered in this task, so recreation skips asking
     * again.
     */
    private static final String EXTRA_AD_DIALOG_ANSWERED = "EXTRA_AD_DIALOG_ANSWERED";
    /**
     * Preference key that keeps consent across launches; only the positive button writes it, and
     * only as true.
     */
    private static final String PREF_IDS_ENABLED = "PREF_IDS_ENABLED";
    
    private SharedPreferences mSharedSettings;
    private Dialog mAdDialog;
    private WebView mWebView;
    /**
     * Set by a load error and cleared by retry; it stops onPageFinished from showing the WebView
     * over the error panel.
     */
    private boolean mIsErrorState = false;
    private View mErrorLayout;
    private TextView mErrorMessage;
    private boolean mAdDialogAnswered = false;
    private boolean mAllIDsEnabled;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The progress feature must be requested before setContentView, which runs later in
        // loadMainContent.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        mSharedSettings = getSharedPreferences(BuildConfig.PREF_CHECKER_APP, Context.MODE_PRIVATE);
        mAllIDsEnabled = mSharedSettings.getBoolean(PREF_IDS_ENABLED, false);
        
        // With a non-null bundle neither branch runs, because onRestoreInstanceState decides after
        // recreation; by then mAllIDsEnabled has already been read here.
        if (savedInstanceState == null && !mAllIDsEnabled) {
            showAdDialog();
        } else if (savedInstanceState == null) {
            loadMainContent();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mAdDialogAnswered = savedInstanceState.getBoolean(EXTRA_AD_DIALOG_ANSWERED, false);
        // Stored consent is enough on its own, so a user who accepted before never sees the dialog
        // again.
        if (mAdDialogAnswered || mAllIDsEnabled) {
            loadMainContent();
        } else {
            showAdDialog();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_AD_DIALOG_ANSWERED, mAdDialogAnswered);
        super.onSaveInstanceState(outState);
    }

    private void loadMainContent() {
        // inflate the main application content
        setContentView(R.layout.ac_main);
        setTitle(R.string.app_name);
        // Window progress runs from 0 to 10000, and 1 shows the bar as just started before the
        // first WebChromeClient callback.
        setProgress(1);
        mErrorLayout = findViewById(R.id.error_layout);
        mErrorMessage = findViewById(R.id.error_message);
        
        findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                mIsErrorState = false;
                mErrorLayout.setVisibility(View.INVISIBLE);
                mWebView.reload();                
            }
        });
        
        //start a WebView, and point it to the entry page
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fade in only when the view is hidden and no error is pending, because a failed
                // load still reaches onPageFinished and must leave the error panel on top.
                if (view.getVisibility() != View.VISIBLE && !mIsErrorState) {
                    final Animation loaded = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
                    loaded.reset();
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(loaded);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this WebView and returns true, so navigation never
                // leaves the app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mIsErrorState = true;
                mErrorMessage.setText(R.string.webview_error_message);
                // Details are added only for a non-empty description, giving the code, the
                // description and the failing URL in parentheses on separate lines.
                if (description != null && description.length() > 0) {
                    mErrorMessage.append("\nCode: " + errorCode + "\n" + description + "\n(" + failingUrl + ")");
                }
                mErrorLayout.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
            }
            
        });
        mWebView.setWebChromeClient(new WebChromeClient()
        {
           @Override
           public void onProgressChanged(WebView view, int progress)
           {
              // WebView reports 0 to 100 while window progress runs to 10000, so 37 becomes 3700
              // and 100 fills the bar.
              MainActivity.this.setProgress(progress*100);
           }
        });
        
        // Passes the current consent, which is still false if the user declined.
        IOLSession.setDeviceIDsEnabled(mAllIDsEnabled);
        mWebView.loadUrl(BuildConfig.ENTRY_URL_STRING);
    }

    public void showAdDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( R.string.advertising_warning )
                .setPositiveButton(R.string.advertising_warning_positive, 
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        mAllIDsEnabled = true;
                        IOLSession.setDeviceIDsEnabled(mAllIDsEnabled);
                        // commit writes synchronously, so the consent is stored before the content
                        // loads and on every later launch.
                        mSharedSettings.edit().putBoolean(PREF_IDS_ENABLED, mAllIDsEnabled).commit();
                        mAdDialogAnswered = true;
                        loadMainContent();
                    }
                })
                .setNegativeButton(R.string.advertising_warning_negative,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Declining is not stored, so the dialog returns on the next fresh launch
                        // but not after recreation in this task.
                        mAdDialogAnswered = true;
                        loadMainContent();
                    }
                })
                .setCancelable(false);
        mAdDialog = builder.create();        
        mAdDialog.show();
    }
    
    @Override
    protected void onDestroy()
    {
        // Dismissing here keeps the window from leaking when the activity is destroyed with the
        // dialog showing, for example on rotation.
        if (mAdDialog != null)
        {
            mAdDialog.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back = navigate back in history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
