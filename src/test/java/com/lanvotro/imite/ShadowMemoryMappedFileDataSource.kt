package com.lanvotro.imite

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's part: Android reads a signed apk's sections through a memory-mapped DirectByteBuffer, a class
 * that the JVM keeps from framework code. This reads the same bytes into a heap buffer instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var real: Any

    private fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val bytes = ByteBuffer.allocate(size)
        FileInputStream(field("mFd") as FileDescriptor).channel.read(bytes, field("mFilePosition") as Long + offset)
        bytes.flip()
        md.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, bytes)
    }
}
