package com.mc.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of messages.properties; an unknown key gives the key itself.
 */
public class MsgUtils {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    public static String get(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
