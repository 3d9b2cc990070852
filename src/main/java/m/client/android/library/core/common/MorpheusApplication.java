package m.client.android.library.core.common;

import android.app.Application;

import m.client.android.library.core.utils.Logger;

/**
 * 프레임워크 Application.
 * 앱의 Application 은 이 클래스를 상속한다.
 */
public class MorpheusApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// 공용 핸들러와 Logger 가 사용할 Application Context 설정
		CommonLibHandler.getInstance().setApplicationContext(this);
		Logger.setContext(this);
	}
}
