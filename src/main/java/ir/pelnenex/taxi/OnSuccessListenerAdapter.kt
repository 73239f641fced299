/*
 * Wraps a Kotlin function as a Play services success listener that receives a nullable Location.
 */
package ir.pelnenex.taxi

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter(
    private val function: (Location?) -> Unit,
) : OnSuccessListener<Location?> {
    override fun onSuccess(result: Location?) = function(result)
}
