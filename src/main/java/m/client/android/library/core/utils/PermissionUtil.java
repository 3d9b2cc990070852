/*
 * Works out which Android runtime permissions a feature needs and requests the missing ones.
 * getNecessaryPermissions maps a feature path string to a permission list by keyword and API
 * level. checkPermissions then filters out the permissions already granted and either asks the
 * system for the rest or reports success to the listener at once. verifyPermissions checks the
 * grant results the system returns afterwards.
 */
package m.client.android.library.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

public class PermissionUtil {

    public static final int REQUEST_PERMISSION_STATE = 999;

    /**
     * 권한설정 요청
     *
     * @param activity
     * @param arrPermissionStr
     */
    public static boolean checkPermissions(AbstractActivity activity, String[] arrPermissionStr, int nRequestCode, IRequestPermissionsListener l) {

        // Collects only the permissions not yet granted. If any remain, they are requested with
        // nRequestCode and the result arrives asynchronously through the activity; otherwise the
        // listener's permissionGranted runs immediately on this thread. The method returns true in
        // both cases.
        List<String> permissionArray = new ArrayList<String>();
        for (String permissionStr : arrPermissionStr) {
            if (ContextCompat.checkSelfPermission(activity, permissionStr) != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(permissionStr);
            }
        }

        if (permissionArray.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionArray.toArray(new String[permissionArray.size()]), nRequestCode);
        } else {
            l.permissionGranted();
        }

