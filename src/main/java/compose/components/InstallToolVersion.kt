package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Installs specific build of the product
 */
suspend fun ApplicationManager.installToolBuild(applicationType: String, availableBuild: String) {
    // The build string is passed through unchanged, so callers pick the exact build.
    installApplication(applicationType, availableBuild)
}

/**
 * Installs specific version of the product
 */
suspend fun ApplicationManager.installRemoteFeedItem(availableVersion: RemoteFeedItem) {
    // Installs the build named by the feed item, not by its version label.
    installToolBuild(availableVersion.applicationType, availableVersion.build)
}
