// Stand-in for the Combo server (a sign-in service that can't be had here). It answers
// ComboClient's JSON calls from its own state: a user per identity, tickets, a set of valid gift
// codes, linked identities. Tests and the example start it on this machine's loopback.
package com.privetec.stub

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ComboServer : NanoHTTPD("127.0.0.1", 0) {
    private class Account(val comboId: String, val idp: String, val externalId: String) {
        val linkedIdps = mutableSetOf(idp)
    }

    private class Failure(val status: Response.IStatus, val error: String) : Exception(error)

    private val accounts = mutableMapOf<String, Account>()
    private val identities = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val redeemed = mutableSetOf<String>()

    /** Codes that can be redeemed, once per user. */
    val giftCodes = mutableSetOf<String>()

    /** Anti-addiction time left, in seconds, by external id. */
    val fangchenmiTtls = mutableMapOf<String, Long>()

    /** External ids that may not sign in. */
    val blockedExternalIds = mutableSetOf<String>()

    /** While set, every call answers 503. */
    @Volatile
    var unavailable = false

    val url: String
        get() = "http://127.0.0.1:$listeningPort"

    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        val files = mutableMapOf<String, String>()
        session.parseBody(files)
        val body = JSONObject(files["postData"] ?: "{}")
        val token = session.headers["authorization"]?.removePrefix("Bearer ")
        return try {
            if (unavailable) throw Failure(Response.Status.SERVICE_UNAVAILABLE, "service_unavailable")
            json(Response.Status.OK, handle(session.uri, body, token))
        } catch (f: Failure) {
            json(f.status, JSONObject().put("error", f.error).put("message", f.error.replace('_', ' ')))
        }
    }

    private fun handle(path: String, body: JSONObject, token: String?): JSONObject = when (path) {
        "/v1/sign-in" -> signIn(body)
        "/v1/complain-tickets", "/v1/gift-code-tickets" ->
            JSONObject().put("ticket", "${account(token).comboId}-${UUID.randomUUID()}")
        "/v1/gift-codes/redeem" -> redeem(account(token), body.getString("gift_code"))
        "/v1/identities/exists" ->
            JSONObject().put("exists", identities.containsKey(body.getString("idp") + ":" + body.getString("external_id")))
        "/v1/identities/link" -> link(account(token), body)
        else -> throw Failure(Response.Status.NOT_FOUND, "not_found")
    }

    private fun externalId(body: JSONObject): String {
        val credential = body.getJSONObject("credential")
        val externalId = credential.optString("open_id").ifEmpty { credential.optString("user_id") }
        if (credential.optString("token").isEmpty() || externalId.isEmpty()) throw Failure(Response.Status.UNAUTHORIZED, "invalid_credential")
        return externalId
    }

    private fun signIn(body: JSONObject): JSONObject {
        val idp = body.getString("idp")
        val externalId = externalId(body)
        if (externalId in blockedExternalIds) throw Failure(Response.Status.FORBIDDEN, "access_denied")
        val existing = identities["$idp:$externalId"]
        val account = existing ?: Account("combo-${accounts.size + 1}", idp, externalId).also {
            accounts[it.comboId] = it
            identities["$idp:$externalId"] = it
        }
        val identityToken = UUID.randomUUID().toString()
        tokens[identityToken] = account
        return JSONObject().put("combo_id", account.comboId).put("idp", idp)
            .put("identity_token", identityToken).put("external_id", externalId)
            .put("is_new_user", existing == null)
            .put("upush_aliases", JSONObject().put("combo_id", account.comboId))
            .put("upush_tags", JSONArray().put(idp))
            .apply { fangchenmiTtls[externalId]?.let { put("fangchenmi_ttl", it) } }
    }

    private fun account(token: String?): Account =
        tokens[token] ?: throw Failure(Response.Status.UNAUTHORIZED, "invalid_identity_token")

    private fun redeem(account: Account, code: String): JSONObject {
        if (code !in giftCodes) throw Failure(Response.Status.NOT_FOUND, "invalid_gift_code")
        if (!redeemed.add("${account.comboId}:$code")) throw Failure(Response.Status.CONFLICT, "gift_code_already_redeemed")
        return JSONObject()
    }

    private fun link(account: Account, body: JSONObject): JSONObject {
        val idp = body.getString("idp")
        val key = "$idp:${externalId(body)}"
        if (identities[key].let { it != null && it !== account }) throw Failure(Response.Status.CONFLICT, "linked_user_already_exists")
        if (!account.linkedIdps.add(idp)) throw Failure(Response.Status.CONFLICT, "current_user_already_linked")
        identities[key] = account
        return JSONObject()
    }

    private fun json(status: Response.IStatus, json: JSONObject): Response =
        newFixedLengthResponse(status, "application/json", json.toString())
}
