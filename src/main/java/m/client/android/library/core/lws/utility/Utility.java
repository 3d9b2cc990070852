/*
 * Static helpers for reading text from streams and for finding a local IP address.
 * convertStreamToString wraps the stream in a reader whose charset inputStreamToReader picks from
 * a byte-order mark, then copies characters in 1024-character chunks. openHTMLString feeds it a
 * raw resource. Both getLocalIpAddress overloads walk each network interface and its addresses and
 * return the first non-loopback match, or null.
 */
package m.client.android.library.core.lws.utility;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 각종 유틸 클래스
 */
public class Utility {
	/**
	 * Accepted values for the type argument of getLocalIpAddress(int).
	 */
	public static final int TYPE_INET4ADDRESS = 1;
	public static final int TYPE_INET6ADDRESS = 2;

	/**
	 * 스트림을 String 으로 변환
	 *
	 * @param is
	 * @return
	 */
	public static String convertStreamToString(InputStream is) {
		// A null stream gives "". Read errors are printed, and the text read up to that point is
		// returned. The stream is closed in finally whether or not reading fails.
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];

			try {

				// BOM 에 맞는 인코딩으로 decoding
				Reader in = null;
				in = new BufferedReader(inputStreamToReader(is));

				int n = 0;
				while ((n = in.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return writer.toString();
		}
		return "";
	}

	public static String getLocalIpAddress(int type) {

		// 내 아이피 주소를 로컬로 가져와서 세팅
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						// A type other than these two constants never matches, so the method falls
						// through to null.
						if (type == TYPE_INET4ADDRESS) {
							if (inetAddress instanceof Inet4Address) {
								return inetAddress.getHostAddress().toString();
							}
						} else if (type == TYPE_INET6ADDRESS) {
							if (inetAddress instanceof Inet6Address) {
								return inetAddress.getHostAddress().toString();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return null;
	}

	// BOM 을 확인하여 인코딩에 맞는 Reader 를 생성
	public static Reader inputStreamToReader(InputStream in) throws IOException {
		// The mark lets reset rewind the up to three bytes read when no BOM matches. The stream
		// must support mark, since reset otherwise throws IOException.
		in.mark(3);
		int first = in.read();
		int second = in.read();
		// A recognised BOM is consumed and not rewound, so its bytes never appear in the decoded
		// text.
		if (first == 0xFF && second == 0xFE) return new InputStreamReader(in, "UTF-16LE");
		if (first == 0xFE && second == 0xFF) return new InputStreamReader(in, "UTF-16BE");
		int third = in.read();
		if (first == 0xEF && second == 0xBB && third == 0xBF) return new InputStreamReader(in, "UTF-8");
		// No BOM was found, so decoding starts again from the first byte with the platform default
		// charset.
		in.reset();
		return new InputStreamReader(in);
	}

	public static String openHTMLString(Context context, int resourceId) {

		// Resources.NotFoundException
		return Utility.convertStreamToString(context.getResources().openRawResource(resourceId));
	}

	/***
	 * @Function Name : getLocalIpAddress
	 * @Function 설명 : 기기의 IP를 넘겨주는 함수
	 * @return
	 */
	public static String getLocalIpAddress() {
		// Unlike the typed overload, this returns the first non-loopback address of either family
		// and logs it. Only SocketException is caught here.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						Log.i("getLocalIpAddress", "local ip[" + inetAddress.getHostAddress() + "]");
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
