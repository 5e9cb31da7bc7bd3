// The host's part Robolectric lacks: reading an APK for its signature check. The platform's
// MemoryMappedFileDataSource maps the file through libcore's DirectByteBuffer, which the JVM does not
// let it build; here the same bytes are read from the descriptor. Registered in robolectric.properties.
package com.calmeto.standin

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class StandInShadowMappedFile {
    @RealObject
    private lateinit var source: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val bytes = ByteBuffer.allocate(size)
        val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(source, "mFd")).channel
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        while (bytes.hasRemaining()) check(channel.read(bytes, start + bytes.position()) > 0) { "apk ends early" }
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, bytes.flip())
    }
}
