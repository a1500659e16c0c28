/*
 * Maps a country and language code pair to the name of a .bin language file. Codes are compared
 * without regard to case, and en.bin is the fallback when nothing matches. Only the language code
 * decides the result, except for Chinese, where the country chooses between the zh-TW and zh-CN
 * files.
 */
package app.devinfo;

import app.log.DebugLog;

/**
 * 语言 ISO 转换 -> Bin 语言文件名
 */
public abstract class LanguageBinResolver {

    /**
     * strLanguage must be non-null because it is upper-cased before any comparison. strCountry is
     * upper-cased only when the language is ZH, so a null country fails only for Chinese. Example:
     * ("SG", "zh") gives zh-CN.bin, while ("US", "zh") matches no branch and stays en.bin.
     */
    public static String resolveBinName(String strCountry, String strLanguage) {
        DebugLog.debug("XFDevInfo_V3", "strCountry:" + strCountry + " strLanguage:" + strLanguage);
        // This default also covers ZH paired with any country other than TW, HK, MO, CN or SG.
        String binName = "en.bin";
        if ("EN".equals(strLanguage.toUpperCase())) {
            binName = "en.bin";
        } else if (("ZH".equals(strLanguage.toUpperCase()) && "TW".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "HK".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "MO".equals(strCountry.toUpperCase()))) {
            // Hong Kong and Macau share the Taiwan file.
            binName = "zh-TW.bin";
        } else if (("ZH".equals(strLanguage.toUpperCase()) && "CN".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "SG".equals(strCountry.toUpperCase()))) {
            binName = "zh-CN.bin";
        } else if ("TH".equals(strLanguage.toUpperCase())) {
            binName = "thai.bin";
        } else if ("ES".equals(strLanguage.toUpperCase())) {
            binName = "spanish.bin";
        } else if ("RU".equals(strLanguage.toUpperCase())) {
            binName = "russian.bin";
        } else if ("PT".equals(strLanguage.toUpperCase())) {
            binName = "portuguese.bin";
        } else if ("PL".equals(strLanguage.toUpperCase())) {
            binName = "polish.bin";
        } else if ("KO".equals(strLanguage.toUpperCase())) {
            binName = "korean.bin";
        } else if ("JA".equals(strLanguage.toUpperCase())) {
            binName = "jpn.bin";
        } else if ("IT".equals(strLanguage.toUpperCase())) {
            binName = "italian.bin";
        } else if ("DE".equals(strLanguage.toUpperCase())) {
            binName = "german.bin";
        } else if ("FR".equals(strLanguage.toUpperCase())) {
            binName = "franch.bin";
        } else if ("NL".equals(strLanguage.toUpperCase())) {
            binName = "dutch.bin";
        }
        return binName;
    }
}
