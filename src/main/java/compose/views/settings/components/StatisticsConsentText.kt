/*
 * Shows the statistics consent notice as simple HTML: a translated paragraph followed by a link
 * whose text is translated separately.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import compose.jewel.SimpleHtmlView
import name.kropp.kotlinx.gettext.I18n

internal class StatisticsConsentText(private val i18n: I18n) {

  @Composable
  operator fun invoke() {
    // The anchor markup is joined outside tr, so translators see only the sentence and the link
    // label, not the HTML.
    SimpleHtmlView(
      i18n.tr("We are asking for your permission to send feature usage statistics to us. This data is anonymous and does not contain your personal information. JetBrains collects it only for internal use and will never share it with a third party. For additional details please see our ") + " <a href=\"https://www.vendor.example/company/privacy.html\">" + i18n.tr(
        "privacy policy"
      ) + "</a>"
    )
  }
}
