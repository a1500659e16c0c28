/*
 * Loads menu definitions and their localized labels from line-based markup files under a device
 * base directory, and exposes them as JSON arrays and lookup maps. initialize reads the base path
 * and language from the context, then starts a background thread that calls loadStrings before
 * loadAllMenus, because menu parsing looks up every label in sysStrings. loadMenuFile scans each
 * file with substring matching rather than an XML parser. It returns one JSONArray of items per
 * file and fills tagTargets, tagCommands and tagValues as side effects. findMenuItem and
 * getMenuValue search the loaded arrays by tag, while the getters hand out the live structures.
 */
package app.settings;

import app.core.AppContext;
import app.log.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XFSetDao implements MenuDao {

    /**
     * One JSONArray per file, in the order loadAllMenus reads them. Each element is an item object
     * with tag, name, type (2 with no values, 0 with values) and values (labels, not raw values).
     */
    private JSONArray menus;
    /**
     * Language name matched against the name attribute of language lines in the strings file; it
     * decides what goes into sysStrings.
     */
    private String lang;
    /**
     * Menu id to its command attribute, for every header that carries one, including items later
     * dropped from the arrays.
     */
    private Map tagCommands;
    /**
     * Keyed by target, not by id: a later menu with the same target replaces the earlier id.
     */
    private Map tagTargets;
    /**
     * Menu id to an ArrayList of raw value strings, filled only for menus closed with a separate
     * closing line.
     */
    private Map tagValues;
    /**
     * String id to its text in lang, or "" when the string has no line in that language.
     */
    private HashMap sysStrings;
    /**
     * String id to its en_US text; within this class it is only filled and logged.
     */
    private HashMap englishStrings;
    private final String logTag = "XFSetDao_MSTAR01";
    private String basePath = "";
    private AppContext context;

    /**
     * Parses one menu file into a list of item objects. A missing or unreadable file is only
     * logged, so the result is empty, or partial if reading fails midway.
     */
    private JSONArray loadMenuFile(String filePath) {
        DebugLog.debug(logTag, "checkMenusMode() filePath:" + filePath);
        JSONArray dataArray = new JSONArray();
        File rawFile = new File(filePath);
        boolean lock = false;
        boolean start = false;
        String sysName = "";
        String idValue = "";
        String tgValue = "";
        String cmdValue = "";
        JSONArray eachValues = null;
        ArrayList tagValueList = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(rawFile);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // A line opening a comment is skipped, and unless it also closes the comment,
                // every following line is ignored until one containing the closing marker. That
                // closing line is skipped too, even if it holds a menu tag.
                if (line.contains("<!--")) {
                    if (line.contains("-->")) {
                        continue;
                    }
                    lock = true;
                    continue;
                } else {
                    if (line.contains("-->")) {
                        lock = false;
                        continue;
                    }
                    if (!lock) {
                        // Header lines need both attributes. The search uses " id=" with a leading
                        // space so it cannot hit the "id=" inside "strid=".
                        if (line.contains("<menu strid=") && line.contains(" id=")) {
                            start = true;
                            eachValues = new JSONArray();
                            // Example: <menu strid="s1" id="op_res" target="t1"> gives strId s1,
                            // then idValue op_res and tgValue t1. sysName is null when s1 is not
                            // in the strings file.
                            String strIdStr = line.substring(line.indexOf("strid="), line.length());
                            strIdStr = strIdStr.replace("strid=\"", "");
                            String strId = strIdStr.substring(0, strIdStr.indexOf("\""));
                            sysName = (String) sysStrings.get(strId);
                            String wholeIdStr = line.substring(line.indexOf(" id="), line.length());
                            wholeIdStr = wholeIdStr.replace(" id=\"", "");
                            idValue = wholeIdStr.substring(0, wholeIdStr.indexOf("\""));
                            if (line.contains("target=")) {
                                String wholeTg = line.substring(line.indexOf("target="));
                                wholeTg = wholeTg.replace("target=\"", "");
                                tgValue = wholeTg.substring(0, wholeTg.indexOf("\""));
                                // Maps are filled before any drop decision below, so skipped items
                                // still leave their target and command here.
                                tagTargets.put(tgValue, idValue);
                            } else {
                                tgValue = "";
                            }
                            if (line.contains("command=")) {
                                String wholeCmd = line.substring(line.indexOf("command="));
                                wholeCmd = wholeCmd.replace("command=\"", "");
                                cmdValue = wholeCmd.substring(0, wholeCmd.indexOf("\""));
                                tagCommands.put(idValue, cmdValue);
                            } else {
                                cmdValue = "";
                            }
                            // a self-closing menu has no value entries
                            if (line.contains("/>")) {
                                // eachValues was created just above and nothing has been added to
                                // it, so in this branch the item type is 2.
                                start = false;
                                // These two ids never become items, although their target and
                                // command were already recorded.
                                if (idValue.equals("op_date") || idValue.equals("op_version")) {
                                    continue;
                                }
                                // Items with neither target nor command are dropped, except the
                                // three ids listed, which are kept without them.
                                if ("".equals(tgValue) && "".equals(cmdValue) &&
                                        !idValue.equals("op_time") && !idValue.equals("op_format") &&
                                        !idValue.equals("op_system_reset")) {
                                    continue;
                                }
                                JSONObject tagObj1 = new JSONObject();
                                try {
                                    tagObj1.put("tag", idValue);
                                    tagObj1.put("name", sysName);
                                    if (eachValues.length() <= 0) {
                                        tagObj1.put("type", 2);
                                    } else {
                                        tagObj1.put("type", 0);
                                    }
                                    tagObj1.put("values", eachValues);
                                    dataArray.put(tagObj1);
                                    // op_time also adds a fixed tfcard_info item named sdcard
                                    // right after it, sharing the same values array instance.
                                    if (idValue.equals("op_time")) {
                                        JSONObject tagObj2 = new JSONObject();
                                        tagObj2.put("tag", "tfcard_info");
                                        tagObj2.put("name", "sdcard");
                                        tagObj2.put("type", 2);
                                        tagObj2.put("values", eachValues);
                                        dataArray.put(tagObj2);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A fresh raw-value list is created for each multi-line menu.
                                // start stays true, so the value lines that follow are collected
                                // until the closing line.
                                tagValueList = new ArrayList();
                            }
                            continue;
                        }
                        if (start) {
                            if (line.contains("</menu>")) {
                                start = false;
                                // A body menu with neither target nor command is dropped at its
                                // close, and its raw values are not stored either.
                                if ("".equals(tgValue) && "".equals(cmdValue)) {
                                    continue;
                                }
                                if (tagValueList != null) {
                                    tagValues.put(idValue, tagValueList);
                                }
                                JSONObject tagObj = new JSONObject();
                                try {
                                    tagObj.put("tag", idValue);
                                    tagObj.put("name", sysName);
                                    if (eachValues.length() <= 0) {
                                        tagObj.put("type", 2);
                                    } else {
                                        tagObj.put("type", 0);
                                    }
                                    tagObj.put("values", eachValues);
                                    dataArray.put(tagObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (line.contains("\" value=\"")) {
                                // Value lines look like <menu strid="s2" value="v2" ... />. The
                                // label comes from strid and the raw value from value=. When every
                                // line has both, eachValues and tagValueList stay index-aligned.
                                // Other lines, blank ones among them, are skipped.
                                String valueStr = line.replace("<menu strid=\"", "");
                                // Example: <menu strid="s2" value="v2" /> becomes s2" value="v2"
                                // /> and then s2. trim removes the indentation that the replace
                                // leaves.
                                valueStr = valueStr.substring(0, valueStr.indexOf("\" value=\""));
                                valueStr = valueStr.trim();
                                eachValues.put((String) sysStrings.get(valueStr));
                                if (line.contains("value=")) {
                                    // From the first value= on, e.g. value="v2" /> becomes v2" />
                                    // and then v2.
                                    String wholeVal = line.substring(line.indexOf("value="));
                                    wholeVal = wholeVal.replace("value=\"", "");
                                    wholeVal = wholeVal.substring(0, wholeVal.indexOf("\""));
                                    if (tagValueList != null) {
                                        tagValueList.add(wholeVal);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            br.close();
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The menu id, target and command variables carry over between menus, so they hold
        // whatever the latest header set.
        return dataArray;
    }

    /**
     * Replaces all three maps before parsing, then reads nine files in a fixed order. menus
     * indexes 0–3 are the recording modes, 4–7 the picture modes and 8 the settings. All files
     * share the same maps, so a key repeated in a later file overwrites the earlier entry.
     */
    private void loadAllMenus() {
        menus = new JSONArray();
        tagTargets = new HashMap();
        tagCommands = new HashMap();
        tagValues = new HashMap();

        String fileName = basePath + File.separator + "user_menus_mode_normal_rec";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_slowly_rec";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_loop_rec";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_timelapse_rec";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_normal_pic";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_auto_pic";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_continue_pic";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_mode_timing_pic";
        menus.put(loadMenuFile(fileName));

        fileName = basePath + File.separator + "user_menus_setting";
        menus.put(loadMenuFile(fileName));
    }

    /**
     * Must run before loadAllMenus: menu names and value labels are looked up in sysStrings while
     * parsing. Both maps are rebuilt from the strings file under basePath.
     */
    private void loadStrings() {
        if (sysStrings != null && sysStrings.size() > 0) {
            sysStrings.clear();
        }
        if (englishStrings != null && englishStrings.size() > 0) {
            englishStrings.clear();
        }
        sysStrings = new HashMap();
        englishStrings = new HashMap();
        String fileName = basePath + File.separator + "strings";
        parseStringFile(fileName);
    }

    /**
     * Searches the files in menus order and returns the first item whose tag matches, so a tag
     * repeated across files resolves to the earliest file. It returns null when nothing matches,
     * and also when a JSONException ends the search early.
     */
    @Override
    public JSONObject findMenuItem(String tag) {
        int arrayLength = menus.length();
        try {
            for (int i = 0; i < arrayLength; i++) {
                JSONArray curArray = (JSONArray) menus.get(i);
                int size = curArray.length();
                for (int j = 0; j < size; j++) {
                    JSONObject obj = curArray.getJSONObject(j);
                    if (obj.getString("tag").equals(tag)) {
                        return obj;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects a string line naming the id, then one line per language, then a closing string line.
     * A string opened and closed on the same line maps its id to "" in both maps.
     */
    private void parseStringFile(String filePath) {
        File file = new File(filePath);
        BufferedReader br = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = null;
            boolean lock = false;
            boolean found = false;
            String enStr = "";
            String sysStr = "";
            String strId = "";
            while ((line = br.readLine()) != null) {
                if (line.contains("<!--")) {
                    if (!line.contains("-->")) {
                        lock = true;
                    }
                    continue;
                }
                if (line.contains("-->")) {
                    lock = false;
                    continue;
                }
                if (lock) {
                    continue;
                }

                if (line.contains("<string name=\"")) {
                    // Example: <string name="s1"> is cut before the quote-and-bracket to <string
                    // name="s1, and the prefix is removed to leave s1.
                    strId = line.substring(0, line.indexOf("\">"));
                    strId = strId.replace("<string name=\"", "").trim();
                    if (line.contains("</string>")) {
                        found = false;
                        englishStrings.put(strId, "");
                        sysStrings.put(strId, "");
                        enStr = "";
                        sysStr = "";
                    } else {
                        found = true;
                        enStr = "";
                        sysStr = "";
                    }
                }
                // The header line itself also reaches this block. It passes the first check, and
                // after the language prefix is stripped its text starts with the string tag, so it
                // matches neither en_US nor lang in the usual layout.
                if (found) {
                    if (line.contains("</string>")) {
                        found = false;
                        englishStrings.put(strId, enStr);
                        sysStrings.put(strId, sysStr);
                        continue;
                    }
                    int index = 0;
                    // both translations already found
                    if (!"".equals(enStr) && !"".equals(sysStr)) continue;
                    index = line.indexOf("\">");
                    // Skips lines without a quote-and-bracket pair, and any line where that pair
                    // begins the text.
                    if (index <= 0) continue;
                    String langStr = line.substring(0, index);
                    langStr = langStr.replace("<language name=\"", "").trim();
                    // Only the first en_US line per string is kept. Example: <language
                    // name="en_US">Photo</language> yields Photo.
                    if ("".equals(enStr) && langStr.equals("en_US")) {
                        enStr = line;
                        enStr = enStr.replace("</language>", "");
                        enStr = enStr.replace("<language name=\"en_US\">", "").trim();
                    }
                    // When lang is en_US, the same line fills both enStr and sysStr.
                    if ("".equals(sysStr) && langStr.equals(lang)) {
                        sysStr = line;
                        sysStr = sysStr.replace("</language>", "");
                        sysStr = sysStr.replace("<language name=\"" + langStr + "\">", "").trim();
                    }
                }
            }
            br.close();
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the translated label at index, not the raw value; raw values are in tagValues under
     * the same id. Null means no such tag, or a failed lookup.
     */
    @Override
    public String getMenuValue(String tag, int index) {
        JSONObject obj = findMenuItem(tag);
        if (obj == null) {
            return null;
        }
        try {
            // With an empty values array the clamped index is -1 or 0, get throws, and the method
            // returns null. With three values, index 5 returns the label at 2 and index -1 the
            // label at 0.
            JSONArray values = obj.getJSONArray("values");
            int len = values.length();
            // Negative indexes are raised to 0, those past the end lowered to the last value.
            if (index >= len) {
                index = len - 1;
            } else if (index < 0) {
                index = 0;
            }
            return (String) values.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns at once; the files are loaded on a new thread. Until that thread finishes, menus and
     * the maps may be null or only partly filled, and nothing signals completion.
     */
    @Override
    public void initialize() {
        basePath = context.deviceInfo.getBaseDir();
        lang = context.deviceInfo.configData;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Strings first, since loadAllMenus reads sysStrings while building item names.
                loadStrings();
                DebugLog.debug(logTag, "gMapLangEn:" + englishStrings);
                DebugLog.debug(logTag, "gMapLangSys:" + sysStrings);
                loadAllMenus();
                // Logs each per-file array in load order, then the three maps.
                int i, length = menus.length();
                for (i = 0; i < length; i++) {
                    try {
                        DebugLog.debug(logTag, "gArrayLangFile[" + i + "]:\n" + menus.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                DebugLog.debug(logTag, "gMapTagCmd:" + tagCommands);
                DebugLog.debug(logTag, "gMapTagTarget:" + tagTargets);
                DebugLog.debug(logTag, "gMapTagCmdValues:" + tagValues);
            }
        }).start();
    }

    /**
     * Nothing is loaded here; initialize must be called before getMenus or any lookup returns
     * data.
     */
    public XFSetDao(AppContext context) {
        this.context = context;
    }

    @Override
    public JSONArray getMenus() {
        return menus;
    }

    /**
     * Returns the live map, which a later load replaces with a new instance instead of updating.
     */
    public Map getTagCommands() {
        return tagCommands;
    }

    public Map getTagValues() {
        return tagValues;
    }

    public Map getTagTargets() {
        return tagTargets;
    }
}
