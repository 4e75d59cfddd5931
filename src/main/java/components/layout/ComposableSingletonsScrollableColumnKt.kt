package components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.Dp

/**
 * Holds single shared lambda instances so each recomposition reuses the same objects; the integer
 * keys must stay distinct per lambda.
 */
internal object ComposableSingletonsScrollableColumnKt {

    /**
     * A `composableLambdaInstance` drawing the top blinker.
     */
    @Suppress("UNCHECKED_CAST")
    val lambda1: (BoxScope, Dp, Composer, Int) -> Unit = composableLambdaInstance(
        -985531445,
        false,
        ScrollableColumnTopBlinkerLambda()
    ) as (BoxScope, Dp, Composer, Int) -> Unit

    /**
     * A `composableLambdaInstance` drawing the bottom blinker.
     */
    @Suppress("UNCHECKED_CAST")
    val lambda2: (BoxScope, Dp, Composer, Int) -> Unit = composableLambdaInstance(
        -985531494,
        false,
        ScrollableColumnBottomBlinkerLambda()
    ) as (BoxScope, Dp, Composer, Int) -> Unit
}
