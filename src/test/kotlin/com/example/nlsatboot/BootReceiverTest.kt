/*
 * Checks, under Robolectric, which broadcasts make BootReceiver start BootService and which make
 * it open MainActivity instead. Broadcasts go out through the application, and the main looper is
 * drained so onReceive has run before the shadow's queues of started services and activities are
 * read. Each read pops one entry, so the tests consume the starts in order.
 */
package com.example.nlsatboot

import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the three flags the opened MainActivity intent must carry. Other flags may also be
     * set, because only these bits are compared.
     */
    private val mainActivityFlags =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

    private fun send(intent: Intent) {
        // setPackage makes the broadcast explicit to this app so the manifest receiver gets it,
        // and idle runs the queued delivery before any assertion.
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertOpensMainActivity() {
        // nextStartedActivity removes the entry, so a later call sees the next start or null.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // Masking with the expected flags checks that all three are set while ignoring any extra
        // ones.
        assertEquals(mainActivityFlags, opened.flags and mainActivityFlags)
    }

    @Test
    fun everyBootBroadcastStartsBootService() {
        listOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.newland.intent.action.BOOT_COMPLETED",
        ).forEach { action ->
            send(Intent(action))
            // The action is the failure message, so a failure names the boot action that did not
            // start the service.
            assertEquals(action, BootService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        }
        // None of the five boot actions may open an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun packageReplacedOpensMainActivity() {
        send(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertOpensMainActivity()
        // The host merges a receiver's filters into one without data schemes, so no package: data here.
        send(Intent(Intent.ACTION_PACKAGE_REPLACED))
        assertOpensMainActivity()
    }

    @Test
    fun refusedServiceStartOpensMainActivity() {
        // This wrapper makes a foreground service start fail with IllegalStateException. The
        // receiver is then called directly with it to check the fallback.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("refused")
        }
        BootReceiver().onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertOpensMainActivity()
    }

    @Test
    fun noActionOrOtherActionStartsNothing() {
        BootReceiver().onReceive(app, Intent())
        BootReceiver().onReceive(app, Intent("com.example.OTHER"))
        // A null intent must be ignored just like a missing or unknown action.
        BootReceiver().onReceive(app, null)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
