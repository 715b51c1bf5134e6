package com.c.a.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.c.a.util.ObjectList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRecordTest {

    @Test
    public void jsonTextReadsThroughTypedModel() {
        // The second term has a numeric TermNo and a JSON null TermDescr. These check how
        // non-string values read through the typed model.
        JsonRecord record = new JsonRecord("{\"TermList\":[{\"TermNo\":\"2241\",\"TermDescr\":\"Spring 2024\","
                + "\"TermBeginDate\":\"/Date(1704067200000-0500)/\"},{\"TermNo\":2248,\"TermDescr\":null}]}");
        // A JSON array is parsed into an ObjectList.
        assertTrue(record.parseData("TermList") instanceof ObjectList);

        Terms.Term[] terms = Terms.wrap(record).getTerms();
        assertEquals(2, terms.length);
        assertEquals("Spring 2024", terms[0].getTermDescr());
        // The offset is applied to the millisecond count: 1704067200000 - 5 * 3600000 =
        // 1704049200000.
        assertEquals(1704067200000L - 5 * 3600000L, terms[0].getTermBeginDate());
        // The number 2248 reads back as the text "2248".
        assertEquals("2248", terms[1].getTermNo());
        // A JSON null reads as Java null, not the text "null".
        assertEquals(null, terms[1].getTermDescr());

        // the JSON written back reads as the same record
        assertEquals("Spring 2024", Terms.wrap(new JsonRecord(record.toJson())).getTerms()[0].getTermDescr());
    }
}
