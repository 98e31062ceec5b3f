package com.evrinor.common.model.crypto

import com.evrinor.utils.filesystem.FileOperations
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

class KeySetOperations {
    class KeySetGenerationOperations(val fileReaderWriter: FileOperations) {

    }

    class IdentityChainSerializationOperations(val fileOperations: FileOperations) {

    }

    class KeySetSerializationOperations(val fileOperations: FileOperations) {

    }
}

/**
 * Registers each operations class as a singleton, built on first request. Each resolves its
 * FileOperations by type from the same container, so a FileOperations binding must exist there.
 */
public fun DI.MainBuilder.keySetOperationsDI() {
    bind<KeySetOperations.KeySetGenerationOperations> {
        singleton {
            KeySetOperations.KeySetGenerationOperations(this.instance())
        }
    }

    bind<KeySetOperations.KeySetSerializationOperations> {
        singleton {
            KeySetOperations.KeySetSerializationOperations(this.instance())
        }
    }

    bind<KeySetOperations.IdentityChainSerializationOperations> {
        singleton {
            KeySetOperations.IdentityChainSerializationOperations(this.instance())
        }
    }
}
