/*
 * Shows a URL in a full-screen dialog WebView, with one button that opens the page in an external
 * browser and one that closes the dialog. Layout and view ids are looked up by name through the
 * main window's resources at runtime, so the inflated layout must contain web_view_layout,
 * web_view, btn_browser and btn_exit. The url field has to be set, through setUrl, before
 * onCreateView runs, because that is where it decides auth-login mode and starts the load. A
 * custom WebViewClient routes each navigation: back to the initial page stays in the view; in
 * auth-login mode, same-origin links stay and others may go to the activity's DeepLinkHandler;
 * everything else leaves for an external browser.
 */
package app.browse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.theme.ThemeResolver;

import streamplayer.controller.MainWindowController;

public class WebViewFragment extends DialogFragment {

    public String url;

    /**
     * Implemented by the host activity; returning true from handleDeepLink means the URL was
     * consumed, and the dialog is then dismissed instead of opening a browser.
     */
    public interface DeepLinkHandler {
        boolean handleDeepLink(String url);
    }

    public RelativeLayout webViewLayout;
    public WebView webView;
    public ImageButton browserButton;
    public ImageButton exitButton;
    /**
     * Set in onCreateView when url begins with the auth login domain string; it enables
     * JavaScript, hides the browser button and turns on the origin and deep-link checks for
     * navigation.
     */
    public boolean authLogin = false;
    /**
     * URL of the last page that finished loading; it stays null until the first onPageFinished,
     * and while it is null every navigation gets the default handling.
     */
    public String currentUrl;

    /**
     * Returns false when there is no view (before onCreateView or after onDestroy) so the caller
     * can handle back itself; otherwise it consumes the press by going back in history or closing
     * through the main window.
     */
    public boolean handleBack()
    {
        if (webView == null)
        {
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            //Close the web view fragment
            MainWindowController.mainWindow.endWebView();
        }

        return true;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private static boolean hasSameOrigin(String baseUrl, String otherUrl) {
        Uri base = Uri.parse(baseUrl);
        Uri other = Uri.parse(otherUrl);
        String scheme = base.getScheme();
        String host = base.getHost();
        return scheme != null && scheme.equalsIgnoreCase(other.getScheme())
                && host != null && host.equalsIgnoreCase(other.getHost())
                && base.getPort() == other.getPort();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(MainWindowController.mainWindow.getResources()
                        .getIdentifier("web_view_fragment", "layout", MainWindowController.mainWindow.getPackageName())
                , container, false);

        webViewLayout = (RelativeLayout) v.findViewById(MainWindowController.mainWindow.getResources()
                .getIdentifier("web_view_layout", "id", MainWindowController.mainWindow.getPackageName()));

        webViewLayout.setOnTouchListener(touchBlocker);

        // Window features must be requested before the dialog's content view is set, and the
        // returned view is not attached yet at this point.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(url != null && url.startsWith(getString(app.resources.StringResources.auth_login_domain)))
            authLogin = true;

        WebViewClient client = new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                currentUrl = url;
            }

            // Returning true means the WebView does not load newUrl itself; the super call lets it
            // load normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {

                // Until a page has finished loading, use the default handling
                if (currentUrl == null)
                    return super.shouldOverrideUrlLoading(view, newUrl);

                String newUrlBase = newUrl;
                int qmIndex = newUrl != null ? newUrl.indexOf("?") : -1;
                if (qmIndex > 0) {
                    newUrlBase = newUrl.substring(0, qmIndex);
                }

                // Strip the query part of the initial url for the comparison
                String intialUrlBase = url;
                qmIndex = url != null ? url.indexOf("?") : -1;
                if (qmIndex > 0)
                    intialUrlBase = url.substring(0, qmIndex);

                // Same page as the initial url: keep it in the web view
                if (newUrlBase != null && newUrlBase.equalsIgnoreCase(intialUrlBase)) {
                    return super.shouldOverrideUrlLoading(view, newUrl);
                }

                // Only in auth-login mode: a URL with the same origin as the initial one loads in
                // place, otherwise the host activity gets a chance to claim it as a deep link.
                if (authLogin && url != null && newUrl != null) {

                    // if the domain name matches the original, proceed
                    int domainStart = url.indexOf("//");
                    boolean startWith = false;
                    if (domainStart >= 0) {
                        int domainEnd = url.indexOf("/", domainStart+2);
                        if (domainEnd >= 0 || url.length() > domainStart + 2) {
                            startWith = hasSameOrigin(url, newUrl);
                        }
                    }
                    if (startWith) {
                        return super.shouldOverrideUrlLoading(view, newUrl);
                    } else {
                        FragmentActivity activity = getActivity();
                        // If the activity does not implement DeepLinkHandler or returns false,
                        // control falls through to the external browser below.
                        if (activity instanceof DeepLinkHandler && ((DeepLinkHandler) activity).handleDeepLink(newUrl)) {
                            dismiss();
                            return true;
                        }
                    }
                }

                //Display urls with Chrome or external browser
                try {
                    // The first intent targets one browser package; if it is not installed,
                    // startActivity throws ActivityNotFoundException and a plain ACTION_VIEW lets
                    // the system pick a handler.
                    Intent it = new Intent(Intent.ACTION_MAIN);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.setPackage("com.android.chrome");
                    it.setData(Uri.parse(newUrl));
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    startActivity(intent);
                }
                return true;
            }
        };

        webView = (WebView) v.findViewById(MainWindowController.mainWindow.getResources()
                .getIdentifier("web_view", "id", MainWindowController.mainWindow.getPackageName()));

        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(client);

        //Zoom out so that the page fits the screen
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // JavaScript stays disabled for every page except the auth login flow.
        if(authLogin)
            webView.getSettings().setJavaScriptEnabled(true);

        browserButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources()
                .getIdentifier("btn_browser", "id", MainWindowController.mainWindow.getPackageName()));
        browserButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        browserButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_browser));
        browserButton.setOnClickListener(browserClickListener);

        if(authLogin)
            browserButton.setVisibility(View.GONE);

        exitButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources()
                .getIdentifier("btn_exit", "id", MainWindowController.mainWindow.getPackageName()));
        exitButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        exitButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_exit));
        exitButton.setOnClickListener(exitClickListener);

        // With a null url nothing is loaded and the view stays blank.
        if(url != null)
            webView.loadUrl(url);
        return v;
    }

    @Override
    public void onDestroy() {
        // Clearing the reference makes handleBack return false once the fragment is destroyed.
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's window is sized here, after it exists: MATCH_PARENT both ways makes it fill
        // the screen, with the activity behind dimmed.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Opens the initial url, not the page currently shown, with the same package-then-any-handler
     * fallback as the navigation routing.
     */
    public View.OnClickListener browserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Open the url in Chrome or an external browser
            try {
                Intent it = new Intent(Intent.ACTION_MAIN);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setPackage("com.android.chrome");
                it.setData(Uri.parse(url));
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    };

    public View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes through the main window, the same path handleBack takes when there is no
            // history left.
            MainWindowController.mainWindow.endWebView();
        }
    };

    /**
     * Returning true consumes each touch that reaches the layout itself, so it is not passed on as
     * unhandled.
     */
    public View.OnTouchListener touchBlocker = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return true;
        }
    };
}
