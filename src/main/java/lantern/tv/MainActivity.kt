/*
 * Starts the app: each time the activity is created, it initializes Settings, Gate, License and Db
 * with the application context, points Coil at Portal's HTTP client, then shows the App
 * composable.
 */
package lantern.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import coil.Coil
import coil.ImageLoader
import lantern.tv.data.Db
import lantern.tv.data.Gate
import lantern.tv.data.License
import lantern.tv.data.Portal
import lantern.tv.data.Settings
import lantern.tv.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.init(applicationContext)
        Gate.init(applicationContext)
        License.init(applicationContext)
        Db.init(applicationContext)
        // Coil loads images through the same OkHttp client as Portal.
        Coil.setImageLoader(
            ImageLoader.Builder(applicationContext)
                .okHttpClient(Portal.http)
                .build(),
        )
        // This runs after all the init calls above, so App's first composition comes after that
        // setup.
        setContent { App() }
    }
}
