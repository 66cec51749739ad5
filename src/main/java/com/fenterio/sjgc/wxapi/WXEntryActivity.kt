/*
 * Receives what WeChat sends back after an authorization request. onCreate passes the launching
 * intent to the SDK, which calls onResp or onReq on this activity. A successful auth response
 * sends its code through EventBus as a WXAuthEvent to any subscriber. Failures that carry an error
 * string are shown as a toast.
 */
package com.fenterio.sjgc.wxapi

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenterio.sjgc.event.WXAuthEvent
import com.fenterio.sjgc.extension.logD
import com.fenterio.sjgc.extension.showToast

import org.greenrobot.eventbus.EventBus

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler{
    private lateinit var api: IWXAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER")
        // Parses the launching intent and dispatches it to this handler's onReq or onResp.
        api.handleIntent(intent, this)
    }
    // 微信返回的结果会在这里处理
    override fun onResp(resp: BaseResp?) {
        logD("hhh", resp?.errStr)
        when(resp?.type){
            //登录/授权
            ConstantsAPI.COMMAND_SENDAUTH->{
                // ERR_OK means success. Only then is the response cast to SendAuth.Resp and its
                // code posted as a WXAuthEvent.
                if(resp?.errCode==BaseResp.ErrCode.ERR_OK){
                    val authResp = resp as SendAuth.Resp
                    EventBus.getDefault().post(WXAuthEvent(authResp.code))
                }else if(resp?.errStr!=null){
                    // Failures with a null errStr end silently, with no toast.
                    resp.errStr.showToast()
                }
            }
        }
        // Runs for every response type and outcome, so the activity closes after each response.
        finish()
    }

    override fun onReq(req: BaseReq?) {

    }
}
