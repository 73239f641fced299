package ir.pelnenex.taxi

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A plain-text form field of a multipart request. */
fun rb(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())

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
    fullName = rb(submittedName),
    nationalId = rb(submittedNationalId),
    birthDate = rb(submittedBirthDate),
    licenseNumber = rb(submittedLicense),
    carModel = rb(submittedModel),
    carColor = rb(submittedColor),
    plateNumber = rb(submittedPlate),
    licenseFront = parts[0], licenseBack = parts[1], carCard = parts[2], carCardBack = parts[3],
    insurancePhoto = parts[4], selfie = parts[5],
    termsAccepted = rb("true"),
    termsVersion = rb(REGISTRATION_TERMS_VERSION),
)
