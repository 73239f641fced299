package ir.pelnenex.taxi

/** Body of `api/fcm/token/`: the device's push token, sent apart from the session token in the header. */
data class FcmTokenBody(val token: String)
