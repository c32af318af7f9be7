// Stand-in for the YPP SDK's ApiService (com.pritavan.ypp.sdk): the SIM-binding server's calls. Each body is the
// partner's encrypted request ({iv, key, serviceName, body}); the SDK version goes in the "version" header.
package com.pritavan.ypp.sdk;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {

    @POST("device/register")
    Call<RegistrationResponse> submitRegistration(@Body JsonObject request, @Header("version") String version);

    @POST("sms/send")
    Call<SendSmsResponse> submitSendSms(@Body JsonObject request, @Header("version") String version);

    @POST("sms/result")
    Call<SmsResultResponse> submitSmsResult(@Body JsonObject request, @Header("version") String version);
}
