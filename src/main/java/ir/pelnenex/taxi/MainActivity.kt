package ir.pelnenex.taxi

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import java.io.File
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val osmConfig = Configuration.getInstance()
        // Stored settings load first, so the values set below override them.
        osmConfig.load(applicationContext, applicationContext.getSharedPreferences("osmdroid", MODE_PRIVATE))
        // osmdroid sends this as the User-Agent to tile servers.
        osmConfig.userAgentValue = packageName
        // The tile cache lives in the app cache directory, which needs no storage permission.
        osmConfig.osmdroidBasePath = File(applicationContext.cacheDir, "osmdroid")
        osmConfig.osmdroidTileCache = File(osmConfig.osmdroidBasePath, "tiles")
        // Once the tile cache grows past 200 MB, it is trimmed back to 150 MB.
        osmConfig.tileFileSystemCacheMaxBytes = 200L * 1024L * 1024L
        osmConfig.tileFileSystemCacheTrimBytes = 150L * 1024L * 1024L
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Recreating the same id on every launch is harmless, but
        // its importance can't be changed afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "pelnenex_trips",
                "سفرها",
                NotificationManager.IMPORTANCE_HIGH,
            )
            manager.createNotificationChannel(channel)
        }
        // Notification posting is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
        enableEdgeToEdge()
        setContent { App() }
    }
}
