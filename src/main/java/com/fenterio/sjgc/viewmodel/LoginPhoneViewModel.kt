/*
 * Runs the phone-login network calls reactively. Setting a phone number fetches an auth code, and
 * setting a RequestParam performs the login. Each outcome reaches its observers as a Result, and
 * exceptions become Result.failure. switchMap drops the previous request's LiveData when a new
 * input arrives, so observers only see the latest call. Requests run only while their output
 * LiveData has active observers.
 */
package com.fenterio.sjgc.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.fenterio.sjgc.http.ApiService
import com.fenterio.sjgc.model.BaseResp
import com.fenterio.sjgc.model.LoginResp

class LoginPhoneViewModel : ViewModel() {
    var phoneLiveData = MutableLiveData<String>()
    var authCodeLiveData: LiveData<Result<BaseResp<Any?>>>

    var requestLiveData = MutableLiveData<RequestParam>()
    var loginLiveData: LiveData<Result<BaseResp<LoginResp>>>

    /**
     * The phone and code pair for a login. Posting one to requestLiveData starts a new login call.
     */
    class RequestParam(val phone:String,val code:String)

    init {
        authCodeLiveData = Transformations.switchMap(phoneLiveData) {
            liveData {
                val result = try {
                    Result.success(ApiService.api.getAuthCode(it))
                } catch (e: Exception) {
                    Result.failure<BaseResp<Any?>>(e)
                }
                emit(result)
            }
        }

        loginLiveData = Transformations.switchMap(requestLiveData) {
            liveData {
                val result = try {
                    Result.success(ApiService.api.login(it.phone,it.code))
                } catch (e: Exception) {
                    Result.failure<BaseResp<LoginResp>>(e)
                }
                emit(result)
            }
        }
    }

}
