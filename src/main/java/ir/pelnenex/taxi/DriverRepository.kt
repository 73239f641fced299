/*
 * Declares the driver operations, each a suspending call that takes a token and returns an
 * ApiOutcome, with Unit where no data comes back. Text fields travel as RequestBody values and
 * photos as MultipartBody.Part values.
 */
package ir.pelnenex.taxi

import okhttp3.MultipartBody
import okhttp3.RequestBody

interface DriverRepository {
    /**
     * City is the only optional field and defaults to null. All six photo parts and both terms
     * fields must be supplied.
     */
    suspend fun registerDriver(
        token: String,
        fullName: RequestBody,
        nationalId: RequestBody,
        birthDate: RequestBody,
        city: RequestBody? = null,
        licenseNumber: RequestBody,
        carModel: RequestBody,
        carColor: RequestBody,
        plateNumber: RequestBody,
        licenseFront: MultipartBody.Part,
        licenseBack: MultipartBody.Part,
        carCard: MultipartBody.Part,
        carCardBack: MultipartBody.Part,
        insurancePhoto: MultipartBody.Part,
        selfie: MultipartBody.Part,
        termsAccepted: RequestBody,
        termsVersion: RequestBody
    ): ApiOutcome<Unit>

    suspend fun driverStatus(token: String): ApiOutcome<DriverStatusResponse>

    /**
     * Resends only the car fields and the three vehicle photos, with no license or selfie parts.
     */
    suspend fun changeVehicle(
        token: String,
        carModel: RequestBody,
        carColor: RequestBody,
        plateNumber: RequestBody,
        carCard: MultipartBody.Part,
        carCardBack: MultipartBody.Part,
        insurancePhoto: MultipartBody.Part
    ): ApiOutcome<Unit>

    suspend fun driverEarnings(token: String): ApiOutcome<DriverEarningsResponse>
}
