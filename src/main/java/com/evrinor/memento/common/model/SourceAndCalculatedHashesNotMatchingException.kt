package com.evrinor.memento.common.model

/**
 * The hash of the bytes written differs from the hash the source reported for them.
 */
class SourceAndCalculatedHashesNotMatchingException : RuntimeException("Source and calculated hashes do not match")
