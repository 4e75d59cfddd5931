package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Used to  describe application quality, e.g. Milestone 1, Stable, etc.
 * The order property is used to compare identical applications
 *
 * @property order The latest is the lowest
 */
@Serializable
data class ApplicationQuality(
    val description: String = "",
    val name: String = "",
    @SerialName("order_value")
    val order: Int
) {

    companion object {
        /**
         * Fallback quality named "Release" with order 10000; since a lower order ranks better,
         * this sorts behind any quality with a smaller positive order.
         */
        val Default: ApplicationQuality = ApplicationQuality("", "Release", 10000)
    }

    /**
     * Zero or negative orders are invalid, so a quality whose order is 0 or below should not be
     * ranked.
     */
    fun isValid() = order > 0

    /**
     * supposed to compare only two qualities belonging to the same product
     *
     * @param q ApplicationQuality to compare with
     * @return true if order < q.order
     */
    fun isBetterThan(q: ApplicationQuality) = order < q.order

    override fun toString(): String {
        return "ApplicationQuality(description=$description, name=$name, order=$order)"
    }
}
