/*
 * Covers two library managers. The first is the content provider under the authority
 * jalritia.gtms.mobile.localfile: a file is written, opened through a content URI built from its
 * absolute path, and writing through the descriptor must fail while an absent file gives null. The
 * second is SyncResourceCopyManager, which copies the res tree from the app's assets into external
 * files storage; a Recorder captures every callback so the copied bytes, the progress numbers and
 * both failure reasons can be checked.
 */
package m.client.android.library.core.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.utils.CommonLibUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LeftoverManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localFileProviderOpensAFileReadOnly() throws Exception {
        // the provider is the one the app's manifest declares
        File file = new File(context.getFilesDir(), "doc/manual.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "운행 안내".getBytes(StandardCharsets.UTF_8));
        // The authority is followed directly by the absolute path, which starts with a slash, so
        // the URI path is the file's path.
        Uri uri = Uri.parse("content://jalritia.gtms.mobile.localfile" + file.getAbsolutePath());

        // Asked for rw, but the provider hands back a read-only descriptor, as the write below
        // proves.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
        // AutoCloseInputStream closes pfd when the try block ends, after the write attempt that
        // reuses its descriptor.
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            assertEquals("운행 안내", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            try {
                // Writing to a descriptor opened read-only throws IOException; reaching fail means
                // the descriptor was writable.
                new FileOutputStream(pfd.getFileDescriptor()).write('x');
                fail("the provider must open files read-only");
            } catch (IOException expected) {
            }
        }
        // A missing file yields null rather than an exception.
        assertNull(context.getContentResolver().openFileDescriptor(
                Uri.parse("content://jalritia.gtms.mobile.localfile" + file.getParent() + "/absent.txt"), "r"));
    }

    @Test
    public void resourceCopyCopiesTheWebRootToExternalFilesAndReportsProgressTo100() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The data directory is given 100,000 blocks, with 50,000 free and 50,000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000);
        File assets = new File("src/main/assets");
        List<File> sources = new ArrayList<>();
        // The expected tree is read from src/main/assets/res on disk, and total, the sum of its
        // file sizes, is what the manager is told to copy.
        Files.walk(new File(assets, "res").toPath()).filter(Files::isRegularFile).forEach(p -> sources.add(p.toFile()));
        long total = 0;
        for (File source : sources) {
            total += source.length();
        }
        Recorder recorder = new Recorder();

        new SyncResourceCopyManager(context, total, recorder).startCopyResourceFile();

        assertEquals("success", recorder.result);
        // External files root for the app's package; each path relative to the assets folder must
        // hold identical bytes here.
        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/jalritia.gtms.mobile/files");
        for (File source : sources) {
            String relative = assets.toPath().relativize(source.toPath()).toString();
            assertArrayEquals(relative, Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(root, relative).toPath()));
        }
        // each step reports its share of the whole tree copied so far; the last says 100
        long copied = 0;
        // Every step but the last carries a file's byte count and the share so far. For example,
        // with a total of 200,000 and 50,000 copied, (float) 50,000 / 200,000 × 100 = 25.0, which
        // is cast to 25; the cast truncates, so 33.9 would report 33.
        for (int[] step : recorder.steps.subList(0, recorder.steps.size() - 1)) {
            copied += step[0];
            assertEquals((int) ((float) copied / total * 100), step[1]);
        }
        assertEquals(total, copied);
        // The final step reports 100 on its own, so its count is left out of the sum.
        assertEquals(100, recorder.steps.get(recorder.steps.size() - 1)[1]);
        // After a successful copy, the default document location is stored as EXT.
        assertEquals("EXT", CommonLibUtil.getVariableFromStorage("CF_DEFAULT_DOCUMENT_LOCATION", context));

        // without external storage, or with too little free memory, the copy fails with its reason
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Recorder unmounted = new Recorder();
        new SyncResourceCopyManager(context, total, unmounted).startCopyResourceFile();
        assertEquals("EXT_MEM_NOT_AVAIL", unmounted.result);
        Recorder tooBig = new Recorder();
        // Storage is still unmounted here, yet the reason is INSUFFICIENT_MEMORY: a size of 50,000
        // blocks, equal to all the free space registered above, is refused before the mount state
        // decides.
        new SyncResourceCopyManager(context, 50_000L * ShadowStatFs.BLOCK_SIZE, tooBig).startCopyResourceFile();
        assertEquals("INSUFFICIENT_MEMORY", tooBig.result);
    }

    /**
     * Keeps the last result and every progress step as {currentCount, percentage}.
     */
    private static class Recorder extends SyncResourceCopyManager.ResourceCopyCallBack {
        String result;
        final List<int[]> steps = new ArrayList<>();

        @Override
        public void onSuccess() {
            result = "success";
        }

        @Override
        public void onFail(String resultMessage, Exception ex) {
            result = resultMessage;
        }

        @Override
        public void onProgress(String fileName, int totalCount, int currentCount, int remaining, int percentage) {
            steps.add(new int[] {currentCount, percentage});
        }
    }
}
