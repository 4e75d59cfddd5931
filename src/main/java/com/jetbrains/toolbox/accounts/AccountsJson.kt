package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonBuilder

/**
 * The contents of accounts.json.
 */
@Serializable(with = AccountsJsonSerializer::class)
class AccountsJson(val accounts: List<Account> = emptyList())

/**
 * Json options for writing accounts.json.
 */
val accountJsonBuilder: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}
