/*
 * Returns a command key's display text in the default locale's language, delegating the lookup to
 * TranslateDBManager.
 */
package com.Mivolin.translate;

import java.util.Locale;

public class Translator {

    public static String getPseudoanalogCommandNameInCurLang(String commandKey) {

        Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();

        String commandNameInLang = TranslateDBManager.getInstance().getCommandNameInLang(commandKey, lang);

        return commandNameInLang;
    }

}
