/*
 * Checks NovaUpdater against an UpdateFolderStub serving a temporary folder, so each test
 * publishes builds just by writing files there. Build names follow
 * nova-home-<versionName>-<versionCode>.apk, with an optional .txt of release notes under the same
 * stem. Under these tests the installed version code is 53: codes 52 and 53 give UpToDate, while
 * 54 and 60 are offered. Each test gets a fresh folder and server through @Before and @After.
 */
package com.ralnenia.smarthomepanel

import com.ralnenia.smarthomepanel.stubs.UpdateFolderStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stub: UpdateFolderStub

    @Before
    fun start() {
        stub = UpdateFolderStub(folder.root)
        System.setProperty("nova.disk.api.url", stub.start())
    }

    @After
    fun stop() {
        System.clearProperty("nova.disk.api.url")
        stub.close()
    }

    /**
     * Creates the file in the served folder; its size is the text's byte count.
     */
    private fun publish(name: String, text: String) = folder.newFile(name).apply { writeText(text) }

    @Test
    fun checkOffersTheNewestBuildAboveTheInstalledOne() = runBlocking<Unit> {
        publish("nova-home-0.5.2-52.apk", "old")
        // "new build" is 9 bytes, the sizeBytes asserted below; the older 52 is passed over.
        publish("nova-home-0.5.4-54.apk", "new build")
        // Notes come from the .txt of the same stem, with the trailing newline trimmed.
        publish("nova-home-0.5.4-54.txt", "Новые сцены\n")
        val release = (NovaUpdater.check() as NovaUpdateCheck.Available).release
        assertEquals(listOf(54, "0.5.4", 9L, "Новые сцены"), listOf(release.versionCode, release.versionName, release.sizeBytes, release.releaseNotes))
    }

    @Test
    fun checkReportsAnEmptyFolderAndOnlyOlderBuilds() = runBlocking<Unit> {
        publish("readme.txt", "no builds yet")
        // A folder without any matching apk is NoReleases, which differs from UpToDate.
        assertEquals(NovaUpdateCheck.NoReleases, NovaUpdater.check())
        publish("nova-home-0.5.2-52.apk", "old")
        publish("nova-home-0.5.3-53.apk", "installed")
        assertEquals(NovaUpdateCheck.UpToDate, NovaUpdater.check())
    }

    @Test
    fun downloadKeepsAVerifiedApkAndDeletesATamperedOne() = runBlocking<Unit> {
        val published = publish("nova-home-0.6.0-60.apk", "apk bytes")
        val release = (NovaUpdater.check() as NovaUpdateCheck.Available).release
        val context = RuntimeEnvironment.getApplication()
        // The download lands in cacheDir/updates and passes verification against the release from
        // the check.
        val apk = NovaUpdater.downloadAndVerify(context, release)
        assertEquals(File(context.cacheDir, "updates") to "apk bytes", apk.parentFile to apk.readText())
        // Same size, other bytes: only the SHA-256 can tell.
        published.writeText("apk bytez")
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { NovaUpdater.downloadAndVerify(context, release) } }
        assertTrue(error.message!!.contains("не совпала"))
        // The failed download also removes the file verified before at the same path.
        assertFalse(apk.exists())
    }
}
