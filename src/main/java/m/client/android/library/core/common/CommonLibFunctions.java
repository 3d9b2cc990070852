package m.client.android.library.core.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import m.client.android.library.core.utils.AppManifestManager;
import m.client.android.library.core.utils.PLog;

public class CommonLibFunctions {

	/**
	 * Holds the start timestamp after checkStartTime and the elapsed milliseconds after
	 * checkEndTime; one static field is shared by every caller.
	 */
	private static long psecond;

	public static void actionPhoneCall(String phoneNumber) {
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		// Android requires this flag when an activity is started from a non-activity context such
		// as the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void checkEndTime(String tag) {
		long endtm = System.currentTimeMillis();
		// Overwrites the start time with the elapsed time, so each end call must follow its own
		// start call.
		psecond = endtm - psecond;
		PLog.i(tag, "\n====================================================================");
		PLog.i(tag, "== End time [" + endtm + "] miliseconds");
		PLog.i(tag, "== Spent time [" + psecond + "] miliseconds");
		PLog.i(tag, "====================================================================\n");
	}

	public static void checkStartTime(String tag) {
		psecond = System.currentTimeMillis();
		PLog.i(tag, "\n====================================================================");
		PLog.i(tag, "== Start time [" + psecond + "] miliseconds");
		PLog.i(tag, "====================================================================\n");
	}
	
	/**
	 * Url을 이용해 비트맵 이미지를 반환 
	 * @param url 다운로드할 이미지 Url주소
	 */
	public static Bitmap downloadUrlImageFile(String url) {
		// Stays null if the connection fails or the stream cannot be decoded as an image.
		Bitmap bm = null;
		
		// 1. url정보를 읽어들임
		try {
			URL imgURL = new URL(url);
			
			// 2. 해당 URL와 접속해 연결
			HttpURLConnection conn = (HttpURLConnection) imgURL.openConnection();
			
			// 3. 연결한 이미지 스트림을 받아옴
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 10240);
			
			// 4. 읽어들인 이미지 스트림을 이미지로 변환
			bm = BitmapFactory.decodeStream(bis);
			
			bis.close();
			conn.disconnect();
			
		} catch(Exception e) {
			PLog.printTrace(e);
		}
		return bm;
	}
	
	/**
	 * url을 이용해 URL Xml파일을 다운로드 (byte[]형 반환) 
	 * @param url 다운로드할 Xml Url주소 
	 */
	public static byte[] downloadXmlFile(String url) {
		// Stays null if the URL or connection fails, or reading fails.
		byte[] datas = null;
		
		// 1. url정보를 읽어들임
		try {
			URL xmlURL = new URL(url);
			
			// 2. 해당 URL와 접속해 연결
			HttpURLConnection conn = (HttpURLConnection) xmlURL.openConnection();
			
			// 3. 연결한 스트림을 받아옴
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 10240);
			
			try	{
				// 4. 스트림 끝까지 읽어들임
				datas = AppManifestManager.getBytesFromInputstream(bis);
			} catch(Exception e) {
				PLog.printTrace(e);
			} finally {
				bis.close();
				conn.disconnect();
			}
		} catch(Exception e) {
			PLog.printTrace(e);
		}
		return datas;
	}
	
	// 랜덤 아이디 생성하는 함수
	public static String getRandomID() {
		Random rand = new Random();
		// Adding 65 to a value in [0, 26) gives 'A' to 'Z'.
		char rand_char = (char) (Math.random() * 26 + 65);
		// Gives 1 to 10000000 inclusive. With 'Q' and 507, the ID is "Q507" because the number has
		// no zero padding.
		int rand_value = rand.nextInt(10000000) + 1;
		return rand_char + String.valueOf(rand_value);
	}
}
