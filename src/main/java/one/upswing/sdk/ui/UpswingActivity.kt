/*
 * Hosts the SDK's web UI in one activity whose container holds a WebViewFragment. onCreate binds
 * the views of an error bottom sheet, gets the shared helpers and applies preference-driven theme
 * colours. It then checks the network. When offline, it shows a non-cancellable retry sheet and
 * stops there. When online, it may request a Firebase token and sets the status bar colour. It
 * then handles the launch intent, either at once if the partner config flag is stored, or after
 * the view model's first state emission. handleIntent reads the deep link extras, runs biometric
 * authentication when enabled, and leads to showWebFragment.
 */
package one.upswing.sdk.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.iid.FirebaseInstanceId
import io.sentry.Sentry
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import one.upswing.sdk.R
import one.upswing.sdk.partner.UpswingTheme
import one.upswing.sdk.util.AppStateTracker
import one.upswing.sdk.util.BiometricAuthUtil
import one.upswing.sdk.util.ObserverRegistry
import one.upswing.sdk.util.SharedPreferenceStore
import one.upswing.sdk.util.ThemeColorType
import one.upswing.sdk.util.ThemeColorType.key

class UpswingActivity :
    AppCompatActivity() {

    /**
     * Both values are assigned only in handleIntent's deep-link branch. showWebFragment reads them
     * only when that same branch has set isFromDeepLink, so their order of use is tied to that
     * flag.
     */
    lateinit var deepLinkAction: String
    lateinit var deeplinkWebRoute: String

    val logTag = "UpswingActivity"
    lateinit var biometricAuthUtil: BiometricAuthUtil
    lateinit var sharedPreferenceStore: SharedPreferenceStore
    lateinit var partnerConfigViewModel: PartnerConfigViewModel
    lateinit var observerRegistry: ObserverRegistry
    lateinit var appStateTracker: AppStateTracker
    /**
     * applyTheme reads containerLayout, bottomSheetView, retryBtn, gotBackTextBtn and errorMsgTv,
     * so all of them must be assigned before its first call in onCreate.
     */
    lateinit var containerLayout: LinearLayoutCompat
    lateinit var bottomSheetView: View
    lateinit var retryBtn: Button
    lateinit var gotBackTextBtn: TextView
    lateinit var errorMsgTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upswing)
        containerLayout =
            findViewById(R.id.upswing_activity_container_layout)

        // The sheet view is inflated once with no parent. It is themed by applyTheme and becomes
        // the content of the offline BottomSheetDialog.
        bottomSheetView =
            layoutInflater.inflate(R.layout.web_error_layout, null)
        val mainLayout = bottomSheetView.findViewById<LinearLayout>(R.id.main_layout)
        retryBtn = bottomSheetView.findViewById(R.id.retry_button)
        gotBackTextBtn = bottomSheetView.findViewById(R.id.btn_go_back)
        errorMsgTv = bottomSheetView.findViewById(R.id.error_msg_tv)


        observerRegistry = ObserverRegistry.getOrCreate<ObserverRegistry>(WeakReference(this))
        appStateTracker =   AppStateTracker.getOrCreate<AppStateTracker>(WeakReference(this))
        biometricAuthUtil = BiometricAuthUtil(this)
        sharedPreferenceStore =
            SharedPreferenceStore.getOrCreate<SharedPreferenceStore>(WeakReference(applicationContext))
        // The factory receives this activity. The returned view model is kept in this activity's
        // ViewModelStore, so it survives configuration recreation.
        partnerConfigViewModel = ViewModelProvider(
            this,
            PartnerConfigViewModelFactory(this)
        )[PartnerConfigViewModel::class.java]

        val configuration = resources.configuration
        // This call must come after sharedPreferenceStore and the view fields are set, because
        // applyTheme reads both.
        applyTheme(configuration)

        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetwork is null when there is no default network, which makes isConnected false
        // without querying capabilities.
        val network = connectivityManager.activeNetwork
        val networkCapabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }

        // Only Wi-Fi, cellular or Ethernet transports count as connected. For example, a default
        // network whose only transport is Bluetooth is treated as offline.
        val isConnected = network != null && networkCapabilities != null && (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )

        // The offline path returns early, so the token request, the status bar colour and intent
        // handling are all skipped until the sheet's listeners act.
        if (!isConnected) {
            val bottomSheetDialog  = BottomSheetDialog(this)
            bottomSheetDialog.setContentView(bottomSheetView)
            // With cancel disabled, a back press or an outside tap cannot dismiss the sheet. Only
            // the retry and go-back listeners can.
            bottomSheetDialog.setCancelable(false)
            retryBtn.setOnClickListener(
                RetryClickListener(bottomSheetDialog, this)
            )
            gotBackTextBtn.setOnClickListener(
                GoBackClickListener(bottomSheetDialog, this)
            )
            gotBackTextBtn.visibility = View.VISIBLE
            bottomSheetDialog.show()
            return
        }
        val firebaseToken = sharedPreferenceStore.getString("firebase_token", "")
        // This is true when no token is stored or the stored one is empty, so a token is requested
        // only in that case.
        if (!firebaseToken.isNotEmpty()) {
            val registerDeviceToken = GroupEditEffect(this)
            try {
                // An asynchronous result goes to TokenResultListener. An exception thrown while
                // starting the request is instead passed straight to registerDeviceToken, wrapped
                // in GroupEditEvent.SelectMembersResult.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(TokenResultListener(5, registerDeviceToken))
            } catch (e: Exception) {
                registerDeviceToken(GroupEditEvent.SelectMembersResult(e))
            }
        }
        // The stored colour is used as an int, and black is the default when no value is saved.
        window.statusBarColor = sharedPreferenceStore.prefs.getInt(
            "status_bar_color",
            Color.BLACK
        )

        // When the partner config flag is already stored, the intent is handled immediately
        // without waiting for the view model.
        if (sharedPreferenceStore.prefs.getBoolean("partner_pref_config_upswing", false)) {
            handleIntent(intent)
            return
        }

        // The collector handles this launch intent once, on the first emission received while
        // the activity is STARTED. Later emissions and restarts of collection do not re-handle it.
        val launchIntent: Intent = intent
        // This is a local captured by the coroutine. A recreated activity starts again with false
        // and handles its own launch intent once.
        var launchIntentHandled = false
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts on each start. The flag
            // above keeps restarts from handling the intent again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                partnerConfigViewModel.messagesUiState.collect {
                    if (!launchIntentHandled) {
                        launchIntentHandled = true
                        handleIntent(launchIntent)
                    }
                }
            }
        }

    }

    /**
     * New intents go directly to handleIntent, skipping the network check and the config wait.
     * Without setIntent, the activity's intent property still returns the launch intent.
     */
    override  fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * A null intent does nothing. Any other intent leads either to biometric authentication or
     * directly to the web fragment.
     */
    fun handleIntent(intent: Intent?) {
        if (intent != null) {
            var is_fromDeep_link = false

            val isDeeplink =
                intent.getBooleanExtra(
                    "start_upswing_act_via_deep_link",
                    false
                )
            if (isDeeplink) {
                is_fromDeep_link = true
                // Missing extras default to "webview" for the action and "pciInput" for the route.
                deepLinkAction =
                    intent.getStringExtra("deep_link_action")
                        ?: "webview"
                deeplinkWebRoute =
                    intent.getStringExtra("deep_link_web_route")
                        ?: "pciInput"
            }
            // When the preference has never been written, it defaults to true, so authentication
            // is required.
            val biometricSettingEnabled =
                sharedPreferenceStore.prefs.getBoolean(
                    "is_device_lock_enabled",
                    true
                )

            if (biometricSettingEnabled) {
                // Only the success callback receives the deep link flag. The error and cancel
                // callbacks receive just this activity.
                biometricAuthUtil.authenticate(
                    BiometricSuccessCallback(
                        this,
                        is_fromDeep_link
                    ),
                    BiometricErrorCallback(this),
                    BiometricCancelCallback(this)
                )
            } else {
                showWebFragment(is_fromDeep_link)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The return value is discarded. getOrCreate is called here only for its effect on the
        // registry.
        ObserverRegistry.getOrCreate<ObserverRegistry>(WeakReference(this))
    }

    override fun onStop() {
        super.onStop()
        ObserverRegistry.getOrCreate<ObserverRegistry>(WeakReference(this))
        try {
            // Any exception from ending the Sentry session is caught, so onStop always completes.
            Sentry.endSession()

        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Recomputing the colours here lets a SYSTEM theme follow a night-mode switch without
     * recreating the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyTheme(newConfig)
    }

    fun showWebFragment(isFromDeepLink: Boolean) {
        if (isFromDeepLink) {
            val webFragment = WebViewFragment()
            webFragment.arguments = Bundle().apply {
                putBoolean("is_fromDeep_link", true)
                putString("deep_link_action", deepLinkAction)
                putString("deep_link_web_route", deeplinkWebRoute)
            }
            supportFragmentManager.commit {
                replace(
                    R.id.upswing_activity_container_layout,
                    webFragment
                )
                // This runs while the transaction is being built, before commit executes, so the
                // count covers only fragments already attached. For example, on the first launch
                // the count is 0 and no back stack entry is added.
                val fragmentCount = supportFragmentManager.fragments.size
                if (fragmentCount > 1) addToBackStack(null)
            }
        } else {
            // The non-deep-link path passes empty arguments and never adds the replacement to the
            // back stack.
            supportFragmentManager.commit {
                val webFragment = WebViewFragment()
                webFragment.arguments = Bundle()
                replace(
                    R.id.upswing_activity_container_layout,
                    webFragment
                )
            }
        }
    }

    fun applyTheme(newConfig: Configuration) {
        // valueOf throws IllegalArgumentException if the stored string is not exactly the name of
        // an UpswingTheme constant.
        val currentTheme = UpswingTheme.valueOf(
            sharedPreferenceStore.getString("upswing_web_ui_theme_mode", UpswingTheme.LIGHT.name)
        )

        // SYSTEM follows the device night mode
        val uiTheme = when (currentTheme) {
            UpswingTheme.LIGHT -> UpswingTheme.LIGHT
            UpswingTheme.DARK -> UpswingTheme.DARK
            UpswingTheme.SYSTEM -> {
                // Masking keeps only the night bits of uiMode. UI_MODE_NIGHT_YES maps to DARK, and
                // both NO and UNDEFINED map to LIGHT.
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> UpswingTheme.DARK
                    else -> UpswingTheme.LIGHT
                }
            }
        }

        // Each key combines the theme prefix, the resolved LIGHT or DARK theme and a colour role,
        // so the light and dark palettes are stored under separate keys.
        val primaryColor = sharedPreferenceStore.getColor(
            key(
                sharedPreferenceStore.themePrefix(),
                uiTheme,
                ThemeColorType.PRIMARY
            ),
            "#373084"
        )
        val onPrimaryColor = sharedPreferenceStore.getColor(
            key(
                sharedPreferenceStore.themePrefix(),
                uiTheme,
                ThemeColorType.ON_PRIMARY
            ),
            "#FFFFFF"
        )
        val backgroundColor = sharedPreferenceStore.getColor(
            key(
                sharedPreferenceStore.themePrefix(),
                uiTheme,
                ThemeColorType.BACKGROUND
            ),
            "#FFFFFF"
        )
        val labelTextColor = sharedPreferenceStore.getColor(
            key(
                sharedPreferenceStore.themePrefix(),
                uiTheme,
                ThemeColorType.LABEL_TEXT_COLOR
            ),
            "#000000"
        )


        // The background colour tints both the activity container and the error sheet. The primary
        // and on-primary colours style the retry button, and the label colour is used for both
        // text views.
        containerLayout.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        bottomSheetView.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        retryBtn.backgroundTintList = ColorStateList.valueOf(primaryColor)
        retryBtn.setTextColor(ColorStateList.valueOf(onPrimaryColor))

        gotBackTextBtn.setTextColor(ColorStateList.valueOf(labelTextColor))

        errorMsgTv.setTextColor(ColorStateList.valueOf(labelTextColor))
    }


}
