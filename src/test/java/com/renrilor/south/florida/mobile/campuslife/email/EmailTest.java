package com.renrilor.south.florida.mobile.campuslife.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationsScreen;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailSourceConfig;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailAccountUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: a connected email account's inbox shows in the notifications screen's email tab. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void connectedAccountInboxIsListed() throws Exception {
        Activity home = app.startHome();
        app.logIn("jdoe", "secret");
        // what the OAuth step of email onboarding does once the provider redirects with a code
        String apiKey = new JSONObject(EmailServices.register().get().getModel().toString()).getString("ApiKey");
        ApiKeyUtils.saveApiKey(apiKey);
        EmailAccountUtils.saveAccount(EmailServices.createAccount(apiKey, "oauth-code-1", EmailSourceConfig.SourceType.MICROSOFT));
        JSONObject created = new JSONObject(app.server().getBodies("/email/sources").get(0));
        assertEquals("Microsoft", created.getString("type"));
        assertEquals("oauth-code-1", created.getString("code"));

        home.findViewById(R.id.home_trans_notification_icon_id).performClick();
        NotificationsScreen screen = app.startNext(home);
        screen.selectTab(screen.getString(R.string.email));
        app.runTasks();
        // the last onboarding step: push alerts for new mail
        app.findText(screen.getWindow().getDecorView(), screen.getString(R.string.enable)).performClick();
        app.runTasks();
        List<String> texts = app.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Advising appointment confirmed"));
    }
}
