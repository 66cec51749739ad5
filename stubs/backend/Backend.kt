// Stand-in for the app's backend, which can't be had here: the JDK's HTTP server answers ApiService's
// calls in the BaseResp shape {ok, code, message, data}, prints each SMS code on its console (in
// place of the SMS gateway), and serves the logged-in page and the update's APK.
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

object Backend {
    private val codes = ConcurrentHashMap<String, String>()

    /** Starts on a local port and returns its base URL; a non-empty newVersion is offered as an update. */
    fun start(port: Int, newVersion: String): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val base = "http://127.0.0.1:${server.address.port}/"
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val phone = form["phone"].orEmpty()
            val (type, body) = when (exchange.requestURI.path) {
                "/api/authCode" -> json(if (!phone.matches(Regex("\\d{11}"))) resp(false, "手机号格式不正确") else {
                    val code = "%06d".format(Random.nextInt(1_000_000))
                    codes[phone] = code
                    println("[backend] SMS code for $phone: $code")
                    resp(true, "", null)
                })
                "/api/login" -> json(if (codes.remove(phone, form["code"].orEmpty())) {
                    resp(true, "", mapOf("expires" to 7200, "token" to UUID.randomUUID().toString(), "web_url" to base + "page"))
                } else resp(false, "验证码错误"))
                "/api/version" -> json(resp(true, "", mapOf("is_update" to newVersion.isNotEmpty(), "version" to newVersion,
                    "title" to "新版本 $newVersion", "content" to "", "url" to base + "sjgc.apk")))
                "/page" -> "text/html; charset=utf-8" to PAGE.toByteArray()
                "/sjgc.apk" -> "application/vnd.android.package-archive" to apk(newVersion)
                else -> "text/plain" to ByteArray(0)
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return base
    }

    private fun resp(ok: Boolean, message: String, data: Any? = null) =
        mapOf("ok" to ok, "code" to if (ok) 0 else 1, "message" to message, "data" to data)

    private fun json(value: Any) = "application/json; charset=utf-8" to Gson().toJson(value).toByteArray()

    /** An APK is a zip: this one holds only the version it stands for. */
    private fun apk(version: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("version.txt")); it.write(version.toByteArray()) }
        return bytes.toByteArray()
    }

    private const val PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>sjgc</title></head>
<body>
<h3>已登录</h3>
<button onclick="call('openWx', {url: 'weixin://'}, show)">打开微信</button>
<button onclick="call('logout', {})">退出登录</button>
<p><input type="file" accept="image/*"></p>
<img width="96" height="96" src="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mN4WauNFTEMLQkAW5FkQeTsEFsAAAAASUVORK5CYII=">
<pre id="out"></pre>
<script>
var callbacks = {}, next = 0;
window.WebViewJavascriptBridge = {
  _handleMessageFromNative: function (json) {
    var message = JSON.parse(json), callback = callbacks[message.responseId];
    delete callbacks[message.responseId];
    if (callback) callback(message.responseData);
  }
};
function call(name, data, callback) {
  var id = 'cb_' + (++next);
  if (callback) callbacks[id] = callback;
  window.android[name](JSON.stringify(data), id);
}
function show(response) { document.getElementById('out').textContent = JSON.stringify(response); }
</script>
</body></html>
"""
}
