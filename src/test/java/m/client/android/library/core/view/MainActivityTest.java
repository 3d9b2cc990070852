/*
 * Robolectric tests for the web main screen. Each test opens MainActivity on a local page through
 * open(), reaches the page's JavaScript bridge registered as WNInterface through bridge(), and
 * checks what the bridge returns or what it loads back into the WebView. CommonLibHandler is
 * initialised before every test, so the HTML directory is set by the time open() builds the target
 * URL. The permission test runs the bridge call on a second thread while the test thread waits for
 * the permission request and answers it, because the call returns only after that answer.
 */
package m.client.android.library.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;

import jalritia.gtms.mobile.AppHost;
import jalritia.gtms.mobile.BaseActivity;
import jalritia.gtms.mobile.implementation.ExtendWNInterface;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared library singleton, initialised afresh before each test; open() and the controller
     * test read the HTML directory from it.
     */
    private CommonLibHandler handler;

    @Before
    public void initApp() {
        handler = CommonLibHandler.getInstance();
        // The library is initialised against a throwaway plain Activity. This must run before any
        // MainActivity is built, because open() reads g_strHTMLDirForWeb from it.
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
    }

    /**
     * Builds MainActivity as a launch would: a Parameters object under the PARAMS extra holds
     * TARGET_URL (the HTML directory plus the relative page) and the raw PARAMETERS string.
     * setup() runs the lifecycle through resume, so the page load has been issued when it returns.
     */
    private MainActivity open(String page, String parameters) {
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + page);
        params.putParam("PARAMETERS", parameters);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static AbstractInterface bridge(MainActivity screen) {
        // The bridge is looked up by the name the page uses, WNInterface. The cast fails if the
        // registered object is not an AbstractInterface.
        return (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
    }

    @Test
    public void loadsThePageFromTheLocalServerAndAnswersBridgeCalls() throws Exception {
        MainActivity screen = open("www/html/index.html", "");

        // The page is served through the local web server, so the loaded URL starts with that
        // server's domain and ends with the asset path under res.
        String url = shadowOf(screen.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(WebServer.getLocalServerDomain() + "/"));
        assertTrue(url, url.endsWith("/res/www/html/index.html"));

        AbstractInterface bridge = bridge(screen);
        // The installed bridge is the app's subclass, and its exWNTestReturnString call answers
        // with its single JSON-array argument inside a fixed sentence.
        assertTrue(bridge instanceof ExtendWNInterface);
        assertEquals("I received [hi]", bridge.wnCommonInterface("exWNTestReturnString", "[\"hi\"]"));
        // the core calls a page uses to hand values to the app's own methods
        bridge.wnCommonInterface("wnSetVariable", "[\"driver_oid\", \"D-1\"]");
        // The stored value is visible both to native code through CommonLibUtil and back to the
        // page through wnGetVariable.
        assertEquals("D-1", CommonLibUtil.getVariable("driver_oid"));
        assertEquals("D-1", bridge.wnCommonInterface("wnGetVariable", "[\"driver_oid\"]"));
    }

    @Test
    public void aResourceUpdateHandsThePageTheAppInfoAsItIs() throws Exception {
        MainActivity screen = open("www/html/index.html", "");
        AbstractInterface bridge = bridge(screen);
        // returnAppInfo is private, so reflection sets an app name holding an apostrophe and a
        // backslash, the two characters that must survive quoting inside a javascript: URL.
        java.lang.reflect.Field info = AbstractInterface.class.getDeclaredField("returnAppInfo");
        info.setAccessible(true);
        info.set(bridge, new JSONObject().put("app_name", "Kim's \\ GTMS"));
        // The private callback factory is called directly, and its onFail is fired with a code and
        // no data. This makes the bridge load CBUpdateResourceFiles with the stored app info.
        java.lang.reflect.Method create = AbstractInterface.class.getDeclaredMethod("createResUpdateCallback", boolean.class);
        create.setAccessible(true);
        ((HttpAppUpdatingManager.HttpUpdateCallBack) create.invoke(bridge, false)).onFail("9999", null);

        String url = shadowOf(screen.getWebView()).getLastLoadedUrl();
        String prefix = "javascript:CBUpdateResourceFiles('9999' , JSON.parse(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("));"));
        // The argument to JSON.parse is a JavaScript string literal. The prefix and the closing
        // three characters are cut off, JSONTokener reads the literal back into a String, and that
        // String is parsed again as JSON, so the name must come through both levels unchanged.
        Object given = new JSONTokener(url.substring(prefix.length(), url.length() - 3)).nextValue();
        assertEquals("Kim's \\ GTMS", new JSONObject((String) given).getString("app_name"));
    }

    @Test
    public void aCallThatNeedsAPermissionWaitsForTheAnswer() throws Exception {
        MainActivity screen = open("www/html/index.html", "");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's location service gets an enabled GPS provider with a known last fix, so
        // the call can answer as soon as permission is granted.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        String[] answers = new String[2];
        // The call blocks until the permission answer arrives, so it runs on a separate thread, as
        // page calls do, while this thread answers.
        Thread page = new Thread(() -> answers[0] = call(screen, "getLastKnownLocation"));
        page.start();
        // null as the earlier request means any permission request counts.
        ShadowActivity.PermissionsRequest request = waitForRequest(screen, null);
        // Granting in the shadow application before delivering the result makes a later permission
        // check pass as well.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        answer(screen, request, PackageManager.PERMISSION_GRANTED);
        // The join is bounded at 5 seconds, so a call that never returns fails the assertion
        // instead of hanging the test.
        page.join(5000);
        // org.json prints 127.0 as 127, so the expected longitude has no decimal point.
        assertEquals("{\"lat\":37.5,\"lon\":127}", answers[0]);

        // denied: the page gets the failure
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Thread denied = new Thread(() -> answers[1] = call(screen, "getLastKnownLocation"));
        denied.start();
        // Passing the first request makes the wait skip it and return only the new request raised
        // by the second call.
        request = waitForRequest(screen, request);
        answer(screen, request, PackageManager.PERMISSION_DENIED);
        denied.join(5000);
        assertTrue(answers[1], answers[1].contains("Permission Denied."));
    }

    // a page's call, made on the WebView's bridge thread
    private static String call(MainActivity screen, String method) {
        try {
            // wnCommonInterface throws checked exceptions, which a Runnable lambda cannot.
            // Wrapping them unchecked ends the thread, leaving its answer null so the assertion
            // fails.
            return bridge(screen).wnCommonInterface(method, "[]");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's answer, delivered as Android does: the result of the permission request's intent. */
    private static void answer(Activity screen, ShadowActivity.PermissionsRequest request, int result)
            throws InterruptedException {
        // the request's intent can follow the request a moment later
        AppHost.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5000);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Every requested permission gets the same result, so the grant case and the deny case
        // each answer all permissions alike.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // receiveResult routes the result to the activity's onActivityResult, carrying the
        // permission names and results extras a dialog result would have.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Polls the shadow for the latest permission request every 20 ms, up to 250 times (about 5
     * seconds). earlier is compared by identity, so a request already answered is not returned
     * again.
     */
    private static ShadowActivity.PermissionsRequest waitForRequest(Activity screen, Object earlier)
            throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            if (request != null && request != earlier) {
                return request;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no permission request");
    }

    @Test
    public void controllerMovesWithParametersAndBringsBackParameters() {
        MainActivity first = open("www/html/index.html", "");
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        params.putParam("PARAMETERS", "lot=L-9");
        // Opens a new screen with request code 61442 and a slide-left animation. The PARAMETERS
        // string lot=L-9 should become the lot parameter of the new screen.
        Controller.getInstance().actionMoveActivity(61442, CommonLibUtil.getActionType("NEW_SCR"), first, "SLIDE_LEFT", params);

        // Robolectric records the start instead of launching it, so the second screen is built by
        // hand from the recorded intent.
        ShadowActivity.IntentForResult moved = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(61442, moved.requestCode);
        // the app's web screen, as the config's main_screen names it
        assertEquals(BaseActivity.class.getName(), moved.intent.getComponent().getClassName());
        Activity second = Robolectric.buildActivity(BaseActivity.class, moved.intent).setup().get();
        assertEquals("L-9", ((AbstractActivity) second).getParamsHashMap("lot"));

        Parameters back = new Parameters();
        back.putParam("signed", "Y");
        Controller.getInstance().actionHistoryBack(back, "DEFAULT");
        // The main looper is idled so any work the back action posted runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());

        // The result is delivered with no data intent, yet first still reads signed as Y. The
        // returned parameters therefore reach it by a route other than the result intent's extras.
        shadowOf(first).receiveResult(moved.intent, Activity.RESULT_OK, null);
        assertEquals("Y", first.getParamsHashMap("signed"));
    }
}
