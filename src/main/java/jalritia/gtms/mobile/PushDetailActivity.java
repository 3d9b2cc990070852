/*
 * Opens a detail web page in the hybrid container right after creation and adds no screen of its
 * own. onCreate builds one container Parameters object holding a serialized set of page
 * parameters, the HTML path and portrait orientation. It then hands that object to
 * Controller.actionMoveActivity with the start screen id, the "NEW_SCR" action type and a
 * "SLIDE_RIGHT" animation. The other overrides exist only to satisfy AbstractActivity and have
 * empty bodies.
 */
package jalritia.gtms.mobile;

import android.os.Bundle;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.AbstractActivity;

/**
 * <pre>
 * 푸시 수신후 Push Message Activity 에서 이동할 Detail 컨텐츠
 * 원하는 컨텐츠 화면을 Hybrid 컨테이너 기반으로 구성한다.
 * </pre>
 */
public class PushDetailActivity extends AbstractActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 컨테이너 Parameters 생성
        Parameters parameters = new Parameters();
        // 연결할 페이지에 전송할 paramters
        Parameters params = new Parameters();         
        // These three values are for the web page, not the container, so they go into a separate
        // Parameters object.
        params.putParam("REQUEST_PARAM", "이 메시지는 네이티브 화면에서 보냅니다.");
        params.putParam("param1", "paramValue1");
        // This value contains '&' and is the only one stored with an explicit UTF-8 encoding.
        params.putParam("param2", "테&스트", "UTF-8");  // Encoding 지정
        // The page parameters travel as one string from getParamString() under the single key
        // PARAMETERS, not as separate container keys.
        parameters.putParam("PARAMETERS", params.getParamString());
        
        // 페이지 경로를 직접 지정
        parameters.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/detail.html");
        
        // 가로/세로 모드
        parameters.putParam("ORIENT_TYPE", "PORT");
        
        final int actionType = CommonLibUtil.getActionType("NEW_SCR");
            // The root view is registered before the move call below, so it is already set when
            // the transition starts.
            setViewForMovingScreen(getRootView(this));
            Controller.getInstance().actionMoveActivity( //
                    CommonLibHandler.START_SCREEN_ID, //
                    actionType,
                    this,
                    "SLIDE_RIGHT",
                    parameters
            );
    }

     /**
      * Nothing in this class issues a request or capture, so the restore, network, error and
      * capture callbacks are left empty.
      */
     @Override
    public void onRestoreActivity(Parameters parameters) {
        
    }

    @Override
    public void requestData(String action, String addr, DataHandler dataHandler, NetReqOptions options) {
        
    }

    @Override
    public void responseData(int responseType, String action, String tranID,
            String responseData, NetReqOptions options) {
        
    }

    @Override
    public void onApplicationWillTerminate() {
        
    }

    @Override
    public void handlingError(String requestURI, String exceptionName,
            String errorMsg, String errorCode, NetReqOptions options) {
        
    }

    @Override
    public void onFinishedCaptureView() {
        
    }
}
