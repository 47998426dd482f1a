/*
 * Serializable user id and username; neither has a default, so decoding fails if either is absent.
 */
package app.magnetite.data

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val id: Int,
    val username: String,
)
