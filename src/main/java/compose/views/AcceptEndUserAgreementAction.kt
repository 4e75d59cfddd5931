/*
 * When invoked, marks the end-user agreement accepted, stores the statistics opt-in flag in
 * settings, then navigates to the main screen.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.SettingsManager
import compose.navigation.Navigator
import kotlinx.coroutines.flow.update
import navigation.Screen

internal class AcceptEndUserAgreementAction(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val settingsManager: SettingsManager,
    private val navigator: Navigator,
    private val statsAllowedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        endUserAgreementManager.accepted = true
        // MutableStateFlow.update reruns this lambda if settings change concurrently, so only
        // statistics.enabled is replaced and other fields keep their latest values.
        settingsManager.settings.update {
            it.copy(
                statistics = it.statistics.copy(
                    enabled = statsAllowedState.value
                )
            )
        }
        navigator.navigate(Screen.Main, true)
    }
}
