/*
 * Builds Retrofit service proxies for the backend base URL. All proxies share one lenient Gson,
 * but each createService call creates a new Retrofit and OkHttpClient. Every client logs request
 * lines only, allows 120 seconds to connect and to read, and adds JSON content headers and an
 * Authorization header to each request.
 */
package com.velderen.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velderen.utils.PrefUtils;
import com.velderen.utils.StringEnum;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Created on the first createService call and reused. Lenient mode accepts slightly malformed
     * JSON.
     */
    private static Gson gson;

    public static <S> S createService(Class<S> serviceClass) {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setLenient();
            gson = gsonBuilder.create();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(StringEnum.WebUrls.ApiBase.getUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(getOkHttpClient())
                .build();

        return retrofit.create(serviceClass);
    }

    private static OkHttpClient getOkHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Bodies carry passwords, client secrets and tokens, so only request/response lines are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // 120 * 1000 ms is 120 seconds, so a stalled request can keep ApiCall's loading dialog up
        // that long before onFailure.
        httpClient.connectTimeout(120 * 1000, TimeUnit.MILLISECONDS);
        httpClient.readTimeout(120 * 1000, TimeUnit.MILLISECONDS);

        httpClient.addInterceptor(httpLoggingInterceptor);

        httpClient.addInterceptor(chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.header("Content-Type", "application/json");
            requestBuilder.header("Accept", "application/json");
            // Chosen per request, so a token saved after login applies to the next call without a
            // new client. Otherwise a fixed key from StringEnum is sent as-is, without the Bearer
            // prefix.
            if (PrefUtils.contains("PREF_TOKEN")) {
                requestBuilder.header("Authorization", "Bearer " + PrefUtils.getString("PREF_TOKEN"));
            } else {
                requestBuilder.header("Authorization", StringEnum.Keys.ApiAuthKey.getKeys());
            }
            return chain.proceed(requestBuilder.build());
        });

        return httpClient.build();
    }
}
