/*
 * Makes sure the app holds fine and coarse location permission and that GPS is on, then closes
 * itself without showing any layout. onCreate checks both permissions: if they are held it checks
 * GPS and finishes, otherwise it requests them, and onRequestPermissionsResult either checks GPS
 * or sends the user to the app's settings page before finishing. When GPS is off, checkGpsEnabled
 * opens the location settings screen.
 */
package jalritia.gtms.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import app.imaging.Logger2;

@SuppressWarnings("all")
public class DummyActivity extends Activity {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Echoed back to onRequestPermissionsResult; results carrying any other code are ignored and
     * do not finish the activity.
     */
    private final int permissionRequestCode = 9999;

    // 접근권한 요청
    private void requestLocationPermission() {
        // Both permissions must be granted; holding one alone still triggers the request.
        // checkSelfPermission and requestPermissions are Activity methods from API level 23.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger2.debug(this.tag, "권한 허용");
            this.checkGpsEnabled();
            // Any settings screen was already started above, so finishing here leaves it open.
            finish();
        } else { // 권한 허용 안했을 경우
            Logger2.debug(this.tag, "권한 허용 안했을 경우");
            this.requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,   // gps
                            Manifest.permission.ACCESS_COARSE_LOCATION  // 네트워크
                    },
                    permissionRequestCode
            );
        }
    }

    public boolean checkGpsEnabled(){
        // GPS 가 켜져 있는지 체크
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!isGPSEnabled) {
            Toast.makeText(getApplicationContext(), "[설정] > [위치] > GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // GPS 사용을 체크해주세요 .(설정창으로 연결)
            // Both callers ignore this return value and finish regardless.
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == permissionRequestCode) {
            // The length check covers an interrupted request, which can return empty arrays.
            // Indexes follow the request order: fine, then coarse.
            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Logger2.debug(this.tag, "onRequestPermissionsResult Gps 권한 허용");
                this.checkGpsEnabled();
            } else {
                Logger2.debug(this.tag, "onRequestPermissionsResult Gps 권한 거부시");
                Toast.makeText(this, "위치 권한사용에 동의해주셔야 이용이 가능합니다. \n[설정] > [애플리케이션] > [" + getResources().getString(R.string.app_name) + "] > [권한] 에서 설정하실 수 있습니다." , Toast.LENGTH_LONG).show();
                // Opens this app's details page so the user can grant the permissions by hand.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getApplicationContext().getPackageName())));
            }
            // Finishes on both grant and denial, so the activity never waits for the user to
            // return from settings.
            finish();
        }
    }
}
