/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.norrelix.tools.naraapp.ui

private object NullItemSelector : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
