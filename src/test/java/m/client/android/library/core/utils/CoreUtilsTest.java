package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageVariablesAndUserConfigRoundTrip() {
        CommonLibUtil.setVariable("driver_oid", "D-7");
        assertEquals("D-7", CommonLibUtil.getVariable("driver_oid"));
        assertEquals("", CommonLibUtil.getVariable("absent"));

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
        assertEquals("http://h/p", IOUtils.getRealPath(context, "http://h/p"));
    }

    @Test
    public void classManagerInvokesByNameAndReusesTheInstance() throws Exception {
        ClassManager manager = ClassManager.getInstance();
        String name = Parameters.class.getName();
        Class[] ctor = {String.class};
        Object[] key = {"a=1"};

        assertEquals("1", manager.invoke(name, "getParam", new Class[] {String.class}, new Object[] {"a"}, ctor, key));
        manager.invoke(name, "putParam", new Class[] {String.class, Object.class}, new Object[] {"b", "2"}, ctor, key);
        assertEquals("2", manager.invoke(name, "getParam", new Class[] {String.class}, new Object[] {"b"}, ctor, key));

        try {
            manager.invoke(name, "noSuchMethod", new Class[0], new Object[0], ctor, key);
            throw new AssertionError("a missing method must throw");
        } catch (NoSuchMethodException expected) {
        }
        assertSame(m.client.android.library.core.view.MainActivity.class, ClassManager.getClass(context, "MainActivity"));
    }
}
