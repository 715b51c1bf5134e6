package com.campus.app.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.campus.app.core.AppContext;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropertyStoreTest {

    @Test
    public void propertiesAreSetReplacedAndRemoved() {
        // An AppContext is built before the store is fetched from getInstance.
        new AppContext(RuntimeEnvironment.getApplication());
        PropertyStore store = PropertyStore.getInstance();

        store.setProperty("com.dub.app.config_url", "http://127.0.0.1/config.plist");
        // Setting the same key a second time replaces the first value.
        store.setProperty("com.dub.app.config_url", "http://127.0.0.1/other.plist");
        assertEquals("http://127.0.0.1/other.plist", store.getProperty("com.dub.app.config_url"));

        store.removeProperty("com.dub.app.config_url");
        // A removed property reads back as null.
        assertNull(store.getProperty("com.dub.app.config_url"));

        Hashtable<String, String> table = new Hashtable<>();
        table.put("news", "1");
        store.setTable("modules", table);
        // A stored table reads back equal to the one put in.
        assertEquals(table, store.getTable("modules"));
    }
}
