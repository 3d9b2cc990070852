/*
 * Launches the app by copying packaged resources into local storage and checking the app's signing
 * certificate against a hash list from the server, before handing off to AppResourceInitTask.
 * onCreate first copies a deep link's screen and requestno values into Logger2's static tag and
 * prefix. It then mirrors the res asset tree into the files directory and queues the hash request.
 * verifyIntegrity compares getSignatureHash with every returned hash: a match leads to
 * initResources. A mismatch, a missing level in the reply, an unsuccessful status or a network
 * failure each show a notice that cannot be dismissed, whose button finishes the activity.
 * cancelNotifications and initPushServices are public helpers that this class never calls itself.
 */
package jalritia.gtms.mobile;

import init.AppResourceInitTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import jalritia.gtms.mobile.retrofit.RetrofitResultData;

import service.VersionCheckService;

import app.imaging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.addon.net.NetDefine;
import m.client.push.library.PushManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Startup extends Activity {

    private String logTag = "Startup";

    /**
     * This library singleton is fetched when the activity is constructed and is used by
     * initPushServices.
     */
    private CommonLibHandler commonLibHandler = CommonLibHandler.getInstance();

    private void verifyIntegrity(final Activity activity) {

        // enqueue returns at once, so onCreate finishes before the hash list arrives; all further
        // startup continues from the callbacks below. The activity parameter is only the context
        // for their dialogs.
        Call<RetrofitResultData> call = new VersionCheckService(this).versionCheckSvc.getHashList();
        Logger2.error("retrofit2", "retrofit2 start");
        call.enqueue(new Callback<RetrofitResultData>() {
            @Override
            public void onResponse(Call<RetrofitResultData> call, Response<RetrofitResultData> response2) {
                // Each nested check guards one level of the reply: status, body, data, its object
                // form and its hashlist array. A failure at any level shows the generic
                // check-failed notice rather than the tampered-app one, and startup stops there.
                if (response2.isSuccessful()) {
                    if (response2.body() != null) {
                        if (response2.body().getData() != null) {
                            if (response2.body().getData().getAsJsonObject() != null) {
                                if (response2.body().getData().getAsJsonObject().getAsJsonArray("hashlist") != null) {
                                    // bBool becomes true on the first matching entry and stays
                                    // true. The loop does not stop early, so every entry is still
                                    // scanned, and entries that are null or lack a hash are
                                    // skipped.
                                    boolean bBool = false;
                                    for(int i = 0; i < response2.body().getData().getAsJsonObject().getAsJsonArray("hashlist").size(); i++) {
                                        if(response2.body().getData().getAsJsonObject().getAsJsonArray("hashlist").get(i) != null) {
                                            if(response2.body().getData().getAsJsonObject().getAsJsonArray("hashlist").get(i).getAsJsonObject() != null) {
                                                if(response2.body().getData().getAsJsonObject().getAsJsonArray("hashlist").get(i).getAsJsonObject().get("hash") != null) {
                                                    // trim removes the line break that Base64 flag 0
                                                    // appends to the digest, so only the digest
                                                    // characters are compared with each entry's hash
                                                    // string.
                                                    if(getSignatureHash() != null && getSignatureHash().trim().equals(response2.body().getData().getAsJsonObject().getAsJsonArray("hashlist").get(i).getAsJsonObject().get("hash").getAsString())) {
                                                        Logger2.error("retrofit2", "retrofit2 44");
                                                        bBool = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    Logger2.error("retrofit2", "retrofit2 33 = is " + bBool);

                                    // Only a match continues startup. A list with no matching
                                    // entry, including an empty list, shows the tampered-app
                                    // notice instead.
                                    if(bBool) {
                                        initResources();
                                    }else {
                                        // The dialog is built inside runOnUiThread, so it is shown
                                        // on the main thread whichever thread delivers this
                                        // callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger2.error("retrofit2", "retrofit3 종료");
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setTitle("알림");
                                                builder.setMessage("변조된 앱에서는 사용하실 수 없습니다.");
                                                builder.setPositiveButton("확인",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();

                                                                Startup.this.finish();
                                                            }
                                                        });
                                                // Because the dialog cannot be cancelled, the user
                                                // has to press 확인, and that finishes the activity;
                                                // each notice in this method follows the same
                                                // pattern.
                                                builder.setCancelable(false);
                                                builder.create();
                                                builder.show();
                                            }
                                        });
                                    }
                                }else {
                                    // This branch is reached when the data object has no hashlist
                                    // array.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger2.error("retrofit2", "retrofit3 종료");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle("알림");
                                            builder.setMessage("앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
                                            builder.setPositiveButton("확인",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            Startup.this.finish();
                                                        }
                                                    });
                                            builder.setCancelable(false);
                                            builder.create();
                                            builder.show();
                                        }
                                    });
                                }
                            }else {
                                // This branch is reached when the data element yields no JSON
                                // object.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger2.error("retrofit2", "retrofit3 종료");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle("알림");
                                        builder.setMessage("앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
                                        builder.setPositiveButton("확인",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        Startup.this.finish();
                                                    }
                                                });
                                        builder.setCancelable(false);
                                        builder.create();
                                        builder.show();
                                    }
                                });
                            }
                        }else {
                            // This branch is reached when the body carries no data element.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger2.error("retrofit2", "retrofit3 종료");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("알림");
                                    builder.setMessage("앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
                                    builder.setPositiveButton("확인",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    Startup.this.finish();
                                                }
                                            });
                                    builder.setCancelable(false);
                                    builder.create();
                                    builder.show();
                                }
                            });
                        }
                    }else {
                        // This branch is reached when the response succeeded but its body is null.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.error("retrofit2", "retrofit3 종료");
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("알림");
                                builder.setMessage("앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
                                builder.setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Startup.this.finish();
                                            }
                                        });
                                builder.setCancelable(false);
                                builder.create();
                                builder.show();
                            }
                        });
                    }
                }else {
                    // This branch is reached for a non-2xx HTTP status; the response is not
                    // examined further.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.error("retrofit2", "retrofit3 종료");
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("알림");
                            builder.setMessage("앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
                            builder.setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            Startup.this.finish();
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.create();
                            builder.show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<RetrofitResultData> call, Throwable t) {
                // Network errors and other exceptions from making the call or handling its reply
                // arrive here. The throwable is logged before the same check-failed notice
                // appears.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.error("retrofit2", "retrofit2 fail = " + t.toString());
                        t.printStackTrace();

                        Logger2.error("retrofit2", "retrofit3 종료");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("알림");
                        builder.setMessage("앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
                        builder.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Startup.this.finish();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    }
                });
            }
        });
    }

    /**
     * Writes one asset to outName only if nothing exists there yet. Files already in local storage
     * are kept as they are, even when the packaged asset has changed. It returns false if any step
     * throws, and true otherwise, including when the copy is skipped.
     */
    private boolean copyAssetFile(AssetManager assetManager, String fileNameStr, String outName) {
        boolean bResult = true;
        try {
            File file = new File(outName);
            if(file != null && !file.exists()) {
                InputStream in = assetManager.open(fileNameStr);
                file = new File(outName);
                // a listing may name files in sub-folders ("www/html/a.html"), as the Robolectric host's does
                file.getParentFile().mkdirs();
                // The output stream below would create the file anyway, so the parent folders made
                // above are the step this copy relies on.
                file.createNewFile();
                OutputStream out = new FileOutputStream(outName);
                copyStream(in, out);
                in.close();
                out.flush();
                out.close();

                Logger2.error("isFileExist", "isNotFileExist");
            }
        }catch(Exception e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    /**
     * Recursively mirrors an asset folder into outName. With &=, the loop keeps copying the
     * remaining entries after a failure, but a single failure makes the overall result false.
     */
    private boolean copyAssetDirectory(AssetManager assetManager, String sourcePath, String outName) {
        boolean bResult = true;
        try {
            String pathList[] = assetManager.list(sourcePath);
            File file = new File(outName);
            // The target folder is created even when the asset folder lists no entries.
            file.mkdirs();

            for (String path : pathList) {
                // An entry is treated as a folder when its name has no dot and as a file when it
                // has one. For example, "www" recurses into res/www, while "vehicle.jpg" is copied
                // as a file.
                if (!path.contains(".")) {
                    bResult &= copyAssetDirectory(assetManager, sourcePath + File.separator + path,
                            outName + File.separator + path);
                }
                else {
                    bResult &= copyAssetFile(assetManager, sourcePath + File.separator + path,
                            outName + File.separator + path);
                }
            }

        }catch(Exception e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read each
     * time. The caller opens and closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // 루팅 검사는 사용하지 않는다.
    private boolean isRooted() {
        return false;
    }

    /**
     * Returns the Base64 SHA-1 digest of the signing certificate. If there are several signatures,
     * each pass overwrites key, so the last one wins. If the package lookup or the digest fails,
     * the error is logged and the starting value of key is returned.
     */
    private String getSignatureHash() {
        String key = "";
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is the standard JCA alias for SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which ends the output with a line break;
                // verifyIntegrity trims it before comparing.
                key = Base64.encodeToString(md.digest(), 0);

                Logger2.error("Hash key", "Hash = " + key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return key;
    }

    private void initResources() {

        // The marker file lies inside the tree that onCreate copies from assets, at
        // files/res/www/timage/vehicle.jpg.
        File decodeFile =new File(this.getFilesDir() + File.separator + "res" + File.separator + "www" + File.separator + "timage" + File.separator + "vehicle.jpg");
        // If the marker is missing, AppResourceInitTask is not started. The user is asked to
        // restart the app, and 확인 finishes the activity.
        if (!decodeFile.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("알림");
            builder.setMessage("앱 실행에 필요한 데이터를 생성하였습니다.\n확인을 누르시면 앱을 종료합니다.\n앱 종료후 다시 시작해주세요.");
            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Startup.this.finish();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }else {
            // Runs only after the signature check has passed and the marker file exists, with this
            // activity passed to the task.
            new AppResourceInitTask(Startup.this).execute();
        }
    }

    /**
     * Removes every notification currently posted by this app.
     */
    public void cancelNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Resets push state in a fixed order. It initializes the common library and stores its debug
     * logger flag, unregisters before initializing the push server again, then sets both the
     * stored badge number and the device badge to "0".
     */
    public void initPushServices() {
        // commonLIb initialize
        Logger2.debug(logTag, "processAppInit");

        commonLibHandler.processAppInit(this);

        CommonLibHandler.getInstance().processAppInit( this );
        // commonLib debug mode 설정
        CommonLibUtil.setVariableToStorage("KEY_USE_DEBUG_LOGGER", "true", this);
        PushManager.getInstance().unregisterPushService( getApplicationContext() );
        PushManager.getInstance().initPushServer( getApplicationContext() );
        PushManager.getInstance().initBadgeNo( getApplicationContext(), "0" );
        PushManager.getInstance().setDeviceBadgeCount( getApplicationContext(), "0" );
    }

    @Override
    public void onCreate(Bundle paramBundle) {

        // The deep link is read before super.onCreate, so Logger2's static tag and prefix are
        // already set for everything logged after this point.
        Intent intent = getIntent();
        String action = intent.getAction();

        if ( Intent.ACTION_VIEW.equals( action ) )
        {
            Uri data = intent.getData();
            if( data != null ) {
                //screen, requestno 등의 값 추출
                String screen = data.getQueryParameter("screen");
                // getQueryParameter returns null when a parameter is absent. For example,
                // "?screen=main&requestno=7" gives logTag "main" and logPrefix "7", while
                // "?screen=main" stores a null prefix.
                String requestNo = data.getQueryParameter("requestno");

                Logger2.debug(logTag, "screen = " + screen + " requestno = " + requestNo);
                Logger2.logTag = screen;
                Logger2.logPrefix = requestNo;
            }
        }

        super.onCreate(paramBundle);

        // isRooted always returns false, so this branch never runs and startup always reaches the
        // copy and the signature check.
        if (isRooted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("알림");
            builder.setMessage("루팅된 기기에서는 사용하실 수 없습니다.");
            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Startup.this.finish();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }else {
            // The copy runs synchronously and finishes before the hash request is queued, so the
            // copied files are already in place when initResources runs.
            copyAssetDirectory(getAssets(), "res", this.getFilesDir() + File.separator + "res");

            verifyIntegrity(this);
        }

        // This is set on every onCreate whichever branch ran, just after the integrity request has
        // been queued.
        NetDefine.useTimeout = false;
    }
}
