package push;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.imaging.Logger2;
import database.PushDatabase;
import jalritia.gtms.mobile.provider.MultiprocessPreferences;

/**
 * 푸시 메시지 수신 이력 (MessageArrivedReceiver).
 * The message (extra JSON) is kept in the PUSH 보관함 (PushDatabase) keyed by its sequence number,
 * as ExtendWNInterface.insertPushMSG keeps it: UPNS carries SEQNO and EXT at the top level, GCM
 * carries them as mps.seqno and mps.EXT.
 */
public class PushMessageTracker {

    private static final String TAG = "PushMessageTracker";

    /**
     * 수신한 메시지를 PUSH 보관함에 저장한다.
     *
     * @param channel "UPNS" 또는 "GCM"
     */
    public static void recordMessage(Context context, Intent intent, String channel) {
        try {
            JSONObject json = new JSONObject(intent.getStringExtra("JSON"));
            String seqNo;
            String extKey = "";
            if ("GCM".equals(channel)) {
                // mps 는 객체이거나 JSON 문자열이다
                JSONObject mps = new JSONObject(json.getString("mps"));
                seqNo = mps.getString("seqno");
                if (mps.has("EXT")) {
                    extKey = mps.getString("EXT");
                }
                // 보관함은 MESSAGE 를 읽는다 (PushMessages.parsePushInfo): GCM 의 본문은 aps.alert
                if (!json.has("MESSAGE")) {
                    JSONObject aps = json.has("aps") ? new JSONObject(json.getString("aps")) : new JSONObject();
                    json.put("MESSAGE", aps.optString("alert"));
                }
            } else {
                seqNo = json.getString("SEQNO");
                if (json.has("EXT")) {
                    extKey = json.getString("EXT");
                }
            }
            String receiveTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            PushDatabase.getInstance(context).insert(seqNo, json.toString(), extKey, "", receiveTime);
        } catch (JSONException e) {
            Logger2.debug(TAG, "###recordMessage : " + e.getMessage());
        }
    }

    /**
     * 메시지의 배지 번호(BADGENO)를 공유 설정(MultiprocessPreferences, key BADGENO)에 저장한다.
     * UPNS 는 최상위, GCM 은 mps 안의 값.
     */
    public static void updateBadgeInfo(Context context, Intent intent, String channel) {
        try {
            JSONObject json = new JSONObject(intent.getStringExtra("JSON"));
            JSONObject data = "GCM".equals(channel) ? new JSONObject(json.getString("mps")) : json;
            String badgeNo = data.getString("BADGENO");
            MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.getReader(context.getApplicationContext()).edit();
            writer.put("BADGENO", badgeNo);
            writer.apply();
        } catch (JSONException e) {
            Logger2.debug(TAG, "###updateBadgeInfo : " + e.getMessage());
        }
    }
}
