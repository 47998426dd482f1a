/*
 * Keeps two shared composable lambdas for the dense layout, each created once with a fixed key so
 * the same instance is reused.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$DenseKt` {
  internal val `lambda$146917321`: Function3<String, Composer, Int, Unit> =
      composableLambdaInstance(146917321, false) {
          it: String,
          `$composer`: Composer, `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          // The String argument is ignored, so every call draws the same PlayingMark filling its
          // bounds in Palette.accent2.
          PlayingMark(Modifier.fillMaxSize(), Palette.accent2)
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<String, Composer, Int, Unit>

  // Empty row content
  internal val `lambda$450309272`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(450309272, false) {
          scope: RowScope,
          `$composer`: Composer, `$changed`: Int ->
        if (!`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>
}
