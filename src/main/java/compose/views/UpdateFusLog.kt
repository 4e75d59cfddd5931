/*
 * Fills a usage log entry describing a mouse-clicked update from Toolbox settings, tagged with the
 * update's version.
 */
package compose.views

import androidx.compose.runtime.State
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

class UpdateFusLog(private val updateInfo: State<UpdateInfo>) : (UIToolAction) -> Unit {
    override fun invoke(fusLog: UIToolAction) {
        fusLog.action = FusEnums.UIAction.UPDATE
        fusLog.generator = FusEnums.UIGenerator.MOUSE
        // The version is read on each call, so the logged version is the one current at click
        // time.
        fusLog.withSelf(updateInfo.value.version)
        fusLog.source = UISource.TOOLBOX_SETTINGS
    }
}
