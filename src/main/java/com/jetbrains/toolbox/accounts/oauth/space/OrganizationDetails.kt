/*
 * Holds an organization's name and optional logo URL, with equality and hashing based on both
 * fields.
 */
package com.jetbrains.toolbox.accounts.oauth.space

class OrganizationDetails(val name: String, val logoUrl: String?) {
    override fun toString(): String = "OrganizationDetails(name=$name, logoUrl=$logoUrl)"

    override fun hashCode(): Int {
        var result = name.hashCode()
        // A null logo adds 0, so a name hash of h with no logo gives 31 * h.
        result = result * 31 + (logoUrl?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OrganizationDetails) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (logoUrl != other.logoUrl) {
            return false
        }
        return true
    }
}
