/*
 * Lets the user pick photos or videos from a grid and returns their full paths. onCreate reads the
 * selection settings from the top activity's parameters and removes them. It then fills mFiles,
 * newest first, from a MediaStore query or from a folder listing. Taps go to onPicked, which
 * finishes at once in single mode or otherwise toggles the path in mSelected; that list's order
 * sets the number drawn on each cell and the order of the returned array. Thumbnails are decoded
 * on one background thread, then cached and shown from the UI thread.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * 미디어 목록 선택 화면 (Controller 화면 id 61446).
 * 호출 화면(WNInterfaceMedia 의 callerObject)의 파라미터를 읽는다 :
 * mediaType (single_image, single_video, multi_image, multi_video), maxCount (0 = 제한 없음), columns,
 * zoomMode (Y : 길게 눌러 크게 보기), detailMode (Y : 이름과 크기 표시),
 * path (없으면 단말의 갤러리 전체, 있으면 그 폴더 : 스킴 경로는 실제 경로, 그 외는 미디어 폴더 아래).
 * 결과 : RESULT_OK + extra "PhotoList_PATHS"(고른 순서의 전체 경로 배열), 취소는 RESULT_CANCELED.
 */
public class MediaListActivity extends Activity {
	private static final String TAG = "MediaListActivity";

	/**
	 * Lower-case extensions matched against the text after the last dot of each file name. They
	 * apply only to folder listings, because the MediaStore query already limits results by media
	 * collection.
	 */
	private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
	private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp", "3g2", "m4v", "mkv", "webm", "mov", "avi", "ts");

	private int LAYOUT_LIST = 0;
	private int LAYOUT_ITEM = 0;
	private int ID_GRID = 0;
	private int ID_EMPTY = 0;
	private int ID_OK = 0;
	private int ID_CANCEL = 0;
	private int ID_THUMB = 0;
	private int ID_CHECK = 0;
	private int ID_DETAIL = 0;

	/**
	 * Derived from the mediaType prefix and suffix. For example, "single_video" gives mMulti false
	 * and mVideo true, while an unrecognised "photo" gives a single image picker.
	 */
	private boolean mMulti = true;
	private boolean mVideo = false;
	/**
	 * 0 means no limit on the number of picks.
	 */
	private int mMaxCount = 0;
	private boolean mZoom = false;
	private boolean mDetail = false;

