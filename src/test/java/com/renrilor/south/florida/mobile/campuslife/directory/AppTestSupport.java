package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.ProcessLifecycleTestInit;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import campusserver.CampusServer;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SplashScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric against the stand-in campus server (stubs/campusserver), with
 * the stored config URL pointing the app at the server's config.plist.
 * Use as {@code @Rule public AppTestSupport app = new AppTestSupport();}.
 * <p>
 * Robolectric gives each test a new Application (Main) and data folder but keeps static fields,
 * so: one server serves the whole run (the app's static caches keep URLs with its port) and its
 * recorded bodies are cleared per test; the PropertyStore singleton, which would keep the previous
 * test's database, is dropped before and after each test. ProcessLifecycleOwner is set up as the
 * lifecycle library's manifest provider does on a device, for Main's LoginLauncherObserver.
 */
public class AppTestSupport extends ExternalResource {

    private static CampusServer server;

    @Override
    protected void before() throws Throwable {
        if (server == null) {
            server = CampusServer.start();
        }
        server.clearBodies();
        dropPropertyStore();
        ProcessLifecycleTestInit.init(RuntimeEnvironment.getApplication());
        pointAt("/config.plist");
    }

    @Override
    protected void after() {
        dropPropertyStore();
    }

    private static void dropPropertyStore() {
        try {
            Field instance = PropertyStore.class.getDeclaredField("instance");
            Field helper = PropertyStore.class.getDeclaredField("helper");
            instance.setAccessible(true);
            helper.setAccessible(true);
            if (instance.get(null) != null) {
                ((SQLiteOpenHelper) helper.get(instance.get(null))).close();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CampusServer server() {
        return server;
    }

    /**
     * Stores what the app stores once an institution is chosen: the institution list URL (the
     * built-in default), the campus name and the config URL, here the server's path.
     */
    public void pointAt(String path) {
        Context context = RuntimeEnvironment.getApplication();
        PropertyStore store = PropertyStore.getInstance();
        store.setProperty("com.dub.app.institution_url", context.getString(R.string.URL_PROD));
        store.setProperty("com.dub.app.config_name", "Stand-in Campus");
        store.setProperty("com.dub.app.config_url", server.url(path));
    }

    /** Marks first-run onboarding done, as the app does once every step has run. */
    public void skipOnboarding() {
        RuntimeEnvironment.getApplication().getSharedPreferences("STORAGE_NAME", Context.MODE_PRIVATE)
                .edit().putBoolean("IS_ONBOARDING_FLOW_COMPLETED", true).commit();
    }

    /** Launches the splash screen as the launcher does and runs its config download and what follows. */
    public SplashScreen startSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        return start(launch);
    }

    /**
     * Boots with onboarding done and this version's release note seen (as its continue button
     * marks it), and returns the home screen the splash screen starts (HomeScreen for the
     * config's ListLayout).
     */
    public Activity startHome() {
        skipOnboarding();
        ReleaseNoteLauncher.ReleaseNoteHelper.markVersionSeen();
        return startNext(startSplash());
    }

    /** The intent the activity started last (taken off its queue); fails when there is none. */
    public Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        return intent;
    }

    /** Creates, starts and resumes the activity the intent names, then runs its tasks. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Class<T> target;
        try {
            target = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        T activity = Robolectric.buildActivity(target, intent).setup().get();
        runTasks();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    public <T extends Activity> T startNext(Activity from) {
        return start(nextStarted(from));
    }

    /** The titles of the module icons the home screen shows. */
    public List<String> homeIcons(HomeScreen home) {
        List<View> views = new ArrayList<>();
        collectIconViews(home.getWindow().getDecorView(), views);
        List<String> titles = new ArrayList<>();
        for (View view : views) {
            titles.add(((LaunchConfig) view.getTag()).name);
        }
        return titles;
    }

    /**
     * Taps the home icon with the title, as a user does, runs the tasks, and returns the intent it
     * started (null when it started none: a private module without login, a mail module, ...).
     */
    public Intent openModule(HomeScreen home, String title) {
        View icon = null;
        List<View> views = new ArrayList<>();
        collectIconViews(home.getWindow().getDecorView(), views);
        for (View view : views) {
            if (title.equals(((LaunchConfig) view.getTag()).name)) {
                icon = view;
            }
        }
        assertNotNull("no home icon " + title + " in " + homeIcons(home), icon);
        icon.performClick();
        runTasks();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void collectIconViews(View view, List<View> views) {
        if (view.getId() == R.id.HOME_ICON && view.getTag() instanceof LaunchConfig) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIconViews(group.getChildAt(i), views);
            }
        }
    }

    /**
     * Runs the main looper's due messages and waits for the app's task pools (AsyncTask's and
     * TaskExecutor's) until both are idle three checks running. Delayed posts stay queued: run
     * them with shadowOf(getMainLooper()).idleFor(duration).
     */
    public void runTasks() {
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR,
                TaskExecutor.getExecutor()};
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (ThreadPoolExecutor pool : pools) {
                busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
