package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

/**
 * 화면 이동 제어.
 * 화면 id 로 Activity 를 찾아 이동하고, 이전 화면으로 돌아갈 때 파라미터를 전달한다.
 */
public class Controller {
	private static final String CLASS_TAG = "Controller";

	private static Controller instance = null;

	/** 화면 id → Activity */
	private static final HashMap<Integer, Class<? extends Activity>> SCREEN_TABLE = new HashMap<Integer, Class<? extends Activity>>();

	static {
		// 웹 화면 (TARGET_URL)
		SCREEN_TABLE.put(61442, MainActivity.class);
		// 미디어 애드온 : 사진 촬영, 동영상 촬영, 녹음
		SCREEN_TABLE.put(61448, m.client.library.addon.media.TakePhotoActivity.class);
		SCREEN_TABLE.put(61449, m.client.library.addon.media.TakeMovieActivity.class);
		SCREEN_TABLE.put(61450, m.client.library.addon.media.AudioRecoderActivity.class);
		// 미디어 애드온 : 선택, 목록, 재생, 내부 브라우저
		SCREEN_TABLE.put(61444, m.client.library.addon.media.PhotoPickerActivity.class);
		SCREEN_TABLE.put(61445, m.client.library.addon.media.VideoPickerActivity.class);
		SCREEN_TABLE.put(61446, m.client.library.addon.media.MediaListActivity.class);
		SCREEN_TABLE.put(61451, m.client.library.addon.media.VideoPlayerActivity.class);
		SCREEN_TABLE.put(61452, m.client.library.addon.media.InternalBrowserActivity.class);
		SCREEN_TABLE.put(61454, m.client.library.addon.media.VoicePickerActivity.class);
		SCREEN_TABLE.put(61464, m.client.library.addon.media.AudioPlayerActivity.class);
		SCREEN_TABLE.put(61466, m.client.library.addon.media.AllMediaPickerActivity.class);
	}

	private Controller() {
	}

	public static synchronized Controller getInstance() {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	/**
	 * 화면 id 의 Activity 로 이동한다.
	 * 이동한 화면은 caller 위에 새 화면으로 열리고, 종료되면 결과(requestCode = screenId)가 caller 로 돌아온다.
	 *
	 * @param screenId   화면 id
	 * @param actionType 화면 이동 방식 (CommonLibUtil.getActionType, 현재는 새 화면만 있다)
	 * @param caller     호출 화면
	 * @param animation  화면 전환 애니메이션 ("SLIDE_LEFT", "SLIDE_RIGHT", "NONE", 그 외/null = 기본)
	 * @param params     화면에 전달할 파라미터 (Intent extra "PARAMS")
	 */
	public void actionMoveActivity(int screenId, int actionType, Activity caller, String animation, Parameters params) {
		Class<? extends Activity> target = SCREEN_TABLE.get(screenId);
		// 앱이 웹 화면을 확장한 화면을 설정(main_screen)에 두었으면 그 화면을 연다
		String mainScreen = CommonLibHandler.getInstance().g_strMainScreenClassName;
		if (screenId == 61442 && mainScreen != null) {
			target = (Class<? extends Activity>) ClassManager.getClass(caller, mainScreen);
		}

		PLog.i(CLASS_TAG, "actionMoveActivity screenId[" + screenId + "], actionType[" + actionType
				+ "], animation[" + animation + "], target[" + (target == null ? null : target.getName()) + "]");

		if (target == null) {
			PLog.e(CLASS_TAG, "actionMoveActivity : unknown screen id [" + screenId + "]");
			return;
		}

		// 새로 여는 화면이 돌려줄 파라미터만 받도록 이전 값은 지운다
		CommonLibHandler.getInstance().setBackParameter("");

		Intent intent = new Intent(caller, target);

		if (params == null && animation != null) {
			params = new Parameters();
		}
		if (params != null) {
			// 이동한 화면이 자신의 애니메이션 종류를 알 수 있도록 전달 (AbstractActivity.onCreate)
			if (animation != null) {
				params.putParam("ANI_TYPE", animation);
			}
			intent.putExtra("PARAMS", params);
		}

		caller.startActivityForResult(intent, screenId);

		if (animation != null) {
			CommonLibUtil.setDefaultTabAnimation(0, 0, animation, caller);
		}
	}

	/**
	 * 최상위 화면을 종료하고 이전 화면으로 돌아간다.
	 * back 파라미터는 이전 화면의 AbstractActivity.onActivityResult 에서 uiParameter 에 합쳐진다.
	 *
	 * @param back      이전 화면에 전달할 파라미터
	 * @param animation 화면 전환 애니메이션 (알 수 없는 이름은 기본)
	 */
	public void actionHistoryBack(Parameters back, final String animation) {
		CommonLibHandler.getInstance().setBackParameter(back == null ? "" : back.toString());

		final Activity top = ActivityHistoryManager.getInstance().getTopActivity();

		PLog.i(CLASS_TAG, "actionHistoryBack top[" + (top == null ? null : top.getClass().getName())
				+ "], back[" + CommonLibHandler.getInstance().getBackParameter() + "], animation[" + animation + "]");

		if (top == null) {
			PLog.e(CLASS_TAG, "actionHistoryBack : no screen in history");
			return;
		}

		// 작업 쓰레드에서 호출되는 경우가 있으므로 UI 쓰레드에서 종료한다
		top.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				top.setResult(Activity.RESULT_OK);
				top.finish();

				if (animation != null) {
					CommonLibUtil.setDefaultTabAnimation(0, 0, animation, top);
				}
			}
		});
	}
}
