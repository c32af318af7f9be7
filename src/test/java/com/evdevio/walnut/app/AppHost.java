/*
 * A JUnit rule that prepares the Robolectric process as a device would, and undoes what one test
 * leaves in static state. before() starts the local BackendServer on its fixed port, names the
 * process after the package, and creates the manifest's content providers. This order means
 * provider start-up already sees the package-named process. Tests then call the setup helpers
 * (completedInstall, grantAllPermissions, smsCapablePhone, setServerUp) and the screen helpers
 * (launch, screenText, clickPreference, runComposeFrame). after() stops the server and, by
 * reflection, nulls the app's singletons, the FileProvider path cache, WorkManager and its
 * initializer record, and the AndroidViewModel factory.
 */
package com.evdevio.walnut.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.lifecycle.ViewModelProvider;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.android.internal.telephony.ISms;
import com.appspot.walnut_backend_2014.server.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.coroutines.ContinuationInterceptor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of a run under Robolectric, as Android does it on a device: the backend
 * replacement runs, the providers the manifest declares are created (Android creates them before
 * the app runs; Robolectric only when asked), the launcher activity comes from the MAIN/LAUNCHER
 * intent. Static singletons of the app (the database helper and its tables, the API clients) are
 * cleared after each test, as the next test's process would start without them.
 *
 * Use it as a JUnit rule: {@code @Rule public AppHost host = new AppHost();}
 */
public class AppHost extends ExternalResource {

    /**
     * Account name used for the device's Google account and for the app's credential; the device
     * UUID that completedInstall writes is derived from it.
     */
    public static final String ACCOUNT = "asha@example.com";

    /**
     * Set in before() and stopped in after(); server() exposes it so tests can inspect the texts
     * sent and the stored data.
     */
    private BackendServer mServer;

    @Override
    protected void before() throws Throwable {
        mServer = startServer();
        // The process name is set before the providers are created, because start-up code they run
        // can depend on it: WorkManager runs work only in the package-named process.
        defaultProcess();
        startProviders();
    }

