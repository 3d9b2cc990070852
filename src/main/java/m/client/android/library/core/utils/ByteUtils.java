package m.client.android.library.core.utils;

import java.util.Arrays;

/**
 * byte 배열 변환 유틸
 */
public class ByteUtils
{
	/**
	 * byte[] 를 16진수 문자열로 (빈 배열이면 null)
	 */
	public static String toHexString(byte[] bytes)
	{
		return MD5Util.byteArrayToHex(bytes);
	}

	/**
	 * byte[] 의 start 부터 length 만큼을 16진수 문자열로
	 */
	public static String toHexString(byte[] bytes, int start, int length)
	{
		if (bytes == null)
		{
			return null;
		}
		return MD5Util.byteArrayToHex(Arrays.copyOfRange(bytes, start, start + length));
	}
}
