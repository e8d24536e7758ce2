/*
 * A lazily created singleton that holds one Properties table. init parses the asset into a
 * separate table and copies it in only after the parse succeeds, so a failed read keeps the
 * previous values and initialized flag. The getters read the table directly. GetXMLValueAsBool
 * trims the value and treats only true, in any letter case, as true.
 */
package com.bralevo.xmlParser;

import android.content.Context;

import com.bralevo.PokerLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from the XML file shipped in the assets (java.util.Properties XML).
 * Every init reads the file again. A missing key reads as false or as an empty string.
 */
public class JavaXMLParser {

    private static final String SETTINGS_FILE = "settings.xml";
    private static JavaXMLParser m_instance = null;

    private final Properties m_values = new Properties();
    private boolean m_bInitialized = false;

    private JavaXMLParser() {
    }

    /**
     * Synchronized so two first calls on different threads still create one instance. The tests
     * null the static field to get a fresh, empty reader.
     */
    public static synchronized JavaXMLParser getInstance() {
        if (m_instance == null) {
            m_instance = new JavaXMLParser();
        }
        return m_instance;
    }

    public void init(Context context) {
        try {
            InputStream in = context.getAssets().open(SETTINGS_FILE);
            Properties values = new Properties();
            values.loadFromXML(in);
            in.close();
            // These steps run only after loadFromXML returned, so an exception while opening or
            // parsing leaves the old values in place.
            m_values.clear();
            m_values.putAll(values);
            m_bInitialized = true;
            PokerLog.i(JavaXMLParser.class.getName(), "settings read: " + m_values.size() + " keys");
        } catch (Exception e) {
            e.printStackTrace();
            PokerLog.e(JavaXMLParser.class.getName(), "settings not read: " + e.getMessage());
        }
    }

    public boolean GetXMLInitialized() {
        return m_bInitialized;
    }

    public boolean GetXMLValueAsBool(String key) {
        // Example: " TRUE " trims to TRUE and parses as true, while yes, 1 or a missing key parse
        // as false.
        return Boolean.parseBoolean(m_values.getProperty(key, "false").trim());
    }

    public String GetXMLValueAsString(String key) {
        return m_values.getProperty(key, "");
    }
}
