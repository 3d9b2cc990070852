/*
 * Plays one audio URL, read from the PARAMS extra, in a small player screen. onCreate resolves
 * view ids by name, wires the play/pause button, seek bar and close button, then prepares a
 * MediaPlayer asynchronously. Only onPrepared sets mPrepared, sizes the seek bar to the duration,
 * enables the button and starts playback. The mTicker runnable on a main-thread handler refreshes
 * the position while audio plays. A missing URL, a setDataSource failure or a player error shows a
 * toast and finishes, and onDestroy removes the ticker and releases the player.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

/**
 * 음성(오디오) 재생 화면 (Controller 화면 id 61464, WNInterfaceMedia.wn2PlayAudio).
 * 파라미터 (Intent extra "PARAMS") : url (file://, http(s):// ...).
 * 열리면 바로 재생한다. 재생/일시정지 버튼, 위치 이동 SeekBar, 재생 시간, 닫기.
 */
public class AudioPlayerActivity extends Activity {
	private static final String TAG = "AudioPlayerActivity";

	/**
	 * Ids are looked up by name in initID rather than through R constants; getIdentifier returns 0
	 * when a name is absent from the package.
	 */
	private int ID_NAME = 0;
	private int ID_TIME = 0;
	private int ID_SEEK = 0;
	private int ID_PLAY = 0;
	private int ID_CLOSE = 0;

	private MediaPlayer mPlayer = null;
	/**
	 * Set only in onPrepared. updateProgress and the seek listener check it so that getDuration,
	 * getCurrentPosition and seekTo never run before preparation finishes.
	 */
	private boolean mPrepared = false;
	private TextView mTime = null;
	private SeekBar mSeek = null;
	private Button mPlay = null;
	/**
	 * Bound to the main looper so mTicker runs on the UI thread and may update the views.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** 재생 중 0.5 초마다 위치 표시 */
	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (mPlayer != null && mPlayer.isPlaying()) {
				// Reposting only while playing ends the loop on pause or completion; the play
				// button posts the ticker again when playback resumes.
				mHandler.postDelayed(this, 500);
			}
		}
	};

	private void initID(Context context) {
		Resources rs = context.getResources();
		String pkg = context.getPackageName();
		ID_NAME = rs.getIdentifier("name", "id", pkg);
		ID_TIME = rs.getIdentifier("time", "id", pkg);
		ID_SEEK = rs.getIdentifier("seek", "id", pkg);
		ID_PLAY = rs.getIdentifier("play", "id", pkg);
		ID_CLOSE = rs.getIdentifier("close", "id", pkg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initID(this);
		setContentView(getResources().getIdentifier("addon_media_audioplayer", "layout", getPackageName()));

		Parameters params = (Parameters) getIntent().getSerializableExtra("PARAMS");
		String url = (params == null) ? null : (String) params.getParam("url");
		PLog.i(TAG, "url[" + url + "]");

		mTime = (TextView) findViewById(ID_TIME);
		mSeek = (SeekBar) findViewById(ID_SEEK);
		mPlay = (Button) findViewById(ID_PLAY);
		// Stays disabled until onPrepared, because the click handler calls mPlayer without a null
		// check.
		mPlay.setEnabled(false);
		mPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
					mHandler.post(mTicker);
				}
				updateProgress();
			}
		});
		findViewById(ID_CLOSE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser skips the setProgress calls made by updateProgress itself. Progress is
				// in milliseconds, because onPrepared sets the max to the duration.
				if (fromUser && mPrepared) {
					mPlayer.seekTo(progress);
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The listeners are already attached here, but with no URL mPlayer stays null and the
		// screen closes.
		if (url == null || url.length() == 0) {
			showErrorAndFinish();
			return;
		}
		Uri uri = Uri.parse(url);
		((TextView) findViewById(ID_NAME)).setText(uri.getLastPathSegment());

		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				mSeek.setMax(mp.getDuration());
				mPlay.setEnabled(true);
				mp.start();
				mHandler.post(mTicker);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				updateProgress();
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				PLog.e(TAG, "play error [" + what + ", " + extra + "]");
				showErrorAndFinish();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			mPlayer.setDataSource(this, uri);
			// Preparation runs asynchronously so streamed sources do not block the UI thread;
			// playback starts from onPrepared.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			PLog.e(TAG, "cannot play [" + url + "] : " + e.toString());
			showErrorAndFinish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback pauses when the screen leaves the foreground, and the user resumes it with the
		// play button.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			updateProgress();
		}
	}

	@Override
	protected void onDestroy() {
		// The ticker is removed before the player is released, so no queued tick reaches a
		// released player.
		mHandler.removeCallbacks(mTicker);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	private void updateProgress() {
		if (mPlayer == null || !mPrepared) {
			return;
		}
		int position = mPlayer.getCurrentPosition();
		mSeek.setProgress(position);
		mTime.setText(format(position) + " / " + format(mPlayer.getDuration()));
		mPlay.setText(CommonLibUtil.getResourceString(this, mPlayer.isPlaying() ? "mp_addon_media_pause" : "mp_addon_media_play"));
	}

	/**
	 * Truncates to whole seconds, then splits them into minutes and seconds. For example, 125900
	 * ms gives 125 s and prints 02:05; minutes are not capped, so 6000000 ms prints 100:00.
	 */
	private static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private void showErrorAndFinish() {
		Toast.makeText(this, CommonLibUtil.getResourceString(this, "mp_addon_media_play_error"), Toast.LENGTH_SHORT).show();
		finish();
	}
}
