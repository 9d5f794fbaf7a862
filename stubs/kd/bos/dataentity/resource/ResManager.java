/*
 * Stand-in for the host platform: returns a message's text, with its {n} filled from the
 * arguments. The key and the resource group are not looked up.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String group, Object... args) {
        return MessageFormat.format(text, args);
    }
}
