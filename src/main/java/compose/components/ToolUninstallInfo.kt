/*
 * Holds the name, type and channel of a tool to uninstall; remove defaults false, generator mouse.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

data class ToolUninstallInfo(
    val name: String,
    val applicationType: String,
    val channelId: String,
    val remove: Boolean = false,
    val eventGenerator: UIGenerator = UIGenerator.MOUSE,
)
