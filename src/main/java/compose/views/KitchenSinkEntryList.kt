package compose.views

import androidx.compose.runtime.Composable
import compose.components.layout.VerticalZebraScope

/**
 * Lists the showcase entries, one Component per shared composable, inside a VerticalZebraScope.
 */
internal object KitchenSinkEntryList {
    @Composable
    operator fun VerticalZebraScope.invoke() {
        // Entries appear top to bottom in call order, so reordering these lines reorders the
        // rendered list. Each Component call wraps one stored composable from the singleton
        // holder. Reusing those stored instances keeps the same content objects across
        // recompositions.
        Component(content = ComposableSingletonsKitchenSink.lambda_2)
        Component(content = ComposableSingletonsKitchenSink.lambda_3)
        Component(content = ComposableSingletonsKitchenSink.lambda_4)
        Component(content = ComposableSingletonsKitchenSink.lambda_5)
        Component(content = ComposableSingletonsKitchenSink.lambda_6)
        Component(content = ComposableSingletonsKitchenSink.lambda_7)
        Component(content = ComposableSingletonsKitchenSink.lambda_8)
        Component(content = ComposableSingletonsKitchenSink.lambda_9)
        Component(content = ComposableSingletonsKitchenSink.lambda_10)
        Component(content = ComposableSingletonsKitchenSink.lambda_11)
        Component(content = ComposableSingletonsKitchenSink.lambda_12)
        Component(content = ComposableSingletonsKitchenSink.lambda_13)
        Component(content = ComposableSingletonsKitchenSink.lambda_14)
        Component(content = ComposableSingletonsKitchenSink.lambda_15)
        Component(content = ComposableSingletonsKitchenSink.lambda_16)
        Component(content = ComposableSingletonsKitchenSink.lambda_17)
        Component(content = ComposableSingletonsKitchenSink.lambda_18)
        Component(content = ComposableSingletonsKitchenSink.lambda_19)
        Component(content = ComposableSingletonsKitchenSink.lambda_20)
        Component(content = ComposableSingletonsKitchenSink.lambda_21)
        // The numbering is not contiguous, so a lambda missing from this list is simply not shown
        // here. Adding one means inserting a call at the position where it should appear.
        Component(content = ComposableSingletonsKitchenSink.lambda_23)
        Component(content = ComposableSingletonsKitchenSink.lambda_24)
        Component(content = ComposableSingletonsKitchenSink.lambda_25)
        Component(content = ComposableSingletonsKitchenSink.lambda_26)
        Component(content = ComposableSingletonsKitchenSink.lambda_28)
        Component(content = ComposableSingletonsKitchenSink.lambda_29)
        Component(content = ComposableSingletonsKitchenSink.lambda_30)
        Component(content = ComposableSingletonsKitchenSink.lambda_31)
        Component(content = ComposableSingletonsKitchenSink.lambda_32)
        Component(content = ComposableSingletonsKitchenSink.lambda_33)
        Component(content = ComposableSingletonsKitchenSink.lambda_34)
        Component(content = ComposableSingletonsKitchenSink.lambda_36)
        Component(content = ComposableSingletonsKitchenSink.lambda_37)
        // This jumps from lambda_37 to lambda_43. Any holder lambda not listed here still exists
        // but is not rendered by this scope.
        Component(content = ComposableSingletonsKitchenSink.lambda_43)
        Component(content = ComposableSingletonsKitchenSink.lambda_44)
        Component(content = ComposableSingletonsKitchenSink.lambda_45)
        Component(content = ComposableSingletonsKitchenSink.lambda_46)
        Component(content = ComposableSingletonsKitchenSink.lambda_47)
        // lambda_50 through lambda_52 close the list. Anything appended after them renders last.
        Component(content = ComposableSingletonsKitchenSink.lambda_50)
        Component(content = ComposableSingletonsKitchenSink.lambda_51)
        Component(content = ComposableSingletonsKitchenSink.lambda_52)
    }
}
