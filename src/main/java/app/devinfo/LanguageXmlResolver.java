/*
 * Maps a country and language code pair to an XML language file name. Codes are compared without
 * regard to case, and zh-EN.xml is returned when nothing matches. Branches are tried in order and
 * the first match wins. Most branches test only the language, but Chinese, Czech, Swedish, Danish
 * and Greek also require a specific country.
 */
package app.devinfo;

import app.log.DebugLog;

/**
 * 语言 ISO 转换 -> XML 语言文件名
 */
public abstract class LanguageXmlResolver {

    /**
     * A null language always throws. A null country throws unless the language is EN, TH, ES, RU,
     * PT, PL, KO, JA, IT, DE, FR or NL, because every later branch upper-cases the country.
     */
    public static String resolveXmlName(String strCountry, String strLanguage) {
        DebugLog.debug("XFSetInfo_V316", "strCountry:" + strCountry + " strLanguage:" + strLanguage);
        // This is also the result for ZH with a country other than TW, HK, MO, CN or SG.
        String xmlName = "zh-EN.xml";
        if ("EN".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-EN.xml";
        } else if (("ZH".equals(strLanguage.toUpperCase()) && "TW".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "HK".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "MO".equals(strCountry.toUpperCase()))) {
            xmlName = "zh-TW.xml";
        } else if (("ZH".equals(strLanguage.toUpperCase()) && "CN".equals(strCountry.toUpperCase()))
                || ("ZH".equals(strLanguage.toUpperCase()) && "SG".equals(strCountry.toUpperCase()))) {
            xmlName = "zh-CN.xml";
        } else if ("TH".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-TI.xml";
        } else if ("ES".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-ES.xml";
        } else if ("RU".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-RU.xml";
        } else if ("PT".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-PT.xml";
        } else if ("PL".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-PL.xml";
        } else if ("KO".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-KO.xml";
        } else if ("JA".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-JA.xml";
        } else if ("IT".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-IT.xml";
        } else if ("DE".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-DE.xml";
        } else if ("FR".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-FR.xml";
        } else if ("NL".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-DU.xml";
        } else if ("CZ".equals(strCountry.toUpperCase()) && "CS".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-CZ.xml";
        } else if ("SK".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-SL.xml";
        } else if ("SE".equals(strCountry.toUpperCase()) && "SV".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-SV.xml";
        } else if ("DK".equals(strCountry.toUpperCase()) && "DA".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-DA.xml";
        } else if ("NO".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-NR.xml";
        } else if ("GR".equals(strCountry.toUpperCase()) && "EL".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-GR.xml";
        } else if ("HU".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-HG.xml";
        } else if ("FI".equals(strLanguage.toUpperCase())) {
            xmlName = "zh-FN.xml";
        }
        return xmlName;
    }
}
