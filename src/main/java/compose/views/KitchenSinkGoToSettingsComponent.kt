/*
 * Shows a labelled column of buttons, one for each settings form field other than None. Each
 * button navigates to the Settings screen and passes its field as the one to highlight first.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.form.FormFields
import compose.components.layout.HorizontalZebra
import jewel.Button
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun RowScope.KitchenSinkGoToSettingsComponent() {
    // Read once here so every button's click lambda captures the same navigator.
    val navigator = LocalNavigator.current
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Go to Settings field:")
        Spacer(Modifier.height(1.unit))
        // Buttons appear in the enum's declaration order, because values() returns the constants
        // in that order.
        HorizontalZebra(1.unit) {
            // One button per settings field, skipping the placeholder entry
            FormFields.values()
                .filterNot { it == FormFields.None }
                .map { formField ->
                    Button(
                        formField.readableName,
                        { navigator.navigate(Screen.Settings(initialHighlightedField = formField)) }
                    )
                }
        }
    }
}
