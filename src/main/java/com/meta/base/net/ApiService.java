/*
 * Declares Retrofit endpoints: a form-encoded POST answered as LockListBean, and a JSON-body
 * analytics POST whose raw response is kept.
 */
package com.meta.base.net;

import com.meta.base.bean.LockListBean;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    @FormUrlEncoded
    @POST("apiserv/contentRepositoryFilter/contentStatistics/getStatisticsFrequency")
    Call<LockListBean> getLockConfig(@FieldMap Map<String, Object> params);

    /**
     * The leading slash resolves from the base URL's host root.
     */
    @POST("/log/main")
    Call<ResponseBody> pushAnalytics(@Body Map<String, Object> params);
}
