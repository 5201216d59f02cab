/*
 * Checks MainActivity's setup flow. On creation it stops BootService and opens settings screens
 * for all-files access and for exemption from battery optimization. It finishes at once when
 * nothing needs asking, or once the user returns. The tests steer the flow through shadows: the
 * app-op mode for manage_external_storage, PowerManager's ignoring flag, and whether activity
 * intents resolve.
 */
package com.example.nlsatboot

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun addExternalStorage() {
        // An external storage directory is registered in the shadow environment before each test.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @Test
    fun asksForBothExemptionsAndFinishesOnReturn() {
        // MODE_ERRORED denies all-files access, so the activity has to ask for it.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:manage_external_storage", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Creating the activity must first stop BootService.
        assertEquals(BootService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Two starts are queued in order, the storage request first and then the battery request.
        val (storage, battery) = List(2) { shadowOf(activity).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, storage.action)
        assertEquals("package:${app.packageName}", storage.dataString)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        // The activity stays open while it waits for a result.
        assertFalse(activity.isFinishing)

        // Even a cancelled result from the storage screen finishes the activity.
        shadowOf(activity).receiveResult(storage, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensBatterySettingsListWhenDirectRequestCannotStart() {
        // With checkActivities on, a start fails for any intent that has no resolve info. The
        // direct battery request has none, so only the settings list registered below can open.
        shadowOf(app).checkActivities(true)
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(list, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatterySettings" }
        })

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The settings list is the start that goes through, and the activity finishes without
        // waiting for a result.
        assertEquals(list.action, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withBothExemptionsOpensNothingAndFinishes() {
        // Here the battery exemption is granted and storage access is not denied, so nothing is
        // left to ask for.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
