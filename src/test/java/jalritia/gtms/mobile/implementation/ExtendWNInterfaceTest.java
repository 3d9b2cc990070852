/*
 * Tests ExtendWNInterface through the same entry a page uses. Before each test the framework is
 * initialised on a plain Activity and a BaseActivity is opened on index.html. call turns its
 * arguments into a JSON array for wnCommonInterface and returns the bridge's string answer. A
 * setting is first stored with wnSetUserConfigInfomation and then applied by its setter, which
 * copies it into MultiprocessPreferences. Permissions, location providers, telephony, audio and
 * TTS are Robolectric shadows that the tests switch between calls, and one test builds the bridge
 * directly to reach return values that are not strings.
 */
package jalritia.gtms.mobile.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import appserver.AppServer;
import jalritia.gtms.mobile.AppHost;
import jalritia.gtms.mobile.BaseActivity;
import jalritia.gtms.mobile.DummyActivity;
import jalritia.gtms.mobile.provider.MultiprocessPreferences;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The app's own bridge methods, called as a page calls them on the object the main screen registered. */
@RunWith(RobolectricTestRunner.class)
public class ExtendWNInterfaceTest {

    /**
     * The two location permissions, which the tests always grant or deny together.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    /**
     * The text the page receives in place of an address when the geocoder finds none for the
     * position.
     */
    private static final String NO_ADDRESS = "현재 위치 주소를 확인할 수 없습니다.";

    /**
     * These three fields are set again in openMainScreen before every test.
     */
    private Application app;
    private LocationManager locations;
    private BaseActivity screen;

    @Before
    public void openMainScreen() {
        app = RuntimeEnvironment.getApplication();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The framework is initialised before the main screen exists, and open builds its page URL
        // from the handler's g_strHTMLDirForWeb.
        CommonLibHandler.getInstance().processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        screen = open();
    }

    private BaseActivity open() {
        Parameters params = new Parameters();
        // BaseActivity takes its page from TARGET_URL in the PARAMS bundle; PARAMETERS is left
        // empty.
        params.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/index.html");
        params.putParam("PARAMETERS", "");
        Intent intent = new Intent(app, BaseActivity.class).putExtra("PARAMS", params);
        return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
    }

