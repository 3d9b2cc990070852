/*
 * Loads a native library when the class initializes, then exposes three static methods that each
 * return the string from a matching native method.
 */
package m.client.android.library.core.common;

public class TElDRU5TRQ {
	
	private static final String[] LICENSE_FILE_NAME = new String[] {
		"MCore",
		"Morpheus",
		"AbleMobile"
	};

	// Loads the first native library that can be found
	static {
		// Names are tried in array order. A failed load is printed and the next name is tried, and
		// the first success ends the loop. If every load fails, calling the native methods throws
		// UnsatisfiedLinkError.
		for (int i = 0; i < LICENSE_FILE_NAME.length; i++) {
			try {
				System.loadLibrary(LICENSE_FILE_NAME[i]);
			} catch (Throwable e) {
				e.printStackTrace();
				continue;
			}
			break;
		}
	}
	
	public static String Z2V0CWhz() {
		return c2hz();
	}

	public native static String c2hz();

	public static String Z2V0TWQ1() {
		return bWQ1();
	}

	public native static String bWQ1();

	public static String Z2V0SW5kZXhz() {
		return aW5kZXhz();
	}

	public native static String aW5kZXhz();
}
