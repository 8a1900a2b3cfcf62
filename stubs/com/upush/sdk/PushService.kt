// Stand-in for the push service behind the upush module, which can't be had here: registration
// gives a device token, and the aliases and tags set for it are kept so they can be read back.
package com.upush.sdk

import android.content.Context
import java.util.UUID

object PushService {
    private val tokens = mutableMapOf<String, String>()
    private val aliases = mutableMapOf<String, MutableMap<String, String>>()
    private val tags = mutableMapOf<String, MutableSet<String>>()

    /**
     * Registers the app's package under the channel and returns its device token, the same one on
     * every call for that package.
     */
    fun register(context: Context, channel: String): String =
        tokens.getOrPut("${context.packageName}/$channel") { UUID.randomUUID().toString().replace("-", "") }

    fun setAlias(deviceToken: String, type: String, alias: String) {
        aliases.getOrPut(deviceToken) { mutableMapOf() }[type] = alias
    }

    fun addTags(deviceToken: String, vararg tag: String) {
        tags.getOrPut(deviceToken) { mutableSetOf() }.addAll(tag)
    }

    fun aliasesOf(deviceToken: String): Map<String, String> = aliases[deviceToken].orEmpty()

    fun tagsOf(deviceToken: String): Set<String> = tags[deviceToken].orEmpty()
}
