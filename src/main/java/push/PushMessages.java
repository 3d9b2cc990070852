/*
 * Loads stored push messages from PushDatabase as PushInfo objects and converts a PushInfo back to
 * JSON. Both loaders read the msgkey, msgdata, extdata and date columns and pass them to
 * parsePushInfo, which takes the text from msgdata's MESSAGE field and splits extdata into type,
 * content URL, encrypt value and image URL.
 */
package push;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import database.PushDatabase;
import app.imaging.Logger2;

/**
 * 
 * PUSH 파라메터 파싱
 */
public abstract class PushMessages {

	private static final String TAG = "PushMessages";

	/**
	 * PUSH보관함 리스트 얻기
	 */
	public static ArrayList getAllPushList(Context context) {
		ArrayList list = new ArrayList();
		Cursor cursor = PushDatabase.getInstance(context).selectAll();

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					try {
						PushInfo info = parsePushInfo(cursor.getString(cursor.getColumnIndex("msgkey")), cursor.getString(cursor.getColumnIndex("msgdata")),
								cursor.getString(cursor.getColumnIndex("extdata")), cursor.getString(cursor.getColumnIndex("date")));
						// Inserting at index 0 reverses cursor order, so the last row read ends up
						// first.
						list.add(0, info);
					} catch (Exception e) {
						// A row whose msgdata is not JSON or lacks MESSAGE is logged and skipped;
						// the other rows still load.
						Logger2.debug(TAG, "###getAllPushList : " + e.getMessage());
					}
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return list;
	}

	/**
	 * PUSH 상세
	 */
	public static PushInfo getPushInfo(Context context, String msgKey) {
		Cursor cursor = PushDatabase.getInstance(context).selectByKey(msgKey);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				try {
					PushInfo info = parsePushInfo(cursor.getString(cursor.getColumnIndex("msgkey")), cursor.getString(cursor.getColumnIndex("msgdata")),
							cursor.getString(cursor.getColumnIndex("extdata")), cursor.getString(cursor.getColumnIndex("date")));
					// Closed here because the return skips the close below; a parse failure falls
					// through to it and returns null.
					cursor.close();
					return info;
				} catch (Exception e) {
					Logger2.debug(TAG, "###getPushInfo : " + e.getMessage());
				}
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	public static PushInfo parsePushInfo(String id, String msgData, String extData, String date) throws JSONException {

		String title = "";
		String type = "0";
		String contentUrl = "";
		String encrypt = "";
		String imgUrl = "";
		String contentsStr = msgData;

		/** JSON */
		JSONObject json = new JSONObject(contentsStr);
		contentsStr = json.getString("MESSAGE");

		/** 멀티 type, encrypt, contentUrl 처리 */
		if (extData != null && extData.length() > 1 && extData.charAt(1) == '|') {
			String[] arr = extData.split("\\|");

			// A one-character type must precede the first bar: "2|a|b|c" gives type 2, contentUrl
			// a, encrypt b, imgUrl c; absent trailing fields stay empty.
			if (arr.length > 1 && arr[0].length() == 1) {
				type = arr[0];
				contentUrl = arr[1];
				encrypt = arr.length > 2 ? arr[2] : "";
				imgUrl = arr.length > 3 ? arr[3] : "";

			} else {
				contentUrl = extData;
			}

		} else {
			// Otherwise the whole extData, even null, becomes the content URL and type stays "0".
			contentUrl = extData;
		}

		PushInfo item = new PushInfo(id, type, contentsStr, contentUrl, title, imgUrl, encrypt, date);

		return item;
	}

	public static JSONObject pushInfoToJson(PushInfo info) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", info.getId());
		json.put("type", info.getType());
		json.put("title", info.getTitle());
		json.put("message", info.getMessage());
		json.put("encrypt", info.getEncrypt());
		json.put("contentUrl", info.getContentUrl());
		json.put("imgUrl", info.getImgUrl());
		json.put("date", info.getDate());
		return json;
	}

}
