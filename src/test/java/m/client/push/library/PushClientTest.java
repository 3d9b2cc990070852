/*
 * Robolectric tests of the push client against real local hosts: a Mosquitto broker, an AppServer
 * and a PushServer, started before each test and stopped after it. Each test starts the app
 * through AppHost.startApp and calls bridge methods with page. It then polls with runUntil until
 * the push server holds the expected registrations, the broker logs the expected line, or the
 * WebView has loaded the expected callback. The message test goes on to check what the client
 * stored, broadcast and spoke.
 */
package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.List;

import appserver.AppServer;
import jalritia.gtms.mobile.AppHost;
import jalritia.gtms.mobile.BaseActivity;
import jalritia.gtms.mobile.Mosquitto;
import jalritia.gtms.mobile.Startup;
import m.client.android.library.core.control.AbstractInterface;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;
import push.PushMessages;
import pushserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer appServer;
    private PushServer pushServer;
    private Mosquitto broker;

    @Before
    public void startHosts() throws Exception {
        // each test is a new process: the receiver's dispatcher would otherwise hold the previous test's application
        Field dispatcher = ServiceHandleReceiver.class.getDeclaredField("jobDispatcher");
        dispatcher.setAccessible(true);
        // The field is static, so it is set to null with a null target.
        dispatcher.set(null, null);
        broker = Mosquitto.start();
        appServer = new AppServer(AppServer.loadSettings()).start();
        pushServer = new PushServer(PushServer.loadSettings()).start();
    }

    @After
    public void stopHosts() throws Exception {
        // The client's job service stops first. The finally block still stops the servers and the
        // broker, each only if it was started, so a setup that failed halfway cleans up too.
        try {
            UPNSJobService.stop();
        } finally {
            if (pushServer != null) {
                pushServer.stop();
            }
            if (appServer != null) {
                appServer.stop();
            }
            if (broker != null) {
                broker.close();
            }
        }
    }

    /** Startup → main screen, as the launcher is started; Startup's initPushServices registers the device. */
    private BaseActivity mainScreen() throws Exception {
        return AppHost.startApp();
    }

    private static void page(BaseActivity main, String method, String params) throws Exception {
        ((AbstractInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface"))
                .wnCommonInterface(method, params);
    }

    private boolean pageGot(BaseActivity main, String script) {
        // Compares the whole last URL, so the callback and its arguments must match exactly.
        return ("javascript:" + script).equals(AppHost.url(main.getWebView()));
    }

    private boolean subscribed() {
        // True once the broker has logged " 1 " followed by the device's UPNS topic; the tests
        // take that line as the client's subscription.
        return broker.logged(" 1 " + PushUtils.getUpnsTopic(app));
    }

    @Test
    public void aLoggedInDriverGetsAMessageConfirmedBadgedRecordedAndSpoken() throws Exception {
        BaseActivity main = mainScreen();
        // Starting the app registers the device once, under GUEST, before any login.
        assertTrue(AppHost.runUntil(() -> pushServer.registrationsOf("GUEST").size() == 1, 10000));

        page(main, "pushServiceLogin", "[\"D-1\", \"김기사\"]");
        assertTrue(AppHost.url(main.getWebView()),
                AppHost.runUntil(() -> pageGot(main, "onPushRegisterResult(0, \"\")"), 10000));
        PushServer.Registration registration = pushServer.registrationsOf("D-1").get(0);
        assertEquals("김기사", registration.cname);
        // The registration's psid is this device's id.
        assertEquals(PushUtils.getDeviceId(app), registration.psid);
        assertTrue(broker.log(), AppHost.runUntil(this::subscribed, 10000));

        String text = "인천항 3번 게이트로 이동하세요";
        // The payload is the text prefixed with "0|"; the test waits until the server marks the
        // first sent message as received.
        PushServer.SentMessage sent = pushServer.sendMessage("D-1", text, "0|" + text).get(0);
        assertTrue(AppHost.runUntil(() -> pushServer.sentMessages().get(0).received, 10000));

        // The client stores the message under the server's sequence number.
        assertEquals(text, PushMessages.getPushInfo(app, sent.seqNo).getMessage());
        Intent badge = last(shadowOf(app).getBroadcastIntents(), "android.intent.action.BADGE_COUNT_UPDATE");
        // The badge broadcast and the stored BADGENO both count 1 for the single message.
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        assertEquals("1", PushUtils.getStringFromStorage("BADGENO", app, null));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // Speech happens only after the engine reports success, so the init callback is fired by
        // hand first.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's engine is ready
        assertEquals(text, shadowOf(tts).getLastSpokenText());
    }

    private static Intent last(List<Intent> intents, String action) {
        // Keeps overwriting found, so the last matching broadcast wins; the assertion fails the
        // test if none matched.
        Intent found = null;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void switchingToGcmStopsTheClientAndItsKeepAliveJob() throws Exception {
        BaseActivity main = mainScreen();
        assertTrue(broker.log(), AppHost.runUntil(this::subscribed, 10000));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With the client running, exactly one job is pending: its keep-alive job.
        assertEquals(1, jobs.getAllPendingJobs().size());

        page(main, "changePushService", "[\"GCM\"]");
        String psid = PushUtils.getDeviceId(app);
        // Switching to GCM disconnects the client from the broker; the broker logs this under the
        // device id.
        assertTrue(broker.log(), AppHost.runUntil(() -> broker.logged("Client " + psid + " disconnected"), 10000));
        // The server's registration now names GCM as its service.
        assertEquals("GCM", pushServer.registrations().get(0).pnsid);
        // The keep-alive job is cancelled, and the UPNS_STOP flag is stored as true.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(PushUtils.getBoolFromStorage("UPNS_STOP", app, false));
    }

    @Test
    public void aRefusedOrUnreachableRegistrationReachesThePageAsTheFailure() throws Exception {
        BaseActivity main = mainScreen();

        // Empty user id and name make the server refuse, with code 1 and its missing-user-id
        // message.
        page(main, "pushServiceLogin", "[\"\", \"\"]");
        assertTrue(AppHost.url(main.getWebView()),
                AppHost.runUntil(() -> pageGot(main, "onPushRegisterResult(1, \"사용자 아이디(CUID)가 없습니다.\")"), 10000));

        // With the push server stopped, the login fails with code 1 and a connection-failure
        // message.
        pushServer.stop();
        page(main, "pushServiceLogin", "[\"D-1\", \"김기사\"]");
        assertTrue(AppHost.url(main.getWebView()), AppHost.runUntil(() -> AppHost.url(main.getWebView())
                .startsWith("javascript:onPushRegisterResult(1, \"푸시 서버에 연결할 수 없습니다."), 10000));
        // a failed login keeps no user
        assertNull(PushUtils.getStringFromStorage("CUID", app, null));
    }
}
