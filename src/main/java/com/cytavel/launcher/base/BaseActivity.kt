package com.cytavel.launcher.base

import androidx.fragment.app.FragmentActivity

/**
 * Base Activity component
 *
 */
open abstract class BaseActivity : FragmentActivity()
