package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.atomic.LongAdder
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object StreamsApiOutlines {

    @JvmStatic
    fun createFileSystemException(s: String?, s2: String?, s3: String?): FileSystemException = FileSystemException(s, s2, s3)

    @JvmStatic
    fun createLongAdder(): LongAdder = LongAdder()

    @JvmStatic
    fun createNoSuchFileException(s: String?, s2: String?, s3: String?): NoSuchFileException = NoSuchFileException(s, s2, s3)

    @JvmStatic
    fun getCachedValue(cache1: `ClassValueCtorCache$cache$1`, cls: Class<*>): Any? = cache1.get(cls)

    @JvmStatic
    fun noOp() = Unit
}
