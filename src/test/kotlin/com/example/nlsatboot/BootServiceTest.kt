/*
 * Checks BootService's work after a boot: a foreground notification on its own channel, a
 * timestamp marker and counter in device-protected storage, a copy of the counter in the external
 * Documents directory, and stopping itself. boot() takes the real path: the broadcast reaches
 * BootReceiver, its queued service intent is taken from the shadow, and the service is built,
 * created and started with it. The counter file survives across boots within a test, so the second
 * test seeds it before each one.
 */
package com.example.nlsatboot

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service is expected to write here, in device-protected storage, rather than in the
     * normal files directory.
     */
    private val storageDir = app.createDeviceProtectedStorageContext().filesDir
    private val counterFile = File(storageDir, "nlsatboot.txt")

    /** Boots the way the phone does: the broadcast reaches BootReceiver, whose intent starts the service. */
    private fun boot(): BootService {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        // startCommand passes flags 0 and start id 1, and get returns the service so its shadow
        // can be inspected.
        return Robolectric.buildService(BootService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun bootRecordsMarkerAndCounterThenStops() {
        val service = boot()

        // The channel id must match the one the service creates.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("boot_service_channel"))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)

        val marker = File(storageDir, "boot_executed_marker").readText()
        // The marker must be an ISO-8601 instant, which Instant.parse requires, and it must not
        // lie in the future.
        assertTrue(Instant.parse(marker) <= Instant.now())
        // With no counter file before the boot, the first boot writes count 1.
        assertEquals("Counter: 1", counterFile.readText())
        assertEquals("Counter: 1",
            File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "nlsatboot.txt").readText())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun counterFollowsStoredCountOrRestarts() {
        // Each stored text maps to the expected result: a valid count goes up by one (4 becomes
        // 5), text without a count restarts at 1, and an 11-digit count also restarts at 1 instead
        // of being incremented.
        mapOf(
            "Counter: 4" to "Counter: 5",
            "no counter here" to "Counter: 1",
            "Counter: 99999999999" to "Counter: 1",
        ).forEach { (stored, expected) ->
            counterFile.parentFile!!.mkdirs()
            // The parent directory is created first because it may not exist before the first
            // boot, and writeText overwrites so each case starts only from its own seed.
            counterFile.writeText(stored)
            boot()
            // The seeded text is the failure message, so a failure shows which case broke.
            assertEquals(stored, expected, counterFile.readText())
        }
    }
}
