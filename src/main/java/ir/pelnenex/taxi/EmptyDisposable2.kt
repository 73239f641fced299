package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable2 : DisposableEffectResult {
    /**
     * Does nothing because this effect registers nothing that needs cleanup when it is disposed.
     */
    override fun dispose() {}
}
