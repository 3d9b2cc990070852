/*
 * Displays a PDF one page at a time, scaled to the screen width, with previous and next buttons.
 * onCreate resolves the path, copying an asset into the cache when needed, then opens a read-only
 * descriptor and a PdfRenderer. Both stay open in fields for the activity's whole life. showPage
 * is the only place that changes pageIndex, and it also updates the page counter and button
 * states. closeRenderer releases the renderer and then the descriptor, both on open failure and in
 * onDestroy.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

/**
 * PDF 보기 (WNInterfaceViewer.wn2PluginViewerDocOpen). android.graphics.pdf.PdfRenderer 로 한 페이지씩 그린다.
 * extra : EXTRA_PDFFILENAME (파일 경로 또는 file:///android_asset/...), orientation (PORT|LAND), animation
 */
public class MuPDFActivity extends Activity {
	private static final String TAG = "MuPDFActivity";

	/**
	 * Intent extra key holding the file path or asset URL.
	 */
	public static final String EXTRA_PDFFILENAME = "pdffilename";

	private String animation;

	private ParcelFileDescriptor fileDescriptor;
	private PdfRenderer renderer;
	/**
	 * Zero-based page shown; it is saved in onSaveInstanceState and restored in onCreate.
	 */
	private int pageIndex = 0;

	private ImageView pageImage;
	private TextView pageNumber;
	private Button prevButton;
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = getIntent().getStringExtra(EXTRA_PDFFILENAME);
		String orientation = getIntent().getStringExtra("orientation");
		animation = getIntent().getStringExtra("animation");
		PLog.i(TAG, "path[" + path + "], orientation[" + orientation + "], animation[" + animation + "]");

		CommonLibUtil.setOrientation(this, orientation);
		if (!TextUtils.isEmpty(animation)) {
			CommonLibUtil.setDefaultTabAnimation(0, 0, animation, this);
		}

		setContentView(Utils.getDynamicID(this, "layout", "plugin_viewer_pdf"));
		pageImage = (ImageView) findViewById(Utils.getDynamicID(this, "id", "pdf_page_image"));
		pageNumber = (TextView) findViewById(Utils.getDynamicID(this, "id", "pdf_page_number"));
		prevButton = (Button) findViewById(Utils.getDynamicID(this, "id", "pdf_prev"));
		nextButton = (Button) findViewById(Utils.getDynamicID(this, "id", "pdf_next"));

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex + 1);
			}
		});

		if (savedInstanceState != null) {
			// The restored index is applied only after the renderer opens; showPage ignores it if
			// it is out of range.
			pageIndex = savedInstanceState.getInt("pageIndex", 0);
		}

		try {
			fileDescriptor = ParcelFileDescriptor.open(getPdfFile(path), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fileDescriptor);
		} catch (Exception e) {
			PLog.e(TAG, "open failed : " + e.toString());
			// Releases whatever did open, e.g. a descriptor whose PdfRenderer constructor then
			// threw.
			closeRenderer();
			Toast.makeText(this, getString(Utils.getDynamicID(this, "string", "mp_viewer_pdf_open_error")), Toast.LENGTH_SHORT).show();
			finish();
			// Returning here keeps showPage from touching a null renderer.
			return;
		}

		showPage(pageIndex);
	}

	/**
	 * 열 파일. Asset 은 PdfRenderer 가 읽을 수 있도록 캐시에 복사한다.
	 */
	private File getPdfFile(String path) throws IOException {
		if (path == null) {
			throw new IOException("no path");
		}
		if (path.startsWith("file://") && !path.startsWith("file:///android_asset")) {
			path = path.substring("file://".length());
		}
		File file = new File(path);
		// A real file on disk is opened in place without copying.
		if (file.exists()) {
			return file;
		}

		InputStream is = IOUtils.getStreamFromAsset(this, path);
		if (is == null) {
			throw new IOException("not found " + path);
		}
		// The cache name uses only the file name, so assets with the same name in different
		// folders share one cache file, which is rewritten on each open.
		File cache = new File(getCacheDir(), "viewer_" + new File(path).getName());
		FileOutputStream os = new FileOutputStream(cache);
		// The finally block closes both streams even if the copy fails partway.
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		} finally {
			os.close();
			is.close();
		}
		return cache;
	}

	private void showPage(int index) {
		int count = renderer.getPageCount();
		// Out-of-range requests return without changing anything, which covers prev on the first
		// page and next on the last.
		if (index < 0 || index >= count) {
			return;
		}
		pageIndex = index;

		PdfRenderer.Page page = renderer.openPage(index);
		// 화면 폭에 맞춘다
		int width = getResources().getDisplayMetrics().widthPixels;
		// Height keeps the page aspect ratio at screen width, e.g. a 612x792 page on a 1080 px
		// screen gives 792*1080/612 = 1397. The long cast avoids int overflow, and both Math.max
		// calls prevent division by zero and a zero-height bitmap.
		int height = Math.max(1, (int) ((long) page.getHeight() * width / Math.max(1, page.getWidth())));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// render only paints the page content, so the bitmap is filled white first to avoid
		// transparent areas.
		bitmap.eraseColor(Color.WHITE);
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// PdfRenderer allows one open page at a time, so the page must be closed before the next
		// showPage.
		page.close();

		pageImage.setImageBitmap(bitmap);
		pageNumber.setText((index + 1) + " / " + count);
		prevButton.setEnabled(index > 0);
		// Buttons are disabled at either end, e.g. with 3 pages, index 2 disables next.
		nextButton.setEnabled(index < count - 1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pageIndex", pageIndex);
	}

	@Override
	public void finish() {
		super.finish();
		if (!TextUtils.isEmpty(animation)) {
			CommonLibUtil.setDefaultTabAnimation(0, 0, animation, this);
		}
	}

	@Override
	protected void onDestroy() {
		closeRenderer();
		super.onDestroy();
	}

	private void closeRenderer() {
		if (renderer != null) {
			// Fields are nulled after closing, so a second call, such as onDestroy after a failed
			// open, does nothing.
			renderer.close();
			renderer = null;
		}
		if (fileDescriptor != null) {
			try {
				fileDescriptor.close();
			} catch (IOException e) {
				PLog.e(TAG, "close : " + e.toString());
			}
			fileDescriptor = null;
		}
	}
}
