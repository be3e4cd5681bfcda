/*
 * Builds one shared Retrofit setup for the lamp server and exposes the typed service plus a
 * converter for error bodies. Requests go through an OkHttp client with 10-second timeouts and a
 * Stetho network interceptor. Callers get unexecuted Call objects from brarotoService and, on an
 * error response, can parse its body with errorConverter.
 */
package com.braroto.tovinapp.restapi

import com.facebook.stetho.okhttp3.StethoInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

object RestApi {

    /**
     * Each method returns a Call that the caller must execute or enqueue, and Kotlin default
     * arguments fill deviceType and hardwareId when a caller omits them.
     */
    interface BrarotoService {

        @GET("api/configs")
        fun getSystemConfig(
            @Query("targetApiVersion") targetApiVersion: Int = currentTargetApiVersion,
            @Query("deviceType") deviceType: Int = 2,
            @Query("hardwareId") hardwareId: String = "0"
        ): Call<SystemConfigResponse>

        @Multipart
        @POST("api/login")
        fun login(
            @Part("mobileNo") mobileNumber: String,
            @Part("enterPwd") password: String,
            @Part("deviceType") deviceType: Int = 2,
            @Part("hardwareId") hardwareId: String = "0"
        ): Call<UserInformationResponse>

        @Multipart
        @POST("api/signUp")
        fun register(
            @Part("mobileNo") mobileNumber: String,
            @Part("authCode") authCode: String,
            @Part("enterPwd") password: String,
            @Part("confirmPwd") passwordConfirm: String,
            @Part("nickName") nickName: String,
            @Part("deviceType") deviceType: Int = 2,
            @Part("hardwareId") hardwareId: String = "0"
        ): Call<UserInformationResponse>

        /**
         * Here deviceType is the String "2" while the other methods send the Int 2, yet the
         * scalars converter writes the same text part "2" for both.
         */
        @Multipart
        @POST("api/sendSMS")
        fun requestAuthCode(
            @Part("mobileNo") mobileNumber: String,
            @Part("sendType") sendType: Int = 1,
            @Part("deviceType") deviceType: String = "2",
            @Part("hardwareId") hardwareId: String = "0"
        ): Call<Unit>

        @Multipart
        @POST("api/forgetPwd")
        fun resetPassword(
            @Part("mobileNo") mobileNumber: String,
            @Part("authCode") authCode: String,
            @Part("enterPwd") password: String,
            @Part("confirmPwd") passwordConfirm: String,
            @Part("deviceType") deviceType: Int = 2,
            @Part("hardwareId") hardwareId: String = "0"
        ): Call<UserInformationResponse>

        @GET
        fun downloadFirmware(@Url url: String):Call<ResponseBody>

    }

    private val client = OkHttpClient.Builder()
        .addNetworkInterceptor(StethoInterceptor())
        .readTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The base URL comes from the restapi.baseUrl system property, or from the fixed fallback,
     * whose trailing slash lets paths like "api/login" append to it. The scalars factory is
     * registered before Moshi, so String and Int parts are sent as plain text instead of
     * JSON-quoted values.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("restapi.baseUrl", "http://203.0.113.10/smart_lamp/"))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create())
        .client(client)
        .build()

    val brarotoService: BrarotoService = retrofit.create(BrarotoService::class.java)
    /**
     * This is the same lookup ErrorResponse.convert performs, done once here and reused.
     */
    val errorConverter: Converter<ResponseBody, ErrorResponse> = retrofit.responseBodyConverter(ErrorResponse::class.java, arrayOf())

    /**
     * This value is the default for getSystemConfig's targetApiVersion query parameter.
     */
    const val currentTargetApiVersion = 2
}
