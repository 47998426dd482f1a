package app.magnetite.data

import kotlinx.serialization.Serializable

/** The answer to a sign-in: the token to send and who it belongs to. */
@Serializable
data class SignedIn(val token: String, val user: UserInfo)
