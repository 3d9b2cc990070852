/*
 * Robolectric test of the PDF screen opened by wn2PluginViewerDocOpen, run with two custom shadows
 * for PdfRenderer and PdfRenderer.Page. DevicePdfRenderer reads the file and counts its page
 * objects; DevicePdfPage reports a fixed 200x300 size and draws nothing. The test writes a
 * two-page PDF, opens it through the "WNInterface" bridge, builds the MuPDFActivity that the
 * plug-in starts, and checks the page label before and after pressing next.
 */
package m.client.library.plugin.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfViewerTest.DevicePdfRenderer.class, PdfViewerTest.DevicePdfPage.class})
public class PdfViewerTest {

    /** The device's PDF renderer, which the host lacks: it counts the document's pages. */
    @Implements(PdfRenderer.class)
    public static class DevicePdfRenderer {
        /**
         * The real renderer is kept so that openPage can pass it to the Page constructor.
         */
        @RealObject PdfRenderer real;
        int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor file) throws IOException {
            // ISO-8859-1 maps every byte to exactly one char, so any PDF bytes decode without
            // error.
            String text = new String(new FileInputStream(file.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            // Counts the occurrences of "/Type /Page " and relies on the trailing space to leave
            // out "/Type /Pages". The limit -1 keeps trailing pieces: two page objects split the
            // text into 3 pieces, which gives 2.
            pages = text.split("/Type /Page ", -1).length - 1;
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a Page through its constructor, which DevicePdfPage shadows with an empty
            // body.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class DevicePdfPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 200;
        }

        @Implementation
        protected int getHeight() {
            return 300;
        }

        @Implementation
        protected void render(android.graphics.Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix m, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    public void aPdfOpensOnItsFirstPageAndPagesOn() throws Exception {
        // FileProvider keeps the roots of the first data folders it saw; every Robolectric test has new ones
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        CommonLibHandler handler = CommonLibHandler.getInstance();
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params)).setup().get();
        File pdf = new File(screen.getFilesDir(), "order.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // One /Pages object and two /Page objects, so the shadow counts 2 pages.
            out.write(("%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 >> endobj\n2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        AbstractInterface bridge = (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
        bridge.wnCommonInterface("wn2PluginViewerDocOpen", "[{\"path\":\"" + pdf.getAbsolutePath() + "\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}]");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), started.getComponent().getClassName());

        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, started).setup().get();
        TextView page = viewer.findViewById(id(viewer, "pdf_page_number"));
        // The label shows the current page and the total, starting at page 1.
        assertEquals("1 / 2", page.getText().toString());
        viewer.findViewById(id(viewer, "pdf_next")).performClick();
        assertEquals("2 / 2", page.getText().toString());
    }

    private static int id(Activity activity, String name) {
        // Resolves a view id by its resource name in the activity's package.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
