/*
 * Retrofit declarations of the app's three server calls, each a suspend function returning the
 * BaseResp envelope that Gson parses.
 */
package com.fenterio.sjgc.http

import com.fenterio.sjgc.model.BaseResp
import com.fenterio.sjgc.model.LoginResp
import com.fenterio.sjgc.model.VersionResp
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {

    @GET("api/version")
    suspend fun checkVersion(): BaseResp<VersionResp>

    /**
     * Sends the phone as a url-encoded form field, which the tests record as phone=13800138000.
     */
    @FormUrlEncoded
    @POST("api/authCode")
    suspend fun getAuthCode(@Field("phone") phone: String): BaseResp<Any?>

    /**
     * Both values go in one form body, as phone=13800138000&code=123456.
     */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("phone") phone: String, @Field("code") code: String): BaseResp<LoginResp>

    companion object {
        /** The server is read once, when api is first used; the system property api.url overrides it. */
        val api: ApiService by lazy {
            // Retrofit needs a base URL ending in a slash, and relative paths such as api/login
            // resolve under it.
            Retrofit.Builder().baseUrl(System.getProperty("api.url") ?: "http://www.app.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService::class.java)
        }
    }
}