	/** 목록의 파일 전체 경로 */
	private final ArrayList<String> mFiles = new ArrayList<String>();
	/** 고른 파일 (고른 순서) */
	private final ArrayList<String> mSelected = new ArrayList<String>();
	/** 미리보기 (메모리의 1/8 까지) 와 읽는 중인 파일 */
	private final LruCache<String, Bitmap> mThumbs = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Measuring entries in bytes makes the cap one eighth of the heap limit in bytes. For
			// example, a 256 MB heap allows about 32 MB of thumbnails before the least recently
			// used ones are evicted.
			return value.getByteCount();
		}
	};
	/**
	 * Paths whose decode is queued or running. The set is touched only on the UI thread, from
	 * getView and from the runOnUiThread callback, so it needs no locking.
	 */
	private final HashSet<String> mLoading = new HashSet<String>();
	/**
	 * A single worker decodes thumbnails one at a time; onDestroy shuts it down and interrupts
	 * pending work.
	 */
	private ExecutorService mLoader = null;
	private GridView mGrid = null;
	private Button mOk = null;

	private void initID(Context context) {
		Resources rs = context.getResources();
		String pkg = context.getPackageName();
		LAYOUT_LIST = rs.getIdentifier("addon_media_list", "layout", pkg);
		LAYOUT_ITEM = rs.getIdentifier("addon_media_list_item", "layout", pkg);
		ID_GRID = rs.getIdentifier("grid", "id", pkg);
		ID_EMPTY = rs.getIdentifier("empty", "id", pkg);
		ID_OK = rs.getIdentifier("ok", "id", pkg);
		ID_CANCEL = rs.getIdentifier("cancel", "id", pkg);
		ID_THUMB = rs.getIdentifier("thumb", "id", pkg);
		ID_CHECK = rs.getIdentifier("check", "id", pkg);
		ID_DETAIL = rs.getIdentifier("detail", "id", pkg);
	}

	/** 선택 조건은 호출 화면의 파라미터에 있다 (없으면 빈 파라미터) */
	static Parameters callerParameters() {
		Parameters params = null;
		// Settings come from the activity that ActivityHistoryManager reports as top. When that
		// activity is not an AbstractActivity or has no parameters, an empty Parameters is
		// returned, so callers can call getParam without a null check.
		Activity caller = ActivityHistoryManager.getInstance().getTopActivity();
		if (caller instanceof AbstractActivity) {
			params = ((AbstractActivity) caller).getParameters();
		}
		return params == null ? new Parameters() : params;
	}

	/** 조건은 이번 호출의 것이다: 목록/선택 화면이 열리면 지워서 다음 호출이 앞 호출의 값을 읽지 않게 한다 */
	static void clearSettings(Parameters params) {
		// Only these six keys are removed; any other caller parameters stay in place.
		for (String key : new String[] { "mediaType", "maxCount", "columns", "zoomMode", "detailMode", "path" }) {
			params.remove(key);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initID(this);
		mLoader = Executors.newSingleThreadExecutor();

		Parameters params = callerParameters();
		String mediaType = getString(params, "mediaType", "multi_image");
		mMulti = mediaType.startsWith("multi");
		mVideo = mediaType.endsWith("video");
		mMaxCount = getInt(params, "maxCount", 0);
		// Values of 0 or below become a single column.
		int columns = Math.max(1, getInt(params, "columns", 3));
		mZoom = isYes(getString(params, "zoomMode", "N"));
		mDetail = isYes(getString(params, "detailMode", "N"));
		String path = getString(params, "path", "");
		PLog.i(TAG, "mediaType[" + mediaType + "], maxCount[" + mMaxCount + "], columns[" + columns + "], zoom[" + mZoom
				+ "], detail[" + mDetail + "], path[" + path + "]");
		// Cleared only after every value has been read into fields.
		clearSettings(params);

		// Files are listed synchronously before the adapter is attached, so the grid's count is
		// complete when it first draws.
		loadFiles(path);

		setContentView(LAYOUT_LIST);
		mGrid = (GridView) findViewById(ID_GRID);
		mGrid.setNumColumns(columns);
		mGrid.setEmptyView(findViewById(ID_EMPTY));
		mGrid.setAdapter(new MediaAdapter());
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPicked(mFiles.get(position));
			}
		});
		if (mZoom) {
			mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showLarge(mFiles.get(position));
					return true;
				}
			});
		}

		mOk = (Button) findViewById(ID_OK);
		// In single mode a tap finishes the screen directly, so the OK button is hidden.
		mOk.setVisibility(mMulti ? View.VISIBLE : View.GONE);
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(mSelected);
			}
		});
		findViewById(ID_CANCEL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(null);
			}
		});
		// Sets the initial label and disables OK while nothing is selected.
		updateOk();
	}

	@Override
	protected void onDestroy() {
		if (mLoader != null) {
			mLoader.shutdownNow();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like cancel and returns RESULT_CANCELED.
		finishWith(null);
	}

	/**
	 * 폴더가 없으면 MediaStore(갤러리) 전체, 있으면 그 폴더의 사진/동영상 파일. 최근 것이 먼저.
	 */
	private void loadFiles(String path) {
		if (TextUtils.isEmpty(path)) {
			Uri uri = mVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null,
						MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
				// Rows whose DATA path is null or no longer a regular file are skipped.
				while (cursor != null && cursor.moveToNext()) {
					String data = cursor.getString(0);
					if (data != null && new File(data).isFile()) {
						mFiles.add(data);
					}
				}
			} catch (Exception e) {
				PLog.e(TAG, "query [" + uri + "] : " + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return;
		}

		String dir;
		// Scheme paths are resolved with IOUtils.getRealPath. Other paths are appended to the host
		// photo or video folder after their first slash is removed; for example, "/trip" becomes
		// the base folder plus "trip".
		if (path.contains("://")) {
			dir = IOUtils.getRealPath(this, path);
		} else {
			CommonLibHandler handler = CommonLibHandler.getInstance();
			dir = (mVideo ? handler.g_strVideoForNative : handler.g_strPhotoForNative) + path.replaceFirst("/", "");
		}
		File[] list = new File(dir).listFiles();
		// listFiles returns null for a missing or unreadable folder; mFiles then stays empty and
		// the grid shows its empty view.
		if (list == null) {
			PLog.w(TAG, "no folder [" + dir + "]");
			return;
		}
		List<String> exts = mVideo ? VIDEO_EXTS : IMAGE_EXTS;
		ArrayList<File> files = new ArrayList<File>();
		for (File file : list) {
			String name = file.getName();
			// For a name with no dot, lastIndexOf gives -1, so the whole name is compared as the
			// extension.
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			if (file.isFile() && exts.contains(ext)) {
				files.add(file);
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Arguments are swapped so larger modification times sort first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			mFiles.add(file.getAbsolutePath());
		}
	}

	private void onPicked(String path) {
		if (!mMulti) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			finishWith(one);
			return;
		}
		// A second tap removes the path. Removing is always allowed, while adding at the limit
		// only shows the max-count toast.
		if (mSelected.contains(path)) {
			mSelected.remove(path);
		} else if (mMaxCount > 0 && mSelected.size() >= mMaxCount) {
			Toast.makeText(this, String.format(CommonLibUtil.getResourceString(this, "mp_addon_media_list_max"), mMaxCount),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			mSelected.add(path);
		}
		updateOk();
		((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
	}

	private void updateOk() {
		// For example, 2 picks with maxCount 5 read "2/5", and with no limit they read "2".
		String count = (mMaxCount > 0) ? mSelected.size() + "/" + mMaxCount : String.valueOf(mSelected.size());
		mOk.setText(String.format(CommonLibUtil.getResourceString(this, "mp_addon_media_list_ok"), count));
		mOk.setEnabled(mSelected.size() > 0);
	}

	/** 크게 보기 : 단말의 보기 화면 */
	private void showLarge(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileUtil.getUri(this, path), mVideo ? "video/*" : "image/*");
		// The read grant lets the external viewer open the file through the URI from
		// FileUtil.getUri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			PLog.e(TAG, "no viewer app : " + e.toString());
		}
	}

	private void finishWith(ArrayList<String> paths) {
		// An empty selection is reported as a cancel rather than an empty array.
		if (paths == null || paths.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putExtra("PhotoList_PATHS", paths.toArray(new String[paths.size()]));
			setResult(RESULT_OK, result);
		}
		finish();
	}

	private void loadThumb(final String path, final int size) {
		mLoader.execute(new Runnable() {
			@Override
			public void run() {
				// Video thumbnails use the fixed MINI_KIND size and ignore the requested size;
				// images are subsampled toward it.
				final Bitmap thumb = mVideo ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
						: decodeSampled(path, size);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread. The path leaves mLoading even when decoding
						// failed, so a later getView queues it again.
						mLoading.remove(path);
						if (thumb != null && !isFinishing()) {
							mThumbs.put(path, thumb);
							((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	private static Bitmap decodeSampled(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass reads the image dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the power-of-two sample while both halved sides stay at least size. For a
		// 4000x3000 image and size 360, the sample goes 1, 2, 4, 8 and stops because 4000/16 is
		// 250, so the image decodes at 500x375.
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private class MediaAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so every field below is reset for each position.
			View view = (convertView != null) ? convertView : getLayoutInflater().inflate(LAYOUT_ITEM, parent, false);
			String path = mFiles.get(position);

			ImageView thumbView = (ImageView) view.findViewById(ID_THUMB);
			// The column width makes the cell square once the grid is laid out; before that, the
			// layout's own height is used.
			int size = mGrid.getColumnWidth() > 0 ? mGrid.getColumnWidth() : thumbView.getLayoutParams().height;
			thumbView.getLayoutParams().height = size;
			Bitmap thumb = mThumbs.get(path);
			thumbView.setImageBitmap(thumb);
			// HashSet.add returns false for a path already queued, so each missing thumbnail is
			// requested once at a time.
			if (thumb == null && mLoading.add(path)) {
				loadThumb(path, size);
			}

			TextView check = (TextView) view.findViewById(ID_CHECK);
			// The check number is the position in pick order, plus one; for example, the second
			// pick shows "2".
			int order = mSelected.indexOf(path);
			check.setVisibility(order >= 0 ? View.VISIBLE : View.GONE);
			check.setText(String.valueOf(order + 1));

			TextView detail = (TextView) view.findViewById(ID_DETAIL);
			detail.setVisibility(mDetail ? View.VISIBLE : View.GONE);
			if (mDetail) {
				File file = new File(path);
				detail.setText(file.getName() + "\n" + Formatter.formatShortFileSize(MediaListActivity.this, file.length()));
			}
			return view;
		}
	}

	private static String getString(Parameters params, String key, String def) {
		Object value = params.getParam(key);
		// Null or whitespace-only values fall back to def, and any other value is trimmed.
		return (value == null || String.valueOf(value).trim().length() == 0) ? def : String.valueOf(value).trim();
	}

	private static int getInt(Parameters params, String key, int def) {
		try {
			// Non-numeric input such as "abc" returns def instead of throwing.
			return Integer.parseInt(getString(params, key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean isYes(String value) {
		// Accepts Y, YES or TRUE in any case; anything else is false.
		return "Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value);
	}
}
