package ir.pelnenex.taxi

import androidx.compose.runtime.MutableState
import okhttp3.MultipartBody

/**
 * The token goes out with a Token prefix, model and color are trimmed, and all three document parts
 * are required.
 */
internal suspend fun changeVehicleRequest(
    token: String, carCardPart: MultipartBody.Part, carCardBackPart: MultipartBody.Part,
    insurancePart: MultipartBody.Part, carModel: MutableState<String>,
    carColor: MutableState<String>, plateSeries: MutableState<String>,
    plateLetter: MutableState<String>, plateSequence: MutableState<String>,
    plateProvince: MutableState<String>,
) = Repositories.drivers.changeVehicle(
    // The caller's token may already carry the prefix; the repository adds it only when missing.
    token,
    carModel.value.trim().toTextPart(),
    carColor.value.trim().toTextPart(),
    plateString(plateSeries, plateLetter, plateSequence, plateProvince).toTextPart(),
    carCardPart, carCardBackPart, insurancePart,
)
