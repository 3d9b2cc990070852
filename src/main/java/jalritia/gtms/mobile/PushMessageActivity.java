/*
 * Acts as a short-lived relay for a received push message. It reads the JSON, EXT and TITLE
 * extras, marks the message as read and resets the badge numbers to "0". It then splits EXT on '|'
 * and starts PushMessageManager with the type, title, message and the incoming PUSH_TYPE. It
 * finishes itself at the end of onCreate. When EXT is absent, nothing is forwarded. When JSON
 * fails to parse, the read confirmation, badge resets and forwarding are all skipped.
 */
package jalritia.gtms.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.imaging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;

import m.client.push.library.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************
 * Push에서 수신한 메시지 창 
 **********************************/
public class PushMessageActivity extends Activity 
{
    private final String logTag    = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        String strMsg   = getIntent().getStringExtra("JSON");
        String strExt   = getIntent().getStringExtra("EXT");
        String strTitle = getIntent().getStringExtra("TITLE");

        try 
        {
            // Parsing comes first, so an unparsable JSON extra throws before any read confirmation
            // or badge change happens.
            JSONObject json = new JSONObject(strMsg);
            // The raw extra string is passed here, not the parsed object.
            PushManager.getInstance().pushMessageReadConfirm(this, strMsg, "0"); // 메시지 읽음 처리  ( 0 : default )
            PushManager.getInstance().initBadgeNo(getApplicationContext(),   "0"); // 배지 번호 초기화 ( 0 : default )
            PushManager.getInstance().setDeviceBadgeCount(getApplicationContext(), "0"); // 단말 배지 카운트 초기화 (0:default)
            
            ArrayList<String> arrExt = null;
            if(strExt !=null) 
            {
                // split takes a regex, so '|' must be escaped. Unescaped, it would split between
                // every character. For example, "1|hello|a.png" gives ["1","hello","a.png"], and
                // "0|" gives ["0"] because trailing empty strings are dropped.
                String[] arrTmp = strExt.split("\\|");
                arrExt = new ArrayList<String>(Arrays.asList(arrTmp));
            }
            
            // A non-null EXT always yields at least one element. An empty EXT gives [""], which
            // falls through to the last branch.
            if( arrExt != null && arrExt.size() > 0 ) 
            {
                // Type "0" forwards field 1 as the message. Type "1" also forwards field 2 as img.
                // A missing field is forwarded as "".
                // Any other type forwards the whole raw EXT string as the message.
                if( arrExt.get(0).equals("0") ) 
                {
                    Intent intent = new Intent(PushMessageActivity.this, PushMessageManager.class);
                    // The parsed object is re-serialized with toString() rather than forwarding
                    // the raw extra.
                    intent.putExtra("JSON" ,  json.toString());
                    intent.putExtra("type" ,  arrExt.get(0));
                    intent.putExtra("title"   ,  strTitle);
                    intent.putExtra("PUSH_TYPE", getIntent().getStringExtra("PUSH_TYPE"));
                    // With EXT "0", only one element exists, so the message is "".
                    intent.putExtra("message" ,  arrExt.size() > 1 ? arrExt.get(1) : "");
        
                    // 연결하려고 하는 화면의 Activity가 받기 위한 설정
                    startActivity(intent);
                }
                else if( arrExt.get(0).equals("1") ) 
                {
                    Intent intent = new Intent(PushMessageActivity.this, PushMessageManager.class);
                    intent.putExtra("JSON" ,  json.toString());
                    intent.putExtra("type" ,  arrExt.get(0));
                    intent.putExtra("title"   ,  strTitle);
                    intent.putExtra("PUSH_TYPE", getIntent().getStringExtra("PUSH_TYPE"));
                    intent.putExtra("message" ,  arrExt.size() > 1 ? arrExt.get(1) : "");
                    // With EXT "1|hi", the message is "hi" and img is "".
                    intent.putExtra("img"     ,  arrExt.size() > 2 ? arrExt.get(2) : "");
        
                    // 연결하려고 하는 화면의 Activity가 받기 위한 설정
                    startActivity(intent);
                }
                else 
                {
                    Intent intent = new Intent(PushMessageActivity.this, PushMessageManager.class);
                    intent.putExtra("JSON" ,  json.toString());
                    intent.putExtra("type" ,  arrExt.get(0));
                    intent.putExtra("title"   ,  strTitle);
                    intent.putExtra("PUSH_TYPE", getIntent().getStringExtra("PUSH_TYPE"));
                    // For example, EXT "2|abc" is forwarded whole as "2|abc", separators included.
                    intent.putExtra("message" ,  strExt);
        
                    // 연결하려고 하는 화면의 Activity가 받기 위한 설정
                    startActivity(intent);
                }
            }            
        }
        catch (JSONException e) 
        {
            // A parse failure is only logged, and control still reaches finish().
            Logger2.debug(logTag, "###JSONException : " + e.getMessage());
        }

        // Reached both after forwarding and after a JSONException, so this relay does not stay
        // open.
        finish();
    }

}
