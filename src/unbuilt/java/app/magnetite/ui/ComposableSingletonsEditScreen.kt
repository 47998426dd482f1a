/*
 * Supplies two shared lazy-list item bodies for the edit screen, each built once under a fixed
 * key: a tracks heading and a muted loading line.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$EditScreenKt` {
  internal val `lambda$2136809066`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(2136809066, false) {
          `$this$item`: LazyItemScope,
          `$composer`: Composer, `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          Heading("tracks")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$-1840018917`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1840018917, false) {
          `$this$item`: LazyItemScope,
          `$composer`: Composer, `$changed`: Int ->
        if (`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          // Padded 10.dp on all sides, with its color taken from Palette.muted rather than the
          // theme.
          Text(text = "Loading…", modifier = Modifier.padding(all = 10.dp), color = Palette.muted)
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<LazyItemScope, Composer, Int, Unit>
}
