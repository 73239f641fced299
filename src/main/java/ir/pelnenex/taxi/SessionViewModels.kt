/*
 * Keeps one ViewModelStoreOwner per session token; when forSession sees a different token, it
 * clears the old store's ViewModels and builds a fresh owner.
 */
package ir.pelnenex.taxi

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** One ViewModelStoreOwner for all ViewModels belonging to the current token. */
class SessionViewModels(app: Application) : AndroidViewModel(app) {
    private var sessionToken: String? = null
    private var owner = newOwner()

    private fun newOwner() = object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
        override val viewModelStore = ViewModelStore()
        override val defaultViewModelProviderFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
    }

    fun forSession(token: String?): ViewModelStoreOwner {
        // Null compares like any other token, so a first call with null keeps the initial owner.
        if (sessionToken != token) { owner.viewModelStore.clear(); owner = newOwner(); sessionToken = token }
        return owner
    }

    /**
     * Earlier owners were cleared when they were swapped, so only the current store is left to
     * clear.
     */
    override fun onCleared() = owner.viewModelStore.clear()
}
