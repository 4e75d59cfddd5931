package com.jetbrains.toolbox.accounts

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Properties without defaults (sub, jbaLogin, accountUid) are required, so decoding fails on a
 * token that lacks them; the nullable ones fall back to null. accountUid is read from "user_id" or
 * "account_uid".
 */
@Serializable
/**
 * Represents the OpenID Connect (OIDC) token claims of a JetBrains account,
 * containing user profile information and the account identifiers.
 */
@OptIn(ExperimentalSerializationApi::class)
internal class JetBrainsAccountOIDCToken(
    val sub: String,
    @SerialName("full_name")
    val fullName: String? = null,
    @SerialName("jba_login")
    val jbaLogin: String,
    @SerialName("account_id")
    val accountId: String? = null,
    @JsonNames("user_id", "account_uid")
    val accountUid: String,
    val email: String? = null,
    @SerialName("linked_emails")
    val linkedEmails: List<String>? = null,
)
