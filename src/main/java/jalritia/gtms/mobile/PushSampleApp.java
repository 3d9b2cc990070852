/*
 * Application subclass with no state. Each lifecycle override calls its superclass method first
 * and then prints one line naming the callback to standard output.
 */
package jalritia.gtms.mobile;

import android.app.Application;

/**
 * PushSample Application 전역 설정관련 
 * 
 */
public class PushSampleApp extends Application { 

    /*
     * <pre>
     * App에서 최초 시작되는 부분에서 수행됩니다.
     * </pre>
     * 
     */
    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("PushSampleApp:: oncreate()");		
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.out.println("PushSampleApp:: onLowMemory()");		
    }
 
    @Override
    public void onTerminate() {
        super.onTerminate();
        System.out.println("PushSampleApp:: onTerminate()");		
    }
}
