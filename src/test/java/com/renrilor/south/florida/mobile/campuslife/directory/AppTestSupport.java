package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import campusserver.CampusServer;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SplashScreen;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app under Robolectric against the stand-in campus server (stubs/campusserver), with
 * the stored config URL pointing the app at the server's config.plist.
 * Use as {@code @Rule public AppTestSupport app = new AppTestSupport();}.
 * <p>
 * Robolectric gives each test a new Application (Main) and data folder but keeps static fields,
 * so: one server serves the whole run (the app's static caches keep URLs with its port) and its
 * requests and module state are reset per test; the PropertyStore singleton, which would keep the previous
 * test's database, is dropped before and after each test. ProcessLifecycleOwner is set up before
 * Main starts, as the lifecycle library's manifest provider does on a device (ShadowProcessStart).
 */
public class AppTestSupport extends ExternalResource {

    private static CampusServer server;

    /** The screens started here, to stop and start them as the user leaves and returns. */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        if (server == null) {
            server = CampusServer.start();
        }
        server.reset();
        // Android's own classes read the time (DateUtils.isToday, ...) from Robolectric's clock, which
        // starts in 1970: set it to the device's wall clock, as on a device.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
        // The app's plist reader keeps a DOM that its background tasks and the main thread read at
        // once; the JVM's Xerces DOM changes shared caches on every read (so such reads fail at
        // random), Android's DOM does not: use Android's, as on a device.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        dropPropertyStore();
        pointAt("/config.plist");
    }

    @Override
    protected void after() {
        runTasks(); // the test's loads end before its process does, so none fills the next one's caches
        dropPropertyStore();
        dropProcessState();
    }

    /**
     * Drops what a new process would not have: the event bus, on which this test's screens (never
     * destroyed here) stay subscribed, the home module list cache, the device id, the cached
     * layout choice and the data the screens and tasks keep in PushNotificationStateStore. The next
     * Main registers its subscribers on a fresh bus.
     */
    private static void dropProcessState() {
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager.clearDirectoryCache();
        PushNotificationStateStore.deviceId = null;
        // the layout and institution name choices cached from this test's storage
        setStatic(Util.class, "layoutCache", null);
        setStatic(Util.class, "institutionNameCache", null);
        // the read/deleted/pushed notification maps loaded from this test's storage
        PushNotificationStateStore.viewedMapNotifications = null;
        PushNotificationStateStore.deletedMapNotifications = null;
        PushNotificationStateStore.pushedMapNotifications = null;
        // the single sign-on flag a login screen sets, the push subscriptions and chat settings read
        // from this test's config, and the chat SDK's set-up from them
        PushNotificationStateStore.isUpdateAvailable = false;
        com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore.invalidate();
        com.renrilor.south.florida.mobile.campuslife.ModuleConfig.defaultSettings = null;
        setStatic(com.sendbird.android.SendBird.class, "applicationId", null);
        // the directory audience the user chose (a new process starts with the config's first)
        PushNotificationStateStore.userDisplayName = null;
        // the chat user read from this test's storage (read again from the next one's), and its connection
        setStatic(com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession.class, "loaded", false);
        setStatic(com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession.class, "connected", false);
        // what the screens and tasks loaded and handed each other: the enrollment terms and
        // campuses, dining halls, My Contacts, event calendars, course discussions, badge list, ...
        dropStatics(PushNotificationStateStore.class);
        // the campus chosen on the campus picker
        PushNotificationStateStore.selectedCampus = null;
        // the feed home's open tabs
        setStatic(com.renrilor.south.florida.mobile.campuslife.directory.ui.FeedActivity.class, "tabStack", new Stack<String>());
        // the stylesheet colours loaded from this test's config
        setStatic(com.renrilor.south.florida.mobile.campuslife.Style.class, "colorOverrides", new HashMap<String, Integer>());
        // the side bar home this test started, to which the screens hand what they start (a new
        // process has none until its side bar home starts)
        PushNotificationStateStore.sideBarActivity = null;
        // the file provider's roots in this test's folders
        setStatic(android.support.v4.content.FileProvider.class, "sCache", new HashMap<>());
    }

    /** Sets a static field, of the app or of a library, to what a new process would have. */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the class's final static collections and maps, all empty in a new process. */
    private static void dropStatics(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** The text of a file the campus server serves, by its path under the server's data folder. */
    public static String servedText(String path) throws IOException {
        return new String(Files.readAllBytes(new File(CampusServer.DATA_DIR, path).toPath()), StandardCharsets.UTF_8);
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

    /**
     * Marks first-run onboarding done, as the app does once every step has run logged out (the
     * chat step is then marked skipped, so a chat module does not reopen the flow).
     */
    public void skipOnboarding() {
        RuntimeEnvironment.getApplication().getSharedPreferences("STORAGE_NAME", Context.MODE_PRIVATE)
                .edit().putBoolean("IS_ONBOARDING_FLOW_COMPLETED", true)
                .putBoolean("CHAT_FLOW_SKIPPED", true).commit();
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
        ActivityController<T> controller = Robolectric.buildActivity(target, intent).setup();
        controllers.add(controller);
        runTasks();
        return controller.get();
    }

    /**
     * The user leaves the app and comes back to the screen: every screen started here pauses and
     * stops, the app goes to the background once the lifecycle library's delay has passed, and the
     * screen starts and resumes again; then the tasks run.
     */
    public void leaveAndReturn(Activity screen) {
        ActivityController<?> back = null;
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop();
            back = controller.get() == screen ? controller : back;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        back.restart().resume();
        runTasks();
    }

    /** Starts the activity that the given one started last. */
    public <T extends Activity> T startNext(Activity from) {
        return start(nextStarted(from));
    }

    /** The titles of the module icons the home screen shows. */
    public List<String> homeIcons(HomeScreen home) {
        List<View> views = new ArrayList<>();
        ViewPager pager = findPager(home.getWindow().getDecorView());
        for (int page = 0; page < pageCount(pager); page++) {
            showPage(pager, page);
            List<View> pageViews = new ArrayList<>();
            collectIconViews(home.getWindow().getDecorView(), pageViews);
            for (View view : pageViews) {
                if (!views.contains(view)) {
                    views.add(view);
                }
            }
        }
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
        ViewPager pager = findPager(home.getWindow().getDecorView());
        for (int page = 0; page < pageCount(pager) && icon == null; page++) {
            showPage(pager, page);
            List<View> views = new ArrayList<>();
            collectIconViews(home.getWindow().getDecorView(), views);
            for (View view : views) {
                if (title.equals(((LaunchConfig) view.getTag()).name)) {
                    icon = view;
                }
            }
        }
        assertNotNull("no home icon " + title + " in " + homeIcons(home), icon);
        icon.performClick();
        runTasks();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Taps the side bar's row with the title (side-bar, feed and tablet homes), as a user does, runs
     * the tasks, and returns the screen the home now embeds: the row's module screen (kept under the
     * row's track, also when the home shows again a screen it already holds), else the screen the
     * home started last.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T openSideBarModule(ActivityGroup home, String title) {
        ExpandableListView list = home.findViewById(R.id.sidebar_expandable_list);
        if (list == null) {
            list = home.findViewById(R.id.elvSideMenu); // the feed home's side menu
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                LaunchConfig row = (LaunchConfig) adapter.getChild(group, child);
                if (title.equals(row.name)) {
                    list.expandGroup(group);
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    list.performItemClick(adapter.getChildView(group, child, false, null, list), position,
                            adapter.getChildId(group, child));
                    runTasks();
                    Activity shown = home.getLocalActivityManager().getActivity(row.iconUrl);
                    return (T) (shown != null ? shown : home.getLocalActivityManager().getCurrentActivity());
                }
            }
        }
        throw new AssertionError("no side bar row " + title);
    }

    /**
     * Stores what the app's LoginTask stores after a successful login (secure prefs, the property
     * store the app checks for "logged in", the push preferences), so private modules open.
     */
    public void logIn(String name, String password) {
        Context context = RuntimeEnvironment.getApplication();
        SecurePrefs.writeSecureString("com.dub.app.auth_name", name);
        SecurePrefs.writeSecureString("com.dub.app.auth_password", password);
        PropertyStore.getInstance().setProperty("com.dub.app.auth_name", name);
        PropertyStore.getInstance().setProperty("com.dub.app.auth_password", password);
        PushNotificationStateStore.savePushPreference(context, "com.dub.app.auth_name", name);
        PushNotificationStateStore.savePushPreference(context, "com.dub.app.auth_password", password);
    }

    /**
     * Taps the middle of the shown view through the activity's window, as a touch screen does (the
     * view on top there takes the tap), and runs the tasks.
     */
    public void tap(Activity activity, View view) {
        assertTrue("the view to tap is not shown", view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a list clicks its row once the row has shown pressed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        runTasks();
    }

    /** The texts of the shown TextViews under the view (rows of lists included), in layout order. */
    public List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown TextView under the view whose text is the given one; fails when there is none. */
    public TextView findText(View view, String text) {
        TextView found = findTextView(view, text);
        assertNotNull("no text " + text + " in " + texts(view), found);
        return found;
    }

    private static TextView findTextView(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list to its first row that shows the text (a list lays out only the rows that fit its height). */
    public void scrollToText(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findTextView(list.getAdapter().getView(i, null, list), text) != null) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                return;
            }
        }
    }

    /** Serves the campus config with one piece of its text replaced. */
    public void serveConfigReplacing(String text, String replacement) throws IOException {
        server().failUnder("/config.plist", CampusServer.Answer.ok(servedText("config.plist").replace(text, replacement)));
    }

    /** Serves the campus config with the feed's "private" entry left out. */
    public void serveFeedWithoutPrivateEntry(String feedPath) throws IOException {
        serveConfigReplacing(feedPath + "</string><key>visible</key><string>true</string><key>private</key><string>false</string>",
                feedPath + "</string><key>visible</key><string>true</string>");
    }

    /** The home pager (icons come in pages of 9 or 12), or null for the list layout. */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager found = findPager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int pageCount(ViewPager pager) {
        return pager == null || pager.getAdapter() == null ? 1 : Math.max(1, pager.getAdapter().getCount());
    }

    /** Swipes the home pager to the page (its icons then are in the view tree). */
    private void showPage(ViewPager pager, int page) {
        if (pager != null && pager.getCurrentItem() != page) {
            pager.setCurrentItem(page, false);
            runTasks();
        }
    }

    private static void collectIconViews(View view, List<View> views) {
        if (view.getId() == R.id.HOME_ICON && view.getTag() instanceof LaunchConfig
                && ((LaunchConfig) view.getTag()).name != null) { // not a grid page's empty cell
            views.add(view);
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            // a list lays out only the rows that fit its height: the others are built from its adapter
            AbsListView list = (AbsListView) view;
            for (int i = list.getChildCount(); i < list.getAdapter().getCount(); i++) {
                collectIconViews(list.getAdapter().getView(i, null, list), views);
            }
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
     * <p>
     * AsyncTask's pool hands a task through its SynchronousQueue straight to a worker that waits
     * in getTask, and that worker shows no sign of it until it is scheduled (late on a loaded
     * machine): so the pool lets a worker go as soon as it has no task, and each task starts a
     * worker that counts until it waits again.
     */
    public void runTasks() {
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        asyncTasks.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
        asyncTasks.allowCoreThreadTimeOut(true);
        ThreadPoolExecutor[] pools = {asyncTasks, TaskExecutor.getExecutor()};
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (ThreadPoolExecutor pool : pools) {
                busy |= !idle(pool);
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * True when the pool has no queued task and each of its workers waits for one. A worker that
     * is given its first task at its start counts as active only once it runs, so the workers
     * that wait are counted instead, by their threads' names, states and stacks: a worker waits
     * while it is parked in getTask (one that still runs there has just taken a task).
     */
    private static boolean idle(ThreadPoolExecutor pool) {
        String name = pool.getThreadFactory().newThread(() -> { }).getName();
        String prefix = name.replaceAll("\\d+$", "");
        int waiting = 0;
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            if (thread.getThreadName().startsWith(prefix) && (thread.getThreadState() == Thread.State.WAITING
                    || thread.getThreadState() == Thread.State.TIMED_WAITING)) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals(ThreadPoolExecutor.class.getName())
                            && frame.getMethodName().equals("getTask")) {
                        waiting++;
                        break;
                    }
                }
            }
        }
        return pool.getQueue().isEmpty() && pool.getPoolSize() == waiting;
    }

    /**
     * Runs the tasks until the condition holds (at most 30 s): for work on a screen's own
     * executor, which runTasks does not watch.
     */
    public void runTasksUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        runTasks();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            runTasks();
        }
    }

    /**
     * Types the name and password into the login screen, taps its login button and runs the tasks
     * until the server's answer closes the "authenticating" dialog.
     */
    public void signIn(Activity loginScreen, String name, String password) {
        ((EditText) loginScreen.findViewById(R.id.login_text_user_id)).setText(name);
        ((EditText) loginScreen.findViewById(R.id.login_text_password_id)).setText(password);
        loginScreen.findViewById(R.id.login_yes_button_id).performClick();
        Dialog authenticating = ShadowDialog.getLatestDialog();
        runTasksUntil(() -> !authenticating.isShowing());
    }

    /** Taps the header's feed picker and the feed's row in the menu it opens. */
    public void pickFeed(Activity screen, String feed) {
        screen.findViewById(R.id.header_spinner_view_id).performClick();
        runTasks();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((View) findText(menu.getContentView(), feed).getParent()).performClick();
        runTasks();
    }

    /** Opens the tablet header's menu, taps the action and runs its task. */
    public void chooseFromHeaderMenu(Activity screen, String action) {
        screen.findViewById(R.id.header_overflow_view_id).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (texts(item).contains(action)) {
                item.performClick();
                runTasks();
                return;
            }
        }
        throw new AssertionError("no menu action " + action);
    }
}
