/*
 * A Java front for native encrypt and decrypt routines that work on byte arrays, files and assets.
 * The static block loads the MCrypt native library when the class is initialized and throws
 * UnsatisfiedLinkError if that library is absent.
 */
package m.client.android.library.core.utils;

import android.content.res.AssetManager;

public class MCrypt {
	
	static {
		System.loadLibrary("MCrypt");
	}
	
	public native byte[] encrypt (byte[] value, byte[] key);
	public native byte[] decrypt (byte[] value, byte[] key);
	public native byte[] decryptFromFile (String path, byte[] key);
	public native byte[] decrypt(AssetManager assetManager, String fileName, byte[] key);
	public native void encryptFromFile (String originPath, String encPath, byte[] key);
	
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
