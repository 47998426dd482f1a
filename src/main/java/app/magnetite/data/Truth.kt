/*
 * Holds audio analysis measurements as a kotlinx-serializable record, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to analyzed false, null measurements and an
 * empty flags list.
 */
@Serializable
data class Truth(
    val analyzed: Boolean = false,
    val dr: Int? = null,
    @SerialName("dr_class") val drClass: String? = null,
    val lufs: Double? = null,
    @SerialName("true_peak") val truePeak: Double? = null,
    @SerialName("sample_rate") val sampleRate: Int? = null,
    val bits: Int? = null,
    @SerialName("declared_bits") val declaredBits: Int? = null,
    val flags: List<Flag> = emptyList(),
)
