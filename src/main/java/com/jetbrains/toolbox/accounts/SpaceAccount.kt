/*
 * Serializable record of a user on one instance, stored under the "space-account" tag, that
 * derives the host, id and display name from its fields.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

@Serializable
@SerialName("space-account")
data class SpaceAccount(
    private val firstName: String,
    private val lastName: String,
    val username: String,
    val organizationName: String,
    val organizationLogoUrl: String? = null,
    val instanceUrl: String,
    override val lastRefreshedAt: Long?,
    override val refreshExpiresIn: Long?
) : Account() {

    val domain: String = instanceUrl.toHttpUrl().host

    /**
     * Includes the full instance URL, so one username on two instances yields distinct ids.
     */
    override val id: String
        get() = "$username-$instanceUrl"

    override val fullName: String
        get() = "$firstName $lastName"
}
