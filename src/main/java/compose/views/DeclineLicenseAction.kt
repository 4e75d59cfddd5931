/*
 * Callback that declines a present license agreement through the application manager, directly
 * rather than in a coroutine; null is ignored.
 */
package compose.views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.LicenseAgreement

class DeclineLicenseAction(
  private val licenseAgreement: LicenseAgreement?,
  private val applicationManager: ApplicationManager,
) : () -> Unit {
  override fun invoke() {
    licenseAgreement?.let { applicationManager.declineLicenseAgreement(it) }
  }
}
