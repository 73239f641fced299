package ir.pelnenex.taxi

/** Body of `api/profile/name/`; the same key as [ProfileResponse.name]. */
data class UpdateNameBody(val name: String)
