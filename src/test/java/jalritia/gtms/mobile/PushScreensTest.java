/*
 * Runs the push-notification path end to end under Robolectric. Tests start the app server, the
 * push server and a message broker as they need them, and call bridge methods the way a page does.
 * They then follow the chain from notification to ShowPushPopup, PushMessageActivity and
 * PushMessageManager, and on to the page or the main screen. State outside the test object carries
 * across tests: the framework singleton, the push storage and the shadowed notification and
 * activity queues. For that reason the client job service is stopped after every test.
 * Asynchronous results are awaited with AppHost.runUntil, which polls until a condition holds or
 * its timeout in milliseconds runs out.
 */
package jalritia.gtms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import appserver.AppServer;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import jalritia.gtms.mobile.receiver.PushServiceReceiver;
import m.client.push.library.common.PushConstants;
import m.client.push.library.service.GCMIntentService;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;
import push.PushMessages;
import pushserver.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {

    /**
     * The Robolectric application; posted notifications, started activities and the push storage
     * are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopClient() throws Exception {
        // Stops the push client's job service so that a client started by one test does not keep
        // running into the next.
        UPNSJobService.stop();
    }

    /** Startup → main screen, as the launcher is started (the app server stand-in must run). */
    private static BaseActivity mainScreen() throws Exception {
        return AppHost.startApp();
    }

    /**
     * Makes the same call a page makes: the params string is a JSON array of arguments, passed to
     * wnCommonInterface on the object the main screen's WebView registered as WNInterface.
     */
    private static void page(BaseActivity main, String method, String params) throws Exception {
        ((AbstractInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface"))
                .wnCommonInterface(method, params);
    }

    /** The popup that the notification's intent opens, its 보기 pressed, on through PushMessageActivity. */
    private PushMessageManager openFromPopup(Intent popupIntent, String message) throws InterruptedException {
        // setup() takes the popup through create, start and resume, and the dialog checked next
        // must be showing by then.
        ShowPushPopup popup = Robolectric.buildActivity(ShowPushPopup.class, popupIntent).setup().get();
        AlertDialog dialog = AppHost.dialog();
        assertNotNull("no popup", dialog);
        assertEquals(message, AppHost.message(dialog));
        // Pressing the positive button makes the popup finish and start PushMessageActivity;
        // runUntil allows up to 2000 ms for the finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(popup::isFinishing, 2000));
        // PushMessageActivity only passes the message on, so it must already be finishing, and the
        // activity it started is the manager handed back to the caller.
        PushMessageActivity opened = AppHost.follow(popup, PushMessageActivity.class);
        assertNotNull(opened);
        assertTrue(opened.isFinishing());
        return AppHost.follow(opened, PushMessageManager.class);
    }

    @Test
    public void aSentMessageOpenedFromItsNotificationReachesThePageWithTheStoredMessage() throws Exception {
        // try-with-resources closes the broker only after the inner finally has stopped both
        // servers.
        try (Mosquitto broker = Mosquitto.start()) {
            AppServer appServer = new AppServer(AppServer.loadSettings()).start();
            PushServer pushServer = new PushServer(PushServer.loadSettings()).start();
            try {
                BaseActivity main = mainScreen();
                // Logs in driver D-1, then waits for two things: a registration at the push server
                // and a broker log line with the app's UPNS topic. Only then does the client
                // listen, so a message sent earlier could be missed.
                page(main, "pushServiceLogin", "[\"D-1\", \"김기사\"]");
                assertTrue(AppHost.runUntil(() -> !pushServer.registrationsOf("D-1").isEmpty()
                        && broker.logged(" 1 " + PushUtils.getUpnsTopic(app)), 15000));

                String text = "상차지가 변경되었습니다";
                // EXT carries pipe-separated fields; its first field, 1, comes back to the page as
                // the callback's type.
                PushServer.SentMessage sent = pushServer.sendMessage("D-1", text, "1|" + text + "|truck.png").get(0);
                // Waits until the server marks its first sent message as received, so the
                // notification exists before it is looked up.
                assertTrue(AppHost.runUntil(() -> pushServer.sentMessages().get(0).received, 10000));

                // the driver taps the notification
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // get(0) relies on this message's notification being the only one posted in this
                // test.
                Notification notification = shadowOf(nm).getAllNotifications().get(0);
                notification.contentIntent.send();
                // Sending the contentIntent only records the activity start in the shadow, so the
                // popup is built by hand from the recorded intent.
                Intent tap = shadowOf(app).getNextStartedActivity();
                assertEquals(ShowPushPopup.class.getName(), tap.getComponent().getClassName());

                PushMessageManager manager = openFromPopup(tap, text);
                assertTrue(manager.isFinishing());
                // The manager delivers the message by loading a javascript: URL. Removing the
                // prefix and the final parenthesis leaves the JSON argument; for example,
                // onNativeCallback(100, {...}) yields {...}.
                String url = AppHost.url(main.getWebView());
                String prefix = "javascript:onNativeCallback(100, ";
                assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
                JSONObject callback = new JSONObject(url.substring(prefix.length(), url.length() - 1));
                // The callback id is the seqNo the push server assigned when it sent the message.
                assertEquals(sent.seqNo, callback.getString("id"));
                assertEquals("1", callback.getString("type"));
                assertEquals(text, callback.getString("message"));

                // read confirmed at the server, badge back to 0 there and on the device
                assertTrue(AppHost.runUntil(() -> pushServer.sentMessages().get(0).read
                        && pushServer.registrationsOf("D-1").get(0).badge == 0, 10000));
                // On the device the badge count is kept as a string under BADGENO in the push
                // storage.
                assertEquals("0", PushUtils.getStringFromStorage("BADGENO", app, null));
            } finally {
                // Servers stop in the reverse order of starting; the broker is closed afterwards
                // by the outer try.
                pushServer.stop();
                appServer.stop();
            }
        }
    }

    @Test
    public void withTheAppNotInitialisedItStartsTheAppAndKeepsThePayload() throws Exception {
        // a process that the notification tap starts: the framework has not been initialised
        CommonLibHandler.getInstance().g_strExtWNIClassPackageName = null;
        // A tap intent built by hand with every extra the popup reads: TITLE, MESSAGE, EXT, the
        // JSON payload, PSID and PUSH_TYPE.
        JSONObject json = new JSONObject().put("MESSAGEID", "M7-1").put("SEQNO", "7")
                .put("MESSAGE", "배차가 확정되었습니다").put("EXT", "0|배차가 확정되었습니다").put("BADGENO", "1");
        Intent tap = new Intent(app, ShowPushPopup.class).putExtra("TITLE", "GTMS").putExtra("MESSAGE", "배차가 확정되었습니다")
                .putExtra("EXT", "0|배차가 확정되었습니다").putExtra("JSON", json.toString())
                .putExtra("PSID", "P-1").putExtra("PUSH_TYPE", "UPNS");

        PushMessageManager manager = openFromPopup(tap, "배차가 확정되었습니다");
        // With the framework uninitialised the manager does not finish. Instead it stores the
        // payload, the push type and the status START as framework variables, then starts the main
        // screen.
        assertFalse(manager.isFinishing());
        assertEquals("7", new JSONObject(CommonLibUtil.getVariable("payload")).getString("SEQNO"));
        assertEquals("UPNS", CommonLibUtil.getVariable("type"));
        assertEquals("START", CommonLibUtil.getVariable("status"));

        // The main screen opened this way loads the start page, index.html, rather than receiving
        // a callback.
        BaseActivity main = AppHost.follow(manager, BaseActivity.class);
        assertNotNull(main);
        assertTrue(AppHost.url(main.getWebView()).endsWith("/res/www/html/index.html"));
    }

    @Test
    public void aGcmTokenRegistersTheLoggedInDriverAndTheResultReachesThePage() throws Exception {
        AppServer appServer = new AppServer(AppServer.loadSettings()).start();
        PushServer pushServer = new PushServer(PushServer.loadSettings()).start();
        try {
            BaseActivity main = mainScreen();
            // At startup the app registers as GUEST; waiting for that registration keeps it from
            // racing the switch to GCM.
            assertTrue(AppHost.runUntil(() -> pushServer.registrationsOf("GUEST").size() == 1, 10000));
            // The new push type is stored under PUSH_TYPE, which the next wait polls.
            page(main, "changePushService", "[\"GCM\"]");
            assertTrue(AppHost.runUntil(() -> "GCM".equals(PushUtils.getStringFromStorage("PUSH_TYPE", app, null)), 10000));
            page(main, "pushServiceLogin", "[\"D-1\", \"김기사\"]"); // GCM: kept until Google gives the token

            // Google's token, sent as the device would
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
                    .setPackage(app.getPackageName()).putExtra("registration_id", "gcm-token-1"));
            // The REGISTRATION broadcast carries the token as registration_id. Once the held login
            // has gone through, the page is told with onPushRegisterResult(0, ""), and the
            // assertion message shows the actual URL if it differs.
            assertTrue(AppHost.url(main.getWebView()), AppHost.runUntil(() -> "javascript:onPushRegisterResult(0, \"\")"
                    .equals(AppHost.url(main.getWebView())), 10000));
            // The server keeps the token as psid, GCM as pnsid and the name given at login as
            // cname, all under D-1.
            PushServer.Registration registration = pushServer.registrationsOf("D-1").get(0);
            assertEquals("GCM", registration.pnsid);
            assertEquals("gcm-token-1", registration.psid);
            assertEquals("김기사", registration.cname);
        } finally {
            pushServer.stop();
            appServer.stop();
        }
    }

    @Test
    public void aGcmMessageIsAnnouncedNotifiedAndRecorded() throws Exception {
        String text = "배차 요청이 도착했습니다";
        // A GCM RECEIVE broadcast carrying the alert text in aps and seqno, EXT and BADGENO in
        // mps. The receiver answers by starting GCMIntentService, which Robolectric only records.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("from", "1234").putExtra("collapse_key", "do_not_collapse")
                .putExtra("aps", new JSONObject().put("alert", text).toString())
                .putExtra("mps", new JSONObject().put("seqno", "21").put("EXT", "0|" + text).put("BADGENO", "2").toString()));
        assertTrue(AppHost.runUntil(() -> shadowOf(app).peekNextStartedService() != null, 2000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The recorded service intent is run by hand, through create and then startCommand.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().startCommand(0, 1);

        // The message is stored under its seqno, 21, and its type 0 comes from the first EXT
        // field.
        assertTrue(AppHost.runUntil(() -> PushMessages.getPushInfo(app, "21") != null, 10000));
        assertEquals(text, PushMessages.getPushInfo(app, "21").getMessage());
        assertEquals("0", PushMessages.getPushInfo(app, "21").getType());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowPushPopup.class.getName(), tap.getComponent().getClassName());
        // The notification's intent carries EXT exactly as sent and marks the push type as GCM.
        assertEquals("0|" + text, tap.getStringExtra("EXT"));
        assertEquals("GCM", tap.getStringExtra("PUSH_TYPE"));
    }

    @Test
    public void theFetchedExternalTextFillsThePopupsVariables() throws Exception {
        // The app server answers on port 18080 and serves the notice.txt text that EXT points to.
        AppServer appServer = new AppServer(AppServer.loadSettings()).start();
        try {
            String ext = "http://127.0.0.1:18080/gtms/files/push/notice.txt";
            // With TYPE R, EXT is a URL. The popup fetches that text and fills it with the
            // pipe-separated VAR values; these two values give the sentence checked below.
            JSONObject json = new JSONObject().put("MESSAGEID", "M8-1").put("SEQNO", "8").put("MESSAGE", "배차 안내")
                    .put("EXT", ext).put("TYPE", "R").put("VAR", "홍길동|3");
            Intent tap = new Intent(app, ShowPushPopup.class).putExtra("TITLE", "GTMS").putExtra("MESSAGE", "배차 안내")
                    .putExtra("EXT", ext).putExtra("JSON", json.toString()).putExtra("PSID", "P-1").putExtra("PUSH_TYPE", "UPNS");
            ShowPushPopup popup = Robolectric.buildActivity(ShowPushPopup.class, tap).setup().get();
            AlertDialog dialog = AppHost.dialog();
            String filled = "홍길동 님, 배차 3건이 있습니다.";
            // The fetch runs asynchronously, so the dialog's message is polled until the filled
            // text appears; on failure the assertion shows the message found.
            assertTrue(AppHost.message(dialog), AppHost.runUntil(() -> filled.equals(AppHost.message(dialog)), 10000));

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.runUntil(popup::isFinishing, 2000));
            Intent opened = shadowOf(popup).getNextStartedActivity();
            // The filled text, not the URL, is handed on as EXT.
            assertEquals(filled, opened.getStringExtra("EXT"));

            // a value with a dollar sign is put in as written
            tap.putExtra("JSON", json.put("VAR", "US$ 5|3").toString());
            // The same tap intent is reused with only the JSON extra replaced, so the second popup
            // differs from the first only in its first VAR value.
            Robolectric.buildActivity(ShowPushPopup.class, tap).setup();
            AlertDialog second = AppHost.dialog();
            assertTrue(AppHost.runUntil(() -> "US$ 5 님, 배차 3건이 있습니다.".equals(AppHost.message(second)), 10000));
        } finally {
            appServer.stop();
        }
    }

    @Test
    public void shortExtFieldsAndAnUnreadableRegistrationResultAreTakenWithoutACrash() throws Exception {
        // The payload has no EXT, so EXT comes only from the intent extra: once with a single
        // field, once with two.
        String json = new JSONObject().put("MESSAGEID", "M9-1").put("SEQNO", "9").put("MESSAGE", "배차 안내").toString();
        for (String ext : new String[] {"0", "1|배차 안내"}) {
            PushMessageActivity a = Robolectric.buildActivity(PushMessageActivity.class,
                    new Intent(app, PushMessageActivity.class).putExtra("JSON", json).putExtra("EXT", ext)).setup().get();
            assertTrue(a.isFinishing());
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(PushMessageManager.class.getName(), next.getComponent().getClassName());
            // With one field there is no message part, so the manager receives an empty message;
            // with two fields, the second field becomes the message.
            assertEquals(ext.length() > 1 ? "배차 안내" : "", next.getStringExtra("message"));
        }

        // A completed-action broadcast whose RESULT is empty, for the is-registered bundle; the
        // test passes as long as onReceive returns without throwing.
        new PushServiceReceiver(app).onReceive(app, new Intent(app.getPackageName() + PushConstants.ACTION_COMPLETED)
                .putExtra("RESULT", "").putExtra("BUNDLE", ".IS_REGISTERED_SERVICE"));
    }

    @Test
    public void theDetailScreenMovesToTheDetailPageOnTheMainScreen() throws Exception {
        AppServer appServer = new AppServer(AppServer.loadSettings()).start();
        try {
            // The main screen is started first, and the detail activity then hands off to a
            // BaseActivity showing detail.html.
            mainScreen();
            PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class).setup().get();
            BaseActivity shown = AppHost.follow(detail, BaseActivity.class);
            assertNotNull(shown);
            String url = AppHost.url(shown.getWebView());
            assertTrue(url, url.endsWith("/res/www/html/detail.html"));
            // Reads the page back from the URL the WebView loaded, which shows the file is served
            // and refers to the bridge script.
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("../wni/wnInterface.js"));
            }
        } finally {
            appServer.stop();
        }
    }
}
