package app.magnetite.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.magnetite.player.MeterTap
import app.magnetite.player.Spectrum
import kotlin.math.max

// Live panels drawn from the meter tap: bar spectrum and time-domain
// oscilloscope. [playing] gates the frame loop; once it is off and the
// drawn state has settled, the loop ends.

val MeterGreen = Color(0xFF3FCF6DL)
val MeterAmber = Color(0xFFF5A524L)
val MeterRed = Color(0xFFE5484DL)
private val PanelBg = Color(0xFF0A0C0BL)

@Composable
fun MeterPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Box(modifier.clip(RoundedCornerShape(6.dp)).background(PanelBg).padding(horizontal = 10.dp, vertical = 8.dp)) {
        content()
    }

// Smaller rounded tile with the panel background and no padding.
@Composable
fun MeterThumb(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Box(modifier.clip(RoundedCornerShape(4.dp)).background(PanelBg)) { content() }

fun meterColor(db: Float) = when {
    db > -6f -> MeterRed
    db > -18f -> MeterAmber
    else -> MeterGreen
}

// Draw loop tied to the frame clock; [step] advances state by elapsed
// seconds (0 on the first frame). The loop ends once [playing] is off and
// [settled] reports the drawn state has come to rest.
@Composable
private fun Frames(playing: Boolean, settled: () -> Boolean, step: (Float) -> Unit) {
    // Keyed on playing, so each toggle cancels the running loop and starts a new one.
    androidx.compose.runtime.LaunchedEffect(playing) {
        var last = 0L
        while (true) {
            val t = withFrameNanos { it }
            // last is 0 only before the first frame of each launch, so the first step gets dt 0
            // and decays nothing. A restart after playing toggles never sees a huge gap.
            val dtSec = if (last == 0L) 0f else (t - last) / 1_000_000_000f
            step(dtSec)
            // Stop only when not playing and already settled.
            if (!playing && settled()) return@LaunchedEffect
            last = t
        }
    }
}

@Composable
fun SpectrumPanel(playing: Boolean, modifier: Modifier = Modifier) {
    val bars = 48
    val spectrum = remember { Spectrum(bars) }
    val mags = remember { FloatArray(bars) }
    // dB range the bars map onto; peak-hold decays independently of it.
    val floorDb = -80f
    val peak = remember { mutableStateOf(FloatArray(bars)) }
    // Peaks only settle at 0 once the flatline has drained them, so after playback stops the bars
    // finish falling before the loop ends.
    Frames(playing, settled = { peak.value.all { it <= 0f } }) { dt ->
        // Live tap only: fresh within 250 ms, else flatline. dt keeps the
        // 1.2/s decay in wall-clock terms.
        if (playing && System.nanoTime() - MeterTap.snapshot().atNanos < 250_000_000L) {
            spectrum.read(mags)
        } else mags.fill(-120f)
        val decay = 1.2f * dt
        // A fresh array is assigned instead of writing into the old one, so the state sees a new
        // reference and the Canvas redraws.
        peak.value = FloatArray(bars) { i ->
            val level = ((mags[i] - floorDb) / (0f - floorDb)).coerceIn(0f, 1f)
            // Peaks fall at 1.2 per second, so a full bar drains in about 0.83 s unless new input
            // holds it up.
            max(level, peak.value[i] - decay)
        }
    }
    MeterPanel(modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(96.dp)) {
            val gap = 2f
            val barW = (size.width - gap * (bars - 1)) / bars
            val rows = 24
            val segH = size.height / rows
            for (i in 0 until bars) {
                // For example, a level of 0.5 lights 12 of 24 rows.
                val lit = (peak.value[i] * rows).toInt()
                for (r in 0 until lit) {
                    // Each segment is coloured by its top edge. With 24 rows from -80 dB, the top
                    // 2 rows are red and the 4 below them amber.
                    val db = floorDb + (0f - floorDb) * ((r + 1f) / rows)
                    drawRect(
                        meterColor(db),
                        topLeft = Offset(i * (barW + gap), size.height - (r + 1) * segH),
                        size = Size(barW, segH - 1.5f),
                    )
                }
            }
        }
    }
}

@Composable
fun ScopePanel(playing: Boolean, modifier: Modifier = Modifier) {
    val samples = 1024
    val wave = remember { FloatArray(samples) }
    var redraw by remember { mutableStateOf(0) }
    // Settled is always true, so after playing turns off the loop ends after one step that zeroes
    // the wave.
    Frames(playing, { true }) {
        if (playing && System.nanoTime() - MeterTap.snapshot().atNanos < 250_000_000L) MeterTap.recent(wave)
        else wave.fill(0f)
        redraw++
    }
    MeterPanel(modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(56.dp)) {
            redraw // draw-phase read: this body re-runs when Frames steps state
            val mid = size.height / 2f
            drawLine(Color(0xFF1E2622L), Offset(0f, mid), Offset(size.width, mid), 1f)
            val path = Path()
            for (i in 0 until samples) {
                // Dividing by samples - 1 puts the last sample exactly on the right edge.
                val x = i * size.width / (samples - 1)
                val v = wave[i].coerceIn(-1f, 1f)
                // +1 reaches the top, -1 the bottom.
                val y = mid - v * mid
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, MeterGreen, style = Stroke(2f))
        }
    }
}
