/*
 * Covers smaller library pieces under Robolectric: enum switch tables, MD5 of strings and files,
 * PLog's rotation between two log files, and file logging where the log folder is a plain file. It
 * also covers AlertDialogFragment across recreation, the Indicator and LoadingProgressDialog
 * views, the OAuth view binding, and AbstractMapActivity's parameters and history. MapScreen is
 * the minimal concrete AbstractMapActivity that the map tests launch, and read and setLength help
 * the log tests inspect and fill files. Tests that turn on PLog.useFileLog turn it off in finally,
 * since it is static.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import classes.resolve.DependencyTypeSwitchMap;
import classes.resolve.Filter;
import classes.resolve.FilterTypeSwitchMap;
import diagnostic.maps.ClassifierKindMap;
import diagnostic.maps.SeverityMap;
import kotlin.maps.ClassKindMap;
import kotlin.maps.ParameterKindMap;
import kotlin.maps.VarianceMap;
import kotlin.reflect.KParameter;
import kotlin.reflect.jvm.internal.impl.builtins.jvm.JvmBuiltIns;
import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.types.Variance;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.view.AbstractMapActivity;
import oauth.ui.OAuthWebViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeftoverUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void switchTablesMapTheRealLibraryConstantsToTheirCases() {
        // Each table is indexed by a constant's ordinal and gives the case number for that
        // constant; the expected 2s and 3 are those case numbers.
        assertEquals(2, VarianceMap.$SwitchMap$kotlin$reflect$jvm$internal$impl$types$Variance[Variance.IN_VARIANCE.ordinal()]);
        assertEquals(2, ParameterKindMap.$SwitchMap$kotlin$reflect$KParameter$Kind[KParameter.Kind.INSTANCE.ordinal()]);
        assertEquals(2, ClassKindMap.$SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.MULTIFILE_CLASS.ordinal()]);
        assertEquals(2, SeverityMap.$SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$VersionRequirement$Level[ProtoBuf.VersionRequirement.Level.ERROR.ordinal()]);
        assertEquals(2, ClassifierKindMap.$SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$QualifiedNameTable$QualifiedName$Kind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.PACKAGE.ordinal()]);
        assertEquals(3, DependencyTypeSwitchMap.$SwitchMap$kotlin$reflect$jvm$internal$impl$builtins$jvm$JvmBuiltIns$Kind[JvmBuiltIns.Kind.FALLBACK.ordinal()]);
        assertEquals(2, FilterTypeSwitchMap.$SwitchMap$classes$resolve$Filter$Type[Filter.Type.NOT_CONSIDERED.ordinal()]);
    }

    @Test
    public void md5GivesZeroPaddedHexForStringsAndFiles() throws Exception {
        // 'abc' has the well-known MD5 digest. The second input's digest starts with eight zeros,
        // so the hex must keep leading zeros to stay 32 characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5Hash("abc"));
        assertEquals("0000000018e6137ac2caab16074784a6", MD5Util.getMD5Hash("jk8ssl"));
        File file = new File(context.getFilesDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // getDigest hashes the file's bytes, so a file holding 'abc' gives the same hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getDigest(file.getPath()));
    }

    @Test
    public void fileLogWritesToTheSecondFileWhenTheFirstIsFullAndRestartsTheFirstAfterBoth() throws Exception {
        // 3 * 1024 * 1024 = 3,145,728 bytes; the files are grown to one byte more so the logger
        // sees them as full.
        int size = 3 * 1024 * 1024;
        FileLogger.startFileLogging(context);
        try {
            File dir = new File(context.getFilesDir(), "MCore_Log");
            File log1 = new File(dir, "mcore_log1.txt");
            File log2 = new File(dir, "mcore_log2.txt");
            // startFileLogging writes a first line into mcore_log1.txt.
            assertTrue(read(log1).contains("file logging started"));

            setLength(log1, size + 1);
            // Each line is the tag, ' \t ', the message and CRLF; log2 holds just this one line.
            PLog.e("T", "second");
            assertEquals("T \t second\r\n", read(log2));
            // The full first file is left as it was.
            assertEquals(size + 1, log1.length());

            // the second file is newer and full too: the first is deleted and takes the next line
            setLength(log2, size + 1);
            // log1's time is moved a minute back, so log2 is clearly the newer file.
            log1.setLastModified(System.currentTimeMillis() - 60_000);
            PLog.e("T", "third");
            assertEquals("T \t third\r\n", read(log1));
            assertEquals(size + 1, log2.length());
        } finally {
            PLog.useFileLog = false;
        }
    }

    @Test
    public void fileLogOnAFolderThatCannotBeWrittenLosesTheLineQuietly() throws Exception {
        // A plain file named MCore_Log takes the folder's place, so no log file can be created
        // inside it.
        Files.write(new File(context.getFilesDir(), "MCore_Log").toPath(), new byte[0]);
        PFileLog.initialize(context);
        PLog.useFileLog = true;
        try {
            // The test passes as long as this call does not throw; the line is simply not written.
            PLog.e("T", "lost");
        } finally {
            PLog.useFileLog = false;
        }
    }

    @Test
    public void alertDialogKeepsItsListenersAcrossARotation() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // calls[0] counts positive clicks and calls[1] counts dismissals.
        int[] calls = new int[2];
        new AlertDialogFragment.Builder(screen.get()).setMessage("m")
                .setPositiveButton("OK", (dialog, which) -> calls[0]++)
                .setOnDismissListener(dialog -> calls[1]++)
                .show(screen.get().getFragmentManager(), "alert");
        // idle runs the posted fragment transaction, so the dialog is actually shown.
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating the activity rebuilds the fragment and its dialog, and the dismiss listener
        // must not fire for that.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[1]);

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void indicatorInflatedFromALayoutGoesOnlyToItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty attribute set builds the Indicator as if from a layout file; after show() it
        // holds a ProgressBar as its first child.
        Indicator indicator = new Indicator(activity, Robolectric.buildAttributeSet().build());
        new FrameLayout(activity).addView(indicator);
        indicator.show();
        assertTrue(indicator.getChildAt(0) instanceof ProgressBar);
    }

    @Test
    public void loadingDialogShowsAProgressBarOverTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingProgressDialog shown = LoadingProgressDialog.show(activity, "", "");
        Dialog latest = ShadowDialog.getLatestDialog();
        // show returns the same Dialog that Robolectric saw shown last.
        assertEquals(shown, latest);
        assertTrue(latest.isShowing());
        ViewGroup content = latest.findViewById(android.R.id.content);
        // The ProgressBar sits two levels down: content's first child, then that child's first
        // child.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        shown.dismiss();
    }

    @Test
    public void oauthBindingInflatesItsLayoutAndNamesAMissingView() {
        // inflate finds all six views of the layout.
        OAuthWebViewBinding binding = OAuthWebViewBinding.inflate(LayoutInflater.from(context));
        assertNotNull(binding.banner);
        assertNotNull(binding.progressBar);
        assertNotNull(binding.webView);
        assertNotNull(binding.webviewEndKey);
        assertNotNull(binding.webviewNaviBar);
        assertNotNull(binding.wholeView);

        try {
            // An empty RelativeLayout lacks the views, so bind throws a NullPointerException
            // naming the first missing id, the banner's.
            OAuthWebViewBinding.bind(new RelativeLayout(context));
            fail("binding a layout without the views must fail");
        } catch (NullPointerException expected) {
            assertEquals("Missing required view with ID: jalritia.gtms.mobile:id/app_download_banner", expected.getMessage());
        }
    }

    @Test
    public void mapActivityTakesAClassIdAndKeepsItsParameters() {
        // With an empty Parameters under PARAMS, the parameters are non-null, an absent key gives
        // '', and the screen becomes the top of ActivityHistoryManager.
        ActivityController<MapScreen> plain = Robolectric.buildActivity(MapScreen.class,
                new Intent(context, MapScreen.class).putExtra("PARAMS", new Parameters())).setup();
        MapScreen first = plain.get();
        assertNotNull(first.getParameters());
        assertEquals("", first.getParamsHashMap("ORDER_ID"));
        assertEquals(first, ActivityHistoryManager.getInstance().getTopActivity());

        Parameters params = new Parameters();
        // PARAMETERS holds a query string that the screen splits into its parameter map; the
        // Hangul in CAR passes through unchanged.
        params.putParam("PARAMETERS", "ORDER_ID=77&CAR=12가3456");
        ActivityController<MapScreen> withParams = Robolectric.buildActivity(MapScreen.class,
                new Intent(context, MapScreen.class).putExtra("PARAMS", params)).setup();
        MapScreen second = withParams.get();
        // Each new screen takes a larger class id.
        assertTrue(second.getClassId() > first.getClassId());
        assertEquals("77", second.getParamsHashMap("ORDER_ID"));
        assertEquals("12가3456", second.getParamsHashMap("CAR"));

        // The screens are destroyed in reverse order of creation, after which first is no longer
        // in the history (its index is below 0).
        withParams.destroy();
        plain.destroy();
        assertFalse(ActivityHistoryManager.getInstance().getCurrentAcitvityIndex(first) >= 0);
    }

    @Test
    public void mapActivityOpensWithoutParameters() {
        // With no intent extras at all, the screen still starts and an absent key still gives ''.
        MapScreen screen = Robolectric.buildActivity(MapScreen.class).setup().get();
        assertEquals("", screen.getParamsHashMap("ORDER_ID"));
    }

    /**
     * Minimal concrete map screen: route display is off, back finishes, and the data callbacks do
     * nothing.
     */
    public static class MapScreen extends AbstractMapActivity {
        @Override
        protected boolean isRouteDisplayed() {
            return false;
        }

        @Override
        public void onBackPressed() {
            finish();
        }

        @Override
        public void requestData(String trCode, String callbackName, DataHandler dhandler, NetReqOptions options) {
        }

        @Override
        public void responseData(int dataType, String trCode, String callbackName, String data, NetReqOptions options) {
        }

        @Override
        public void handlingError(String agent, String trCode, String errorCode, String errorMsg, NetReqOptions options) {
        }
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Sets the file's size directly so the logger finds it over the limit.
     */
    private static void setLength(File file, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
    }
}
