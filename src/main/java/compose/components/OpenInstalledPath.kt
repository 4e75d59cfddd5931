/*
 * Asks the OS integration layer to open the entry's full installed path, suspending until that
 * call returns.
 */
package compose.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun openInstalledPath(
    osIntegration: OSIntegrationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    osIntegration.openPath(entry.fullPath)
}
