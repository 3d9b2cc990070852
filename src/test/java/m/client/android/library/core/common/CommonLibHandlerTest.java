/*
 * Checks that processAppInit, run on a plain Robolectric activity, fills the CommonLibHandler
 * singleton from the config shipped in the app: the add-on and plugin class names, the network
 * entries, the manifest JSON and the folder paths.
 */
package m.client.android.library.core.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonLibHandlerTest {

    @Test
    public void processAppInitFillsTheSettingsFromTheShippedConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance returns a shared object, so the fields read below are the ones
        // processAppInit filled.
        CommonLibHandler handler = CommonLibHandler.getInstance();

        handler.processAppInit(activity, false);

        assertArrayEquals(new String[] {"m.client.library.addon.media.WNInterfaceMedia",
                "m.client.library.addon.popup.WNInterfacePopup"}, handler.g_strAddonWNIClassPackageName);
        assertEquals(3, handler.g_strPluginWNIClassPackageName.length);
        assertEquals("jalritia.gtms.mobile.implementation.ExtendWNInterface", handler.g_strExtWNIClassPackageName);
        assertEquals("http://127.0.0.1:18080/gtms/", handler.getSelectedNetInfo("GW_SVR").get("ADDRESS"));
        assertEquals("UTF-8", handler.getSelectedNetInfo("GW_TRADE").get("ENCODING"));
        // what ExtendWNInterface reads
        assertEquals("http://127.0.0.1:18080/trade/", handler.g_morpheus_appmanifest.getJSONObject("manifest")
                .getJSONObject("network").getJSONObject("http").getJSONObject("GW_TRADE").getString("address"));
        String files = activity.getFilesDir().getAbsolutePath();
        // The web folder is a file URL built on the activity's files directory, so the expected
        // value comes from getFilesDir rather than a fixed path.
        assertEquals("file:///" + files + "/res/", handler.g_strHTMLDirForWeb);
        assertEquals(files + "/media/photo/", handler.g_strPhotoForNativeInternal);
        assertEquals("jalritia.gtms.mobile", handler.g_strAppID);
    }
}
