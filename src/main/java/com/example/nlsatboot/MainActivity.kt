package com.example.nlsatboot

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Opened after an app update or a failed service start. It asks for battery and file-access
 * exemptions, then closes.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Registered as a field because result launchers must be registered before the activity
     * reaches STARTED.
     */
    private val storageActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // User returned from the permission screen; close this instance
        Log.d(TAG, "Returned from external storage settings screen. Finishing activity.")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivity onCreate: Initializing setup sequence")

        // Stop any running BootService instance
        val serviceIntent = Intent(this, BootService::class.java)
        // This is harmless when no BootService is running; stopService then returns false.
        stopService(serviceIntent)

        // This only launches a screen and returns at once, so the storage check below runs without
        // waiting for the user.
        requestBatteryOptimizationExemption()

        /**
         * On Android 11+ (API 30+), check for "All files access"
         * (MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) and launch the request if missing.
         */
        checkStoragePermissionsAndFinish()
    }

    /**
     * Verifies file access. If we can manage files, we finish fast. Otherwise, launch system
     * permissions screen.
     */
    private fun checkStoragePermissionsAndFinish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Checked on every launch. Returning from the settings screen finishes the activity
            // whether or not access was granted.
            if (!Environment.isExternalStorageManager()) {
                Log.d(TAG, "Requesting MANAGE_APP_ALL_FILES_ACCESS_PERMISSION from user")
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                ).apply {
                    // The package URI opens this app's toggle directly instead of the full app
                    // list.
                    data = Uri.parse("package:$packageName")
                }
                storageActivityResultLauncher.launch(intent)
                return
            } else {
                Log.d(TAG, "External storage management permission already granted")
            }
        }

        // If storage access is granted (or not required on this OS version), finish immediately
        Log.d(TAG, "Setup complete, closing MainActivity")
        finish()
    }

    private fun requestBatteryOptimizationExemption() {
        // The as? cast yields null instead of throwing when the service is not a PowerManager.
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager == null) {
            Log.w(TAG, "PowerManager service unavailable")
            return
        }

        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Log.d(TAG, "App is not ignoring battery optimizations; requesting exemption dialog")
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            // If the direct request cannot be launched, the general battery optimization list is
            // opened instead. A failure there is only logged.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Direct exemption request failed; opening system settings list fallback", e)
                // If the direct action is restricted, open the battery settings list
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                try {
                    startActivity(fallbackIntent)
                } catch (e2: Exception) {
                    Log.e(TAG, "Failed to launch battery settings screen", e2)
                }
            }
        } else {
            Log.d(TAG, "Battery optimization exemption is already active")
        }
    }
}
