package com.solrobex.payclient.util;

import java.util.Properties;
import java.util.regex.Pattern;

public class InputCheckTool {

    /**
     * Splits text at each occurrence of the whole separator. Each piece is key=value, split at its
     * first '=', so a value may hold more of them; a piece with no '=' is skipped.
     */
    public static Properties parseStringToProperties(String text, String separator) {
        Properties properties = new Properties();
        for (String piece : text.split(Pattern.quote(separator))) {
            int index = piece.indexOf('=');
            if (index >= 0) {
                properties.setProperty(piece.substring(0, index), piece.substring(index + 1));
            }
        }
        return properties;
    }
}
