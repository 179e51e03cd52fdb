/*
 * Empty open ViewModel subclass serving as a common base for view models.
 */
package com.cytavel.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
