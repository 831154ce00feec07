/*
 * Builds a Retrofit service over a fresh OkHttp client that stamps a fixed app-key header on each
 * request, logs full bodies and parses replies with Gson.
 */
package com.meta.base.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {


    private static final String APP_KEY = "X-MCS-AppKey";
    private static final String APP_KEY_VALUE = "YOUR_APP_KEY";


    /**
     * Each call builds a new client and Retrofit instance; only the connect timeout is set,
     * leaving read and write at OkHttp defaults.
     */
    public static <T> T createService(Class<T> serviceClass, String baseUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS);
        // Added before logging, so the logged request already carries the header.
        builder.addInterceptor(getCommonParamsInterceptor());


        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                // 可以接收自定义的Gson，当然也可以不传
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();

        return retrofit.create(serviceClass);
    }


    private static Interceptor getCommonParamsInterceptor() {
        return chain -> chain.proceed(addHeader(chain.request()));
    }
    /**
     * addHeader appends rather than replaces, so a request that already has this header ends up
     * sending two values.
     */
    private static Request addHeader(Request request){
        Request.Builder builder = request.newBuilder();
        builder.addHeader(APP_KEY,APP_KEY_VALUE);
        return builder.build();
    }
}
