package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 클래스 이름으로 브릿지 클래스의 메소드를 호출한다.
 * 인스턴스는 호출한 화면(생성자 첫 인자)별, 클래스별로 하나만 만들어 재사용한다.
 */
public class ClassManager {
	private static final String TAG = "ClassManager";

	private static ClassManager instance = null;

	// 화면(생성자 첫 인자) → (클래스 이름 → 인스턴스)
	private final HashMap<Object, HashMap<String, Object>> instances = new HashMap<Object, HashMap<String, Object>>();

	private ClassManager() {
	}

	public static ClassManager getInstance() {
		if (instance == null) {
			synchronized (ClassManager.class) {
				if (instance == null) {
					instance = new ClassManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 클래스의 메소드를 호출한다. 클래스나 메소드가 없으면 예외를 던진다.
	 *
	 * @param className    클래스 전체 이름
	 * @param methodName   메소드 이름
	 * @param argTypes     메소드 인자 타입
	 * @param args         메소드 인자
	 * @param ctorTypes    생성자 인자 타입 (AbstractActivity, WebView)
	 * @param ctorArgs     생성자 인자 (첫 인자가 인스턴스를 구분하는 화면)
	 * @return 메소드 반환값 (void 이면 null)
	 */
	public Object invoke(String className, String methodName, Class[] argTypes, Object[] args, Class[] ctorTypes,
			Object[] ctorArgs) throws Exception {
		Class<?> cls = Class.forName(className);
		Method method = cls.getMethod(methodName, argTypes);

		Object target = getOrCreate(cls, ctorTypes, ctorArgs);
		return method.invoke(target, args);
	}

	/**
	 * 화면이 직접 만든 인스턴스를 등록한다. 이후 같은 화면, 같은 클래스의 invoke 는 이 인스턴스를 쓴다.
	 */
	public synchronized void putInstance(Object callerKey, String className, Object instance) {
		HashMap<String, Object> map = instances.get(callerKey);
		if (map == null) {
			map = new HashMap<String, Object>();
			instances.put(callerKey, map);
		}
		map.put(className, instance);
	}

	/**
	 * 종료된 화면의 인스턴스를 모두 지운다.
	 */
	public synchronized void removeInstances(Object callerKey) {
		instances.remove(callerKey);
	}

	private synchronized Object getOrCreate(Class<?> cls, Class[] ctorTypes, Object[] ctorArgs) throws Exception {
		Object callerKey = (ctorArgs != null && ctorArgs.length > 0) ? ctorArgs[0] : null;

		HashMap<String, Object> map = instances.get(callerKey);
		if (map == null) {
			map = new HashMap<String, Object>();
			instances.put(callerKey, map);
		}

		Object target = map.get(cls.getName());
		if (target == null) {
			Constructor<?> ctor = cls.getConstructor(ctorTypes);
			target = ctor.newInstance(ctorArgs);
			map.put(cls.getName(), target);
			PLog.d(TAG, "new instance [" + cls.getName() + "]");
		}
		return target;
	}

	/**
	 * 클래스를 찾는다. 전체 이름이면 그대로 읽고, 단순 이름이면 앱 Manifest 에 선언된 Activity 중 이름이 같은 클래스.
	 *
	 * @return 찾지 못하면 null
	 */
	public static Class<?> getClass(Context context, String name) {
		if (name == null) {
			return null;
		}

		if (name.contains(".")) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				PLog.e(TAG, "getClass : not found " + name);
				return null;
			}
		}

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					String simpleName = activity.name.substring(activity.name.lastIndexOf('.') + 1);
					if (name.equals(simpleName)) {
						return Class.forName(activity.name);
					}
				}
			}
		} catch (Exception e) {
			PLog.e(TAG, "getClass : " + e.toString());
		}

		PLog.e(TAG, "getClass : not found " + name);
		return null;
	}
}
