// The host's part Robolectric lacks for descriptors known by number (ParcelFileDescriptor.fromFd,
// detachFd, dup, close; and binder's copies of the descriptors a message carries): a device's libcore
// duplicates and closes them; the JVM cannot, so stubs/native/standin_host.c does. The shadows below
// are registered in robolectric.properties.
package com.calmeto.standin

import android.net.VpnService
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

object StandInDescriptors {
    init { System.loadLibrary("standin_host") }
    @JvmStatic external fun dup(fd: Int): Int
    @JvmStatic external fun close(fd: Int): Int

    /** Files whose number was handed over by detachFd: kept reachable so no cleaner closes them. */
    val handedOver = mutableListOf<RandomAccessFile>()
}

/** ParcelFileDescriptor for descriptors made from a number, beside Robolectric's file-based ones. */
@Implements(ParcelFileDescriptor::class)
class StandInShadowParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var descriptor: ParcelFileDescriptor
    private var rawClosed = false

    private fun field(name: String) = ShadowParcelFileDescriptor::class.java.getDeclaredField(name).apply { isAccessible = true }
    private val file get() = field("file").get(this) as RandomAccessFile?
    private val raw get() = file == null && field("lazyFileId").getInt(this) == 0
    private val rawDescriptor get() = ReflectionHelpers.getField<FileDescriptor>(descriptor, "mFd")
    private val number get() = ReflectionHelpers.getField<Int>(rawDescriptor, "fd")

    @Implementation
    override fun getFd(): Int = if (!raw) super.getFd() else number.also { check(!rawClosed) { "Already closed" } }

    @Implementation
    override fun getFileDescriptor(): FileDescriptor = if (!raw) super.getFileDescriptor() else rawDescriptor

    @Implementation
    override fun close() {
        if (!raw) return super.close()
        if (!rawClosed) StandInDescriptors.close(number)
        rawClosed = true
    }

    @Implementation
    override fun dup(): ParcelFileDescriptor = if (!raw) super.dup() else fromFd(getFd())

    @Implementation
    protected fun detachFd(): Int {
        if (raw) return getFd().also { rawClosed = true; ReflectionHelpers.setField(getFileDescriptor(), "fd", -1) }
        return super.getFd().also { file?.let(StandInDescriptors.handedOver::add); field("closed").setBoolean(this, true) }
    }

    companion object {
        @JvmStatic
        @Implementation
        protected fun fromFd(fd: Int): ParcelFileDescriptor {
            val copy = StandInDescriptors.dup(fd)
            check(copy >= 0) { "dup failed" }
            return ParcelFileDescriptor(FileDescriptor().also { ReflectionHelpers.setField(it, "fd", copy) })
        }
    }
}

/** Binder gives the receiver of a message its own copies of the descriptors it carries. */
@Implements(Messenger::class)
class StandInShadowMessenger {
    @RealObject private lateinit var messenger: Messenger

    @Implementation
    protected fun send(message: Message) {
        message.peekData()?.let { data ->
            for (key in data.keySet()) {
                @Suppress("DEPRECATION")
                when (val value = data.get(key)) {
                    is ParcelFileDescriptor -> data.putParcelable(key, value.dup())
                    is ArrayList<*> -> if (value.isNotEmpty() && value.all { it is ParcelFileDescriptor }) {
                        data.putParcelableArrayList(key, ArrayList(value.map { (it as ParcelFileDescriptor).dup() }))
                    }
                }
            }
        }
        val target = ReflectionHelpers.getField<Any>(messenger, "mTarget")
        target.javaClass.getMethod("send", Message::class.java).apply { isAccessible = true }.invoke(target, message)
    }
}

/** The device exempts a valid socket from the VPN. */
@Implements(VpnService::class)
class StandInShadowVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(fd: Int): Boolean = fd >= 0
}
