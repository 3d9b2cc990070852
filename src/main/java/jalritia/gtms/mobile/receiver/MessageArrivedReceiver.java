/*
 * Handles push broadcasts whose action is the app package name plus a UPNS or GCM suffix. For UPNS
 * it parses the JSON extra, confirms receipt, resubscribes through PushManager, records the
 * message and updates the badge count; for GCM it only records the message. Both paths then read
 * TTS settings from the multiprocess preferences and, when TTS is enabled, speak the extracted
 * message. Failures inside each branch are caught and only logged.
 */
package jalritia.gtms.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import push.PushMessageTracker;

import jalritia.gtms.mobile.provider.MultiprocessPreferences;

import app.imaging.Logger2;
import app.imaging.TtsSpeaker;

import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;

import org.json.JSONObject;

public class MessageArrivedReceiver extends BroadcastReceiver {
	/**
	 * Counts broadcasts received by this class in the current process and appears only in the log
	 * line. Because it is static, it persists across receiver instances while the process lives.
	 */
	static int receiveCount;
	private final String logTag = getClass().getSimpleName();
	
    public MessageArrivedReceiver() {
    }
    
	
	@Override
	public void onReceive(Context context, Intent intent) {
		receiveCount++;
		PushLog.d("onReceive", "[UPNSCallback] receive action count.." + receiveCount);
		
		// UPNS 메시지 수신
		if (intent.getAction().equals( context.getPackageName() + ".UPNS_MESSAGE_ARRIVED")) {
    		// Any exception in this block, such as a missing extra or malformed JSON, skips every
    		// remaining step, including badge and TTS, and is only logged.
    		try {
        		String json = intent.getExtras().getString("JSON");
        		JSONObject dataObject = new JSONObject(json);
        		// 수신받은 메시지에 대한 메시지ID
        		String mid = intent.getExtras().getString("UPNSMESSAGEID");
        		// 수신받은 여러가지 데이터 타입의 값들에 대한 처리를 위한 값.
        		String rawJson = intent.getExtras().getString("ORIGINAL_PAYLOAD_STRING");
        		byte[] rawByte= intent.getExtras().getByteArray("ORIGINAL_PAYLOAD_BYTES");
        		
        		Logger.i("received raw data : " + rawJson);
        		// The raw bytes are decoded as UTF-8 only for logging.
        		Logger.i("received bytes data : " + new String(rawByte, "utf-8"));
        		
        		// 메시지 수신확인
        		PushManager.getInstance().upnsMessageReceiveConfirm(context, mid);

        		// Subscribe 정보 전달
        		PushManager.getInstance().upnsSubscribe(context);
		        
        		// 푸시메시지 수신 이력관리
        		PushMessageTracker.recordMessage(context, intent, "UPNS");
        		
        		// 배지번호 업데이트
	        	String badgeNo = dataObject.getString("BADGENO");
	        	// getString on BADGENO throws when the key is absent, which also skips the tracker
	        	// badge update and the TTS step.
	        	PushManager.getInstance().setDeviceBadgeCount(context, badgeNo);
	        	PushMessageTracker.updateBadgeInfo(context, intent, "UPNS");
		        
				// TTS 사용시 음성메시지 출력
	        	MultiprocessPreferences.PreferenceReader reader = MultiprocessPreferences.getReader(context.getApplicationContext());
				
				// Settings are stored as strings. TTS defaults to on and the volume to 10 when
				// unset; a non-numeric TtsVol throws NumberFormatException, which the outer
				// handler catches.
				String strUseTss = reader.getString("IsTtsUse", "true");
		        int nTtsVolume = Integer.parseInt(reader.getString("TtsVol", "10"));
		        if(strUseTss.equals("true")) {
			        TtsSpeaker tts = new TtsSpeaker(context.getApplicationContext(), nTtsVolume);
			        // A failure to extract or play the message is caught here, so it is logged
			        // without reaching the outer handler.
			        try {
			        	String msg = tts.extractMessage(intent, "UPNS");
			        	tts.playAlert( msg );
			            
					} catch (Exception e) {
						Logger2.debug(logTag, "###UPNS.getPushMessage : " + e.getMessage());
					}
				}
	
			} catch (Exception e) {
				Logger2.debug(logTag, "###UPNS.onReceive : " + e.getMessage());
			}
		} else if (intent.getAction().equals( context.getPackageName() + ".GCM_MESSAGE_ARRIVED")) {
    		// This path skips the receipt confirmation, subscription and badge handling that the
    		// UPNS path performs.
    		try {
		        //푸시메시지 수신 이력관리
	        	PushMessageTracker.recordMessage(context, intent, "GCM");
	        	
				// TTS 사용시 음성메시지 출력
	        	MultiprocessPreferences.PreferenceReader reader = MultiprocessPreferences.getReader(context.getApplicationContext());
				
				String strUseTss = reader.getString("IsTtsUse", "true");
		        int nTtsVolume = Integer.parseInt(reader.getString("TtsVol", "10"));
		        if(strUseTss.equals("true")) {
			        TtsSpeaker tts = new TtsSpeaker(context.getApplicationContext(), nTtsVolume);
			        try {
			        	String msg = tts.extractMessage(intent, "GCM");
			        	tts.playAlert( msg );
			            
					} catch (Exception e) {
						Logger2.debug(logTag, "###UPNS.getPushMessage : " + e.getMessage());
					}
				}
	
			} catch (Exception e) {
				Logger2.debug(logTag, "###UPNS.onReceive : " + e.getMessage());
			}
		}
    }//:onReceive
}
