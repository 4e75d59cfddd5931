/*
 * Major version that is ordered, compared and hashed by order_value alone; the name is used only
 * in toString.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(val name: String, @SerialName("order_value") val order: Int) :
    Comparable<ApplicationMajorVersion> {
    /**
     * An order of zero or below counts as invalid.
     */
    fun isValid(): Boolean = order > 0

    override fun compareTo(other: ApplicationMajorVersion): Int {
        return order - other.order
    }

    override fun equals(other: Any?): Boolean {
        return other is ApplicationMajorVersion && this.order == other.order
    }

    override fun hashCode(): Int {
        return order.hashCode()
    }

    override fun toString(): String {
        return "MajorVersion: $name"
    }

    companion object {
        /**
         * Has the largest possible order, so it compares at or above every other version.
         */
        val MAX = ApplicationMajorVersion("", Int.MAX_VALUE)
    }
}
