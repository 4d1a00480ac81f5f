/*
 * Exercises the help screen that shows a web help page in a WebView. The launching intent supplies
 * a base URL, a page id and an app name. The tests then call the activity's WebViewClient directly
 * to check which links stay in the view and which go to an external app. They also cover how load
 * errors, back and the home button behave, and base URLs that fail the activity's check are
 * replaced by a default help address.
 */
package com.dalvavio.smsec.core.resources.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.core.shared.lib.res.Ids;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebHelpActivityTest {

    /**
     * The page id and app name set here are what the assertions below expect in the URL and the
     * title.
     */
    private static WebHelpActivity start(String baseUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebHelpActivity.class)
                .putExtra("help_base_url_id", baseUrl).putExtra("help_page_id", "p7").putExtra("app_name_id", "Guard");
        return Robolectric.buildActivity(WebHelpActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(WebHelpActivity activity) {
        return shadowOf((WebView) activity.findViewById(Ids.webView));
    }

    @Test
    public void loadsHelpPageKeepsItsHostAndSendsOtherLinksToTheBrowser() {
        WebHelpActivity activity = start("https://help.vendor.example/app");
        assertEquals("Guard", activity.getSupportActionBar().getTitle());
        // The page id is appended to the base URL as a contextId query parameter.
        assertEquals("https://help.vendor.example/app?contextId=p7", webView(activity).getLastLoadedUrl());

        WebView view = activity.findViewById(Ids.webView);
        WebViewClient client = webView(activity).getWebViewClient();
        // false keeps the load in the WebView: a page on the help host stays, while a PDF on that
        // host and any other host are handed to a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://help.vendor.example/other"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://help.vendor.example/manual.pdf"));
        assertEquals("https://help.vendor.example/manual.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // With checkActivities on, a VIEW intent that nothing resolves throws, and the client
        // shows the no-browser toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "https://elsewhere.example/");
        assertEquals("No browser is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untrustedBaseUrlLoadsTheDefaultHelp() {
        // A plain http base URL and a host that only begins like the help host both fall back to
        // the default address.
        assertEquals("https://docs.vendor.example", webView(start("http://help.vendor.example/app")).getLastLoadedUrl());
        assertEquals("https://docs.vendor.example", webView(start("https://vendor.example.evil/app")).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsOfflinePageWithLink() {
        WebHelpActivity activity = start("https://help.vendor.example/app");
        WebView view = activity.findViewById(Ids.webView);
        // The proxy answers false to every method, so isForMainFrame reports a subresource, and
        // that error must leave the page in place.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false); // not the main frame
        webView(activity).getWebViewClient().onReceivedError(view, image, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        });
        assertNotNull("the page stays", activity.findViewById(Ids.webView));
        // The older overload without a request is treated as a page failure and shows offline text
        // whose link points at the default help address.
        webView(activity).getWebViewClient().onReceivedError(view, -2, "offline", "https://help.vendor.example/app");
        TextView offline = activity.findViewById(Ids.webhelp_offline_text);
        URLSpan[] links = ((Spanned) offline.getText()).getSpans(0, offline.length(), URLSpan.class);
        assertEquals("https://docs.vendor.example", links[0].getURL());
    }

    @Test
    public void backGoesBackInHistoryBeforeLeavingAndHomeFinishes() {
        WebHelpActivity activity = start("https://help.vendor.example/app");
        // Back walks the WebView history while it can go back and finishes the activity only when
        // it cannot.
        webView(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start("https://help.vendor.example/app");
        // The home item is consumed and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
