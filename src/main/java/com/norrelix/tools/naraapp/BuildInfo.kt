package com.norrelix.tools.naraapp

/**
 * Номер версии приложения.
 */
object BuildInfo {
    /**
     * Compile-time constant, so its value is inlined into every use; changing it needs those uses
     * recompiled.
     */
    const val VERSION: String = "1.1.0"
}
