package app.dratanex.alerts

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

class AlertsApp : Application() {

    override fun onCreate() {
        super.onCreate()

        val p = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The rev check makes this migration run once per install; the stored rev is raised to
        // SOUND_REV afterwards.
        if (p.getInt("rev", 0) < SOUND_REV) {
            // Existing install that never picked a sound → the register.
            if (pickedSound(this) == null) setSound(this, null)
            p.edit().putInt("rev", SOUND_REV).apply()
        }

        // Runs after the migration so the channel is created under the id that the migration may
        // have just rotated.
        ensureChannel(this)
    }

    companion object {
        // The store's server; the system property "alerts.api" points a run or a test at another one.
        val API: String get() = System.getProperty("alerts.api") ?: "https://api.orderalerts.example"
        private const val PREFS = "sound"
        private const val SOUND_REV = 2

        // Channel id is versioned: Android freezes a channel's sound at
        // creation, so picking a new tone rotates "orders_<epoch>".
        fun channel(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("channel", null) ?: "orders_v1"

        fun dratanexSound(ctx: Context): Uri =
            Uri.parse("android.resource://${ctx.packageName}/${R.raw.cashregister}")

        /** The picked tone, or null when none was picked. */
        fun pickedSound(ctx: Context): Uri? =
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("uri", null)?.let { Uri.parse(it) }

        /**
         * Falls back to the bundled tone's name when nothing was picked or the picked tone's title
         * cannot be read.
         */
        fun soundName(ctx: Context): String =
            pickedSound(ctx)?.let { runCatching { RingtoneManager.getRingtone(ctx, it)?.getTitle(ctx) }.getOrNull() }
                ?: ctx.getString(R.string.sound_dratanex)

        // Creates the orders channel with the current sound unless it
        // already exists.
        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // An existing channel is kept as it is, so a sound change only takes effect through
            // setSound's rotation.
            if (nm.getNotificationChannel(channel(ctx)) != null) return
            val ch = NotificationChannel(channel(ctx), ctx.getString(R.string.channel_orders), NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.channel_orders_desc)
                setSound(pickedSound(ctx) ?: dratanexSound(ctx),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                // The pattern alternates off and on times in milliseconds: wait 0, buzz 180, pause
                // 90, buzz 260.
                vibrationPattern = longArrayOf(0, 180, 90, 260)
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }

        /** Persists a pick and rotates the channel, retiring the old one. */
        fun setSound(ctx: Context, uri: Uri?) {
            // The old channel is deleted before the id rotates; channel(ctx) still returns the old
            // id at this point.
            ctx.getSystemService(NotificationManager::class.java).deleteNotificationChannel(channel(ctx))
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("channel", "orders_${System.currentTimeMillis()}")
                .putString("uri", uri?.toString())  // null = bundled tone
                .apply()
            // Creates the channel under the new id with the newly stored sound.
            ensureChannel(ctx)
        }
    }
}
