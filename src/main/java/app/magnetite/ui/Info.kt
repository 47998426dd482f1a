package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Flag
import app.magnetite.data.Track
import app.magnetite.data.Truth
import kotlin.math.abs

/**
 * Verdict phrasing for row summaries and badges. Pure: the text for a track depends only on the
 * track and on the level.
 */
object Info {

    /** Typographic minus for negative measurements. */
    private const val MINUS: Char = '\u2212'

    /** "DR14", or null when there is no measurement. */
    fun dr(dr: Int?): String? = dr?.let { "DR$it" }

    /** "DR14 (dynamic)" when the classification is known, "DR14" when it is not, null when there
     *  is no DR at all. The class is only ever appended to a real number. */
    fun drText(t: Track): String? {
        val dr = t.truth?.dr ?: return null
        val cls = t.truth?.drClass?.let { " ($it)" }.orEmpty()
        return "DR$dr$cls"
    }

    /** "−9.2 LUFS" with the typographic minus; an ASCII dash would read as a hyphen. Null when
     *  the track has not been measured. */
    fun lufsText(t: Track): String? {
        val lufs = t.truth?.lufs ?: return null
        // Zero gets no sign; only negative values get the minus.
        val sign = if (lufs < 0) MINUS.toString() else ""
        return sign + "%.1f LUFS".format(abs(lufs))
    }

    /** The format line: codec, then bit depth and sample rate. "FLAC · 16-bit / 44.1 kHz".
     *  Parts that are not known are left out. */
    fun formatText(t: Track): String {
        // The declared bit depth is preferred over the measured one when both exist.
        val bits = t.truth?.declaredBits ?: t.truth?.bits
        // 44100 gives "44.1 kHz" and 48000 gives "48 kHz" after the trailing ".0" is removed.
        val rate = t.truth?.sampleRate?.let { "%.1f".format(it / 1000.0).removeSuffix(".0") + " kHz" }
        val numbers = when {
            bits != null && rate != null -> "$bits-bit / $rate"
            rate != null -> rate
            bits != null -> "$bits-bit"
            else -> null
        }
        // With no codec and no numbers this returns an empty string, which line drops.
        return listOfNotNull(t.codec?.uppercase(), numbers).joinToString(" · ")
    }

    /**
     * A row's one-line summary: the format line, DR and LUFS, whichever are known.
     * Below level 1 there is no summary.
     */
    fun line(t: Track, level: Int): String {
        // Level 0 and below give an empty string, not null.
        if (level < 1) return ""
        val parts = listOfNotNull(
            formatText(t).ifEmpty { null },
            dr(t.truth?.dr),
            lufsText(t),
        )
        return parts.joinToString(" · ")
    }

    /**
     * The findings worth reading in full: notes left out, problems first, at most [max].
     */
    fun findings(t: Track, max: Int = 2): List<Flag> {
        val flags = t.truth?.flags ?: return emptyList()
        return flags
            .filter { it.level != "note" }
            .sortedBy { if (it.level == "problem") 0 else 1 }
            .take(max)
    }

    /**
     * True when any non-note flag exists, since problems sort first.
     */
    fun hasProblem(t: Track): Boolean = findings(t, 1).any()

    /** Rounded mean of the scores, or null when there are none. */
    fun mean(scores: List<Int>): Int? = if (scores.isEmpty()) null
    else Math.round(scores.average()).toInt()

    /** Album DR as reported when present, else the mean of the track values. Null, not zero,
     *  when nothing was measured. */
    fun albumDr(a: Album): Int? =
        a.dr ?: mean(a.tracks.mapNotNull { it.truth?.dr })
}
