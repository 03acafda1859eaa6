package com.norrelix.tools.naraapp.update

import kotlinx.serialization.json.JsonPrimitive

// Content of the primitive, or null if reading it fails.
internal fun JsonPrimitive.contentOrNull(): String? =
    runCatching { content }.getOrNull()
