package m.client.android.library.core.managers;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;

import m.client.android.library.core.utils.PLog;

/**
 * 화면(Activity) 히스토리 관리.
 * 살아 있는 화면들을 열린 순서대로 보관한다 (마지막 항목이 최상위 화면).
 */
public class ActivityHistoryManager {
	private static final String CLASS_TAG = "ActivityHistoryManager";

	private static ActivityHistoryManager instance = null;

	// 히스토리 항목 : classId, 화면 이름, Activity
	private static class HistoryItem {
		final int classId;
		final String screenName;
		final Activity activity;

		HistoryItem(int classId, String screenName, Activity activity) {
			this.classId = classId;
			this.screenName = screenName;
			this.activity = activity;
		}
	}

	private final ArrayList<HistoryItem> historyStack = new ArrayList<HistoryItem>();

	// 화면 전환 중 보여주는 로딩 다이얼로그
	private Dialog loadingDialog = null;

	private ActivityHistoryManager() {
	}

	public static synchronized ActivityHistoryManager getInstance() {
		if (instance == null) {
			instance = new ActivityHistoryManager();
		}
		return instance;
	}

	/**
	 * 화면을 히스토리의 최상위에 추가한다.
	 */
	public synchronized void addActivity(int classId, String screenName, Activity activity) {
		historyStack.add(new HistoryItem(classId, screenName, activity));
		PLog.i(CLASS_TAG, "addActivity classId[" + classId + "], screenName[" + screenName + "]");
	}

	/**
	 * 최상위 화면. 히스토리가 비어 있으면 null.
	 */
	public synchronized Activity getTopActivity() {
		if (historyStack.isEmpty()) {
			return null;
		}
		return historyStack.get(historyStack.size() - 1).activity;
	}

	/**
	 * 화면을 히스토리에서 제거한다.
	 *
	 * @param activity 제거할 화면
	 * @param isFinish true 이면 화면도 종료한다
	 */
	public synchronized void removeActivity(Activity activity, boolean isFinish) {
		for (int i = historyStack.size() - 1; i >= 0; i--) {
			if (historyStack.get(i).activity == activity) {
				historyStack.remove(i);
				break;
			}
		}

		if (isFinish && activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 히스토리 내용을 로그로 출력한다.
	 */
	public synchronized void printStack() {
		StringBuilder sb = new StringBuilder();
		sb.append("History stack size[").append(historyStack.size()).append("]");
		for (int i = 0; i < historyStack.size(); i++) {
			HistoryItem item = historyStack.get(i);
			sb.append("\n [").append(i).append("] classId[").append(item.classId)
					.append("], screenName[").append(item.screenName)
					.append("], activity[").append(item.activity.getClass().getName()).append("]");
		}
		PLog.i(CLASS_TAG, sb.toString());
	}

	/**
	 * 화면 전환용 로딩 다이얼로그가 떠 있으면 닫는다.
	 */
	public synchronized void removeLoadingDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	/**
	 * 히스토리에서 화면의 위치 (아래 = 0). 없으면 -1.
	 */
	public synchronized int getCurrentAcitvityIndex(Activity activity) {
		for (int i = historyStack.size() - 1; i >= 0; i--) {
			if (historyStack.get(i).activity == activity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * index 아래에 있는 화면들(0 ~ index-1)을 히스토리에서 제거하고 종료한다.
	 * index 의 화면이 히스토리의 첫 화면이 된다.
	 */
	public synchronized void removeActivitiesUtilIndex(int index) {
		int count = Math.min(index, historyStack.size());
		ArrayList<Activity> removed = new ArrayList<Activity>();

		for (int i = 0; i < count; i++) {
			removed.add(historyStack.remove(0).activity);
		}

		for (Activity activity : removed) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		printStack();
	}
}
