/*
 * Shows a push message in a dialog that the user cannot dismiss, placed over the lock screen, and
 * hands the message on to PushMessageActivity when 보기 is pressed. onCreate and onNewIntent both
 * run showPopup, which reads the TITLE, MESSAGE, EXT, JSON, PSID and PUSH_TYPE extras, starts
 * fetchExternalMessage and builds the dialog. If EXT contains "http", a fetcher reports back
 * through a main-thread Handler. The Handler rewrites the reply, fills %VARn% placeholders for
 * type R messages and puts the result into both extUrl and the open dialog. extUrl is the state
 * that the reply and the button share.
 */
package jalritia.gtms.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import net.ExternalUrlFetcher;

import app.imaging.Logger2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ShowPushPopup extends Activity {

	private final String logTag = this.getClass().getSimpleName();
	
	private String extUrl;

	// Counts the fetches; only the reply to the latest one is used.
	private int fetchCount = 0;

	private Window window;

	private AlertDialog dialog;
	
	private MediaPlayer mediaPlayer = null;

	boolean soundEnabled = false;
	
	private void showPopup() {
		// When onNewIntent calls this again, the old dialog is dismissed first, so pushes replace
		// each other instead of stacking.
		if( dialog != null && dialog.isShowing() )
			dialog.dismiss();
		
		window = this.getWindow();
        
        int flags = 0;
        
        // FLAG_SHOW_WHEN_LOCKED puts the popup above the keyguard, and FLAG_TURN_SCREEN_ON wakes
        // the display when the popup opens.
        flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED; 
        
        flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        
        window.addFlags(flags);
        
        final Intent intent = getIntent();
        
        final String title = intent.getStringExtra("TITLE");
        
        final String message = intent.getStringExtra("MESSAGE");
        
        final String ext = intent.getStringExtra("EXT");
        final String json = intent.getStringExtra("JSON");
        final String psid = intent.getStringExtra("PSID"); 
        final String push_type = intent.getStringExtra("PUSH_TYPE");

        
        // The fetch runs on its own thread, so the dialog below first shows MESSAGE. When the
        // reply arrives, the handler puts the text in extUrl and in the dialog, and the 보기 button
        // forwards whatever extUrl holds at click time.
        fetchExternalMessage(ext,json);
        
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setPositiveButton("보기", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                
				NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
				// This clears every notification the app has posted, not only the one for this
				// push.
				nm.cancelAll();
				
				Intent intent = new Intent(ShowPushPopup.this, PushMessageActivity.class);
				
                // With NO_HISTORY, PushMessageActivity is dropped from the back stack once the
                // user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("JSON", json);
                intent.putExtra("PSID", psid);
				// This is the raw EXT value if no reply has arrived yet or no fetch was started;
				// otherwise it is the rewritten reply text.
				intent.putExtra("EXT", extUrl);
				intent.putExtra("TITLE", title);
                intent.putExtra("PUSH_TYPE", push_type);
				
		        startActivity(intent);
		        

		        finish();
				
			}
			
			
		});

		ab.setTitle(title);
		ab.setMessage(message);

        // Back presses and outside touches are ignored, so 보기 is the only way out of the dialog.
        ab.setCancelable(false);

        dialog = ab.create();
        dialog.show();
		
	}

	public void fetchExternalMessage(String ext, final String json){
        extUrl = ext;
        // For example, two quick pushes get 1 and 2; a late reply to the first finds 1 != 2 and is
        // dropped. The increment and the check both run on the main thread.
        final int fetchNo = ++fetchCount;
        if( extUrl.contains("http") ){
	        // This Handler binds to the looper of the thread calling showPopup, the main thread
	        // here. Only what = 0 carrying a String in obj is acted on, and only for the latest
	        // fetch, so a late reply to an earlier push leaves extUrl alone.
	        Handler callMessageHandler = new Handler(){
	        	@Override
	        	public void handleMessage(Message msg) {
	
					switch( msg.what ){
						case 0 :
		        			String message = (String)msg.obj;
		    				System.out.println("getMessageFromExtUrl:: "+message);
		        			if( message != null && fetchNo == fetchCount ){
		        				
		        				// Every "https" becomes "http" and every single backslash becomes
		        				// a slash; for example, "a\b" turns into "a/b".
		        				String text= message.replaceAll("https", "http").replaceAll("\\\\", "/");
		
		        				try {
									// If JSON cannot be parsed, or TYPE is R but VAR is missing,
									// the JSONException skips the assignments below. The reply is
									// then discarded, and extUrl and the dialog keep their values.
									JSONObject jsonObject = new JSONObject(json);
									
									if(jsonObject.has("TYPE") && jsonObject.getString("TYPE").equals("R")){
										// 메시지의 %VARn% 자리를 VAR 값으로 치환한다.
										String var = jsonObject.getString("VAR");
				                        System.out.println("getMessageFromExtUrl:: var: "+var);
				                        HashMap<String, String> map = new HashMap();
				                        if( var != null ){
				                        	// split takes a regex, so the pipe is escaped. For
				                        	// example, VAR "Kim|3" maps %VAR1% to Kim and %VAR2%
				                        	// to 3, which turns "Hi %VAR1%, %VAR2% items" into "Hi
				                        	// Kim, 3 items".
				                        	String [] array = var.split("\\|");
				                        	for( int i = 0; i < array.length; i++ ){
				                        		map.put("%VAR"+(i+1)+"%", array[i]);
				                                Logger2.debug("test", "%VAR"+(i+1)+"% "+array[i] );
				                        	}
				                        	// HashMap order is unspecified, but the closing % on
				                        	// each key keeps %VAR1% from matching inside %VAR10%.
				                        	for( String key : map.keySet() ){
				                        		text= text.replace(key, map.get(key));
				                        		Logger2.debug("test", "message: "+text);
				                        	}
				                        }
									}
									extUrl = text;
									if( dialog != null ) dialog.setMessage(extUrl);
		        				} catch (JSONException e) {
		        					Logger2.debug(logTag, "###JSONException : " + e.getMessage());
		        				}
		        			}	
		        			break;
		        		default :
		        			break;
		    		}
	        		
	        	}
	        };
	        ExternalUrlFetcher fetcher = new ExternalUrlFetcher(callMessageHandler,ext);
	        fetcher.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before any content is attached, so this call has to
        // come before showPopup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.showPopup();

    }

    

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
    	
    	System.out.println("ShowPushPopup onNewIntent()");

        // Without setIntent, showPopup would read the extras the activity was first created with
        // rather than this push's extras.
        this.setIntent(intent);
        showPopup();
      
        
    }

}
