package com.jetbrains.ml.api.logs

/**
 * A key of [FusMetadata.additional], holding values of [T].
 */
class FusMetadataKey<T>(val name: String)
