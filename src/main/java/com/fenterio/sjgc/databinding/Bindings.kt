/*
 * Hand-written view holders. Each inflates its layout through a companion inflate and looks up its
 * child views once, in the constructor, so callers reach views as typed fields. The activity
 * bindings always inflate without a parent. The dialog binding lets the caller pass a parent and
 * choose whether to attach.
 */
package com.fenterio.sjgc.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fenterio.sjgc.R
import com.fenterio.sjgc.jsbridge.BridgeWebView

/** View bindings for the layouts of the same names, as the build's view binding would make them. */
class ActivityLoginBinding(val root: View) {
    companion object {
        /**
         * With a null parent, the root's layout_ attributes are dropped and nothing is attached,
         * so attaching is left to the caller.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}

class ActivityLoginPhoneBinding(val root: View) {
    /**
     * Each field is typed non-null, so an id missing from the layout fails while the binding is
     * built rather than at first use.
     */
    val etPhone: EditText = root.findViewById(R.id.etPhone)
    val etCode: EditText = root.findViewById(R.id.etCode)
    val btnAuthCode: Button = root.findViewById(R.id.btnAuthCode)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginPhoneBinding(inflater.inflate(R.layout.activity_login_phone, null, false))
    }
}

class ActivityMainBinding(val root: View) {
    val webView: BridgeWebView = root.findViewById(R.id.webView)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

class ActivityWebBinding(val root: View) {
    val webView: BridgeWebView = root.findViewById(R.id.webView)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityWebBinding(inflater.inflate(R.layout.activity_web, null, false))
    }
}

class DialogUserProtocolBinding(val root: View) {
    val tvContent: TextView = root.findViewById(R.id.tvContent)
    val tvFw: TextView = root.findViewById(R.id.tvFw)
    val tvYs: TextView = root.findViewById(R.id.tvYs)
    val btnOk: Button = root.findViewById(R.id.btnOk)
    val btnCancel: Button = root.findViewById(R.id.btnCancel)

    companion object {
        // With attachToParent true, LayoutInflater returns the parent rather than the layout's
        // root, and the lookups below then search from the parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogUserProtocolBinding(inflater.inflate(R.layout.dialog_user_protocol, parent, attachToParent))
    }
}
