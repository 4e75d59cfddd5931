/*
 * Converts AccountsJson to and from a JSON object whose "accounts" key holds an array of Account
 * entries, using the shared jsonx instance. Reading is lenient: a missing or non-array key gives
 * an empty list. Each entry is decoded on its own, so a bad account is logged and dropped instead
 * of failing the whole load. Writing always puts the full list under the same key. Both directions
 * require a JSON encoder or decoder.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.jsonx

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

import org.tinylog.kotlin.Logger

object AccountsJsonSerializer : KSerializer<AccountsJson> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.jetbrains.toolbox.account.AccountsJson")

    override fun deserialize(decoder: Decoder): AccountsJson {
        if (decoder !is JsonDecoder) throw SerializationException("This class can be loaded only by Json")

        return decoder.decodeJsonElement().let { element ->
            if (element !is JsonObject) throw SerializationException("Expected JsonObject")

            // mapNotNull keeps the order of the readable entries; for example, three entries with
            // one broken give two accounts.
            val accounts = (element.get("accounts") as? JsonArray)?.mapNotNull { key ->
                tryToDeserializeAccount(key)
            }

            AccountsJson(accounts ?: emptyList())
        }
    }

    /**
     * Catches Throwable, so any failure becomes null, not only SerializationException.
     */
    private fun tryToDeserializeAccount(account: JsonElement): Account? = try {
        jsonx.decodeFromJsonElement<Account>(account)
    } catch (e: Throwable) {
        Logger.warn("Could not deserialize account: $account, failed with error: ${e.message}")
        null
    }

    override fun serialize(encoder: Encoder, value: AccountsJson) {
        if (encoder !is JsonEncoder) throw SerializationException("This class can be saved only by Json")

        encoder.encodeJsonElement(JsonObject(mapOf(
            "accounts" to jsonx.encodeToJsonElement(ListSerializer(Account.serializer()), value.accounts)
        )))
    }
}
