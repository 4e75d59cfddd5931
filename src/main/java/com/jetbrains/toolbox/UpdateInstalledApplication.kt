/*
 * Updates one local application, choosing the detected or undetected update path from
 * local.isDetected. Afterwards it refreshes the local feed and closes subLifetime.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

suspend fun updateInstalledApplication(
    local: ApplicationManagerModelLocalEntry,
    applicationManager: ApplicationManagerImpl,
    update: InstallItem,
    subLifetime: ActionProgress
) {
    try {
        if (local.isDetected) {
            applicationManager.doUpdateLocalApplication(
                update,
                subLifetime,
                local.rootItem.build,
                true
            )
        } else {
            applicationManager.doUpdateApplication(
                local,
                update,
                subLifetime,
                false,
                true
            )
        }
    } finally {
        // This runs in finally, so the feed is refreshed and the progress is closed even when the
        // update throws.
        applicationManager.locals.updateLocalFeed()
        subLifetime.close()
    }
}
