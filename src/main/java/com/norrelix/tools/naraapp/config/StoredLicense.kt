package com.norrelix.tools.naraapp.config

import kotlinx.serialization.Serializable

/**
 * 라이선스 영속 저장 데이터.
 */
@Serializable
data class StoredLicense(
    val key: String = "",
    val keyPrefix: String = "",
    val activatedAt: Long = 0L,
    val userNickname: String = ""
)
