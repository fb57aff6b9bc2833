/*
 * Shows one message in a web view. An image type goes to loadImage, HTML is loaded as base64 data,
 * and any other type loads the body as a URL with JavaScript, DOM storage and a
 * navigation-intercepting client. The web view is created once and kept in a field; a
 * configuration change detaches it, inflates the layout again and reattaches the same instance, so
 * the page and its history survive. For URL pages, each resource load refreshes the back and
 * forward action-bar icons, and each navigation is first offered to
 * SMManager.webViewNavigationOverride.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class SMViewActivity extends MainActivity {

    SMWebView webView;
    RelativeLayout container;

    SMWebView getWebView(){
        return new SMWebView(this);
    }

    RelativeLayout.LayoutParams getLayoutParams(){
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    WebChromeClient getWebChromeClient(){
        return new WebChromeClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = superOnCreateOptionsMenu(menu);

        if (message != null){

            if (message.type == SMMessageType.Url){
                // Back and forward buttons are made visible only for URL messages; other types
                // keep the visibility the menu resource gives them.
                menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
            }

        }

        return retValue;
    }

    public boolean superOnCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu, R.menu.menu_view);
    }

    /*
        Handle action bar item clicks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home closes the activity and returns without calling the superclass; the other branches
        // fall through to it.
        if (id == android.R.id.home){

            finish();
            return true;

        } else if (id == R.id.sm_action_navigation_back){
            navigateBack();
        } else if (id == R.id.sm_action_navigation_forward){
            navigateForward();
        } else {
            executeButtonAction(id);
        }

        // Back and forward also reach the superclass handler after navigating.
        return superOnOptionsItemSelected(item);
    }


    /*
        Rebuild the layout while keeping the same web view
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The same web view is reattached below, and a view can have only one parent, so it must
        // leave the old container before the layout is replaced.
        if (webView != null){

            container.removeView(webView);
        }

        superOnConfigurationChanged(newConfig);
        setContentView(R.layout.activity_view);

        // initView reaches createContent, which finds webView already set, so it only adds the
        // existing view to the new container.
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        superOnSaveInstanceState(savedInstanceState);

        if (webView != null){
            // Saves the back/forward history into the same bundle as the superclass state, to be
            // restored in onRestoreInstanceState.
            webView.saveState(savedInstanceState);
        }
    }

    void superOnSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       superOnRestoreInstanceState(savedInstanceState);

       if (webView != null){
           webView.restoreState(savedInstanceState);
       }
    }

    void superOnRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    void initView() {
        superInitView();

        createContent();
    }

    void superInitView(){
        super.initView();
    }

    /*
        Dynamic content creation
     */
    void createContent(){

        container = findViewById(R.id.sm_view_container);

        // Built only on the first call; later calls, such as after a configuration change, reuse
        // it and keep its loaded content.
        if (webView == null){

            RelativeLayout.LayoutParams layoutParams = getLayoutParams();

            webView = getWebView();
            webView.setLayoutParams(layoutParams);

            // With no message, an empty web view is still added.
            if (message != null){

                if (message.type == SMMessageType.Image){

                    webView.loadImage(message.body);
                } else if (message.type == SMMessageType.Html){

                    // Base64 keeps characters such as '#' and '%' in the markup from being read as
                    // URL syntax by loadData; NO_PADDING drops the trailing '=' characters.
                    String encodedData = Base64.encodeToString(message.body.getBytes(), Base64.NO_PADDING);

                    webView.loadData(encodedData, "text/html; charset=UTF-8", "base64");
                } else {
                    // Only this branch installs the WebViewClient, so icon updates and the
                    // navigation override apply to URL-style messages and not to image or HTML
                    // ones.
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.getSettings().setDomStorageEnabled(true);

                    webView.setWebChromeClient(getWebChromeClient());

                    webView.setWebViewClient(getWebViewClient());

                    webView.loadUrl(message.body);
                }

            }

        }

        container.addView(webView);
    }

    void navigateBack(){
        if (webView != null){
            webView.goBack();
        }
    }

    void navigateForward(){
        if (webView != null){
            webView.goForward();
        }
    }

    /*
      Called to update the navigation icons from the ActionBar
     */
    void enableNavigationIcons(){

        if (webView != null){

            // Each icon follows whether the web view's history allows a move in that direction.
            enableNavigationIcon(R.id.sm_action_navigation_back, webView.canGoBack());

            enableNavigationIcon(R.id.sm_action_navigation_forward, webView.canGoForward());
        }

    }

    /**
     * Enabled icons are tinted primaryTextColor and disabled ones disabledColor, using MULTIPLY
     * over the icon. From Android Q the ColorFilter object form is used, because the two-argument
     * setColorFilter is deprecated there.
     */
    void enableNavigationIcon(int navigationId, boolean enabled){

        int navigationColor;

        if (enabled){
            navigationColor = primaryTextColor;
        } else {
            navigationColor = disabledColor;
        }

        // Skipped until the action-bar menu exists.
        if (actionBarMenu != null){
            MenuItem navigationItem = actionBarMenu.findItem(navigationId);
            navigationItem.setEnabled(enabled);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                navigationItem.getIcon().setColorFilter(new PorterDuffColorFilter(navigationColor, PorterDuff.Mode.MULTIPLY));
            } else {
                navigationItem.getIcon().setColorFilter(navigationColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    WebViewClient getWebViewClient(){

        WebViewClient webViewClient;

        // Below Android 7, WebView calls the String form of shouldOverrideUrlLoading, and from 7
        // on the WebResourceRequest form; each client routes the URL through
        // checkAndManageDeepLink and refreshes the icons on every resource load.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.N) {
            final Activity viewActivity = this;

            webViewClient = new WebViewClient(){
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (checkAndManageDeepLink(url, viewActivity)){

                        return true;
                    }

                    // Not handled here: the default result lets the WebView load the URL itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    enableNavigationIcons();
                }
            };

        } else {
            final Activity viewActivity = this;

            webViewClient = new WebViewClient(){

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                    String url = request.getUrl().toString();

                    if (checkAndManageDeepLink(url, viewActivity)){

                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, request);

                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    enableNavigationIcons();
                }
            };
        }

        return webViewClient;
    }

    /*
        Handle the deeplink to exit the view activity properly
     */
    boolean checkAndManageDeepLink(String url, Activity viewActivity) {

        // Returns false, letting the WebView go on, when no override is registered or when it
        // answers ResumeNavigation.
        if (SMManager.webViewNavigationOverride != null) {

            SMWebViewNavigationOption returnValue;

            try {
                returnValue = SMManager.webViewNavigationOverride.shouldHandleURL(viewActivity, url);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occured while handling the URL", e);
                // A throwing override is treated as ResumeNavigation.
                returnValue = SMWebViewNavigationOption.ResumeNavigation;
            }

            switch (returnValue) {
                // No break: after starting an ACTION_VIEW intent for the URL, this case falls into
                // StopNavigation, which closes the activity and returns true so the WebView drops
                // the load.
                case StopNavigationAndExecuteDeeplink:
                    Intent deeplinkIntent = new Intent();
                    deeplinkIntent.setAction(Intent.ACTION_VIEW);
                    deeplinkIntent.setData(Uri.parse(url));
                    viewActivity.startActivity(deeplinkIntent);
                case StopNavigation:
                    viewActivity.finish();
                    return true;
                case ResumeNavigation:
                    break;
                default:
                    break;
            }
        }

        return false;
    }

}
