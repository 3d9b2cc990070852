package m.client.android.library.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageVariablesAndUserConfigRoundTrip() {
        CommonLibUtil.setVariable("driver_oid", "D-7");
        assertEquals("D-7", CommonLibUtil.getVariable("driver_oid"));
        // A missing name gives the empty string, not null.
        assertEquals("", CommonLibUtil.getVariable("absent"));

        // The storage form takes a context and reads back the same string value.
        CommonLibUtil.setVariableToStorage("KEY_USE_LOCAL_SERVER", "true", context);
        assertEquals("true", CommonLibUtil.getVariableFromStorage("KEY_USE_LOCAL_SERVER", context));

        CommonLibUtil.setUserConfigInfomation("IS_TRANSPORT", "Y", context);
        assertEquals("Y", CommonLibUtil.getUserConfigInfomation("IS_TRANSPORT", context));

        // the resource update writes CF_* with setConfigInfomation and reads it back from storage
        CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", "[1]", context);
        assertEquals("[1]", CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION_LIST", context));
    }

    @Test
    public void aliasPathsMapToRealPathsAndBack() {
        String files = context.getFilesDir().getAbsolutePath();
        String ext = CommonLibHandler.getInstance().getExternalFilesDir(context);

        assertEquals(files + "/a/b.txt", IOUtils.getRealPath(context, "doc://a/b.txt"));
        assertEquals(ext + "/x.jpg", IOUtils.getRealPath(context, "ext://x.jpg"));
        assertEquals("doc", IOUtils.getSchemeFromFullpath(files + "/a/b.txt"));
        assertEquals("/a/b.txt", IOUtils.getRelativePathFromFullpath(files + "/a/b.txt"));
        assertEquals("ext", IOUtils.getSchemeFromFullpath(ext + "/x.jpg"));
        // Other schemes come back unchanged.
        assertEquals("http://h/p", IOUtils.getRealPath(context, "http://h/p"));
    }

    @Test
    public void classManagerInvokesByNameAndReusesTheInstance() throws Exception {
        ClassManager manager = ClassManager.getInstance();
        String name = Parameters.class.getName();
        // ctor and key select the Parameters(String) constructor and its argument 'a=1', used when
        // an instance has to be made.
        Class[] ctor = {String.class};
        Object[] key = {"a=1"};

        assertEquals("1", manager.invoke(name, "getParam", new Class[] {String.class}, new Object[] {"a"}, ctor, key));
        manager.invoke(name, "putParam", new Class[] {String.class, Object.class}, new Object[] {"b", "2"}, ctor, key);
        // '2' comes back only if getParam runs on the instance putParam changed, so the instance
        // made for the first call is reused.
        assertEquals("2", manager.invoke(name, "getParam", new Class[] {String.class}, new Object[] {"b"}, ctor, key));

        try {
            manager.invoke(name, "noSuchMethod", new Class[0], new Object[0], ctor, key);
            throw new AssertionError("a missing method must throw");
        } catch (NoSuchMethodException expected) {
        }
        // A short class name resolves to the class in the library's view package.
        assertSame(m.client.android.library.core.view.MainActivity.class, ClassManager.getClass(context, "MainActivity"));
    }

    @Test
    public void aFlagWithoutAValueKeepsItselfAndTheFollowingPairs() {
        // 'b' has no '=', so it maps to the empty string, and parsing still reaches c=3.
        Parameters params = new Parameters("a=1&b&c=3");
        assertEquals("1", params.getParam("a"));
        assertEquals("", params.getParam("b"));
        assertEquals("3", params.getParam("c"));
    }

    @Test
    public void hexDumpOfABufferStartsAtTheOffset() {
        // Hex output needs HEX_LOG and _DEBUG on and PLog at ALL.
        Logger.HEX_LOG = true;
        Logger._DEBUG = true;
        Logger.mContext = null;
        int level = PLog.setLevel;
        PLog.setLevel = PLog.ALL;
        try {
            ByteBuffer buffer = ByteBuffer.wrap("ABCDEFGH".getBytes());
            // Offset 2 and length 4 select C D E F, bytes 0x43 to 0x46. The assertion reads the
            // fourth line logged under the tag and expects those hex bytes, with the text CDEF at
            // its end.
            Logger.printHex(Logger.INFO, "Dump", "m", "t", buffer, 2, 4);
            ShadowLog.LogItem row = ShadowLog.getLogsForTag("Dump").get(3);
            assertEquals(Log.INFO, row.type);
            assertTrue(row.msg, row.msg.contains("43:44:45:46:") && row.msg.endsWith("CDEF\n"));
        } finally {
            // The flags go back off and the level back to its saved value, since they are static
            // and shared with later tests.
            Logger.HEX_LOG = false;
            Logger._DEBUG = false;
            PLog.setLevel = level;
        }
    }

    @Test
    public void featurePathsAskForPermissionsTheDeviceKnows() {
        // 'wn2InfoPhone' needs only READ_PHONE_NUMBERS here.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_NUMBERS},
                PermissionUtil.getNecessaryPermissions(context, "wn2InfoPhone"));

        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 32, the camera path's list is compared element by element, so
        // order and repeats, including CAMERA twice, are part of the expected result.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    PermissionUtil.getNecessaryPermissions(context, "wn2MediaCamera"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
