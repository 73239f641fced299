package ir.pelnenex.taxi

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A plain-text form field of a multipart request. */
fun textPart(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())

/**
 * The parts list must have at least six entries, ordered: license front, license back, car card,
 * car card back, insurance, selfie. Consent is always sent as true with the current terms version.
 */
suspend fun registerDriverRequest(
    token: String,
    submittedName: String,
    submittedNationalId: String,
    submittedBirthDate: String,
    submittedLicense: String,
    submittedModel: String,
    submittedColor: String,
    submittedPlate: String,
    parts: List<MultipartBody.Part>,
) = Repositories.drivers.registerDriver(
    token = token,
    fullName = textPart(submittedName),
    nationalId = textPart(submittedNationalId),
    birthDate = textPart(submittedBirthDate),
    licenseNumber = textPart(submittedLicense),
    carModel = textPart(submittedModel),
    carColor = textPart(submittedColor),
    plateNumber = textPart(submittedPlate),
    licenseFront = parts[0], licenseBack = parts[1], carCard = parts[2], carCardBack = parts[3],
    insurancePhoto = parts[4], selfie = parts[5],
    termsAccepted = textPart("true"),
    termsVersion = textPart(REGISTRATION_TERMS_VERSION),
)
