/*
 * Robolectric tests for the popup bridge methods: confirm dialogs, normal, single and multi choice
 * lists, toasts, the date picker, and an AlertDialogFragment kept across recreation. Before each
 * test, the static duplicate checks and TIMEPICKER_MODE are reset, the library is initialised and
 * MainActivity is opened on index.html. Each test calls the WNInterface bridge either on the test
 * thread (call) or on a separate thread (fromBridge). It then clicks the dialog that ShadowDialog
 * last saw and reads the callback as the last javascript: URL the WebView loaded after the main
 * looper is idled.
 */
package m.client.library.addon.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WNInterfacePopupTest {

    private MainActivity screen;

    @Before
    public void openScreen() {
        // These static flags and the mode outlive a test, so each test starts from the same values
        // rather than whatever an earlier dialog left.
        WNInterfacePopup.confirmPopupDuplicateEventCheck = false;
        WNInterfacePopup.normalListPopupDuplicateEventCheck = false;
        WNInterfacePopup.singleChoiceListPopupDuplicateEventCheck = false;
        WNInterfacePopup.multiChoiceListPopupDuplicateEventCheck = false;
        WNInterfacePopup.TIMEPICKER_MODE = 0;
        CommonLibHandler handler = CommonLibHandler.getInstance();
        // Initialisation comes first, since TARGET_URL is built from g_strHTMLDirForWeb.
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params)).setup().get();
    }

    /** a page's call; answers run on the main looper */
    private String call(String method, String params) throws Exception {
        AbstractInterface bridge = (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
        // Idling the main looper after the call runs the dialog work it posted, so the latest
        // dialog or toast is there when the test looks.
        String answer = bridge.wnCommonInterface(method, params);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** the same call as the WebView makes it: on its bridge thread, not the main one */
    private void fromBridge(String method, String params) throws Exception {
        AbstractInterface bridge = (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
        // A fresh thread stands in for the WebView's bridge thread, so code that must post to the
        // main thread is exercised. join and then idle make its posted work finish before the test
        // goes on.
        Thread thread = new Thread(() -> {
            try {
                bridge.wnCommonInterface(method, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pageGot() {
        shadowOf(Looper.getMainLooper()).idle();
        // Callbacks reach the page by loading a javascript: URL, so the last loaded URL is the
        // answer.
        return shadowOf(screen.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void confirmCallsBackWithThePressedButton() throws Exception {
        // The synchronous answer is only PROCESSING; the real answer comes later. With two
        // buttons, the second one sits on the neutral button, and its callback is evaluated with
        // index 1.
        assertEquals("{\"status\":\"PROCESSING\"}", call("wn2PopupConfirm", "[{\"title\":\"알림\",\"message\":\"배차를 수락할까요?\","
                + "\"buttons\":[{\"title\":\"예\",\"cbFuncName\":\"cbYes\"},{\"title\":\"아니오\",\"cbFuncName\":\"cbNo\"}],\"waitUntilDone\":\"N\"}]"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("javascript:eval(cbNo)(1);", pageGot());
    }

    @Test
    public void listsAnswerWithTheChosenItems() throws Exception {
        String items = "\"list\":[{\"title\":\"one\",\"value\":\"1\"},{\"title\":\"two\",\"value\":\"2\"},{\"title\":\"three\",\"value\":\"3\"}]";
        call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"L\"," + items + ",\"cancelable\":\"N\",\"selected\":\"0\",\"callback\":\"cbN\"}]");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A NORMAL list answers as soon as an item is tapped: item 2 reports index 2, title three
        // and value 3.
        shadowOf(list).performItemClick(2);
        assertEquals("javascript:WNCBNormalChoiceListPopup(\"{\\\"status\\\":\\\"SUCCESS\\\",\\\"selectedIdx\\\":2,"
                + "\\\"selectedTitle\\\":\\\"three\\\",\\\"selectedVal\\\":\\\"3\\\"}\", cbN)", pageGot());

        call("wn2PopupList", "[{\"mode\":\"MULTI\",\"title\":\"M\"," + items + ",\"selected\":[0],\"cancelable\":\"N\","
                + "\"buttons\":[{\"title\":\"OK\",\"cbFuncName\":\"cbOk\"}]}]");
        AlertDialog multi = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 0 comes preselected and index 2 is tapped, so both appear in the answer, which
        // goes to the OK button's callback.
        shadowOf(multi.getListView()).performItemClick(2);
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String answer = pageGot();
        assertTrue(answer, answer.startsWith("javascript:WNCBMultiChoicePopup("));
        assertTrue(answer, answer.contains("\\\"index\\\":0") && answer.contains("\\\"index\\\":2") && answer.endsWith(", cbOk)"));

        // An empty list is refused at once in the returned string, and no dialog is shown.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"PopupList is empty.\"}",
                call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"L\",\"list\":[],\"cancelable\":\"N\",\"selected\":\"0\",\"callback\":\"cbN\"}]"));
    }

    @Test
    public void aListThatCannotBeShownDoesNotBlockTheNextOne() throws Exception {
        String items = "\"list\":[{\"title\":\"one\",\"value\":\"1\"},{\"title\":\"two\",\"value\":\"2\"}],\"cancelable\":\"N\"";
        // the page's first call (an empty list, refused) makes the add-on on the main thread
        call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"L\",\"list\":[],\"cancelable\":\"N\",\"selected\":\"0\",\"callback\":\"cbN\"}]");
        // Each mode is first called with a selection that is not an index, which shows no list.
        // The following valid call must still show a new dialog, proving the failed call left no
        // duplicate check set.
        for (String request : new String[] {"{\"mode\":\"NORMAL\",\"title\":\"L\"," + items + ",\"callback\":\"cbN\",\"selected\":",
                "{\"mode\":\"SINGLE\",\"title\":\"S\"," + items + ",\"buttons\":[{\"title\":\"OK\",\"cbFuncName\":\"cbOk\"}],\"selected\":"}) {
            fromBridge("wn2PopupList", "[" + request + "\"first\"}]"); // not an index: no list
            Dialog before = ShadowDialog.getLatestDialog();
            fromBridge("wn2PopupList", "[" + request + "\"0\"}]");
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(request, shown != before && shown.isShowing());
            if (request.contains("SINGLE")) { // a second one while it shows is refused with a toast
                fromBridge("wn2PopupList", "[" + request + "\"0\"}]");
                assertEquals("중복 발생!!", ShadowToast.getTextOfLatestToast());
            }
            // Dismissing lets the next mode start with no list showing.
            shown.dismiss();
        }
    }

    @Test
    public void aDialogRestoredWithItsScreenStillAnswersItsCancel() throws Exception {
        List<String> got = new ArrayList<>();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The fragment is shown with a cancel listener and a tag, so it can be found again after
        // the screen is rebuilt.
        new AlertDialogFragment.Builder(host.get()).setMessage("배차를 수락할까요?").setCancelable(true)
                .setOnCancelListener(dialog -> got.add("cancel")).show(host.get().getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        host.recreate(); // e.g. the system's dark mode changed
        // Recreation destroys the activity and builds a new one. The fragment manager restores the
        // dialog fragment, and the listener given to the builder must still be reached from the
        // restored dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) host.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one cancel is expected: the restored dialog's cancel reached the listener once.
        assertEquals(Arrays.asList("cancel"), got);
    }

    @Test
    public void instanceMessagesAreToasts() throws Exception {
        // wnShowInstanceMessage takes plain array arguments, the message and its length, while
        // wn2PopupInstance takes an object.
        call("wnShowInstanceMessage", "[\"저장되었습니다\",\"LONG\"]");
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
        call("wn2PopupInstance", "[{\"message\":\"전송 완료\",\"showTime\":\"SHORT\"}]");
        assertEquals("전송 완료", ShadowToast.getTextOfLatestToast());
        // a time in milliseconds, from the WebView's bridge thread
        fromBridge("wn2PopupInstance", "[{\"message\":\"3초 안내\",\"showTime\":\"3000\"}]");
        assertEquals("3초 안내", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datePickerAnswersTheDateOrTheCancel() throws Exception {
        String request = "[{\"callback\":\"cbD\",\"dateType\":\"YMD\",\"initDate\":\"20240315\",\"minDate\":\"\",\"maxDate\":\"\",\"interval\":\"1\"}]";
        call("wn2PopupRequestDatePicker", request);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker is found by the platform's "datePicker" id, starting from the dialog's root
        // view.
        DatePicker date = picker.findViewById(android.R.id.content).getRootView().findViewById(
                RuntimeEnvironment.getApplication().getResources().getIdentifier("datePicker", "id", "android"));
        // DatePicker months count from 0, so month 3 is April and the answer holds MM "04".
        date.updateDate(2024, 3, 10);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String answer = pageGot();
        assertTrue(answer, answer.startsWith("javascript:WNResponseDatePicker(cbD, "));
        assertTrue(answer, answer.contains("\\\"yyyy\\\":\\\"2024\\\",\\\"MM\\\":\\\"04\\\",\\\"dd\\\":\\\"10\\\""));

        call("wn2PopupRequestDatePicker", request);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button answers the same callback with status FAIL and the error "cancel.".
        assertEquals("javascript:WNResponseDatePicker(cbD, \"{\\\"status\\\":\\\"FAIL\\\",\\\"error\\\":\\\"cancel.\\\"}\")", pageGot());

        // the calendar without an initial date opens on today
        fromBridge("wn2PopupRequestDatePicker", request.replace("20240315", "").replace("\"interval\"", "\"mode\":\"calendar\",\"interval\""));
        // The calendar mode shows a DatePickerDialog; only its year is compared, against the clock
        // at test time.
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), calendar.getDatePicker().getYear());
    }
}
