package cn.com.talletia.rn

import cn.com.talletia.rn.utils.ZteZipService
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZteZipServiceTest {
    private fun unzipRunning() = Thread.getAllStackTraces().values
        .any { stack -> stack.any { it.className.startsWith(ZteZipService::class.java.name) } }

    @Test
    fun goUnzipExtractsABundleNextToTheArchive() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "zip").apply { mkdirs() }
        val bundle = File(dir, "main.jsbundle").apply { writeText("AppRegistry.registerComponent('demo')") }
        val appJson = File(dir, "app.json").apply { writeText("{\"versionCode\":3}") }
        val archive = File(dir, "A1.zip")
        ZipFile(archive).use { it.addFiles(listOf(bundle, appJson)) }

        ZteZipService.goUnzip(archive.absolutePath, "A1")

        // the task runs on the IO pool: wait until it has begun (its folder is made) and no thread runs its code
        val end = System.currentTimeMillis() + 30_000
        while (!File(dir, "A1").exists() || unzipRunning()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the unzip task" }
            Thread.sleep(10)
        }
        val out = File(dir, "A1${File.separator}main.jsbundle")
        assertEquals(bundle.readText(), out.readText())
        assertEquals(appJson.readText(), File(dir, "A1${File.separator}app.json").readText())
        // the archive is consumed: only its decoded copy was unpacked
        assertFalse(archive.exists())
    }

    @Test
    fun aDamagedArchiveLeavesNoHalfFilledFolder() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "bad").apply { mkdirs() }
        val bundle = File(dir, "main.jsbundle").apply { writeText("AppRegistry.registerComponent('demo')") }
        val archive = File(dir, "B2.zip")
        ZipFile(archive).use { it.addFile(bundle, ZipParameters().apply { compressionMethod = CompressionMethod.STORE }) }
        // one stored byte is damaged, so the entry fails its checksum while it is extracted
        val bytes = archive.readBytes()
        bytes[String(bytes, Charsets.ISO_8859_1).indexOf("AppRegistry")] = 'a'.code.toByte()
        archive.writeBytes(bytes)

        ZteZipService.goUnzip(archive.absolutePath, "B2")

        // the archive goes once it is decoded; then wait until no thread runs the task
        val end = System.currentTimeMillis() + 30_000
        while (archive.exists() || unzipRunning()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the unzip task" }
            Thread.sleep(10)
        }
        // a later update must find no folder, or it would never unpack again
        assertFalse(File(dir, "B2").exists())
    }
}
