package cn.com.talletia.rn

import cn.com.talletia.rn.utils.ZteZipService
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZteZipServiceTest {

    @Test
    fun goUnzipExtractsABundleNextToTheArchive() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "zip").apply { mkdirs() }
        val bundle = File(dir, "main.jsbundle").apply { writeText("AppRegistry.registerComponent('demo')") }
        val appJson = File(dir, "app.json").apply { writeText("{\"versionCode\":3}") }
        val archive = File(dir, "A1.zip")
        ZipFile(archive).use { it.addFiles(listOf(bundle, appJson)) }

        ZteZipService.goUnzip(archive.absolutePath, "A1")

        val out = File(dir, "A1${File.separator}main.jsbundle")
        val end = System.currentTimeMillis() + 5000
        while (!File(dir, "A1${File.separator}app.json").exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(100)
        assertEquals(bundle.readText(), out.readText())
        assertEquals(appJson.readText(), File(dir, "A1${File.separator}app.json").readText())
        // the archive is consumed: only its decoded copy was unpacked
        assertFalse(archive.exists())
    }
}
