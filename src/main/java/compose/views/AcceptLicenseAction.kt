/*
 * Callback that accepts a present license agreement and then installs the item's build for the
 * tool's application type.
 */
package compose.views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import kotlinx.coroutines.launch

class AcceptLicenseAction(
  private val licenseAgreement: LicenseAgreement?,
  private val applicationManager: ApplicationManager,
  private val toolAndItem: ToolAndItem,
) : () -> Unit {
  override fun invoke() {
    // A null agreement makes the call do nothing; install follows accept sequentially within one
    // coroutine launched on the application manager.
    licenseAgreement?.let {
      applicationManager.launch {
        applicationManager.acceptLicenseAgreement(it)
        applicationManager.installApplication(toolAndItem.tool.feedItem.applicationType, toolAndItem.item.build)
      }
    }
  }
}
