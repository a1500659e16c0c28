/*
 * Maps a country and language code pair to an underscore locale string such as fr_FR. Codes are
 * compared without regard to case, and en_US is the default. The branch order matches the XML
 * resolver's, but the PL, NL and later European branches assign nothing. Those languages therefore
 * end as en_US.
 */
package app.devinfo;

import app.log.DebugLog;

/**
 * 语言 ISO 转换 -> Locale String
 */
public abstract class LocaleResolver {

    /**
     * A null language always throws. The empty branches still evaluate their conditions, so a null
     * country throws unless the language is EN, TH, ES, RU, PT, PL, KO, JA, IT, DE, FR or NL.
     */
    public static String resolveLocale(String strCountry, String strLanguage) {
        DebugLog.debug("XFDevInfo_MSTAR01", "strCountry:" + strCountry + " strLanguage:" + strLanguage);
        String locale = "en_US";
        if ("EN".equals(strLanguage.toUpperCase())) {
            locale = "en_US";
        } else if (("ZH".equals(strLanguage.toUpperCase()) && "TW".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "HK".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "MO".equals(strCountry.toUpperCase()))) {
            locale = "zh_TW";
        } else if (("ZH".equals(strLanguage.toUpperCase()) && "CN".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "SG".equals(strCountry.toUpperCase()))) {
            // ZH with any country other than these five falls through every branch and returns
            // en_US.
            locale = "zh_CN";
        } else if ("TH".equals(strLanguage.toUpperCase())) {
            locale = "th_TH";
        } else if ("ES".equals(strLanguage.toUpperCase())) {
            locale = "es_ES";
        } else if ("RU".equals(strLanguage.toUpperCase())) {
            locale = "ru_RU";
        } else if ("PT".equals(strLanguage.toUpperCase())) {
            // Every PT input maps to pt_PT whatever the country; for example, ("BR", "pt") also
            // gives pt_PT.
            locale = "pt_PT";
        } else if ("PL".equals(strLanguage.toUpperCase())) {
            // languages without a locale mapping keep the en_US default
        } else if ("KO".equals(strLanguage.toUpperCase())) {
            // Korean and Japanese get a fixed country regardless of the strCountry passed in.
            locale = "ko_KR";
        } else if ("JA".equals(strLanguage.toUpperCase())) {
            locale = "ja_JP";
        } else if ("IT".equals(strLanguage.toUpperCase())) {
            locale = "it_IT";
        } else if ("DE".equals(strLanguage.toUpperCase())) {
            locale = "de_DE";
        } else if ("FR".equals(strLanguage.toUpperCase())) {
            locale = "fr_FR";
        } else if ("NL".equals(strLanguage.toUpperCase())) {
        } else if ("CZ".equals(strCountry.toUpperCase()) && "CS".equals(strLanguage.toUpperCase())) {
        } else if ("SK".equals(strLanguage.toUpperCase())) {
        } else if ("SE".equals(strCountry.toUpperCase()) && "SV".equals(strLanguage.toUpperCase())) {
        } else if ("DK".equals(strCountry.toUpperCase()) && "DA".equals(strLanguage.toUpperCase())) {
        } else if ("NO".equals(strLanguage.toUpperCase())) {
        } else if ("GR".equals(strCountry.toUpperCase()) && "EL".equals(strLanguage.toUpperCase())) {
        } else if ("HU".equals(strLanguage.toUpperCase())) {
        } else if ("FI".equals(strLanguage.toUpperCase())) {
        }
        // The result is always one of eleven fixed strings, never null.
        return locale;
    }
}
