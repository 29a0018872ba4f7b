/*
 * Shows an interaction form in a WebView and submits the selected answers. newInstance stores sid
 * and the page URL. After each page finishes loading, the page's setFormMethod() is called. When
 * the page then navigates to a URL containing "interaction.php", the navigation is intercepted and
 * the page's getSelected() result goes to handleResult. That method either posts a message dialog
 * or sends the joined answers with sid through FcmServerClient.
 */
package org.telrirex.windbroadcasting.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.FcmServerClient;

public class InteractionFragment extends Fragment {
    private static final String ARG_SID = "arg_sid";
    private static final String ARG_URL = "arg_url";

    private int sid;
    private String url;

    public static InteractionFragment newInstance(int sid, String url) {
        InteractionFragment fragment = new InteractionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SID, sid);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sid = getArguments().getInt(ARG_SID);
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_interaction, container, false);
        WebView webView = rootView.findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        // The page is rendered at the smallest text size.
        webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript exists from KitKat; older versions run the call as a
                    // javascript: URL.
                    view.evaluateJavascript("setFormMethod();", null);
                } else {
                    view.loadUrl("javascript:setFormMethod()");
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads route to handleUrl: this one receives the request object from
                // Lollipop on, and the String overload serves older versions.
                return handleUrl(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

        });

        webView.loadUrl(url);

        return rootView;
    }

    private void handleResult(String result) {
        // A plain "false" result posts a message dialog that closes after 2 seconds and does not
        // pop the back stack, and nothing is submitted.
        if (TextUtils.equals(result, "false")) {
            MessageDialog.postNew("有些条目还空着呢，检查一下咯:)", 2.0f, false);
        } else {
            // Strips brackets and double quotes, then splits on commas. For example, ["a1","b2"]
            // becomes a1 and b2, and each part passes through AppHelper.extractAnswerNumber before
            // being rejoined with commas.
            result = result.replaceAll("\\[|\\]|\"", "");
            String[] ansArray = result.split(",");
            String ans = "";
            for (String answer : ansArray) {
                if (ans.length() > 0) {
                    ans += ",";
                }
                ans += AppHelper.extractAnswerNumber(answer);
            }
            FcmServerClient.submitInteraction(sid, ans);
        }
    }

    private boolean handleUrl(WebView view, String url) {
        boolean handled = false;
        // Returning true stops the WebView from loading the submit URL; the answers are read from
        // the page still shown.
        if (url.contains("interaction.php")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Gets the getSelected() value back as a string. A JavaScript false arrives as
                // "false", which handleResult checks for.
                view.evaluateJavascript("getSelected();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        handleResult(value);
                    }
                });
            } else {
                // Before KitKat the value is returned through an alert: the chrome client takes
                // the alert message as the result and confirms it, so the page is not left
                // blocked.
                view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        handleResult(message);
                        result.confirm();
                        return true;
                    }
                });
                view.loadUrl("javascript:alert(getSelected())");
            }
            handled = true;
        }
        return handled;
    }
}
