/*
 * Holds typed references to the views of the OAuth web view layout so callers need not look them
 * up by ID. inflate builds the layout and passes its root to bind, which finds the six required
 * child views and builds the binding only if all of them exist. getRoot returns the layout's root
 * view.
 */
package oauth.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.navercorp.nid.oauth.view.DownloadBanner;

import binding.ViewFinder;
import jalritia.gtms.mobile.R;

public final class OAuthWebViewBinding {
   private final RelativeLayout rootView;
   public final DownloadBanner banner;
   public final ProgressBar progressBar;
   public final WebView webView;
   public final ImageView webviewEndKey;
   public final LinearLayout webviewNaviBar;
   public final LinearLayout wholeView;

   private OAuthWebViewBinding(
      RelativeLayout rootView,
      DownloadBanner banner,
      ProgressBar progressBar,
      WebView webView,
      ImageView webviewEndKey,
      LinearLayout webviewNaviBar,
      LinearLayout wholeView
   ) {
      this.rootView = rootView;
      this.banner = banner;
      this.progressBar = progressBar;
      this.webView = webView;
      this.webviewEndKey = webviewEndKey;
      this.webviewNaviBar = webviewNaviBar;
      this.wholeView = wholeView;
   }

   public RelativeLayout getRoot() {
      return this.rootView;
   }

   /**
    * Views are looked up in a fixed order, and id is set before each lookup, so when one is absent
    * id still names the first missing view. For example, if the progress bar is found but the web
    * view is not, id holds R.id.webView.
    */
   public static OAuthWebViewBinding bind(View rootView) {
      int id = R.id.app_download_banner;
      DownloadBanner banner = (DownloadBanner) ViewFinder.findChildView(rootView, id);
      if (banner != null) {
         id = R.id.progressBar;
         ProgressBar progressBar = (ProgressBar) ViewFinder.findChildView(rootView, id);
         if (progressBar != null) {
            id = R.id.webView;
            WebView webView = (WebView) ViewFinder.findChildView(rootView, id);
            if (webView != null) {
               id = R.id.webviewEndKey;
               ImageView webviewEndKey = (ImageView) ViewFinder.findChildView(rootView, id);
               if (webviewEndKey != null) {
                  id = R.id.webviewNaviBar;
                  LinearLayout webviewNaviBar = (LinearLayout) ViewFinder.findChildView(rootView, id);
                  if (webviewNaviBar != null) {
                     id = R.id.wholeView;
                     LinearLayout wholeView = (LinearLayout) ViewFinder.findChildView(rootView, id);
                     if (wholeView != null) {
                        // The root is cast to RelativeLayout, so a root of another view type fails
                        // with ClassCastException rather than the missing-view error.
                        return new OAuthWebViewBinding(
                           (RelativeLayout)rootView, banner, progressBar, webView, webviewEndKey, webviewNaviBar, wholeView
                        );
                     }
                  }
               }
            }
         }
      }

      // The resource name of the missing ID goes into the exception message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   public static OAuthWebViewBinding inflate(LayoutInflater inflater) {
      // With no parent, the inflated root gets no layout parameters from a container.
      return inflate(inflater, null, false);
   }

   public static OAuthWebViewBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent
   ) {
      // attachToParent is given to inflate as false, so the parent only supplies layout parameters
      // and the root is added by hand below.
      View root = inflater.inflate(R.layout.activity_oauth_webview, parent, false);
      if (attachToParent) {
         // parent must not be null when attachToParent is true.
         parent.addView(root);
      }

      return bind(root);
   }
}
