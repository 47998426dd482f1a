/*
 * Device-code response decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except interval is required when decoding; a missing interval decodes as 5.
 */
@Serializable data class DeviceCode(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("verification_url") val verificationUrl: String,
    @SerialName("expires_in") val expiresIn: Int,
    val interval: Int = 5,
)
