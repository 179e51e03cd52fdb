/*
 * Empty abstract FragmentActivity subclass that the app's activities can extend.
 */
package com.cytavel.base

import androidx.fragment.app.FragmentActivity

abstract class BaseActivity : FragmentActivity()
