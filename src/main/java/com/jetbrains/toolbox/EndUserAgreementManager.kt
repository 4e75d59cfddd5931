package com.jetbrains.toolbox

/**
 * The end user agreement shown at first start and whether its current version was accepted.
 */
interface EndUserAgreementManager {
    /**
     * Applies to the current version of the agreement only.
     */
    var accepted: Boolean

    val euaText: String
}
