/*
 * Checks the JavaXMLParser singleton before and after init: uninitialized, it answers false. After
 * reading the app's shipped settings, a key reads true only where its value is boolean true, a
 * non-boolean string such as the deeplink scheme reads false, and an absent key gives false or an
 * empty string.
 */
package com.bralevo.xmlParser;

import com.bralevo.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JavaXMLParserTest extends AppTest {

    @Test
    public void readsTheShippedSettingsAndAnswersMissingKeysAsFalseOrEmpty() {
        JavaXMLParser parser = JavaXMLParser.getInstance();
        assertFalse(parser.GetXMLInitialized());
        assertFalse(parser.GetXMLValueAsBool("mobile.batch.push.on"));

        parser.init(RuntimeEnvironment.getApplication());
        assertTrue(parser.GetXMLInitialized());
        assertTrue(parser.GetXMLValueAsBool("mobile.batch.push.on"));
        assertFalse(parser.GetXMLValueAsBool("mobile.adjust.production"));
        assertFalse(parser.GetXMLValueAsBool("mobile.deeplink.scheme"));
        assertFalse(parser.GetXMLValueAsBool("no.such.key"));
        assertEquals("pokercz.deeplink", parser.GetXMLValueAsString("mobile.deeplink.scheme"));
        assertEquals("", parser.GetXMLValueAsString("no.such.key"));
    }
}
