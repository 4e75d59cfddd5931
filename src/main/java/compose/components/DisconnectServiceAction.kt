/*
 * Disconnects the chosen service instance in a coroutine, records the interaction for the services
 * tab, and closes the dialog that holds this instance.
 */
package compose.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.launch

internal class DisconnectServiceAction(
    private val serviceManager: ServiceManager,
    private val instance: ServiceInstance,
    private val statisticsManager: StatisticsManager,
    private val disconnectServiceDialogState: MutableState<ServiceInstance?>
) : (FusEnums.UIGenerator) -> Unit {

    override fun invoke(eventGenerator: FusEnums.UIGenerator) {
        // ServiceManager is itself the coroutine scope the disconnect runs in
        serviceManager.launch {
            serviceManager.disconnect(instance.id)
            // This records only after disconnect returns, so a disconnect that throws logs
            // nothing.
            statisticsManager.recordUIInteraction(eventGenerator, FusEnums.UISource.SERVICE_TAB)
        }
        // The dialog closes at once, before the launched disconnect finishes.
        disconnectServiceDialogState.value = null
    }
}
