package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DeepLinkActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SplashScreen;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen loads the config from the campus server and starts the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void splashLoadsConfigAndStartsHome() {
        app.skipOnboarding();
        SplashScreen splash = app.startSplash();

        assertEquals("ListLayout", ModuleConfig.moduleSettings.getResource().getString("designLayout"));
        assertNotNull(ModuleConfig.userSettings.getResource());
        assertEquals(HomeScreen.class.getName(), app.nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anotherCampusPickedShowsItsModules() {
        assertTrue(app.homeIcons((HomeScreen) app.startHome()).contains("News"));
        // the institution search stores the picked campus's name and config URL (as
        // CommonSearchFragment does); the next start in this process loads that config
        PropertyStore.getInstance().setProperty("com.dub.app.config_name", "Lakeside Community College");
        PropertyStore.getInstance().setProperty("com.dub.app.config_url", app.server().url("/search/lakeside%20config.plist"));

        assertEquals(List.of("Lakeside News", "Lakeside Guide"), app.homeIcons((HomeScreen) app.startHome()));
    }

    @Test
    public void missingConfigShowsErrorAndFinishes() {
        app.pointAt("/no-such-config.plist");
        SplashScreen splash = app.startSplash();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.unable_university_msg), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        assertTrue(splash.isFinishing());
    }

    /** A link opened from another app hands itself to the splash screen and leaves no screen behind. */
    @Test
    public void deepLinkStartsSplashAndFinishes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.edu/news"))
                .setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        DeepLinkActivity trampoline = app.start(link);

        Intent splash = app.nextStarted(trampoline);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertTrue(trampoline.isFinishing());
    }
}
