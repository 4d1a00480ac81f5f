/*
 * Shows a help page inside a WebView, building its URL from the help_base_url_id and help_page_id
 * intent extras in onCreate. A custom WebViewClient shows a progress dialog when a page starts,
 * dismisses it when the page finishes, and swaps in an offline layout when the main frame fails.
 * Links on another host, or ending in .pdf, go to an external ACTION_VIEW activity. The activity
 * field is set before loadHelpPage runs so the callbacks can use it, and back presses walk the
 * WebView history before leaving.
 */
package com.dalvavio.smsec.core.resources.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.shared.lib.res.Ids;
import app.core.shared.lib.res.Layouts;
import app.core.shared.lib.res.Strings;
import app.core.shared.lib.util.UiUtils;
import com.dalvavio.smsec.core.smsectrace.SmsecTrace;

/**
 * Load remote help page in WebView. If url host is not part of original url
 * start Browser
 *
 */
public class WebHelpActivity extends BaseActivity {

    private WebView webView;
    /**
     * Shared by the page callbacks and onDestroy; stays null until the first page start shows a
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to this in onCreate before loadHelpPage, because onPageStarted calls isFinishing on it
     * and would throw while it is still null.
     */
    private AppCompatActivity activity;

    @SuppressLint("SetJavaScriptEnabled")
    private void loadHelpPage(final String helpBaseUrl, final String helpPageId) {

        // Needs the webhelp layout that onCreate sets before calling this method.
        webView = findViewById(Ids.webView);
        webView.setWebViewClient(new WebViewClient() {

            private void dismissProgressDialog() {
                // Posted to the UI thread so the dialog is only touched there; any Throwable from
                // dismiss is swallowed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Throwable e) {
                            // never mind
                        }
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only one dialog is shown at a time, so a redirect or new page while one
                        // is visible reuses it.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            // Showing a dialog on a closing activity can throw BadTokenException,
                            // which is still caught below as a fallback.
                            if (!activity.isFinishing()) {
                                try {
                                    // Indeterminate and cancelable, so the user can close it with
                                    // back.
                                    progressDialog = ProgressDialog.show(WebHelpActivity.this, "", getString(Strings.loading), true, true);
                                } catch (WindowManager.BadTokenException e) {
                                    SmsecTrace.error("WebHelpActivity", "Could not show progress dialog: " + e.getMessage(), e);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SmsecTrace.debug("WebHelpActivity", "web help onReceivedError " + errorCode + " " + description + " " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This older callback reports only main-frame failures, so the offline page is
                // shown for every call.
                showOfflinePage();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                SmsecTrace.debug("WebHelpActivity", "onReceivedError " + error.getErrorCode() + " " + error.getDescription());
                super.onReceivedError(view, request, error);
                // a failed image or script leaves the loaded page in place
                if (request.isForMainFrame()) {
                    showOfflinePage();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                SmsecTrace.debug("WebHelpActivity", "web help onReceivedHttpError " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
                // HTTP errors are only logged, so the server's own error page stays visible.
                super.onReceivedHttpError(view, request, errorResponse);
            }


            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (helpBaseUrl == null || Uri.parse(url).getHost() == null || !Uri.parse(url).getHost().equals(Uri.parse(helpBaseUrl).getHost()) || url.endsWith(".pdf")) {
                    dismissProgressDialog();
                    SmsecTrace.debug("WebHelpActivity", "start browser with url " + url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebHelpActivity.this, getString(Strings.no_browser_installed), Toast.LENGTH_LONG).show();
                    }
                    // true stops the WebView from loading the URL; returning false below lets it
                    // load in place.
                    return true;
                }
                SmsecTrace.debug("WebHelpActivity", "load url " + url);
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        if (helpBaseUrl == null) {
            webView.loadUrl("https://docs.vendor.example");
        }

        String url = helpBaseUrl + (helpPageId != null ? "?contextId=" + helpPageId : "");
        String checkedUrl = "https://docs.vendor.example";
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            // Only https URLs on a subdomain of vendor.example are kept; anything else, including
            // the bare domain itself, loads the default address.
            if (host != null && host.endsWith(".vendor.example")
                    && "https".equals(scheme)) {
                checkedUrl = url;
            }
        } catch (Exception e) {
            // Drop the case of unknown URL .
        }
        webView.loadUrl(checkedUrl);
    }

    private void showOfflinePage() {
        // Replaces the whole content view, WebView included, with the offline layout.
        setContentView(Layouts.webhelp_offline);
        // The text and its links are set only when UiUtils allows it; otherwise the layout's own
        // content stays.
        if (UiUtils.canShowOfflineText(activity)) {
            TextView offlineText = findViewById(Ids.webhelp_offline_text);
            offlineText.setText(Strings.webhelp_not_available_text);
            // LinkMovementMethod makes links in the text respond to taps.
            offlineText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onBackPressed() {
        // go back to the previous page if there is one.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.webhelp);
        setupToolbar();

        // Falls back to the help menu string when the caller passes no title extra.
        String appName = getIntent().hasExtra("app_name_id") ? getIntent().getStringExtra("app_name_id") :
                getResources().getString(Strings.menu_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(appName);
        }

        activity = this;
        loadHelpPage(getIntent().getStringExtra("help_base_url_id"),
                getIntent().getStringExtra("help_page_id"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes a dialog that is still showing so it does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes at once instead of stepping back through WebView
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
