/*
 * Launch screen that prepares shared app state and then hands off to MainActivity. onCreate loads
 * stored preferences, may force night mode, starts analytics and crash reporting, shows the
 * loading layout and calls initializeApp. That method chains three steps: database setup through
 * the view model, then the AWS mobile client, then starting MainActivity with any notification
 * extras passed along. dataStore must be assigned before viewModel is first read, because the lazy
 * factory builds AppViewModel from it.
 */
package cz.mitabex.innosvet

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.consumption.Notification
import app.datastore.SharedPrefsDataStore
import app.factory.ViewModelFactory
import app.helpers.isDarkTheme
import app.viewmodel.AppViewModel
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.orm.SugarDb

class LoadActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataStore: SharedPrefsDataStore

    /**
     * Created on first use in initializeApp. ViewModelProvider reuses an existing instance for
     * this activity, so the lambda only runs when none is stored yet.
     */
    val viewModel: AppViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory {
            AppViewModel(dataStore)
        })[AppViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dataStore = SharedPrefsDataStore(this)

        // Only forces night mode when the flag is set and the current theme is not already dark;
        // no branch here ever switches back to light.
        if (dataStore.getFlag(SharedPrefsDataStore.Key.DARK_MODE) && !isDarkTheme(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        AppCenter.start(
            application,
            "<APP_CENTER_SECRET>",
            Analytics::class.java,
            Crashes::class.java
        )

        setContentView(R.layout.activity_load)

        initializeApp()
    }

    private fun initializeApp() {
        // The emitted value is ignored, and an emission only signals that the database step
        // finished. Each emission observed while this activity is active starts the AWS setup
        // again.
        viewModel.initDatabase(applicationContext.getDatabasePath("innosvet_data.db"), SugarDb(applicationContext)).observe(this, Observer {
            // onError moves to the UI thread before showing a Toast. startActivity in onResult is
            // called directly.
            AWSMobileClient.getInstance().initialize(this, object : Callback<UserStateDetails?> {
                override fun onResult(userStateDetails: UserStateDetails) {
                    StringBuilder().append("onResult: ").append(userStateDetails.userState)
                    val intent = Intent(this@LoadActivity, MainActivity::class.java)
                    // Extras of the intent that launched this screen, which may be null.
                    val notification = this@LoadActivity.intent.extras

                    // The !! assumes a null bundle never passes isNotification.
                    if (Notification.isNotification(notification)) {
                        intent.putExtra("notification", Notification(notification!!))
                        // If MainActivity is already in the task, the activities above it are
                        // cleared and the existing instance receives the intent instead of a new
                        // one.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    // This activity is not finished here, so it stays on the back stack.
                    startActivity(intent)
                }

                override fun onError(e: Exception) {
                    ThreadUtils.runOnUiThread(object : Runnable {
                        override fun run() {
                            Toast.makeText(this@LoadActivity, "Initialization error.", Toast.LENGTH_LONG).show()
                        }
                    })
                }
            })
        })
    }
}
