// Stand-in for the maker's libsodium binding (com.evrinor.kotlin.crypto), which no registry serves.
// It has only the members that the program calls and hands the work to libsodium through
// com.goterl:lazysodium-java, which bundles libsodium for Linux x86-64 and arm64.
package com.evrinor.kotlin.crypto.hash

const val crypto_hash_sha256_BYTES = 32
