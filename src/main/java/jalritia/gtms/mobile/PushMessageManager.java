package jalritia.gtms.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.imaging.Logger2;

import push.PushInfo;
import push.PushMessages;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * PushMessageActivity 로부터 전달받은 data에 대해 액션을 실행하는 Activity Class 
 * </pre>
 */
public class PushMessageManager extends Activity
{
    private final String logTag    = this.getClass().getSimpleName();
    private CommonLibHandler commonLibHandler = CommonLibHandler.getInstance();
    private PushManager pushManager = PushManager.getInstance();
    
    private String category     = ""; // 상세정보 카테고리 (gubun)
    private String orderNumber  = ""; // 오더번호 (ordNo)
    
    /**
     * Either starts app initialisation with the payload stored for later, or, if the app is
     * already running, sends the stored push record to the top screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before any content is set, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 받은 JSON정보 조회
        PushInfo pushInfo = null;
        Intent intent = getIntent();
        String strMsg = intent.getStringExtra("JSON");
        String strPushType = intent.getStringExtra("PUSH_TYPE");
        // getStringExtra returns null when the extra is absent, which replaces the "" defaults.
        category = intent.getStringExtra("gubun"); // 상세정보 카테고리
        orderNumber = intent.getStringExtra("ordNo");
     
        try 
        {
            // 전체 데이터 JSON object를 조회하고 mps 데이터를 확인
            JSONObject jsonobj = new JSONObject(strMsg);
            // GCM: "mps" holds a JSON string that is parsed again to read seqno; UPNS carries SEQNO
            // at the top level. It keys the stored push record. On any parse failure pushInfo stays null.
            String jsonStrMps = jsonobj.has("mps") ? jsonobj.getString("mps") : new JSONObject().put("seqno", jsonobj.getString("SEQNO")).toString();
            
            // mps 정보로부터 seqno를 확인하여 푸시 정보 조회
            JSONObject jsonMps = new JSONObject(jsonStrMps);
            String strSeqNo = jsonMps.getString("seqno");
            pushInfo = PushMessages.getPushInfo(PushMessageManager.this, strSeqNo);
        } 
        catch (JSONException e)
        {
            Logger2.error(logTag, e.getMessage());
        }
        
        // 받은 Push Message 저장
        pushManager.setPushJsonData(this, strMsg);
        
        // A null package name means the app has not initialised yet. Payload, type and START
        // status are stored for the init flow, and this activity is not finished here.
        if ( null == commonLibHandler.g_strExtWNIClassPackageName ) 
        {
            // 앱 처음 동작시 PushMessageManager로 올 경우
            Logger2.debug("PushMessageManager", "PushMessageManager Process App Init!!");
            // 여기서 PAYLOAD 및 푸시 타입을 저장
            CommonLibUtil.setVariable("payload", strMsg);
            CommonLibUtil.setVariable("type", strPushType);
            CommonLibUtil.setVariable("status", "START");
            
            commonLibHandler.processAppInit(PushMessageManager.this); // 앱 초기화 처리
            CommonLibUtil.setDefaultTabAnimation(0, 0, "", PushMessageManager.this); // Animation 초기화
        }
        else
        {
            if (pushInfo != null)
            {
                // Push Action Move         
                Logger2.debug("PushMessageManager", "PushMessageManager Action Move Push Activity!!" + strMsg);
                // Only a top activity that is a BaseActivity receives the push.
                Activity mainActivity = ActivityHistoryManager.getInstance().getTopActivity();
                
                if(mainActivity instanceof BaseActivity)
                {
                    BaseActivity baseActivity = (BaseActivity)mainActivity;
                    JSONObject pushJson = null;
                    try
                    {
                        pushJson = PushMessages.pushInfoToJson(pushInfo);
                    }
                    catch (JSONException e) 
                    {
                        Logger2.debug(logTag, "###JSONException : " + e.getMessage());
                    }
                    // Callback code 100 carries the push record as a JSON string.
                    baseActivity.getHelper().sendCallback(100, pushJson.toString());
                }
            }
            finish();
        }
        
    }
}
