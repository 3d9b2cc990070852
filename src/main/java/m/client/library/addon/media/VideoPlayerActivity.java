package m.client.library.addon.media;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

/**
 * 동영상 재생 화면 (Controller 화면 id 61451, WNInterfaceMedia.wn2ShowVideo).
 * 파라미터 (Intent extra "PARAMS") : url (file://, http(s):// ...), mode (ORIGIN|ORIGINAL 원본 크기, FULL|FULL_SCREEN 화면 채움, 그 외 비율 유지).
 */
public class VideoPlayerActivity extends Activity {
	private static final String TAG = "VideoPlayerActivity";

	private CustomVideoView mVideoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Parameters params = (Parameters) getIntent().getSerializableExtra("PARAMS");
		String url = (params == null) ? null : (String) params.getParam("url");
		String mode = (params == null) ? null : (String) params.getParam("mode");
		PLog.i(TAG, "url[" + url + "], mode[" + mode + "]");

		Resources rs = getResources();
		setContentView(rs.getIdentifier("addon_media_videoplayer", "layout", getPackageName()));
		mVideoView = (CustomVideoView) findViewById(rs.getIdentifier("video", "id", getPackageName()));
		mVideoView.setDisplayMode(toDisplayMode(mode));

		if (url == null || url.length() == 0) {
			showErrorAndFinish();
			return;
		}

		MediaController controller = new MediaController(this);
		controller.setAnchorView(mVideoView);
		mVideoView.setMediaController(controller);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.changeVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
				mVideoView.start();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				PLog.e(TAG, "play error [" + what + ", " + extra + "]");
				showErrorAndFinish();
				return true;
			}
		});
		mVideoView.setVideoURI(Uri.parse(url));
	}

	@Override
	protected void onDestroy() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		super.onDestroy();
	}

	private void showErrorAndFinish() {
		Toast.makeText(this, CommonLibUtil.getResourceString(this, "mp_addon_media_play_error"), Toast.LENGTH_SHORT).show();
		finish();
	}

	/** 호출 쪽 이름(ORIGIN)과 CustomVideoView 의 이름(ORIGINAL)을 함께 받는다 */
	private static CustomVideoView.DisplayMode toDisplayMode(String mode) {
		if (mode != null && mode.toUpperCase().startsWith("ORIGIN")) {
			return CustomVideoView.DisplayMode.ORIGINAL;
		} else if (mode != null && mode.toUpperCase().startsWith("FULL")) {
			return CustomVideoView.DisplayMode.FULL_SCREEN;
		}
		return CustomVideoView.DisplayMode.KEEP_ASPECT_RATIO;
	}
}
