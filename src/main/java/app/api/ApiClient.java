package app.api;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The app's metadata API on Retrofit. Its base is the app_metadata_api_host remote-config value;
 * calls pass absolute URLs built on the same host.
 */
public class ApiClient {

    public interface Service {
        @GET
        Call<ResponseBody> get(@Url String url);
    }

    private static Service service;
    private static String serviceHost;

    public static synchronized Service getService() {
        String host = FirebaseRemoteConfig.getInstance().getString("app_metadata_api_host");
        if (service == null || !host.equals(serviceHost)) {
            service = new Retrofit.Builder().baseUrl(host).build().create(Service.class);
            serviceHost = host;
        }
        return service;
    }
}
