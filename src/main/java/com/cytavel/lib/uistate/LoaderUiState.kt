package com.cytavel.lib.uistate

import androidx.annotation.StringRes

/**
 * A list row that stands for the state of a loading list.
 */
sealed class LoaderUiState {

    data class Loading(@StringRes val message: Int) : LoaderUiState()

    companion object {
        fun loading(@StringRes message: Int) = Loading(message)
    }
}
