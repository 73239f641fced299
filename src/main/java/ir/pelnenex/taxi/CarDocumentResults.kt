/*
 * Builds a list that pairs a Persian display label with each of the three car-document URIs, each
 * given to part with the context and its own field name.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun carDocumentResults(
    context: Context, carCard: MutableState<Uri?>,
    carCardBack: MutableState<Uri?>, insurance: MutableState<Uri?>,
) = listOf(
    "کارت ماشین (رو)" to carCard.value.part(context, "car_card"),
    "کارت ماشین (پشت)" to carCardBack.value.part(context, "car_card_back"),
    "بیمه\u200cنامه" to insurance.value.part(context, "insurance_photo"),
)
