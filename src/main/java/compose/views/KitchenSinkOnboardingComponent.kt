/*
 * Places an onboarding demo link next to a Reset checkbox in a row. Clicking the link navigates to
 * the Onboarding screen, and first resets the onboarding manager if the checkbox is checked. The
 * checkbox value is held only in remembered local state.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import compose.components.LinkButton
import jewel.Checkbox
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun RowScope.KitchenSinkOnboardingComponent() {
    val navigator = LocalNavigator.current
    val onboardingManager = LocalOnboardingManager.current
    // Survives recomposition but is not persisted, so it starts unchecked each time this component
    // enters the composition.
    var resetState by remember { mutableStateOf(false) }
    LinkButton(
        text = "Onboarding demo",
        onClick = {
            // Clear onboarding progress first when "Reset" is checked
            if (resetState) {
                onboardingManager.reset()
            }
            navigator.navigate(Screen.Onboarding)
        }
    )
    Spacer(Modifier.width(3.unit))
    Checkbox(
        "Reset",
        checked = resetState,
        onCheckedChange = { resetState = it })
}
