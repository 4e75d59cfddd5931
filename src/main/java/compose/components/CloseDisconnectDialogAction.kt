/*
 * Dismisses the disconnect confirmation dialog by setting its shared instance state to null, which
 * leaves the service connected.
 */
package compose.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums

internal class CloseDisconnectDialogAction(private val disconnectServiceDialogState: MutableState<ServiceInstance?>) : (FusEnums.UIGenerator) -> Unit {

    override fun invoke(generator: FusEnums.UIGenerator) {
        disconnectServiceDialogState.value = null
    }
}
