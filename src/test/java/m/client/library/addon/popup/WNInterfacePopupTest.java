package m.client.library.addon.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WNInterfacePopupTest {

    private MainActivity screen;

    @Before
    public void openScreen() {
        WNInterfacePopup.confirmPopupDuplicateEventCheck = false;
        WNInterfacePopup.normalListPopupDuplicateEventCheck = false;
        WNInterfacePopup.singleChoiceListPopupDuplicateEventCheck = false;
        WNInterfacePopup.multiChoiceListPopupDuplicateEventCheck = false;
        WNInterfacePopup.TIMEPICKER_MODE = 0;
        CommonLibHandler handler = CommonLibHandler.getInstance();
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params)).setup().get();
    }

    /** a page's call; answers run on the main looper */
    private String call(String method, String params) throws Exception {
        AbstractInterface bridge = (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
        String answer = bridge.wnCommonInterface(method, params);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private String pageGot() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void confirmCallsBackWithThePressedButton() throws Exception {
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
        shadowOf(list).performItemClick(2);
        assertEquals("javascript:WNCBNormalChoiceListPopup(\"{\\\"status\\\":\\\"SUCCESS\\\",\\\"selectedIdx\\\":2,"
                + "\\\"selectedTitle\\\":\\\"three\\\",\\\"selectedVal\\\":\\\"3\\\"}\", cbN)", pageGot());

        call("wn2PopupList", "[{\"mode\":\"MULTI\",\"title\":\"M\"," + items + ",\"selected\":[0],\"cancelable\":\"N\","
                + "\"buttons\":[{\"title\":\"OK\",\"cbFuncName\":\"cbOk\"}]}]");
        AlertDialog multi = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(multi.getListView()).performItemClick(2);
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String answer = pageGot();
        assertTrue(answer, answer.startsWith("javascript:WNCBMultiChoicePopup("));
        assertTrue(answer, answer.contains("\\\"index\\\":0") && answer.contains("\\\"index\\\":2") && answer.endsWith(", cbOk)"));

        assertEquals("{\"status\":\"FAIL\",\"error\":\"PopupList is empty.\"}",
                call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"L\",\"list\":[],\"cancelable\":\"N\",\"selected\":\"0\",\"callback\":\"cbN\"}]"));
    }

    @Test
    public void instanceMessagesAreToasts() throws Exception {
        call("wnShowInstanceMessage", "[\"저장되었습니다\",\"LONG\"]");
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
        call("wn2PopupInstance", "[{\"message\":\"전송 완료\",\"showTime\":\"SHORT\"}]");
        assertEquals("전송 완료", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datePickerAnswersTheDateOrTheCancel() throws Exception {
        String request = "[{\"callback\":\"cbD\",\"dateType\":\"YMD\",\"initDate\":\"20240315\",\"minDate\":\"\",\"maxDate\":\"\",\"interval\":\"1\"}]";
        call("wn2PopupRequestDatePicker", request);
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(android.R.id.content).getRootView().findViewById(
                RuntimeEnvironment.getApplication().getResources().getIdentifier("datePicker", "id", "android"));
        date.updateDate(2024, 3, 10);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String answer = pageGot();
        assertTrue(answer, answer.startsWith("javascript:WNResponseDatePicker(cbD, "));
        assertTrue(answer, answer.contains("\\\"yyyy\\\":\\\"2024\\\",\\\"MM\\\":\\\"04\\\",\\\"dd\\\":\\\"10\\\""));

        call("wn2PopupRequestDatePicker", request);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:WNResponseDatePicker(cbD, \"{\\\"status\\\":\\\"FAIL\\\",\\\"error\\\":\\\"cancel.\\\"}\")", pageGot());
    }
}
