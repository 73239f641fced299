/*
 * Adapts driver operations to ApiService: each method turns the raw token into an authorization
 * value and converts the call's result with asOutcome. Calls that send multipart files go through
 * uploads, and the rest go through api.
 */
package ir.pelnenex.taxi

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * uploads defaults to api, so one ApiService serves every call unless a separate instance is
 * supplied for uploads.
 */
class RemoteDriverRepository(
  private val api: ApiService,
  private val uploads: ApiService = api,
) : DriverRepository {
  override suspend fun driverStatus(token: String) = api.driverStatus(authorization(token)).asOutcome()
  /**
   * Arguments are forwarded by position in declared order, with city allowed to be null. Swapping
   * two RequestBody or Part arguments would still compile but send the wrong fields.
   */
  override suspend fun registerDriver(
    token: String,
    fullName: RequestBody, nationalId: RequestBody, birthDate: RequestBody,
    city: RequestBody?, licenseNumber: RequestBody, carModel: RequestBody,
    carColor: RequestBody, plateNumber: RequestBody,
    licenseFront: MultipartBody.Part, licenseBack: MultipartBody.Part,
    carCard: MultipartBody.Part, carCardBack: MultipartBody.Part,
    insurancePhoto: MultipartBody.Part, selfie: MultipartBody.Part,
    termsAccepted: RequestBody, termsVersion: RequestBody,
  ) = uploads.registerDriver(
    authorization(token), fullName, nationalId, birthDate, city, licenseNumber, carModel, carColor,
    plateNumber, licenseFront, licenseBack, carCard, carCardBack, insurancePhoto, selfie,
    termsAccepted, termsVersion,
  ).asOutcome()
  /**
   * Like registerDriver, this goes through uploads because it carries file parts.
   */
  override suspend fun changeVehicle(
    token: String,
    carModel: RequestBody, carColor: RequestBody, plateNumber: RequestBody,
    carCard: MultipartBody.Part, carCardBack: MultipartBody.Part, insurancePhoto: MultipartBody.Part,
  ) = uploads.changeVehicle(
    authorization(token), carModel, carColor, plateNumber, carCard, carCardBack, insurancePhoto,
  ).asOutcome()
  override suspend fun driverEarnings(token: String) = api.driverEarnings(authorization(token)).asOutcome()
}