    // a page's call: wnCommonInterface(method, JSON array of the arguments) on the registered object
    private String call(String method, Object... args) throws Exception {
        AbstractInterface bridge = (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
        // For example, call("sendGpsInfo", "L-9") sends ["L-9"], and the answer comes back as text
        // such as "true" or a JSON string.
        return bridge.wnCommonInterface(method, new JSONArray(Arrays.asList(args)).toString());
    }

    /**
     * Builds a position with an accuracy in metres, stamped with the current time; a smaller
     * accuracy means a tighter position.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void settingsAreCopiedToTheCrossProcessStoreAndBootIsReadBack() throws Exception {
        // Before anything is set, the boot flag reads as false.
        assertEquals("false", call("isDeviceBoot"));
        String[][] settings = {{"setGpsUse", "IsGpsUse", "Y"}, {"setDeviceBoot", Intent.ACTION_BOOT_COMPLETED, "true"},
                {"setAutoLoginUse", "STORAGE_KEY_IS_AUTO_LOGIN", "Y"}, {"setTtsUse", "IsTtsUse", "false"},
                {"setTtsVol", "TtsVol", "40"}};
        for (String[] setting : settings) {
            // Each value goes into the framework's settings first, and the setter then copies it
            // under the same key; for example, setTtsVol copies TtsVol as "40".
            call("wnSetUserConfigInfomation", setting[1], setting[2]);
            call(setting[0]);
            assertEquals(setting[0], setting[2], MultiprocessPreferences.getInstance(app).getString(setting[1], null));
        }
        assertEquals("true", call("isDeviceBoot"));
        // only the exact "true" counts
        call("wnSetUserConfigInfomation", Intent.ACTION_BOOT_COMPLETED, "TRUE");
        call("setDeviceBoot");
        // "TRUE" in capitals is copied as well, but isDeviceBoot answers false for it.
        assertEquals("false", call("isDeviceBoot"));
    }

    @Test
    public void gpsPermissionProviderAndLastKnownLocation() throws Exception {
        // Without location permission the answer is false and DummyActivity is started.
        shadowOf(app).denyPermissions(FINE, COARSE);
        assertEquals("false", call("checkGpsPermission"));
        assertEquals(DummyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).grantPermissions(FINE, COARSE);
        assertEquals("true", call("checkGpsPermission"));
        // Once permission is granted, checkGpsPermission starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(locations).setProviderEnabled(GPS, false);
        assertEquals("false", call("checkGpsProviderEnabled"));
        // A disabled GPS provider sends the user to the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(locations).setProviderEnabled(GPS, true);
        assertEquals("true", call("checkGpsProviderEnabled"));

        // of the enabled providers' last fixes, the one with the tightest accuracy
        shadowOf(locations).setProviderEnabled(NETWORK, true);
        shadowOf(locations).setLastKnownLocation(NETWORK, fix(NETWORK, 37.2, 127.2, 30));
        shadowOf(locations).setLastKnownLocation(GPS, fix(GPS, 37.1, 127.1, 5));
        // GPS at 5 m beats network at 30 m, so the answer is the GPS position 37.1, 127.1, in
        // lat/lon JSON.
        assertEquals("{\"lat\":37.1,\"lon\":127.1}", call("getLastKnownLocation"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no file, no bitmap
    public void withoutThePermissionsTheCallsOnlyAskAndNoFixOrImageGivesAnEmptyAnswer() throws Exception {
        // Built directly instead of through call, so each method is called with its own return
        // type, such as null or 0.
        ExtendWNInterface bridge = new ExtendWNInterface(screen, screen.getWebView());
        shadowOf(app).denyPermissions(FINE, COARSE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        shadowOf(locations).setProviderEnabled(GPS, true);
        // Without permission, neither sendGpsInfo nor startGetLocation registers a location
        // listener.
        bridge.sendGpsInfo("L-1");
        bridge.startGetLocation();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals("", bridge.getLastKnownLocation());
        // The phone number is null, and the only permission requested is READ_PHONE_NUMBERS.
        assertNull(bridge.getPhoneNumber());
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_NUMBERS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // allowed, but no provider has a fix yet; an image that is not there
        shadowOf(app).grantPermissions(FINE, COARSE);
        assertEquals("", bridge.getLastKnownLocation());
        // An image that does not exist gives 0 for both width and height.
        assertEquals(0, bridge.getImageWidth("/img/none.png"));
        assertEquals(0, bridge.getImageHeight("/img/none.png"));
    }

    @Test
    public void trackingHandsEachFixToThePageOnTheTopScreenUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(FINE, COARSE);
        // GPS off: the settings screen opens and nothing is tracked
        shadowOf(locations).setProviderEnabled(GPS, false);
        call("startGetLocation");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(locations).setProviderEnabled(GPS, true);
        shadowOf(locations).setProviderEnabled(NETWORK, true);
        call("startGetLocation");
        // A second screen is opened on top. The position goes to the top screen's page, while the
        // caller's WebView keeps the URL it had.
        BaseActivity top = open();
        String callerUrl = AppHost.url(screen.getWebView());
        shadowOf(locations).simulateLocation(fix(NETWORK, 37.5, 127.25, 20));
        // Idling the main looper runs the posted work that loads the onLocationChanged URL.
        shadowOf(Looper.getMainLooper()).idle();
        // the host's geocoder knows no address here: the page gets the fixed message
        assertEquals("javascript:onLocationChanged(37.5, 127.25, '" + NO_ADDRESS + "')", AppHost.url(top.getWebView()));
        // The screen that started tracking receives nothing, because only the top screen gets the
        // callback.
        assertEquals(callerUrl, AppHost.url(screen.getWebView()));

        call("stopGetLocation");
        // After stopGetLocation, a new position leaves the last URL unchanged, since the listener
        // has been removed.
        String last = AppHost.url(top.getWebView());
        shadowOf(locations).simulateLocation(fix(NETWORK, 36.0, 128.0, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, AppHost.url(top.getWebView()));

        // network location off: the fixes come from GPS
        shadowOf(locations).setProviderEnabled(NETWORK, false);
        // With the network provider off, restarted tracking takes its positions from GPS.
        call("startGetLocation");
        shadowOf(locations).simulateLocation(fix(GPS, 35.1, 129.5, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onLocationChanged(35.1, 129.5, '" + NO_ADDRESS + "')", AppHost.url(top.getWebView()));
    }

    @Test
    public void sendGpsInfoPostsTheFirstGpsFixToTheAppServer() throws Exception {
        AppServer server = new AppServer(AppServer.loadSettings()).start();
        try {
            shadowOf(app).grantPermissions(FINE, COARSE);
            shadowOf(locations).setProviderEnabled(GPS, true);
            // driver_oid and mobilephone are framework variables and IS_TRANSPORT is a user
            // setting; all three end up in the posted body.
            call("wnSetVariable", "driver_oid", "D-1");
            call("wnSetVariable", "mobilephone", "01012345678");
            call("wnSetUserConfigInfomation", "IS_TRANSPORT", "Y");
            call("sendGpsInfo", "L-9");
            shadowOf(locations).simulateLocation(fix(GPS, 37.5, 127.25, 5));
            // Waits for both the post and the listener's removal, because together they mark the
            // end of this sendGpsInfo.
            assertTrue(AppHost.runUntil(() -> !server.gpsPosts.isEmpty()
                    && shadowOf(locations).getLocationUpdateListeners().isEmpty(), 10000));

            String[] post = server.gpsPosts.get(0);
            // Each recorded post is a pair of path and JSON body.
            assertEquals("/gtms/api/common/VehicleGpsInfoReg", post[0]);
            JSONObject sent = new JSONObject(post[1]);
            JSONObject body = sent.getJSONObject("body");
            assertEquals("L-9", body.getString("lot"));
            assertEquals("D-1", body.getString("driver_oid"));
            assertEquals("01012345678", body.getString("driver_id"));
            // A delta of 0 means the coordinates must arrive exactly as simulated.
            assertEquals(37.5, body.getDouble("pos_lat"), 0);
            assertEquals(127.25, body.getDouble("pos_lon"), 0);
            assertEquals("Y", body.getString("is_transport"));
            JSONObject head = sent.getJSONObject("head");
            assertEquals(app.getPackageName(), head.getString("appid"));
            assertEquals("n", head.getString("callback_request_data_flag"));

            // the completed post ends this sendGpsInfo: later fixes are not sent
            shadowOf(locations).simulateLocation(fix(GPS, 36.0, 128.0, 5));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, server.gpsPosts.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void speaksOnlyWhenTtsIsOnAtTheSetVolume() throws Exception {
        // With TTS off, setTtsSpeak creates no engine at all.
        call("wnSetUserConfigInfomation", "IsTtsUse", "false");
        call("setTtsUse");
        call("setTtsSpeak", "배차가 도착했습니다");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        call("wnSetUserConfigInfomation", "IsTtsUse", "true");
        call("setTtsUse");
        call("wnSetUserConfigInfomation", "TtsVol", "40");
        call("setTtsVol");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume starts at 3, and speaking raises it to 40 % of the maximum, truncated
        // by the int cast; for example, a maximum of 15 gives 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        call("setTtsSpeak", "배차가 도착했습니다");
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the engine comes up, speaks, and when the utterance is done the volume goes back
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is invoked by hand with SUCCESS, and only after that is the text spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("배차가 도착했습니다", shadowOf(tts).getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the utterance completes and the looper runs, the volume is restored to 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pushInboxStoresListsNewestFirstAndDeletesBySeqNo() throws Exception {
        // The EXT value 1|order.html|Y is split into type, contentUrl and encrypt in the listed
        // entry.
        call("insertPushMSG", "{\"SEQNO\":\"7\",\"MESSAGE\":\"배차 안내\",\"EXT\":\"1|order.html|Y\"}", "2024-05-01 09:00");
        call("insertPushMSG", "{\"SEQNO\":\"8\",\"MESSAGE\":\"운행 종료\"}", "2024-05-01 10:00");
        // A message without SEQNO is not listed, which leaves two entries.
        call("insertPushMSG", "{\"MESSAGE\":\"번호 없음\"}", "2024-05-01 11:00");

        JSONArray list = new JSONArray(call("getPushMSGList"));
        assertEquals(2, list.length());
        // Newest first: seqno 8, inserted after 7, comes first.
        assertEquals("8", list.getJSONObject(0).getString("id"));
        assertEquals("운행 종료", list.getJSONObject(0).getString("message"));
        JSONObject first = list.getJSONObject(1);
        assertEquals("7", first.getString("id"));
        assertEquals("1", first.getString("type"));
        assertEquals("order.html", first.getString("contentUrl"));
        assertEquals("Y", first.getString("encrypt"));
        assertEquals("2024-05-01 09:00", first.getString("date"));

        // deletePushMSG answers true only when an entry with that seqno existed; seqno 99 never
        // did.
        assertEquals("true", call("deletePushMSG", "7"));
        assertEquals("false", call("deletePushMSG", "99"));
        list = new JSONArray(call("getPushMSGList"));
        assertEquals(1, list.length());
        assertEquals("8", list.getJSONObject(0).getString("id"));
    }

    @Test
    public void indicatorShowsOnceHidesAndReportsWhetherItIsUp() throws Exception {
        assertEquals("false", call("exIsLiveIndicator"));
        call("exShowIndicator", "전송 중");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals("전송 중", shadowOf((ProgressDialog) shown).getMessage().toString());
        assertEquals("true", call("exIsLiveIndicator"));
        // Showing again while the indicator is up keeps the same dialog and its text.
        call("exShowIndicator", "다른 문구");
        assertSame(shown, ShadowDialog.getLatestDialog());

        call("exHideIndicator");
        assertFalse(shown.isShowing());
        assertEquals("false", call("exIsLiveIndicator"));

        // blank text: the network progress layout, without a message
        call("exShowIndicator", "");
        // An empty text opens a new dialog that has no standard message view.
        Dialog blank = ShadowDialog.getLatestDialog();
        assertTrue(blank != shown && blank.isShowing());
        assertNull(blank.findViewById(android.R.id.message));
        call("exHideIndicator");
        assertFalse(blank.isShowing());
    }

    @Test
    public void imageSizeAndTempFilesOnlyUnderPictures() throws Exception {
        File image = new File(app.getFilesDir(), "img/car.png");
        image.getParentFile().mkdirs();
        // A 40 by 30 PNG under the files directory, addressed by its path relative to that
        // directory.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        assertEquals("40", call("getImageWidth", "/img/car.png"));
        assertEquals("30", call("getImageHeight", "/img/car.png"));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Copies the file byte for byte into Pictures/gtms/sign.png.
        call("saveTempFile", image.getPath(), "sign.png", "gtms");
        File saved = new File(pictures, "gtms/sign.png");
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
        // a folder or a name that leaves Pictures is refused
        call("saveTempFile", image.getPath(), "x.png", "../outside");
        call("saveTempFile", image.getPath(), "../../y.png", "gtms");
        // Neither path that escapes Pictures produced a file beside it.
        assertFalse(new File(pictures.getParentFile(), "outside/x.png").exists());
        assertFalse(new File(pictures.getParentFile(), "y.png").exists());

        File beside = new File(pictures.getParentFile(), "keep.txt");
        Files.write(beside.toPath(), new byte[] {1});
        // A path leading out of Pictures deletes nothing, while the path inside Pictures removes
        // the saved copy.
        call("deleteTempFile", "/../keep.txt");
        assertTrue(beside.exists());
        call("deleteTempFile", "/gtms/sign.png");
        assertFalse(saved.exists());

        // With the phone-number permission granted, getPhoneNumber returns the line number set on
        // the telephony shadow.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01098765432");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        assertEquals("01098765432", call("getPhoneNumber"));
    }
}