        return true;
    }

    public static String[] getNecessaryPermissions(String requestPermissions) {
        // Without a context, the stored settings that can suppress phone or ZIP permissions are
        // never read.
        return getNecessaryPermissions(null, requestPermissions);
    }


    public static String[] getNecessaryPermissions(Context context, String permissionPath) {
        String[] requestPermission = null;
        // Keywords are matched as substrings of the uppercased path, and the first matching branch
        // wins, so order matters: 'MEDIA.LOCATION' takes the plain media branch, not the location
        // one. A null result means the path needs no permission or a stored setting skipped it.
        permissionPath = permissionPath.toUpperCase();
        // Checked first, so a 3RD speech or STT path gets only RECORD_AUDIO even if it also
        // mentions MEDIA.
        if (permissionPath.contains("3RD") && (permissionPath.contains("SPEECH") || permissionPath.contains("STT"))) {
            requestPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
            };
        } else if (permissionPath.contains("MEDIA") && (permissionPath.contains("RECORD") || permissionPath.contains("AUDIO"))) {
            // From API 33 (TIRAMISU), this list uses the granular READ_MEDIA_AUDIO instead of the
            // external storage read/write pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermission = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_AUDIO,
                };
            } else {
                requestPermission = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            }
        } else if (permissionPath.contains("MEDIA") && (permissionPath.contains("CAMERA") || permissionPath.contains("PHOTO") || permissionPath.contains("MOVIE"))) {
            // Below API 33, camera is paired with external storage read/write; from API 33, it is
            // paired with the image and video read permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermission = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                };
            } else {
                requestPermission = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                };
            }
        } else if (permissionPath.contains("MEDIA")) {
            // A MEDIA path with none of the record, audio, camera, photo or movie keywords lands
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermission = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                };
            } else {
                requestPermission = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                };
            }
        } else {
            // INSTALL needs storage permission only below API 33; from API 33 the result stays
            // null.
            if (permissionPath.contains("INSTALL")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    requestPermission = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };
                }
            } else if (permissionPath.contains("WN2INFOPHONE") || permissionPath.contains("WN2INFODEVICE")) {
                // Stored settings are read only when a context is given. A true
                // KEY_IGNORE_PERMISSION_DEVICE or KEY_IS_FOR_KIDS returns null, but only for
                // WN2INFODEVICE paths; WN2INFOPHONE still gets the phone permission.
                if (context != null) {
                    // 해당 설정이 되어 있는 경우 권한처리를 하지 않는다.
                    String strIgnorePermissionDevice = CommonLibUtil.getVariableFromStorage("KEY_IGNORE_PERMISSION_DEVICE", context);
                    // parseBoolean is true only for 'true' in any case, so values like 'Y' or '1'
                    // do not skip the permission.
                    if (!TextUtils.isEmpty(strIgnorePermissionDevice) && Boolean.parseBoolean(strIgnorePermissionDevice) && permissionPath.contains("WN2INFODEVICE")) {
                        return null;
                    }

                    //for kids
                    String isforKids = CommonLibUtil.getVariableFromStorage("KEY_IS_FOR_KIDS", context);

                    if (!TextUtils.isEmpty(isforKids) && Boolean.parseBoolean(isforKids) && permissionPath.contains("WN2INFODEVICE")) {
                        return null;
                    }
                }
                // READ_PHONE_NUMBERS replaces READ_PHONE_STATE for the phone number from API 30.
                requestPermission = new String[]{
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE,
                };
            } else if (permissionPath.contains("DB") || permissionPath.contains("ZIP") || permissionPath.contains("FILE")) {
                // Only a ZIP path can be skipped by KEY_IGNORE_PERMISSION_ZIP; DB and FILE paths
                // still fall through to the API check.
                if (context != null) {
                    // 해당 설정이 되어 있는 경우 권한처리를 하지 않는다.
                    String strIgnorePermissionZip = CommonLibUtil.getVariableFromStorage("KEY_IGNORE_PERMISSION_ZIP", context);
                    if (!TextUtils.isEmpty(strIgnorePermissionZip) && Boolean.parseBoolean(strIgnorePermissionZip) && permissionPath.contains("ZIP")) {
                        return null;
                    }
                }

                // On API 33 and above the result stays null, so no storage permission is listed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    requestPermission = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };
                }
            } else if (permissionPath.contains("QR") || permissionPath.contains("WNCONTROLFLASH")) {
                // Substring matching means any path reaching this branch with 'QR' anywhere in it
                // gets CAMERA.
                requestPermission = new String[]{
                        Manifest.permission.CAMERA,
                };
            } else if (permissionPath.contains("LOCATION")) {
                requestPermission = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                };
            } else if (permissionPath.contains("3RD") && (permissionPath.contains("PKI.RAON"))) {
                requestPermission = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            } else if (permissionPath.contains("3RD") && (permissionPath.contains("XECUREPASS") || permissionPath.contains("HANCOM"))) {
                // From API 30 (R), READ_PHONE_NUMBERS takes the place of READ_PHONE_STATE, and
                // USE_BIOMETRIC is added from API 28 (P). Below that, only READ_PHONE_STATE,
                // storage write and USE_FINGERPRINT are listed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestPermission = new String[]{
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.USE_FINGERPRINT,
                            Manifest.permission.USE_BIOMETRIC,
                    };
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    requestPermission = new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.USE_FINGERPRINT,
                            Manifest.permission.USE_BIOMETRIC,
                    };
                } else {
                    requestPermission = new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.USE_FINGERPRINT,
                    };
                }
            }else if (permissionPath.contains("3RD") && (permissionPath.contains("FINGERPRINT.BASIC"))) {
                // This branch must stay ahead of the plain FINGERPRINT one, since
                // 'FINGERPRINT.BASIC' also contains 'FINGERPRINT'; the basic variant asks for no
                // phone permission.
                Logger.e(permissionPath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    requestPermission = new String[]{
                            Manifest.permission.USE_BIOMETRIC,
                            Manifest.permission.USE_FINGERPRINT,
                    };
                } else {
                    requestPermission = new String[]{
                            Manifest.permission.USE_FINGERPRINT,
                    };
                }
            } else if (permissionPath.contains("3RD") && (permissionPath.contains("FINGERPRINT"))) {
                // Any other 3RD FINGERPRINT path also asks for a phone permission, picked by API
                // level as in the XECUREPASS branch.
                Logger.e(permissionPath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestPermission = new String[]{
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.USE_BIOMETRIC,
                            Manifest.permission.USE_FINGERPRINT,
                    };
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    requestPermission = new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.USE_BIOMETRIC,
                            Manifest.permission.USE_FINGERPRINT,
                    };
                } else {
                    requestPermission = new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.USE_FINGERPRINT,
                    };
                }
            }
        }

        return requestPermission;
    }

    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
