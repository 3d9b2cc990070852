/*
 * Computes MD5 digests as lowercase hex, either of a file read in 2048-byte chunks or of a string
 * or byte array. getDigest passes I/O and algorithm errors to its caller, while getMD5Hash logs a
 * missing algorithm and returns null.
 */
package m.client.android.library.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	public static String byteArrayToHex(byte[] a)
	{
		if (a == null || a.length == 0)
			return null;  
		StringBuffer sb = new StringBuffer(a.length * 2); 
		for(int i = 0; i<a.length; i++){
			// Prefixing "0" and keeping the last two characters gives two digits per byte. For
			// example, 0x0f becomes "00f" and then "0f", while 0xab becomes "0ab" and then "ab".
			String temp = "0"+Integer.toHexString(a[i] &0xff);
			sb.append( temp.substring(temp.length() - 2));
		}
		return sb.toString();
	}
	
	public static String getDigest(final String aFileName) throws IOException,
			NoSuchAlgorithmException {
		MessageDigest l_Digest = MessageDigest.getInstance("MD5");
		FileInputStream l_Fis = new FileInputStream(aFileName);

		final int BUFFER_SIZE = 2048;
		byte[] l_Buffer = new byte[BUFFER_SIZE];
		int l_RealSize;
		l_Digest.reset();
		while ((l_RealSize = l_Fis.read(l_Buffer)) != -1) {
			l_Digest.update(l_Buffer, 0, l_RealSize);
		}

		l_Fis.close();

		byte[] l_Bytes = l_Digest.digest();
		return byteArrayToHex(l_Bytes);
	}
	
	public static String getMD5Hash(String aStr) {
    	// getBytes() uses the platform default charset.
    	return getMD5Hash(aStr.getBytes());
    }
    
    public static String getMD5Hash(byte[] aBytes) {
    	try {
    		MessageDigest l_MessageDigest = MessageDigest.getInstance("MD5");
    		
    		byte[] l_Digest = l_MessageDigest.digest(aBytes);
    		BigInteger l_BigInt = new BigInteger(1, l_Digest);
    		String hashtext = l_BigInt.toString(16);
    		// BigInteger drops leading zero digits, so a digest that starts with byte 0x00 prints
    		// as 30 digits; this loop pads it back to 32.
    		while ( hashtext.length() < 32 ) {
    			hashtext = "0" + hashtext;
    		}
    		return hashtext;
    		
    	} catch (NoSuchAlgorithmException ex) {
			PLog.printTrace(ex);
		}
    	
    	return null;
    }
}
