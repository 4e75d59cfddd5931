/*
 * Lays out a progress indicator with a message beneath it, filling the available space and centred
 * both ways inside the default content padding.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import components.layout.DefaultViewContentPaddings
import jewel.Label
import jewel.ProgressIndicator
import jewel.unit

@Composable
fun ModalAction(message: String) {
    // Giving spacedBy a CenterVertically alignment both puts one unit between the indicator and
    // label and centres the pair vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DefaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProgressIndicator()
        Label(message)
    }
}
