package service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jalritia.gtms.mobile.retrofit.RetrofitResultData;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.XMLUtils;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Asks the app's server (GW_SVR of the app config) for the list of allowed signing-certificate hashes.
 */
public class VersionCheckService {

    public interface VersionCheckApi {
        @GET("api/common/HashList")
        Call<RetrofitResultData> getHashList();
    }

    public VersionCheckApi versionCheckSvc;

    public VersionCheckService(Context context) {
        String baseUrl = String.valueOf(XMLUtils.get(CommonLibHandler.loadAppManifest(context),
                "manifest.network.http.GW_SVR.address"));

        versionCheckSvc = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // answers on the main thread, where Startup shows its dialogs
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(VersionCheckApi.class);
    }
}
