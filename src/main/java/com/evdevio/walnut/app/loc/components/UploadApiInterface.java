/*
 * Retrofit endpoint that POSTs a single multipart file part to a relative upload path and returns
 * the raw response body.
 */
package com.evdevio.walnut.app.loc.components;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadApiInterface {
    @Multipart
    @POST("aalap/o?uploadType=media&name=myObject")
    Call<ResponseBody> upload(@Part MultipartBody.Part file);
}
