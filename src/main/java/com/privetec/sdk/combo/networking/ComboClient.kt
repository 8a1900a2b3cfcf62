/*
 * Sends the SDK's calls to the Combo server: each public method builds a JSON body, hands it to
 * post and reads named fields from the JSON reply. post does the blocking HTTP work on
 * Dispatchers.IO, so callers must be coroutines, and it adds a Bearer header only when an identity
 * token is given. signIn and identityExists pass null, while the complaint, gift code and linking
 * calls need the player's token. Reply fields are read with getString and getBoolean, so a missing
 * required field ends in an org.json JSONException rather than an InternalError.
 */
package com.privetec.sdk.combo.networking

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Combo 服务端接口，地址取自参数 combo_server_url。JSON over HTTP：HTTP 错误应答抛出
 * InternalError(ServerError)，没有应答抛出 InternalError(NetWorkError)。
 */
internal object ComboClient {
    private const val tag = "ComboClient"

    suspend fun signIn(credential: Credential): User {
        // The credential is sent as its own JSON object next to its idp name, the same shape
        // linkIdentity sends.
        val body = JSONObject().put("idp", credential.idp).put("credential", credential.toJson())
        val json = post("/v1/sign-in", null, body)
        // Both push fields are optional: the opt calls give null when a field is absent, and then
        // upushAliases and upushTags stay null.
        val aliases = json.optJSONObject("upush_aliases")
        val tags = json.optJSONArray("upush_tags")
        // fangchenmi_ttl is checked with has first, so a reply without it gives null instead of an
        // exception; the alias object becomes a map from each key to its string, e.g. {"a":"x"}
        // gives mapOf("a" to "x").
        return User(
            comboId = json.getString("combo_id"),
            idp = json.getString("idp"),
            identityToken = json.getString("identity_token"),
            externalId = json.getString("external_id"),
            isNewUser = json.getBoolean("is_new_user"),
            fangchenmiTtl = if (json.has("fangchenmi_ttl")) json.getLong("fangchenmi_ttl") else null,
            upushAliases = aliases?.keys()?.asSequence()?.associateWith { aliases.getString(it) },
            upushTags = tags?.let { Array(it.length()) { i -> it.getString(i) } }
        )
    }

    suspend fun createComplainTicket(
        identityToken: String,
        targetType: String,
        targetId: String,
        targetName: String,
        serverId: Int,
        roleId: String,
        roleName: String
    ): String {
        val body = JSONObject().put("target_type", targetType).put("target_id", targetId)
            .put("target_name", targetName).put("server_id", serverId)
            .put("role_id", roleId).put("role_name", roleName)
        // The ticket string is the only value taken from the reply.
        return post("/v1/complain-tickets", identityToken, body).getString("ticket")
    }

    suspend fun createGiftCodeTicket(
        identityToken: String,
        serverId: Int,
        roleId: String,
        roleName: String
    ): String {
        val body = JSONObject().put("server_id", serverId).put("role_id", roleId)
            .put("role_name", roleName)
        return post("/v1/gift-code-tickets", identityToken, body).getString("ticket")
    }

    suspend fun redeemGiftCode(
        identityToken: String,
        giftCode: String,
        serverId: Int,
        roleId: String,
        roleName: String
    ) {
        val body = JSONObject().put("gift_code", giftCode).put("server_id", serverId)
            .put("role_id", roleId).put("role_name", roleName)
        // The reply body is ignored; success means post returned without throwing.
        post("/v1/gift-codes/redeem", identityToken, body)
    }

    /**
     * idp 的 externalId 是否已有 Combo 账号
     */
    suspend fun identityExists(idp: String, externalId: String): Boolean {
        val body = JSONObject().put("idp", idp).put("external_id", externalId)
        return post("/v1/identities/exists", null, body).getBoolean("exists")
    }

    /**
     * 把 linkCredential 关联到 identityToken 的用户
     */
    suspend fun linkIdentity(identityToken: String, linkCredential: Credential) {
        val body = JSONObject().put("idp", linkCredential.idp)
            .put("credential", linkCredential.toJson())
        post("/v1/identities/link", identityToken, body)
    }

    private suspend fun post(path: String, identityToken: String?, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // The base url is read on every call, and trailing slashes are trimmed so that paths
            // starting with a slash join cleanly, e.g. "base/" plus "/v1/sign-in" gives
            // "base/v1/sign-in"; an unset parameter leaves only the path, which URL rejects with
            // MalformedURLException, an IOException, so it surfaces as NetWorkError.
            val url = GlobalParameters.getStringValue("combo_server_url").trimEnd('/') + path
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Only calls that pass a token send an Authorization header of the form Bearer
                // followed by the token.
                identityToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                // The body is written as UTF-8 bytes, and the stream is closed before responseCode
                // is read.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val status = connection.responseCode
                // For statuses of 400 and above the body is on errorStream, which may be null;
                // inputStream would throw for them.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                // A null stream and an empty body both become an empty string.
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                LogUtils.d(tag, "POST $path: $status")
                // A body that is not a JSON object becomes an empty JSONObject, so a 500 with a
                // plain-text page still yields a ServerError with message "HTTP 500" and error "".
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (status >= 400) {
                    val message = json.optString("message", "HTTP $status")
                    // This is thrown inside the try but is not an IOException, so the catch below
                    // lets it pass unchanged.
                    throw InternalError(ServerError(status, json.optString("error"), message))
                }
                json
            } catch (e: IOException) {
                throw InternalError(NetWorkError(url, e))
            }
        }
}
