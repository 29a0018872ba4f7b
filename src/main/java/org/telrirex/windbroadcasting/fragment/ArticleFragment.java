/*
 * Shows a web page in a WebView. newInstance stores the URL in the fragment arguments, and
 * onCreate reads it back and adds the query held in RemoteConfigKeys.postLinkParam. onCreateView
 * then loads the result with JavaScript enabled and hides the load indicator when a page finishes.
 */
package org.telrirex.windbroadcasting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

public class ArticleFragment extends Fragment {
    private static final String ARG_URL = "arg_url";

    private String url;

    /**
     * Joins with "&" when the URL already has a "?", otherwise with "?". For example, "a.html?x=1"
     * plus "ref=app" gives "a.html?x=1&ref=app". A null or empty query returns the URL unchanged.
     */
    private String appendQuery(String inputUrl, String query) {
        String result = inputUrl;
        if (query != null && query.length() > 0) {
            if (inputUrl.contains("?")){
                result += "&" + query;
            } else {
                result += "?" + query;
            }
        }
        return result;
    }

    public static ArticleFragment newInstance(String url) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query is appended once here, before onCreateView loads url.
        if (getArguments() != null) {
            url = appendQuery(getArguments().getString(ARG_URL), RemoteConfigKeys.postLinkParam);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);

        final WebView webView = rootView.findViewById(R.id.articleView);
        final ProgressBar indicator = rootView.findViewById(R.id.articleLoadIndicator);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
        // Nothing makes the indicator visible again, so after the first finished page it stays
        // hidden for later navigations inside the view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                indicator.setVisibility(View.INVISIBLE);
            }
        });
        webView.loadUrl(url);

        return rootView;
    }
}
