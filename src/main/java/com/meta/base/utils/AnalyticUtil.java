/*
 * Reports an app-time analytics event: it fills a map with event fields and shared common
 * parameters, wraps it under a "log" list and posts it asynchronously, logging the outcome.
 */
package com.meta.base.utils;

import com.meta.base.net.ApiService;
import com.meta.base.net.ServiceGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnalyticUtil {
    private static final String TAG = "233相机";

    public static void pushAnalytics(Long playTime, String pageName) {
        HashMap<String, Object> params = new HashMap<>();
        CommonParamsUtil.INSTANCE.putCommonParamsCheckNull(params, "kind", "app_time");
        CommonParamsUtil.INSTANCE.putCommonParamsCheckNull(params, "playTime", playTime);
        CommonParamsUtil.INSTANCE.putCommonParamsCheckNull(params, "selfPackageName", LibApp.getContext().getPackageName());
        CommonParamsUtil.INSTANCE.putCommonParamsCheckNull(params, "kind_event_id", UUID.randomUUID().toString());
        CommonParamsUtil.INSTANCE.putCommonParamsCheckNull(params, "pagename", pageName);
        CommonParamsUtil.INSTANCE.putCommonParamsCheckNull(params, "timestamp", System.currentTimeMillis());

        // sendMap holds params itself, not a copy, so the common parameters merged in on the next
        // line still reach the request body, which is serialized only after this merge.
        HashMap<String, Object> sendMap = createLogMap(params);
        params.putAll(CommonParamsUtil.INSTANCE.getCommonParams());

        // The endpoint can be overridden by the com.meta.base.logUrl system property; a new
        // service instance is built on every report.
        ServiceGenerator.createService(ApiService.class, System.getProperty("com.meta.base.logUrl", "https://push.analytics.example/"))
                .pushAnalytics(sendMap)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Runs for any HTTP response, including error statuses.
                        L.d(TAG, "onSuccess " + sendMap);
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        L.d(TAG, "onFailed " + t.toString());
                    }
                });
    }


    /**
     * Builds {"log": [hashMap]}, a one-element list holding the caller's map by reference.
     */
    private static HashMap<String, Object> createLogMap(Map<String, Object> hashMap) {
        HashMap<String, Object> params =  new HashMap<String, Object>();
        ArrayList list = new ArrayList();
        list.add(hashMap);
        params.put("log",list);
        return params;
    }
}
