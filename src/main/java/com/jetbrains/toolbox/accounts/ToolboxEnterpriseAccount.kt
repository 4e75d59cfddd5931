/*
 * An enterprise-server account that serializes under a fixed type name. Its companion builds one
 * from a user-details JSON reply. The reply is decoded into a private holder whose fields are
 * copied over, while the server URL comes from the caller and both refresh fields stay null.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An account on the enterprise server at [tbeServerUrl].
 */
@Serializable
@SerialName("toolbox-enterprise-account")
data class ToolboxEnterpriseAccount(
    override val id: String,
    override val fullName: String,
    val email: String? = null,
    val tbeServerUrl: String,
    override val lastRefreshedAt: Long? = null,
    override val refreshExpiresIn: Long? = null,
) : Account() {

    /**
     * A missing fullName decodes as empty and a missing email as null; id has no default, so a
     * reply without it fails to decode.
     */
    @Serializable
    private class UserDetails(val id: String, val fullName: String = "", val email: String? = null)

    companion object {
        /**
         * Reads the server's reply to /api/users/me, e.g. {"id": "42", "fullName": "Ann Lee",
         * "email": "ann@example.com"}.
         */
        fun fromUserDetails(json: String, tbeServerUrl: String): ToolboxEnterpriseAccount =
            jsonx.decodeFromString(UserDetails.serializer(), json).let {
                ToolboxEnterpriseAccount(id = it.id, fullName = it.fullName, email = it.email, tbeServerUrl = tbeServerUrl)
            }
    }
}
