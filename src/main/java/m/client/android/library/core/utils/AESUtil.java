/*
 * Provides AES helpers whose default key is assembled from two strings on the shared
 * CommonLibHandler: a character string and a bracketed, comma-separated list of indexes into it.
 * Stream and file decryption run through javax.crypto Cipher with AES/ECB/PKCS5Padding and that
 * key, while string and file-to-file operations hand the key bytes to MCrypt. The Context
 * constructor first fills the character string from the "sn" entry of the first license asset
 * found, if it is still empty. Both constructors then build the key, and setKey can replace it.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;

public class AESUtil {

	private static final String algorithm = "AES";
	static private final String transformationECB = "AES/ECB/PKCS5Padding";
	MCrypt mCrypt;

	// 기본 암호화 방식은 ECB 모드 사용
	private String currentTransfomation = transformationECB;

	private static final String aes256Prefix = "AES256PD";
	private static final String aes128Type = "AES-128";
	private static final String aes256Type = "AES-256";
	private static final String autoType = "AUTO";

	private CommonLibHandler commHandle = CommonLibHandler.getInstance();
	/**
	 * Static and shared by all instances. It is filled on the first getDecryptCipher call, and
	 * later calls return it as is, whatever key the calling instance holds.
	 */
	static Cipher g_cipher;

	private String keyValue = null;



	/**
	 * 바이트 배열을 16진수 포맷의 문자열로 변환한다.
	 */

	public static String byteArrayToHex(byte[] ba) {
		// Each byte becomes exactly two lowercase hex digits: a "0" is prefixed and the last two
		// characters kept, so 0x0A gives "0a" and 0xFF gives "ff". Null or empty input returns
		// null.
		if (ba == null || ba.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}


	// 스트림 or 메모리 에서 복호화
	private byte[] cryptToBytes(int opmode, InputStream is) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Feeds the stream through the cipher in 16 KB chunks, collecting each update's output.
		// doFinal then adds the last block and handles the PKCS5 padding. The stream is read to
		// its end but not closed here.
		Cipher c = Cipher.getInstance(currentTransfomation);
		c.init(opmode, generateKey());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		InputStream in = new BufferedInputStream(is);

		byte[] byteBuffer = new byte[16384];
		int byteRead;
		while ((byteRead = in.read(byteBuffer)) != -1) {
			byte[] bytesCrypt = c.update(byteBuffer, 0, byteRead);
			bos.write(bytesCrypt, 0, bytesCrypt.length);
		}
		byte[] bytesCrypt = c.doFinal();
		bos.write(bytesCrypt, 0, bytesCrypt.length);

		return bos.toByteArray();
	}

	private Key generateKey() throws UnsupportedEncodingException {
		// The key is the UTF-8 bytes of keyValue. AES accepts only 16, 24 or 32 key bytes, so a
		// 32-character ASCII key gives AES-256, and other lengths make Cipher.init throw
		// InvalidKeyException.
		Key key = new SecretKeySpec(keyValue.getBytes("utf-8"), algorithm);
		return key;
	}

	private byte[] getKey() {
		// Uses the platform default charset, unlike generateKey; for ASCII keys the bytes are the
		// same.
		return keyValue.getBytes();
	}

	public static byte[] hexToByteArray(String s) {
		// Two hex digits per byte, and an odd trailing digit is ignored, so "1f2" gives one byte
		// 0x1f. "ff" parses to 255 and then narrows to -1. Null or empty input returns null.
		if (s == null || s.length() == 0) {
			return null;
		}
		byte[] ba = new byte[s.length() / 2];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return ba;
	}

	private void initKey() {

		// 라이선스 SN 문자열을 한 글자씩 분리
		String[] dumarr = this.commHandle.g_strDummyN.split("");

		// Strips the brackets and splits on commas, so "[3, 0]" becomes "3" and " 0", which trim
		// turns into indexes 3 and 0.
		String[] dumarr2 = this.commHandle.g_arrDummy.replace("[", "").replace("]", "").split(",");

		StringBuffer sb = new StringBuffer();

		// 인덱스 목록에 따라 SN의 글자를 골라 키를 만든다
		for (int i = 0; i < dumarr2.length; i++) {
			// Depending on the runtime, split("") may put an empty string before the first
			// character. In that case the index is shifted by one, so index 0 still picks the
			// first character. Example: for "abcd" and indexes 3, 0 the key is "da". An index past
			// the last character throws ArrayIndexOutOfBoundsException.
			if (dumarr[0].equals("")) {
				sb.append(dumarr[Integer.parseInt(dumarr2[i].trim()) + 1]);
			} else {
				sb.append(dumarr[Integer.parseInt(dumarr2[i].trim())]);
			}
		}

		this.keyValue = sb.toString();

		if (!TextUtils.isEmpty(keyValue)) {
			// A 32-character key keeps the ECB transformation; any other length leaves the current
			// value unchanged.
			if (keyValue.length() == 32) {
				currentTransfomation = transformationECB;
			}
		}

	}
	// 16진수 문자열을 바이트 배열로 변환
	public static byte[] toBytes(String s) {
		// Same two-digits-per-byte parsing as hexToByteArray but without the null check, so null
		// throws and an empty string gives an empty array.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16)
					.byteValue();
		}

		return bytes;
	}

	public void setKey(String keyValue) {
		this.keyValue = keyValue;
	}

	// append
	byte[] appendByteArrays(byte[] a, byte[] b) {
		// Returns a new array holding a followed by b; for lengths 3 and 2 the result has 5 bytes.
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * 암호화 파일 복호화
	 */
	public void decrypt(File target, File output) {
		// MCrypt reads and decrypts the target file with the default key bytes, and the result is
		// written to output.
		byte[] decrypted = mCrypt.decryptFromFile(target.getAbsolutePath(),
				getKey());
		FileIoUtil.writeFile(output.getAbsolutePath(), decrypted);
	}

	public byte[] decryptToBytes(InputStream is) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		return cryptToBytes(Cipher.DECRYPT_MODE, is);
	}

	/**
	 * 문자열 복호화
	 */
	public String decrypt(String code) {
		// Input is hex text as produced by encrypt(String). The decrypted bytes become a String in
		// the platform default charset.
		byte[] decrypted = mCrypt.decrypt(hexToByteArray(code), getKey());
		return new String(decrypted);
	}

	/**
	 * 문자열 암호화
	 */
	public String encrypt(String code) {
		// Plain text bytes use the platform default charset, and the cipher output is returned as
		// lowercase hex.
		byte[] encrypted = mCrypt.encrypt(code.getBytes(), getKey());
		return byteArrayToHex(encrypted);
	}

	public Cipher getDecryptCipher() {
		// Returns the cached cipher if one exists. Otherwise it creates one for decryption with
		// the default key and stores it in g_cipher. Exceptions are printed, not thrown, so
		// callers must handle a null result.
		if (g_cipher != null)
			return g_cipher;

		try {
			g_cipher = Cipher.getInstance(currentTransfomation);
			g_cipher.init(Cipher.DECRYPT_MODE, generateKey());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return g_cipher;
	}

	public AESUtil() {
		mCrypt = new MCrypt();
		initKey();
	}

	public AESUtil(Context context) {
		mCrypt = new MCrypt();

		// The character string is loaded only while still empty, so once any instance sets it, it
		// is reused. The first path in APP_LICENSE_PATH that yields asset bytes is read, and its
		// "sn" value is stored. If reading fails, the error is logged and initKey runs on whatever
		// value is present.
		if (TextUtils.isEmpty(commHandle.g_strDummyN)) {
			String strLicenseFilePath = null;
			try {
				for (int i = 0; i < LibDefinitions.strings.APP_LICENSE_PATH.length; i++) {
					if (IOUtils.getBytesFromAsset(context, LibDefinitions.strings.APP_LICENSE_PATH[i]) != null) {
						strLicenseFilePath = LibDefinitions.strings.APP_LICENSE_PATH[i];
						break;
					}
				}

				commHandle.g_strDummyN = (String) FileUtil.readFileByLineFromAsset(context,
						strLicenseFilePath).getParam("sn");
			} catch (Exception e) {
				PLog.d("AESUtil", "strLicenseFilePath error.");
			}

		}

		initKey();
	}

	/**
	 * AES-128 needs a key of at least 16 characters and AES-256 at least 32, otherwise null is
	 * returned. Any other type, including AUTO, skips the check. The key's bytes go to MCrypt
	 * unchanged, and cipherType must not be null.
	 */
	public String encrypt(String input, String key, String cipherType) {

		// 보안 키 길이 확인
		if ((cipherType.equals(aes128Type) && key.length() < 16)
				|| (cipherType.equals(aes256Type) && key.length() < 32)
		) {
			PLog.d("AESUtil", "Encrypt key mismatch.");
			return null;
		}

		byte[] encrypted = mCrypt.encrypt(input.getBytes(), key.getBytes());
		return byteArrayToHex(encrypted);
	}

	public String decrypt(String code, String key, String cipherType) {
		// cipherType is not consulted: the hex input is decoded and decrypted with the given key's
		// bytes.
		byte[] decrypted = mCrypt.decrypt(hexToByteArray(code), key.getBytes());
		return new String(decrypted);
	}

	public byte[] decryptToBytes(File file) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		return cryptToBytes(Cipher.DECRYPT_MODE, file);
	}

	/**
	 * Reads the file in 8 KB chunks through the cipher into an output stream presized to the file
	 * length, and closes the input in finally. Any exception from reading or ciphering is caught
	 * and null is returned. Exceptions from getInstance and init happen before the try, so they
	 * propagate.
	 */
	private byte[] cryptToBytes(int opmode, File file) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		Cipher c = Cipher.getInstance(currentTransfomation);
		c.init(opmode, generateKey());

		// 파일을 읽을 OPEN스트림
		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream(new FileInputStream(file));

			// byte[] 스트림을 만듬
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());

			int byteRead;
			byte[] byteBuffer = new byte[8192];
			while ((byteRead = bis.read(byteBuffer)) != -1) {
				// 읽은 데이터가 있으면 암/복호화를 함
				byte[] bytesCrypt = c.update(byteBuffer, 0, byteRead);
				// 처리된 데이터를 스트림으로 만듬
				bos.write(bytesCrypt, 0, bytesCrypt.length);
			}
			// 최종 버퍼 처리
			byte[] bytesCrypt = c.doFinal();
			// 최종 버퍼를 스트림으로 만듬
			bos.write(bytesCrypt, 0, bytesCrypt.length);

			// byteArray 스트림으로 부터 byte[]로 변환
			byte[] buffer = bos.toByteArray();

			bos.close();

			return buffer;

		} catch (Exception e) {
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
		return null;
	}
}