    /**
     * Runs the frame that Compose's UI dispatcher waits for, as the choreographer would. The
     * dispatcher is one per process and keeps the choreographer it found first; under Robolectric
     * that frame at times never comes (a screen then stops recomposing), so waits run it.
     */
    public static void runComposeFrame() {
        try {
            // The main dispatcher is the interceptor of the main coroutine context; its private
            // flags tell whether a trampoline or frame dispatch is pending.
            Object dispatcher = AndroidUiDispatcher.Companion.getMain().get(ContinuationInterceptor.Key);
            if (field(dispatcher, "scheduledTrampolineDispatch").getBoolean(dispatcher)
                    || field(dispatcher, "scheduledFrameDispatch").getBoolean(dispatcher)) {
                Choreographer choreographer = (Choreographer) field(dispatcher, "choreographer").get(dispatcher);
                Choreographer.FrameCallback callback = (Choreographer.FrameCallback) field(dispatcher, "dispatchCallback").get(dispatcher);
                // The callback is removed before it runs, so the choreographer won't run it a
                // second time if its frame does come. Nothing happens when no dispatch is pending.
                choreographer.removeFrameCallback(callback);
                callback.doFrame(System.nanoTime());
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible private field fails the test with IllegalStateException
            // instead of skipping the frame.
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Only fields declared on the object's own runtime class are found; an inherited field
        // gives NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The app runs in its default process, named after its package (Android's default; Robolectric
     * leaves ApplicationInfo.processName unset): WorkManager runs work only in that process.
     */
    private static void defaultProcess() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // Both the ApplicationInfo and Robolectric's shadow report the name, so either way of
        // asking sees the package name.
        ShadowApplication.setProcessName(app.getPackageName());
    }

    /** The port is the one the app's setting names: a run beside another waits for it. */
    private static BackendServer startServer() throws Exception {
        // Retries binding every 250 ms for up to 600000 ms (ten minutes). Only a BindException is
        // retried, and after the deadline it is rethrown.
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return BackendServer.start(BackendServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    @Override
    protected void after() {
        // Guards against a server that was never set; the static clean-up below runs either way.
        if (mServer != null) {
            mServer.stop();
        }
        clearAppSingletons();
        clearFileProviderPaths();
        clearWorkManager();
        clearViewModelFactory();
    }

    /**
     * AndroidX's factory of AndroidViewModels keeps the Application it was first made with; the
     * next test's view models get that test's app.
     */
    private static void clearViewModelFactory() {
        try {
            Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            // Nulling the static instance means the factory is made anew for the next app.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * WorkManager, which the manifest's startup initializer sets up once per process (AppInitializer
     * remembers it did), goes with the process: its threads stop and the next test's app starts its own.
     */
    private static void clearWorkManager() {
        try {
            WorkManagerImpl workManager = WorkManagerImpl.getInstance();
            // The executors are shut down and the database closed before the instance is dropped,
            // so no worker thread touches the next test's app. The casts assume both executors are
            // ExecutorServices.
            if (workManager != null) {
                ((ExecutorService) workManager.getConfiguration().getExecutor()).shutdownNow();
                ((ExecutorService) workManager.getConfiguration().getTaskExecutor()).shutdownNow();
                workManager.getWorkDatabase().close();
            }
            // Both static instances are nulled, even when none was created.
            for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field initializer = AppInitializer.class.getDeclaredField("sInstance");
            initializer.setAccessible(true);
            // Clearing AppInitializer's record lets the next test's start-up initializer create
            // WorkManager again.
            initializer.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The support library's FileProvider keeps the directories it shares by authority; they are
     * this test's app directories, which the next test doesn't have.
     */
    @SuppressWarnings("unchecked")
    private static void clearFileProviderPaths() {
        try {
            Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<String, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException ignored) {
            // no cache to clear
        }
    }

    public BackendServer server() {
        return mServer;
    }

    /** The backend goes down (every call fails, 503) or comes back up with what it held. */
    public void setServerUp(boolean up) {
        // Passes the inverse: up = true clears the server's down flag.
        mServer.setDown(!up);
    }

    public WalnutApp app() {
        return (WalnutApp) RuntimeEnvironment.getApplication();
    }

    /**
     * A phone that sends SMS: the messaging feature, and the phone's SMS service, which
     * SmsManager asks for the SIM to use (SmsManager.divideMessage): here a stand-in with the
     * service's default answers (Robolectric has none). Robolectric's SmsManager records what is
     * sent.
     */
    public void smsCapablePhone() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Registers an ISms under the name isms whose methods give the interface's default
        // answers; asBinder returns a fresh Binder, so the service manager has one to hand out.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    /** Grants the runtime permissions the app asks for, as a user who allowed them all. */
    public void grantAllPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // The permissions granted are exactly those the manifest requests, read with
        // GET_PERMISSIONS.
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The Google account on the device that the user signs in with. */
    public Account addGoogleAccount() {
        Account account = new Account(ACCOUNT, "com.google");
        // The account type is com.google, and the account is added through Robolectric's
        // AccountManager shadow.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        return account;
    }

    /**
     * An install whose first-time setup has finished: the signed-in account is the app's
     * credential (as setup leaves it), and the preferences that setup writes (completion, the
     * device UUID) are set.
     */
    public void completedInstall() throws PackageManager.NameNotFoundException {
        grantAllPermissions();
        addGoogleAccount();
        app().setCredentials(ACCOUNT);
        // The preferences are written with commit, so they are stored before the caller launches
        // any screen.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("Pref-SetupComplete", true)
                .putInt("Pref-OnboardingState", 15)
                .putString("Pref-Device-Uuid", "device-uuid-" + ACCOUNT)
                .commit();
    }

    /** The launcher intent, resolved through the package manager from the manifest. */
    public Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Queries by action, category and package; the first match is taken, and setClassName
        // makes the intent explicit for that activity.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return intent.setClassName(app, found.get(0).activityInfo.name);
    }

    /** Starts the launcher activity as the home screen's icon would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Intent intent = launcherIntent();
        // The activity class comes from the resolved component name, so the manifest, not the
        // caller, decides which activity starts.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // setup() drives the activity to resumed and visible; idling the main looper then runs
        // what it posted.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The visible text of a screen, one line per text view, in layout order. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The visible text under a view (a dialog's window, a tab), one line per text view. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        return text.toString();
    }

    /** Taps the row of a preference in a preference fragment's list, as the user does. */
    public static void clickPreference(PreferenceFragment fragment, int keyId) {
        // Idling first lets the fragment build its list before the row is searched.
        ShadowLooper.idleMainLooper();
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference; a key with no row fails with
            // AssertionError.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Text is trimmed and blank text skipped: a label '  Rs450 ' adds the line 'Rs450',
            // and an empty one adds nothing. A group's own text comes before its children's, depth
            // first.
            if (t != null && t.toString().trim().length() > 0) {
                text.append(t.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    private static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // A manifest that declares no providers gives null here, and nothing is created.
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
            // Each provider is created with its manifest ProviderInfo, so it is attached under the
            // declared authority.
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    /**
     * Clears the static singletons of the app's classes (a static field whose type is its own
     * class or another of the app's classes, such as a database table, the sync adapter or the
     * verified user; the endpoints client; the sync account), which a new process would not have; and
     * the support library's LocalBroadcastManager, which keeps the receivers of the screens.
     */
    private static void clearAppSingletons() {
        ClassLoader loader = AppHost.class.getClassLoader();
        List<String> names = appClassNames(loader);
        // LocalBroadcastManager's static instance has its own class as its type, so the t == type
        // rule below clears it.
        names.add("android.support.v4.content.LocalBroadcastManager");
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Instance, final and primitive fields are skipped: a static final can't be
                    // set this way, and primitives hold no null.
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType().isPrimitive()) {
                        continue;
                    }
                    Class<?> t = field.getType();
                    // A field counts when its type is its declaring class, any app class, the
                    // endpoints client Walnut, or android.accounts.Account. Other static
                    // references, such as strings or collections, are left alone.
                    boolean singleton = t == type
                            || t.getName().startsWith("com.evdevio.walnut.app.")
                            || t.getName().equals("com.appspot.walnut_backend_2014.walnut.Walnut")
                            || t.getName().equals("android.accounts.Account");
                    if (singleton) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (Throwable ignored) {
                // a class that can't be loaded or touched has no singleton to clear
            }
        }
    }

    private static List<String> appClassNames(ClassLoader loader) {
        List<String> names = new ArrayList<>();
        try {
            URL root = loader.getResource("com/evdevio/walnut/app/WalnutApp.class");
            // Five parents up from com/evdevio/walnut/app/WalnutApp.class is the class path root.
            // From a jar the URI is not a file, and the exception leaves the list empty.
            File base = new File(root.toURI()).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
            collect(new File(base, "com/evdevio/walnut/app"), base, names);
        } catch (Exception ignored) {
            // not on a file class path: nothing to clear
        }
        return names;
    }

    private static void collect(File dir, File base, List<String> names) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing directory or a read error, and that subtree is then
        // skipped.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, base, names);
            } else if (f.getName().endsWith(".class")) {
                String rel = base.toURI().relativize(f.toURI()).getPath();
                // A path like com/evdevio/walnut/app/db/DBHelper.class becomes
                // com.evdevio.walnut.app.db.DBHelper; nested classes keep their $ names, which
                // Class.forName accepts.
                names.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
