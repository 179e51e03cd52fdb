/*
 * Declares TVScrollView as an empty class with no supertype or members.
 */
package com.cytavel.launcher.ui.view

class TVScrollView
