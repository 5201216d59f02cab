/*
 * Runs a one-shot set of file writes as a foreground service and then stops itself. onCreate
 * registers the notification channel before onStartCommand posts the foreground notification that
 * uses it. onStartCommand then writes a timestamp marker and a "Counter: N" file into
 * device-protected storage, where the new N is one more than the value read back from that same
 * file. It then copies the same text into the app's external documents directory. The write format
 * and the read regex must stay in step, because each run's output is the next run's input.
 */
package com.example.nlsatboot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.time.Instant

class BootService : Service() {

    companion object {
        private const val TAG = "BootService"
        private const val CHANNEL_ID = "boot_service_channel"
        /**
         * startForeground does not accept an id of 0, so this must stay nonzero.
         */
        private const val NOTIFICATION_ID = 1
        private const val FILE_MARKER = "boot_executed_marker"
        private const val FILE_COUNTER = "nlsatboot.txt"
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate: Initializing service resources")
        // Creating the channel here ensures it exists before onStartCommand posts a notification
        // on CHANNEL_ID on API 26 and above.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service onStartCommand triggered with startId=$startId")

        // If startForeground throws, the catch skips every file write, but the finally block still
        // stops the service.
        try {
            // Promote to foreground
            startForeground(NOTIFICATION_ID, createNotification())

            // Write boot_executed_marker to device-protected storage
            val storageContext = createDeviceProtectedStorageContext()
            // Each helper catches its own errors, so a failed marker write does not stop the
            // counter steps.
            writeBootMarker(storageContext)

            // Read, Increment, and Update Counter stored in device-protected storage
            val currentCounter = readAndIncrementCounter(storageContext)

            // Write updated Counter back to device-protected storage
            writeCounterToStorage(storageContext, currentCounter)

            // Write the counter to app-specific external storage
            writeToExternalStorage(currentCounter)

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error encountered in onStartCommand", e)
        } finally {
            // Stop the service as soon as the tasks are done; it is not restarted by the system
            Log.d(TAG, "Boot tasks finished. Calling stopSelf() to release system resources.")
            // Stopping in finally ends the service even after an exception, and START_NOT_STICKY
            // keeps the system from recreating it after it is killed.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Writes the boot execution start timestamp to the marker file inside device-protected storage
     */
    private fun writeBootMarker(storageContext: Context) {
        try {
            // MODE_PRIVATE truncates the file, so it only ever holds the latest ISO-8601 UTC
            // timestamp from Instant.toString.
            storageContext.openFileOutput(FILE_MARKER, Context.MODE_PRIVATE).use { fos ->
                val timestamp = Instant.now().toString()
                fos.write(timestamp.toByteArray(Charsets.UTF_8))
            }
            Log.d(TAG, "Wrote $FILE_MARKER to storage: ${storageContext.filesDir}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write $FILE_MARKER", e)
        }
    }

    /**
     * Reads the current counter from nlsatboot.txt in device-protected storage, increments it,
     * and returns it.
     */
    private fun readAndIncrementCounter(storageContext: Context): Int {
        // The start value of 1 covers a missing file, text with no match and a parse failure. For
        // example, "Counter: 4" returns 5, while an absent file returns 1.
        var counter = 1
        try {
            storageContext.openFileInput(FILE_COUNTER).use { input ->
                val text = InputStreamReader(input, Charsets.UTF_8).buffered().readText()
                // find takes the first match anywhere in the text. The digits must fit in an Int:
                // a longer run makes toInt throw, which is caught below and gives 1. The value
                // 2147483647 wraps to -2147483648 after +1; the regex cannot match that minus
                // sign, so the next run restarts at 1.
                val match = Regex("""Counter: (\d+)""").find(text)
                if (match != null) {
                    counter = match.groupValues[1].toInt() + 1
                }
            }
        } catch (e: Exception) {
            // Any exception, whether from opening, reading or parsing, is logged only at debug
            // level and leaves counter at 1.
            Log.d(TAG, "$FILE_COUNTER not found or unreadable, starting counter at 1")
        }
        return counter
    }

    /**
     * Overwrites nlsatboot.txt inside device-protected storage with the new counter value
     */
    private fun writeCounterToStorage(storageContext: Context, newCounter: Int) {
        try {
            // The whole file is overwritten with "Counter: N", the exact shape the regex in
            // readAndIncrementCounter looks for.
            storageContext.openFileOutput(FILE_COUNTER, Context.MODE_PRIVATE).use { fos ->
                val output = "Counter: $newCounter"
                fos.write(output.toByteArray(Charsets.UTF_8))
            }
            Log.d(TAG, "Wrote '$FILE_COUNTER' with Counter=$newCounter to: ${storageContext.filesDir}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write $FILE_COUNTER to storage", e)
        }
    }

    /**
     * Writes nlsatboot.txt to the app-specific external documents directory.
     */
    private fun writeToExternalStorage(counter: Int) {
        try {
            // Returns null when shared storage is unavailable. App-specific directories need no
            // storage permission.
            val extDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            if (extDir == null) {
                Log.w(TAG, "External documents directory is null (storage unmounted or unavailable)")
                return
            }
            // If mkdirs fails, opening the FileOutputStream throws, and the catch below logs it.
            if (!extDir.exists()) extDir.mkdirs()
            val file = File(extDir, FILE_COUNTER)
            // A FileOutputStream opened without the append flag replaces any earlier content.
            FileOutputStream(file).use { fos ->
                fos.write("Counter: $counter".toByteArray(Charsets.UTF_8))
            }
            Log.d(TAG, "Wrote $FILE_COUNTER to app-specific external directory: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write $FILE_COUNTER to external storage", e)
        }
    }

    /**
     * Creates the Notification Channel on Android O+.
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Boot Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Channel for Boot Service execution notifications"
                }
                val notificationManager = getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(channel)
                Log.d(TAG, "NotificationChannel created successfully: $CHANNEL_ID")
            } catch (e: Exception) {
                Log.e(TAG, "Error creating notification channel", e)
            }
        }
    }

    /**
     * Builds a Compat Notification. Uses PendingIntent.FLAG_IMMUTABLE compliant with
     * Android 12+.
     */
    private fun createNotification(): Notification {
        return try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent.
            // FLAG_IMMUTABLE is required when targeting API 31 and above. Tapping the notification
            // opens MainActivity, which stops this service.
            val pendingIntent = Intent(this, MainActivity::class.java).let { intent ->
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Boot service is running background tasks.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
        } catch (e: Exception) {
            // Fallback for Notification loading failures
            Log.e(TAG, "Error building rich notification, returning minimal fallback notification", e)
            // The fallback keeps the small icon, without which the notification is not valid for
            // startForeground.
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()
        }
    }

    /**
     * Writes the Counter to nlsatboot.txt in device-protected storage (without reading it),
     * falling back to app-specific external storage.
     */
    private fun writeToDeviceProtectedStorage(counter: Int) {
        try {
            val protectedContext = createDeviceProtectedStorageContext()
            protectedContext.openFileOutput(FILE_COUNTER, Context.MODE_PRIVATE).use { fos ->
                fos.write("Counter: $counter".toByteArray(Charsets.UTF_8))
            }
            Log.d(TAG, "Wrote Counter to device-protected internal storage: ${protectedContext.filesDir}")
            return
        } catch (e: Exception) {
            Log.e(TAG, "Fallback write to device-protected storage failed", e)
        }

        // Fallback to app-specific external storage
        try {
            val extDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            val file = File(extDir, FILE_COUNTER)
            FileOutputStream(file).use { fos ->
                fos.write("Counter: $counter".toByteArray(Charsets.UTF_8))
            }
            Log.d(TAG, "Wrote Counter to app-specific external storage: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Final fallback write failed", e)
        }
    }
}
