package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a JetBrains Account.
 * @param id the JetBrains Account ID
 * @param firstName the first name of the user
 * @param lastName the last name of the user
 * @param jbaLogin the JBA login
 * @param email the primary e-mail address for the account
 * @param linkedEmails the alternative e-mail addresses linked to the account
 * @param userpicUrl the URL of the profile picture of this account
 * @param lastRefreshedAt when the account was last refreshed
 * @param refreshExpiresIn when the refresh expires
 */
@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccount(
    override val id: String,
    val firstName: String,
    private val lastName: String,
    private val jbaLogin: String,
    val email: String,
    val linkedEmails: List<String> = emptyList(),
    private val userpicUrl: String? = null,
    override val lastRefreshedAt: Long? = null,
    override val refreshExpiresIn: Long? = null,
) : Account() {
    /**
     * Computed on every read and joined with one space, so an empty lastName still leaves a
     * trailing space, as in "Ann ".
     */
    override val fullName: String get() = "$firstName $lastName"
    /**
     * Built once on first access and then cached, so it starts with the primary email, followed by
     * the linked ones. Duplicates are kept as they are, so an email that also appears in
     * linkedEmails shows up twice.
     */
    val allEmails: List<String> by lazy { listOf(email) + linkedEmails }
}
