package navigation

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * One step of navigation, handed to the navigation handler: the screen left, the screen shown and
 * what made the step, with the usage-statistics fields of closing the screen left.
 */
class NavigationContext(val from: Screen, val to: Screen, val generator: FusEnums.UIGenerator) {
    /**
     * The lambdas run with the statistics object as receiver, where a bare generator is its own
     * field; the label picks this step's generator.
     */
    val settingsLogBlock: FusFieldDescriptions.UISettings.() -> Unit = {
        action = FusEnums.UIAction.CLOSE
        generator = this@NavigationContext.generator
    }

    /**
     * tool is set only when the screen left shows settings of an installed tool, otherwise it is
     * left null.
     */
    val toolSettingsLogBlock: FusFieldDescriptions.UISettings.() -> Unit = {
        action = FusEnums.UIAction.CLOSE
        generator = this@NavigationContext.generator
        tool = (from as? Screen.InstalledToolSettings)?.idAndChannel?.applicationId
    }

    /**
     * Tool fields are added only when the screen left is the what's-new page of an installed tool.
     */
    val whatsNewInstalledToolLogBlock: FusFieldDescriptions.UIToolAction.() -> Unit = {
        action = FusEnums.UIAction.CLOSE
        generator = this@NavigationContext.generator
        (from as? Screen.WhatsNewInInstalledTool)?.let { withTool(it.toolVersion) }
    }

    val whatsNewInAppLogBlock: FusFieldDescriptions.UIToolAction.() -> Unit = {
        action = FusEnums.UIAction.CLOSE
        generator = this@NavigationContext.generator
        (from as? Screen.WhatsNewInApp)?.let { withSelf(it.updateInfo.version) }
    }

    val leftoverIdeDirectoriesLogBlock: FusFieldDescriptions.UILeftoverDirectories.() -> Unit = {
        action = FusEnums.UIAction.CLOSE
        generator = this@NavigationContext.generator
    }
}
