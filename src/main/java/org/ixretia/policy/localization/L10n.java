/*
 * Holds a message key and the arguments added by chained arg calls, and formats them into the
 * bundle's pattern only when toString runs.
 */
package org.ixretia.policy.localization;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A message of the bundle messages.properties beside this class, with its arguments.
 */
public class L10n {

    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("org.ixretia.policy.localization.messages");

    private final String key;
    private final List<Object> args = new ArrayList<Object>();

    public L10n(String key) {
        this.key = key;
    }

    public L10n arg(Object arg) {
        args.add(arg);
        return this;
    }

    @Override
    public String toString() {
        // An unknown key throws MissingResourceException; {0}, {1} and so on take the arguments in
        // the order added.
        return MessageFormat.format(MESSAGES.getString(key), args.toArray());
    }
}
