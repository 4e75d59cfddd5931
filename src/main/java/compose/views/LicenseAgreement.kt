/*
 * Shows a tool item's license agreement as HTML in a body above a footer that holds an agreement
 * checkbox, an install button and a cancel button. The checkbox value lives in remembered local
 * state, and the install button reads it for its enabled flag. The application manager and
 * translator come from composition locals. The accept action, the decline action and the back
 * hotkey each get the agreement object, which may be null.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n

import components.layout.ViewBody
import components.layout.ViewFooter

import compose.jewel.HotkeyEffect
import compose.jewel.SimpleHtmlView
import compose.navigation.navigateBack

import jewel.Button
import jewel.Checkbox
import jewel.unit

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

@Composable
fun LicenseAgreement(toolAndItem: ToolAndItem) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val currentToolAndItem = toolAndItem
    // May be null: the HTML and the back handler reach it through safe calls, so a missing
    // agreement gives an empty page and nothing is declined on back.
    val currentLicenseAgreement = currentToolAndItem.item.licenseAgreement

    // Navigating back declines the agreement
    HotkeyEffect(navigateBack) {
        currentLicenseAgreement?.let {
            applicationManager.declineLicenseAgreement(it)
        }
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Weight 1f lets the body take all the height the footer leaves, which keeps the footer
        // pinned to the bottom of the column.
        ViewBody(
            paddingValues = PaddingValues(
                horizontal = APP_HORIZONTAL_PADDING,
                vertical = 0.dp,
            ),
            modifier = Modifier.weight(1f),
        ) {
            SimpleHtmlView(
                html = currentLicenseAgreement?.fullHtml ?: "",
                modifier = Modifier.padding(top = APP_VERTICAL_PADDING)
            )
        }

        ViewFooter(
            modifier = Modifier
                .padding(
                    PaddingValues(
                        start = APP_HORIZONTAL_PADDING,
                        top = APP_VERTICAL_PADDING,
                        end = 0.dp,
                        bottom = APP_VERTICAL_PADDING
                    )
                )
        ) {
            Column {
                // Starts unchecked whenever this block enters composition, and is not kept beyond
                // that. Both the checkbox and the install button read agree.value, so any change
                // to it recomposes both.
                val agree = remember { mutableStateOf(false) }

                Checkbox(
                    i18n.tr("I have read and agree with these terms and conditions"),
                    agree.value,
                    AgreeCheckedListener(agree),
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(2.unit))
                Row {
                    // Install is only enabled once the terms are accepted
                    Button(
                        i18n.tr("Install {{toolName}}", "toolName" to currentToolAndItem.tool.name),
                        AcceptLicenseAction(currentLicenseAgreement, applicationManager, currentToolAndItem),
                        enabled = agree.value,
                        primary = true
                    )
                    Spacer(Modifier.size(1.unit))
                    Button(
                        i18n.tr("Cancel"),
                        DeclineLicenseAction(currentLicenseAgreement, applicationManager)
                    )
                }
            }
        }
    }
}
