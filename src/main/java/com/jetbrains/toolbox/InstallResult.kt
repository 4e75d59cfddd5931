package com.jetbrains.toolbox

enum class InstallOutcome {
    SUCCEEDED,
    ALREADY_HERE,
    FAILED,
}

/**
 * How an install by patches went; [toString] gives the value the statistics report.
 */
enum class PatchOutcome(private val statisticsValue: String) {
    NO_PATCHES("no patches"),
    SUCCEEDED("succeeded"),
    FAILED("failed apply"),
    FAILED_DOWNLOAD("failed download");

    /**
     * So logs and string templates print the statistics value, e.g. "failed apply" for FAILED.
     */
    override fun toString(): String = statisticsValue
}

/**
 * errorString defaults to empty and patchDetails to NO_PATCHES, as for an install without patches.
 */
data class InstallResult(
    val details: InstallOutcome,
    val errorString: String = "",
    val errorCause: Throwable? = null,
    val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES,
)
