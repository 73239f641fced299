package ir.pelnenex.taxi

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Adapts a Kotlin lambda to a Play Services success listener; result may be null.
 */
internal class OnSuccessListenerAdapter(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = function(result)
}
