package app.imaging;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsSpeaker{
	private final String tag = this.getClass().getSimpleName();
	private TextToSpeech tts = null;
	private AudioManager audioManager = null;
	private int savedVolume = 0;
	private Context context = null;
	private int volumePercent = 0;
	
	public TtsSpeaker(Context context, int volumePercent) {
		this.context = context;
		this.volumePercent = volumePercent;
		audioManager = (AudioManager)(context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
	}
	
	private void speak(String message) {
		// Every utterance from one instance uses the same ID.
		String utterId = this.hashCode() + "";
		tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, utterId);
	}
	
	/**
	 * The extras must hold a JSON string. For "UPNS" the top-level MESSAGE is required. Otherwise
	 * aps and mps are required, and a missing aps.alert gives "".
	 */
	public String extractMessage(Intent intent, String linkType) throws JSONException {
		Bundle bundle = intent.getExtras();
		String json = bundle.getString("JSON");		
		JSONObject jsonObj = new JSONObject(json);
		
		String message = "";
		String ext = "";
		
		if ("UPNS".equals(linkType)) {
			if (jsonObj.has("EXT")) {
				ext = jsonObj.getString("EXT");
			}
			message = jsonObj.getString("MESSAGE");
		} else {
			JSONObject apsObj = jsonObj.getJSONObject("aps");
			JSONObject mpsObj = jsonObj.getJSONObject("mps");
			message = apsObj.has("alert") ? apsObj.getString("alert") : "";
			if (mpsObj.has("EXT")) {
				ext = mpsObj.getString("EXT");
			}
		}
		
		return message;
	}
	
	public void playAlert(String message) {
		// Saved so restoreVolume can put it back. A second call before restoring first restores
		// the volume and releases the earlier engine, so the original volume is the one saved.
		if (this.tts != null) {
			restoreVolume();
		}
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Logger2.debug(tag, "##기기의 현재 미디어 볼륨 : " + savedVolume);
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: volumePercent 50 with maxVol 15 gives pcnt 0.5 and curVol 7, because the cast
		// truncates.
		float pcnt = (float)volumePercent/100;
		
		int curVol  = (int)(maxVol * pcnt);
		Logger2.debug(tag, "maxVol : " + maxVol);
		Logger2.debug(tag, "pcnt : " + pcnt);
		Logger2.debug(tag, "curVol : " + curVol);
				
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, 0);
		
		// Speech starts only after the engine initializes. On ERROR nothing is spoken and the
		// volume is restored at once.
		this.tts =  new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					
					tts.setLanguage(Locale.KOREAN);
                    speak(message);
				} else {
					restoreVolume();
				}
			}
		});
		
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String uId) {
			}
			@Override
			public void onDone(String uId) {
				Logger2.debug(tag, "###onDone");
				// The volume is restored and the engine released when an utterance finishes or fails.
				restoreVolume();
			}
			@Override
			public void onError(String uId) {
				restoreVolume();
			}
		});
	}
	
	/**
	 * Repeated calls only reset the volume again; the engine is shut down once, after which tts is
	 * null.
	 */
	public void restoreVolume() {
		// 기존 STREAM_MUSIC 으로 되돌린다.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		
		// TTS engine release해야된다.
		if (this.tts != null) {
			Logger2.debug(tag, "###shutdown");
			this.tts.stop();
			this.tts.shutdown();
			this.tts = null;
		}
	}

}
