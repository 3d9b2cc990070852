/*
 * Shares cookies between java.net HTTP code and the WebView cookie store. get reads the WebView
 * cookie for the request URL and returns it as the one Cookie header. put copies every Set-Cookie
 * or Set-Cookie2 value from a response into the same store.
 */
package app.imaging;

import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WebCookieHandler extends CookieHandler {
   private CookieManager cookieManager;

   public WebCookieHandler() {
      this.cookieManager = CookieManager.getInstance();
   }

   @Override
   public Map get(URI uri, Map requestHeaders) {
      String url = uri.toString();
      String cookie = this.cookieManager.getCookie(url);
      // A missing cookie becomes an empty string, so the Cookie header still has exactly one
      // value.
      if(cookie == null) {
         cookie = "";
      }

      Map res = new HashMap();
      res.put("Cookie", Arrays.asList(new String[]{cookie}));
      Logger2.debug("TAG", "okhttp get uri = " + url + " value = " + Arrays.asList(new String[]{cookie}));
      return res;
   }

   @Override
   public void put(URI uri, Map headers) {
      String url = uri.toString();
      Iterator keys = headers.keySet().iterator();

      // The inner do-while skips headers other than the two Set-Cookie names, compared without
      // case, and returns once no keys remain.
      while(true) {
         String key;
         do {
            if(!keys.hasNext()) {
               return;
            }

            key = (String)keys.next();
         } while(!key.equalsIgnoreCase("Set-Cookie") && !key.equalsIgnoreCase("Set-Cookie2"));

         Iterator values = ((List)headers.get(key)).iterator();

         while(values.hasNext()) {
            String v = (String)values.next();
            // Each cookie is stored against the full request URL.
            this.cookieManager.setCookie(url, v);
            Logger2.debug("TAG", "okhttp put uri = " + url + " value = " + v);
         }
      }
   }
}
