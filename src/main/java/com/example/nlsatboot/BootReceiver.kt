/*
 * Receives boot-completion and package-replaced broadcasts and reacts by starting work in the
 * background or, failing that, opening the UI. Each recognised boot action goes through
 * handleBootEvent, which picks a start path by SDK level; both paths start BootService, and if
 * that throws, they fall back to launching MainActivity. Package-replaced actions skip the service
 * and launch MainActivity directly. A null intent or null action is logged and ignored, and any
 * unrecognised action is only logged.
 */
package com.example.nlsatboot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"

        // Standard and custom boot actions
        private const val QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
        private const val HTC_QUICKBOOT_POWERON = "com.htc.intent.action.QUICKBOOT_POWERON"
        private const val NEWLAND_BOOT_COMPLETED = "com.newland.intent.action.BOOT_COMPLETED"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action == null) {
            Log.w(TAG, "onReceive triggered with null intent or null action")
            return
        }

        val action = intent.action
        Log.d(TAG, "Received broadcast intent with action: $action")

        // Five boot actions share one branch, so the platform action and the custom ones all lead
        // to the same service start.
        when (action) {
            // Boot completion broadcasts
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            QUICKBOOT_POWERON,
            HTC_QUICKBOOT_POWERON,
            NEWLAND_BOOT_COMPLETED -> {
                Log.d(TAG, "Boot completion broadcast recognized: $action")
                handleBootEvent(context)
            }

            // App update broadcasts: launch MainActivity
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                Log.d(TAG, "App package updated/replaced: $action")
                fallbackActivityStart(context)
            }

            else -> {
                Log.w(TAG, "Unhandled action received: $action")
            }
        }
    }

    private fun handleBootEvent(context: Context) {
        // Android 13+ (API 33+) and older versions use separate start paths
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startServiceForAndroid13(context)
        } else {
            startLegacyService(context)
        }
    }

    private fun startServiceForAndroid13(context: Context) {
        try {
            val serviceIntent = Intent(context, BootService::class.java)
            // startForegroundService requires BootService to call startForeground promptly, which
            // it does first in onStartCommand.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "BootService successfully started via startForegroundService()")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start BootService for Android 13+; attempting fallback activity", e)
            fallbackActivityStart(context)
        }
    }

    private fun startLegacyService(context: Context) {
        val serviceIntent = Intent(context, BootService::class.java)
        try {
            // startForegroundService does not exist before API 26, so older devices use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            Log.d(TAG, "BootService started successfully (Legacy flow)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start legacy BootService; falling back to activity launch", e)
            fallbackActivityStart(context)
        }
    }

    /**
     * Last resort for both service paths and the only action for package updates; if startActivity
     * also throws, the failure is only logged.
     */
    private fun fallbackActivityStart(context: Context) {
        val activityIntent = Intent(context, MainActivity::class.java).apply {
            // A receiver's context is not an Activity, so starting an activity from it needs
            // NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task
            // instead of stacking a second copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        try {
            context.startActivity(activityIntent)
            Log.d(TAG, "MainActivity launched successfully as fallback")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch fallback MainActivity", e)
        }
    }
}
