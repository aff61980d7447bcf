/*
 * Robolectric tests that drive MainActivity through its address box, buttons and WebView, then
 * check the URLs it loads, the address text it shows, its toasts and its progress bar. Setup
 * builds a resumed activity and collects its views. It also takes the WebViewClient from the
 * WebView's shadow, because the shadow only records loads and never fires page callbacks itself.
 * Helpers type an address and press Enter, replay a page load by calling the client's start and
 * finish callbacks in order, and pick buttons by their position next to the address box.
 */
package com.norvezo.onev.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected loads are built as this prefix plus the target, so the https form of the prefix is
     * the one the activity adds.
     */
    private static final String PROXY = "https://googleweblight.com/?lite_url=";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText editText;
    private ProgressBar progress;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void start() {
        // setup() runs create, start and resume. The controller is kept so the lifecycle test can
        // pause and resume the same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        editText = activity.findViewById(R.id.editText);
        progress = activity.findViewById(R.id.progressBar);
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        client = web.getWebViewClient();
        // Marks the address box as the activity's current focus, as it would be while the user
        // types there.
        shadowOf(activity).setCurrentFocus(editText);
    }

    private void open(String text) {
        editText.setText(text);
        // The Enter key goes to the address box itself rather than to the activity. This exercises
        // the listener on the box.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Any URL the activity loads from inside these callbacks replaces the shadow's last loaded
     * URL. Tests read that URL afterwards.
     */
    private void visit(String url) {
        webView.loadUrl(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /**
     * Counts children of the address box's parent. The tests use index 1 to submit the address and
     * index 2 for the lite reload.
     */
    private View button(int index) {
        return ((ViewGroup) editText.getParent()).getChildAt(index);
    }

    @Test
    public void startShowsWelcomePageWithEmptyAddress() {
        assertNotNull(activity.getSupportActionBar());
        String html = web.getLastLoadData().data;
        assertTrue(html.contains("Welcome to Lite Browser"));
        assertTrue(html.contains("<a href='http://www.careers-portal.example'>Jobs in India</a>"));
        editText.setText("old");
        // Starting the welcome page's data URL clears the address box, even though it held "old".
        client.onPageStarted(webView, "data:text/html," + html, null);
        assertEquals("", editText.getText().toString());
    }

    @Test
    public void addressOpensThroughProxy() {
        progress.setProgress(50);
        open("  Example.COM/Path?Q=1 ");
        assertEquals(PROXY + "http://Example.COM/Path?Q=1", web.getLastLoadedUrl());
        assertEquals(0, progress.getProgress());

        editText.setText("HTTPS://a.example/X");
        button(1).performClick();
        assertEquals(PROXY + "HTTPS://a.example/X", web.getLastLoadedUrl());

        // An address that already carries the http form of the prefix is loaded unchanged.
        // onKeyDown with Enter reports that it handled the key.
        editText.setText("http://googleweblight.com/?lite_url=b.example");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, null));
        assertEquals("http://googleweblight.com/?lite_url=b.example", web.getLastLoadedUrl());
    }

    @Test
    public void textWithoutDotSearches() {
        open("Cats");
        assertEquals("https://www.google.co.in/search?q=Cats", web.getLastLoadedUrl());
        // Empty text still counts as having no dot, so it runs a search with an empty query.
        open("");
        assertEquals("https://www.google.co.in/search?q=", web.getLastLoadedUrl());
    }

    @Test
    public void liteReloadsPageThroughProxyOnce() {
        webView.loadUrl("http://example.com/Path");
        button(2).performClick();
        String lite = "http://googleweblight.com/?lite_url=http://example.com/Path";
        assertEquals(lite, web.getLastLoadedUrl());
        // A second click on an already prefixed URL loads nothing new, so the prefix is never
        // doubled.
        button(2).performClick();
        assertEquals(lite, web.getLastLoadedUrl());

        open("example.com");
        button(2).performClick();
        assertEquals(PROXY + "http://example.com", web.getLastLoadedUrl());

        // Search result pages are not sent through the proxy.
        webView.loadUrl("https://www.google.com/search?q=x");
        button(2).performClick();
        assertEquals("https://www.google.com/search?q=x", web.getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsTargetAndProxiesGoogleResults() {
        progress.setVisibility(View.INVISIBLE);
        // Page start makes the bar visible and strips either form of the prefix, so the box shows
        // only the target. No load is triggered.
        client.onPageStarted(webView, PROXY + "http://a.example/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("http://a.example/", editText.getText().toString());
        client.onPageStarted(webView, "http://googleweblight.com/?lite_url=http://b.example/", null);
        assertEquals("http://b.example/", editText.getText().toString());
        assertNull(web.getLastLoadedUrl());

        // A page started right after a search results page is reloaded through the proxy.
        client.onPageStarted(webView, "https://www.google.co.in/search?q=c", null);
        client.onPageStarted(webView, "http://c.example/Path", null);
        assertEquals(PROXY + "http://c.example/Path", web.getLastLoadedUrl());
    }

    @Test
    public void pageEndRedirectsUrlTitleToOriginal() {
        visit(PROXY + "plain");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        visit(PROXY + "http://a.example/Path");
        assertEquals("Redirecting to original version", ShadowToast.getTextOfLatestToast());
        assertEquals("http://a.example/Path", web.getLastLoadedUrl());
        visit("http://a.example/Path");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backGoesBackAndHoldsRedirectUntilTouch() {
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, web.getGoBackInvocations());

        // After a back press, finishing a proxied page does not redirect. Only a later touch on
        // the WebView lets the next finish load the original.
        visit(PROXY + "http://a.example/");
        assertEquals(PROXY + "http://a.example/", web.getLastLoadedUrl());

        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        client.onPageFinished(webView, PROXY + "http://a.example/");
        assertEquals("http://a.example/", web.getLastLoadedUrl());
    }

    @Test
    public void progressReachesBar() {
        web.getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, progress.getProgress());
        // setValue writes straight to the bar, just as chrome-client progress does.
        activity.setValue(7);
        assertEquals(7, progress.getProgress());
    }

    @Test
    public void keyboardHidesOnBlurAndLifecycleReachesWebView() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
        // Losing focus hides the soft keyboard. Pause and resume on the activity reach the
        // WebView.
        editText.getOnFocusChangeListener().onFocusChange(editText, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        controller.pause().resume();
        assertTrue(web.wasOnPauseCalled());
        assertTrue(web.wasOnResumeCalled());
    }
}
