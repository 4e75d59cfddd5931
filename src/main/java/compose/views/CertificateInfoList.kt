/*
 * Renders a block of translated labels for each certificate in the machine config's HTTPS trust
 * store: a heading, the subject and issuer names, the validity window and a SHA-256 fingerprint.
 * The class holds the config and the translator, and callers draw it by invoking it with a
 * VerticalZebraScope receiver.
 */
package compose.views

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256
import compose.components.layout.VerticalZebraScope
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

internal class CertificateInfoList(
    private val machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
    private val i18n: I18n
) {

    @Composable
    operator fun VerticalZebraScope.invoke() {
        // An empty trust store renders nothing, not even a heading, and the heading repeats for
        // each certificate, so three certificates give three "Certificate info" titles.
        machineConfig.config.httpsTrustStore
            .forEach { cert ->
                Text(i18n.tr("Certificate info"), style = MaterialTheme.typography.h5)

                Label(
                    i18n.tr(
                        "Issued to: {{subjectName}}",
                        "subjectName" to cert.subjectX500Principal.name,
                    )
                )

                Label(
                    i18n.tr(
                        "Issued by: {{issuerName}}",
                        "issuerName" to cert.issuerX500Principal.name,
                    )
                )

                // Dates go through Instant.toString, so they appear in ISO-8601 UTC form whatever
                // the user's locale or time zone.
                Label(
                    i18n.tr(
                        "Valid from: {{date}}",
                        "date" to cert.notBefore.toInstant().toString()
                    )
                )

                Label(
                    i18n.tr(
                        "Valid until: {{date}}",
                        "date" to cert.notAfter.toInstant().toString()
                    )
                )

                // The hash covers the certificate's whole encoded form, then fingerprint formats
                // it for display.
                Label(
                    i18n.tr(
                        "SHA256 fingerprint: {{sha256Fingerprint}}",
                        "sha256Fingerprint" to fingerprint(sha256(cert.encoded))
                    )
                )
            }
    }
}
