package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n

// Centred notice shown when there are no tools to list.
@Composable
private fun NoToolsMessage() {
    val i18n = LocalI18n.current
    // The bottom padding of defaultTabHeight shifts the centring area up by that height, so the
    // message centres in the space above a tab bar of that height rather than the full screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The English text is the lookup key passed to tr, so changing its wording changes which
        // translation is found.
        Text(i18n.tr("No tools found"), style = MaterialTheme.typography.subtitle1)
    }
}
