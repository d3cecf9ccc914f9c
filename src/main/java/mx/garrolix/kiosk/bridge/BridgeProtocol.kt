/*
 * Builds the JSON strings exchanged with the web frontend, each stamped with VERSION. Replies echo
 * the request id with ok true plus a result, or ok false plus an error object. Events carry a name
 * and data instead of an id.
 */
package mx.garrolix.kiosk.bridge

import org.json.JSONObject

/**
 * Protocol constants and envelope builders for the native bridge.
 *
 * The JSON shapes (`v/id/ok/result/error/event/data`) are shared with the web
 * frontend.
 */
object BridgeProtocol {
    /** Version of the message envelopes. */
    const val VERSION: Int = 1

    /** Name the JS object is injected under. */
    const val JS_OBJECT_NAME: String = "ISTCNative"

    /** Per-message size cap. */
    const val MAX_MESSAGE_BYTES: Int = 512 * 1024

    /**
     * A null result becomes JSONObject.NULL, so the key stays present: ok("7", null) yields result
     * null.
     */
    fun ok(id: String, result: Any?): String = JSONObject()
        .put("v", VERSION)
        .put("id", id)
        .put("ok", true)
        .put("result", result ?: JSONObject.NULL)
        .toString()

    /**
     * [id] is null when the request was too malformed to extract one; it is
     * serialized as JSON null.
     */
    fun error(id: String?, code: BridgeError, message: String = code.defaultMessage, reason: String? = null): String =
        JSONObject()
            .put("v", VERSION)
            .put("id", id ?: JSONObject.NULL)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", code.name)
                    .put("message", message)
                    .apply { if (reason != null) put("reason", reason) },
            )
            .toString()

    /**
     * Having no id or ok field is what separates an event from a reply, and data is nested as an
     * object.
     */
    fun event(name: String, data: JSONObject): String = JSONObject()
        .put("v", VERSION)
        .put("event", name)
        .put("data", data)
        .toString()
}
