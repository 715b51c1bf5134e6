package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatProfileFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.CreateGroupChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDubChannelScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;
import com.sendbird.android.SendBird;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The chat module starts the chat SDK with the config's key; a signed-in user picks a chat
 * name, the chat service registers it, the channel list follows, and a message sent to a new
 * department chat shows in the channel (the service told of the department's sender), and back in
 * the channel list under the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void chatProfileThenChannels() throws Exception {
        app.logIn("jdoe", "secret");
        HomeScreen home = (HomeScreen) app.startHome();
        // The chat SDK already has the config's key once home has started, before the Chat module
        // is opened.
        assertEquals("STANDIN-CHAT-APP", SendBird.getApplicationId());

        Intent intent = app.openModule(home, "Chat");
        assertEquals(DubChannelActivity.class.getName(), intent.getComponent().getClassName());
        DubChannelActivity chat = app.start(intent);
        // With no chat user yet, the profile fragment comes first, not the channel list.
        assertTrue(shown(chat) instanceof ChatProfileFragment);
        // the chat server's account lookup for the login: no chat user yet, the name it knows
        EditText name = chat.findViewById(R.id.edittext_username);
        assertEquals("Jordan Doe", name.getText().toString());

        name.setText("Alex Morgan");
        chat.findViewById(R.id.btnStart).performClick();
        app.runTasks();
        List<String> sent = app.server().getBodies("/chat/user");
        // Exactly one registration per tap on start.
        assertEquals(1, sent.size());
        JSONObject registration = new JSONObject(sent.get(0));
        assertEquals("Alex Morgan", registration.getString("name"));
        // The chatId sent to the server is the id the chat session then uses.
        assertEquals(registration.getString("chatId"), ChatSession.getUserId());
        // the chat user, and so each message sent, carries the typed name
        assertEquals("Alex Morgan", SendBird.getCurrentUser().getNickname());
        assertTrue(String.valueOf(shown(chat)), shown(chat) instanceof DubChannelListFragment);

        // a new chat with a department (from /chat/departments), and a message to it
        chat.findViewById(R.id.fab_group_channel_list).performClick();
        // The button starts the picker as a separate activity; the test takes the intent it
        // started.
        Intent create = app.nextStarted(chat);
        assertEquals(CreateGroupChannelActivity.class.getName(), create.getComponent().getClassName());
        CreateGroupChannelActivity picker = app.start(create);
        app.findText(picker.getWindow().getDecorView(), "Academic Advising").performClick();
        picker.findViewById(R.id.button_create_group_channel_create).performClick();
        app.runTasks();
        assertTrue(picker.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the picker's
        // result goes to the chat activity here.
        shadowOf(chat).receiveResult(create, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        app.runTasks();

        ((EditText) chat.findViewById(R.id.edittext_chat_message)).setText("When can I meet my advisor?");
        chat.findViewById(R.id.button_chat_send).performClick();
        app.runTasks();
        // The sent message has to appear in the channel's own view.
        app.findText(chat.getWindow().getDecorView(), "When can I meet my advisor?");
        List<String> senders = app.server().getBodies("/chat/department/sender");
        assertEquals(1, senders.size());
        // The sender request names the picked department's id.
        assertTrue(senders.get(0), senders.get(0).contains("dept-advising"));

        // back from the chat, the channel list shows it
        chat.onBackPressed();
        app.runTasks();
        assertTrue(String.valueOf(shown(chat)), shown(chat) instanceof DubChannelListFragment);
        assertTrue(app.texts(chat.getWindow().getDecorView()).toString(),
                app.texts(chat.getWindow().getDecorView()).contains("When can I meet my advisor?"));
    }

    /** A chat user turns the device on the channel list: the list shows again, not an empty screen. */
    @Test
    public void channelListAfterRotation() {
        app.logIn("jdoe", "secret");
        Intent intent = app.openModule((HomeScreen) app.startHome(), "Chat");
        // setup() takes the activity through create, start and resume, which recreate() below
        // needs.
        ActivityController<DubChannelActivity> controller = Robolectric.buildActivity(DubChannelActivity.class, intent).setup();
        app.runTasks();
        controller.get().findViewById(R.id.btnStart).performClick();
        app.runTasks();
        // recreate() stands for the rotation: the activity is destroyed and built again from its
        // saved state.
        DubChannelActivity chat = controller.recreate().get();
        app.runTasks();
        assertTrue(String.valueOf(shown(chat)), shown(chat) instanceof DubChannelListFragment);
    }

    /**
     * Tablet: Chat from the side bar shows the chat profile (the name the chat server knows, the
     * photo link and start button readable), and once started the channel list in its place.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletChatFromSideBar() {
        app.logIn("jdoe", "secret");
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletDubChannelScreen chat = app.openSideBarModule(home, "Chat");
        View profile = chat.findViewById(R.id.chat_profile_container);
        // The texts must appear in this order, and nothing else may show in the profile.
        assertEquals(List.of("Choose photo", "Jordan Doe", "Start Chatting"), app.texts(profile));
        TextView choosePhoto = chat.findViewById(R.id.choose_photo_textview);
        // The photo link is checked against white, the ground it is laid on.
        assertTrue(readable(choosePhoto.getCurrentTextColor(), Color.WHITE));
        Button start = chat.findViewById(R.id.btnStart);
        // The button text is checked against the button's tint, not its background drawable.
        assertTrue(readable(start.getCurrentTextColor(), ViewCompat.getBackgroundTintList(start).getDefaultColor()));

        start.performClick();
        app.runTasks();
        assertEquals(View.GONE, profile.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_list_container).getVisibility());
        assertTrue(chat.findViewById(R.id.fab_group_channel_list).isShown());
    }

    /** At least the contrast that large text needs to be read, both colours laid on white. */
    private static boolean readable(int text, int background) {
        // Colours with alpha are first laid on white, so a translucent colour is judged as it
        // appears. For example, black at half alpha becomes mid grey.
        int back = ColorUtils.compositeColors(background, Color.WHITE);
        // The ratio runs from 1 (same colour) to 21 (black on white). 3 is the large-text minimum.
        return ColorUtils.calculateContrast(ColorUtils.compositeColors(text, back), back) >= 3;
    }

    private static Fragment shown(DubChannelActivity chat) {
        // The fragment in the chat container is the one the user sees.
        return chat.getSupportFragmentManager().findFragmentById(R.id.container_dub_channel);
    }
}
