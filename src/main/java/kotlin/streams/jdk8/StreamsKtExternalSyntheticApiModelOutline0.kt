/*
 * Static factories that build JDK file-system exceptions and TLS server-name objects, plus a
 * lookup that passes a class key to a cache's get method, so callers can reach these through one
 * object's methods.
 */
package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

import javax.net.ssl.SNIHostName

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object StreamsKtExternalSyntheticApiModelOutline0 {
    /**
     * The result is whatever the cache's get returns for c, which may be null.
     */
    @JvmStatic
    fun getFromCache(cache: `ClassValueCtorCache$cache$1`, c: Class<*>): Any? {
        return cache.get(c)
    }

    @JvmStatic
    fun newFileSystemException(file: String, otherFile: String, reason: String): FileSystemException {
        return FileSystemException(file, otherFile, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String, otherFile: String, reason: String): NoSuchFileException {
        return NoSuchFileException(file, otherFile, reason)
    }

    /**
     * SNIHostName rejects a hostname that is not a valid name with IllegalArgumentException.
     */
    @JvmStatic
    fun newSniHostName(hostname: String): SNIHostName {
        return SNIHostName(hostname)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpSecond() {
    }
}
