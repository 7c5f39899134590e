/*
 * Shows a URL passed as a fragment argument in a WebView, with a progress overlay fragment that is
 * added while resources load and removed when the page finishes or fails. newInstance stores the
 * URL, onCreate reads it, and onCreateView finds the WebView and starts loading at once. The
 * client callbacks share the overlay field, so at most one overlay is added at a time. A load
 * error hides the page and shows an alert.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.ErrorLogger;

public class WebViewFragment extends Fragment {
    private static final String ARG_URL = "url";

    /**
     * Null when the fragment has no arguments; it is passed straight to loadUrl.
     */
    private String mUrl;

    private WebViewFragmentListener mListener;
    private WebView webView;
	/**
	 * Non-null only while an overlay is added; it is cleared after each removal so the next load
	 * can add a new one.
	 */
	private ProgressOverlayFragment mProgressOverlayFragment;

    public WebViewFragment() {
    }

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private void startWebView(String url) {
    	try {
            webView.setWebViewClient(new WebViewClient() {
                // Set by onReceivedError, so the page finishing after the error stays hidden.
                private boolean loadFailed = false;

                @Override
                public void onLoadResource(WebView view, String url) {
					try {
						// The null check means only the first resource of a load adds an overlay,
						// and later resources reuse it.
						if (mProgressOverlayFragment == null) {
							// The overlay goes into the R.id.yf container, and
							// commitAllowingStateLoss lets the add proceed even after the activity
							// has saved its state, at the cost of that change not being kept in
							// the saved state.
							mProgressOverlayFragment = ProgressOverlayFragment.newInstance(false, 3000, false, true);
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.yf, mProgressOverlayFragment);
							ft.commitAllowingStateLoss();
						}
					} catch (Exception e) {
						ErrorLogger.logError("WebViewFragment - onLoadResource", e, true, true, true);
					}
                }
                
                 @Override
                public void onPageFinished(WebView view, String url) {
					try {
						// The page is made visible when loading finishes, unless the error path
						// hid it.
						if (!loadFailed)
							webView.setVisibility(View.VISIBLE);
						if (mProgressOverlayFragment != null) {
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.remove(mProgressOverlayFragment);
							ft.commitAllowingStateLoss();
							// Clearing the field lets onLoadResource add a fresh overlay for the
							// next page.
							mProgressOverlayFragment = null;
						}
						
					} catch (Exception e) {
						ErrorLogger.logError("WebViewFragment - onPageFinished", e, true, true, true);
					}
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					try {
						// Setting the flag before hiding the view keeps the onPageFinished that
						// follows from making the view visible again.
						loadFailed = true;
						webView.setVisibility(View.INVISIBLE);
                        ErrorLogger.showAlert("Could not load page. Check internet connection available");
						if (mProgressOverlayFragment != null) {
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.remove(mProgressOverlayFragment);
							ft.commitAllowingStateLoss();
							mProgressOverlayFragment = null;
						}
					} catch (Exception e) {
						ErrorLogger.logError("WebViewFragment - onReceivedError", e, true, true, true);
					}
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	view.loadUrl(url);
                    return true; // indicating WebView will handle all URL loading.
                }
            });
            // JavaScript is enabled before loadUrl, so the first page already runs with it.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
    	} catch (Exception e) {
    		ErrorLogger.logError("WebViewFragment - startWebView", e, true, true, true);
    	}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
			mListener = (WebViewFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnWebViewFragmentInteractionListener");
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mUrl = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.x0, container, false);
        webView = (WebView) view.findViewById(R.id.xf);
        // webView must be assigned before this call, because startWebView installs the client on
        // it and loads mUrl.
        startWebView(mUrl);
        return view;
    }

	@Override
	public void onDetach() {
		super.onDetach();
		// The host reference is dropped on detach. The listener interface declares no methods, so
		// the cast in onAttach only checks the host's type.
		mListener = null;
	}


	public interface WebViewFragmentListener {
    }

}
