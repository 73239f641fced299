package ir.pelnenex.taxi

import okhttp3.MultipartBody

/**
 * The parts list must have at least six entries, ordered: license, kartmelli, vehicle card,
 * insurance, plate back, plate front. Consent is always sent as true.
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
    authHeader = token,
    fullName = rb(submittedName),
    nationalId = rb(submittedNationalId),
    birthDate = rb(submittedBirthDate),
    licenseNumber = rb(submittedLicense),
    carModel = rb(submittedModel),
    carColor = rb(submittedColor),
    plateNumber = rb(submittedPlate),
    driverLicense = parts[0], kartmelli = parts[1], vehicleCard = parts[2], insurance = parts[3],
    plateBack = parts[4], plateFront = parts[5],
    consent = rb("true"),
    consentDate = rb("2026-10-14"),
)
