/*
 * Holds five fixed pieces of dialog and button content as shared composable lambdas, each built
 * once by composableLambdaInstance under its own integer key with tracking off, so callers get the
 * same instance on every recomposition. One is body text for a removal message. The other four
 * take a RowScope receiver, as button content does, and show Delete in the theme's error color,
 * Cancel, OK and Close. Each body first asks the composer whether to run, and otherwise skips its
 * group.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ActionsKt` {
  internal val `lambda$854794449`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(854794449, false) {
          `$composer`: Composer, `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
          Text(text = "The files are removed from the server.")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function2<Composer, Int, Unit>

  internal val `lambda$1362077273`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1362077273, false) {
          `$this$TextButton`: RowScope,
          `$composer`: Composer, `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          Text(text = "Delete", color = MaterialTheme.colorScheme.error)
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1038556137`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1038556137, false) {
          `$this$TextButton`: RowScope,
          `$composer`: Composer,
          `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          Text(text = "Cancel")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1147248120`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1147248120, false) {
          `$this$TextButton`: RowScope,
          `$composer`: Composer, `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          Text(text = "OK")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-461659262`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-461659262, false) {
          `$this$TextButton`: RowScope,
          `$composer`: Composer,
          `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          Text(text = "Close")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>
}
