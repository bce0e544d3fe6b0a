package sk.welviren.player

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part that Robolectric leaves out: creates the manifest's content providers (among
 * them androidx.startup's, which initializes WorkManager) before Application.onCreate goes on.
 */
@Implements(Application::class)
class ShadowHostApplication : ShadowApplication() {
    @RealObject lateinit var app: Application

    @Implementation
    fun onCreate() {
        // A new process starts without the paths FileProvider cached for an earlier app.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (p in info.providers.orEmpty())
            (Class.forName(p.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, p)
    }
}
