// Stand-in for the kernel's fstat(2) on an open descriptor, which a phone answers and Robolectric
// doesn't: its ShadowLinux gives every time as 0. This shadow of libcore.io.Linux keeps the rest of
// ShadowLinux and answers fstat(FileDescriptor) with the opened file's real status, read through the
// descriptor's /proc/self/fd link. robolectric.properties registers it for the tests and the start;
// it is built with them (pom.xml), as it needs Robolectric.
package cz.torrezo.note.stubs

import android.system.StructStat
import android.system.StructTimespec
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxFstat : ShadowLinux() {
    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val n = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        // A descriptor that is no file (a pipe) has no status to read: ShadowLinux answers it as before.
        val a = runCatching { Files.readAttributes(Paths.get("/proc/self/fd/$n"), "unix:*") }.getOrElse { return super.fstat(fd) }
        fun time(key: String) = (a[key] as FileTime).toInstant().let { StructTimespec(it.epochSecond, it.nano.toLong()) }
        return StructStat(a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, (a["nlink"] as Int).toLong(),
            a["uid"] as Int, a["gid"] as Int, a["rdev"] as Long, a["size"] as Long,
            time("lastAccessTime"), time("lastModifiedTime"), time("ctime"), 0, 0)
    }
}
