/*
 * Builds a support link pre-filled with the running build's version and operating systems, and
 * defines shared padding and theme colors. Most colors are FeatureColor pairs, so the light or
 * dark value is chosen at composition time from the active theme.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import jewel.unit
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Computed once when this file's top-level properties are initialized, so the version and OS in
 * the link stay fixed for the process.
 */
internal val REPORT_ISSUE_URL: String = generateReportIssueUrl()

private fun generateReportIssueUrl(): String {
    val allOsServingTheUpdate = listOf("Linux", "macOS", "Windows")
    val currentOs = OS.kernelName
    // On "Linux" this yields "macOS%20Windows", so the entry becomes
    // "c=macOS%20Windows%20add%20OS%20Linux"; if OS.kernelName matches none of the three names,
    // all three stay in the list.
    val otherOses = allOsServingTheUpdate
        // remove current OS from the list of other OSes
        .filter { it != currentOs }
        .joinToString("%20") { URLEncoder.encode(it, StandardCharsets.UTF_8.displayName()) }
    val affectedVersionsEntry = "c=Affected%20versions%20${Build.version}"
    val otherOsesEntries = "c=$otherOses%20add%20OS%20$currentOs"
    return "https://jb.gg/toolbox-app-support?$affectedVersionsEntry&$otherOsesEntries"
}

internal val APP_HORIZONTAL_PADDING = 3.unit
internal val APP_VERTICAL_PADDING = 2.unit

internal val HEADER_BACKGROUND = Color(0xFF121314)
internal val HOVER_BACKGROUND = FeatureColor(Color(0xFFEBF6FF), Color(0xFF2E3338))
/**
 * Shares HOVER_BACKGROUND's light color, so only the dark-theme value differs.
 */
internal val MENU_HOVER_BACKGROUND = FeatureColor(HOVER_BACKGROUND.light, Color(0xFF3E4347))
internal val SECONDARY_TEXT_COLOR = FeatureColor(Color(0xFF808080), Color(0xFF989899))

internal val WARNING_TEXT_COLOR = FeatureColor(Color(0xFFCC8B00), Color(0xFFEDA200))

internal val LINK_HOVER_COLOR = FeatureColor(Color(0xFF1264CC), Color(0xFF7CBAF7))
internal val DIVIDER_COLOR = FeatureColor(Color(0xFFE5E9ED), Color(0xFF5B5D5E))
internal val BORDER_COLOR = FeatureColor(Color(0xFFB8D1E5), Color(0xFF5B5D5E))

internal val DIALOG_BACKGROUND = FeatureColor(Color.White, Color(0xFF363A40))

internal val POPUP_BACKGROUND = FeatureColor(Color(0xFF121314), Color(0xFF363A40))

/**
 * Only one color is given, so it is used in both themes because dark defaults to light.
 */
internal val POPUP_TEXT_COLOR = FeatureColor(Color(0xFF989899))

internal val NEW_INDICATOR_CONTENT_COLOR = FeatureColor(Color.White)

internal val NEW_INDICATOR_BACKGROUND = FeatureColor(Color(0xFFEA368A))

internal val INPUT_PLACEHOLDER_COLOR = FeatureColor(Color(0xFFB9B9B9), Color(0xFF656566))
