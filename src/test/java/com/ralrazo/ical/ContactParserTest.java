package com.ralrazo.ical;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.VCard;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactParserTest {

    @Test
    public void vcardListReadsAsEntries() {
        // Lines end in CRLF. The second card has a TEL with no TYPE.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;Dr.;\r\nFN:Dr. Jane Doe\r\n"
                + "TEL;TYPE=WORK,VOICE:+1 555 0100\r\nTEL;TYPE=CELL:+1 555 0199\r\nGEO:28.0587;-82.4139\r\n"
                + "ADR;TYPE=WORK:;;4202 E Fowler Ave;Tampa;FL;33620;USA\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Library\r\nTEL:+1 555 0200\r\nEND:VCARD\r\n";
        VCard.VCardEntry[] entries = VCard.wrap(new ContactParser().parse(new ByteArrayInputStream(vcf.getBytes()))).getEntries();
        assertEquals(2, entries.length);

        VCard.VCardEntry jane = entries[0];
        // The trailing empty component of N is dropped: "Doe;Jane;;Dr.;" reads as "Doe;Jane;;Dr.".
        assertEquals("Doe;Jane;;Dr.", jane.getName());
        assertEquals("28.0587;-82.4139", jane.getGeo());
        // Numbers are compared as sets, so their order does not matter. Only the first TYPE is
        // kept: WORK,VOICE shows as WORK.
        assertEquals(phones("WORK +1 555 0100", "CELL +1 555 0199"), phones(jane.getTelephones()));
        // City is the fourth ADR component, after two empty ones and the street.
        assertEquals("Tampa", jane.getAddresses().getAddresses()[0].getCity());
        // A TEL with no TYPE reads as OTHER.
        assertEquals(phones("OTHER +1 555 0200"), phones(entries[1].getTelephones()));
    }

    private static Set<String> phones(PhoneNumbers numbers) {
        Set<String> result = new HashSet<>();
        for (PhoneNumbers.PhoneNumber number : numbers.getPhoneNumbers()) result.add(number.toString());
        return result;
    }

    private static Set<String> phones(String... texts) {
        Set<String> result = new HashSet<>();
        for (String text : texts) result.add(text);
        return result;
    }
}
