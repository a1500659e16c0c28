/*
 * Downloads a fixed set of device configuration files from the host given by AppConfig.deviceHost
 * into the app data directory, parses version and build fields from some of them, and exposes the
 * results as public string fields and a JSON object. prepareDownload must run first: it reads the
 * current locale, clears the previous results, rebuilds the URL and name lists and queues each
 * download. The listener then parses each successful file, counts both successes and failures, and
 * once the count reaches the number of queued URLs it picks a device type from the set of received
 * file names and calls hostContext.notifyReady.
 */
package app.devinfo;

import app.core.AppConfig;
import app.core.AppContext;
import app.log.DebugLog;

import app.download.DatabaseSpec;
import app.download.DownloadManager;

import com.weapons18.api.W18DLToolCallbackListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置下载与解析工具。
 * 负责下载配置文件并解析其内容，解析结果直接供外部读取。
 */
public class DevInfoTool {
    private final String logTag = "XFDevInfoTool";
    private AppContext hostContext;
    private String baseDir;
    private DownloadManager downloader;

    /**
     * downloadUrls and fileNames are parallel lists: index i of each describes the same download,
     * so they must always be appended in pairs.
     */
    private ArrayList<String> downloadUrls;
    private ArrayList<String> fileNames;
    /**
     * Names of files that arrived successfully; detectDevType reads it to decide which file set is
     * complete.
     */
    private ArrayList<String> downloadedFiles;

    private String countryCode, languageCode;

    /**
     * Counts finished downloads, successful or failed, so readiness is reached even when some
     * files fail.
     */
    private int completedCount = 0;

    /**
     * Filled in by the parse methods and cleared by prepareDownload; an empty string means the
     * value was not found or not yet parsed.
     */
    public String softwareVersion="", hardwareVersion="", productType="", updated="" ,manufacturer="", buildByWho="", buildTime="";
    public String devType = "";
    public String configData = "";

    public String getBaseDir() {
        return baseDir;
    }

    /**
     * Each path getter only joins baseDir and a fixed name; none of them checks that the file
     * exists.
     */
    public String getZhEnXmlPath() {
        return baseDir + File.separator + "zh-EN.xml";
    }

    public String getLangV316Path() {
        return baseDir + File.separator + "lang_v316";
    }

    public String getNetConfigPath() {
        return baseDir + File.separator + "net_config.lua";
    }

    public String getSettingKeysPath() {
        return baseDir + File.separator + "setting_keys.xml";
    }

    public String getLangV3Path() {
        return baseDir + File.separator + "lang_v3";
    }

    public String getZhCnBinPath() {
        return baseDir + File.separator + "zh-CN.bin";
    }

    public String getMenuCfgPath() {
        return baseDir + File.separator + "menu.cfg";
    }

    /**
     * The callbackListener field initializer has already run before this body, so the listener
     * passed to the download manager is not null.
     */
    public DevInfoTool(AppContext host){
        hostContext = host;
        baseDir = hostContext.dataDir;
        downloader = new DownloadManager();
        downloader.setCallbackListener(callbackListener);
        File dir = new File(baseDir);
        // Creates the data directory, including missing parents, so later downloads and file reads
        // have a place to write and read.
        if(!dir.exists()){
            dir.mkdirs();
        }
    }

    W18DLToolCallbackListener callbackListener = new W18DLToolCallbackListener() {
        @Override
        public void downloadStartRtn(String fileName) {
        }

        @Override
        public void downloadProgressRtn(String fileName, float progress) {
        }

        @Override
        public void downloadSpeedRtn(String fileName, long speedInBytes) {
        }

        // Parsing happens before the name is recorded and before the completion check, so every
        // field is set by the time detectDevType and notifyReady run. downloadedFiles exists only
        // after prepareDownload, which is why that call must come before any download finishes.
        @Override
        public void downloadSuccessRtn(String fileName, String localPath) {
            DebugLog.debug(logTag,"fileName:" + fileName);
            parseDownloadedFile(fileName);
            downloadedFiles.add(fileName);
            completedCount++;
            if (isAllDownloaded()) {
                detectDevType();
                hostContext.notifyReady();
            }
        }

        // A failed file is counted but not recorded, so it can still complete the batch while
        // leaving its file set incomplete for detectDevType.
        @Override
        public void downloadFailRtn(String fileName) {
            DebugLog.debug(logTag,"fileName:" + fileName);
            completedCount++;
            if (isAllDownloaded()) {
                detectDevType();
                hostContext.notifyReady();
            }
        }

        @Override
        public void downloadCancelRtn(String fileName) {
        }
    };

    /**
     * The checks run in order V3, V316, then MSTAR01, and the first set whose names were all
     * received wins; if none is complete, devType stays empty and configData keeps its earlier
     * value. With the ten files queued by prepareDownload, the MSTAR01 branch needs all ten to
     * succeed, for example one failed "strings" download leaves devType empty.
     */
    private void detectDevType() {
        devType = "";
        if(downloadedFiles.contains("320x240.cfg") && downloadedFiles.contains("zh-CN.bin") &&
           downloadedFiles.contains("menu.cfg") && downloadedFiles.contains("lang_v3") &&
           downloadedFiles.contains("build.prop")){
            devType = "V3";
            configData = LanguageBinResolver.resolveBinName(countryCode, languageCode);
        }else if(downloadedFiles.contains("build_info.lua") && downloadedFiles.contains("net_config.lua") &&
           downloadedFiles.contains("setting_keys.xml") && downloadedFiles.contains("zh-EN.xml") &&
           downloadedFiles.contains("lang_v316")){
            devType = "V316";
            configData = LanguageXmlResolver.resolveXmlName(countryCode, languageCode);
        }else if(downloadedFiles.contains("user_menus_mode_normal_rec") && downloadedFiles.contains("user_menus_mode_slowly_rec") &&
           downloadedFiles.contains("user_menus_mode_loop_rec") && downloadedFiles.contains("user_menus_mode_timelapse_rec") &&
           downloadedFiles.contains("user_menus_mode_normal_pic") && downloadedFiles.contains("user_menus_mode_auto_pic") &&
           downloadedFiles.contains("user_menus_mode_continue_pic") && downloadedFiles.contains("user_menus_mode_timing_pic") &&
           downloadedFiles.contains("user_menus_setting") && downloadedFiles.contains("strings")){
            devType = "MSTAR01";
            configData = LocaleResolver.resolveLocale(countryCode, languageCode);
        }
        DebugLog.debug(logTag, "\ndevType:" + devType + ",\n" +
                "softwareversion:" + softwareVersion + ",\n" +
                "hardwareversion:" + hardwareVersion + ",\n" +
                "producttype:" + productType + ",\n" +
                "updated:" + updated + ",\n" +
                "manufacturer:" + manufacturer + ",\n" +
                "buildByWho:" + buildByWho + ",\n" +
                "buildTime:" + buildTime
        );
    }

    /**
     * Exact equality means completion is reported when the count reaches the list size; for the
     * ten queued files, the tenth success or failure returns true.
     */
    private boolean isAllDownloaded() {
        DebugLog.debug(logTag, "");
        boolean result = false;
        if (completedCount == downloadUrls.size()) {
            DebugLog.debug(logTag, "download end~~~~~");
            result = true;
        }
        return result;
    }

    /**
     * Only four names have parsers; other received files are recorded by the caller without being
     * read here.
     */
    private void parseDownloadedFile(String fileName) {
        DebugLog.debug(logTag,"name:" + fileName);
        if (fileName.equals("320x240.cfg")) {
            parse320x240Cfg();
        }else if(fileName.equals("build.prop")) {
            parseBuildProp();
        }else if(fileName.equals("build_info.lua")) {
            parseBuildInfo();
        }else if(fileName.equals("net_config.lua")) {
            parseNetConfig();
        }
    }

    /**
     * Reads the file line by line, and each matching line overwrites its field, so the last
     * matching line wins. The line is replaced by its stripped value before the next check, so
     * later checks test that value, not the original line. For example "product_type=ABC" sets
     * productType to "ABC". Any line that merely contains "updated" also sets updated, even
     * without the "updated=" prefix.
     */
    private void parse320x240Cfg(){
        DebugLog.debug(logTag);
        File f = new File(baseDir + File.separator + "320x240.cfg");
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String str;
            while((str = br.readLine()) != null){
                if(str.contains("software_version")){
                    str = str.replace("software_version=","").trim();
                    softwareVersion = str;
                }
                if(str.contains("product_type")){
                    str = str.replace("product_type=","").trim();
                    productType = str;
                }
                if(str.contains("updated")){
                    str = str.replace("updated=","").trim();
                    updated = str;
                }
                if(str.contains("Manufacturer")){
                    str = str.replace("Manufacturer=","").trim();
                    manufacturer = str;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // The buffered reader is closed first; the plain reader is then closed as well.
            try {
                if(br != null){
                    br.close();
                }
                if(fr != null){
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same last-match-wins line scan as the other parsers, taking the build user and the build
     * timestamp.
     */
    private void parseBuildProp(){
        DebugLog.debug(logTag);
        File f = new File(baseDir + File.separator + "build.prop");
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String str;
            while((str = br.readLine()) != null){
                if(str.contains("ro.build.user")){
                    str = str.replace("ro.build.user=","").trim();
                    buildByWho = str;
                }

                if(str.contains("ro.build.date.utc")){
                    str = str.replace("ro.build.date.utc=","").trim();
                    // If the value is not a number, datetime stays empty, so buildTime is cleared
                    // rather than left unchanged.
                    String datetime = "";
                    try{
                        // The property holds seconds since the epoch, while Date takes
                        // milliseconds; for example 60 becomes 60000 ms, which is one minute past
                        // the epoch. The result is formatted in the default time zone.
                        long timestamp = Long.parseLong(str) * 1000; // 转成毫秒
                        datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
                    }catch(Exception e){
                        DebugLog.debug(logTag,"V3_BUILDPRO utc secs to str error!!!!");
                    }
                    buildTime = datetime;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(br != null){
                    br.close();
                }
                if(fr != null){
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects Lua-style lines such as build_time = "abc", and strips the key, every '=', every
     * double quote and every comma, then trims. That line gives "abc". Any of those characters
     * inside the value are removed too.
     */
    private void parseBuildInfo(){
        DebugLog.debug(logTag);
        File f = new File(baseDir + File.separator + "build_info.lua");
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String str;
            while((str = br.readLine()) != null){
                if(str.contains("build_time")){
                    str = str.replace("build_time","").replace("=","").replace("\"","").replace(",","").trim();
                    buildTime = str;
                }
                if(str.contains("build_by_who")){
                    str = str.replace("build_by_who","").replace("=","").replace("\"","").replace(",","").trim();
                    buildByWho = str;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(br != null){
                    br.close();
                }
                if(fr != null){
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same stripping as parseBuildInfo, but producttype and manufacturer keep only their
     * first match because of the two flags, while softwareversion and updated are overwritten by
     * each later match. For example two producttype lines "A" then "B" leave productType as "A".
     */
    private void parseNetConfig(){
        DebugLog.debug(logTag);
        File f = new File(baseDir + File.separator + "net_config.lua");
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String str;
            boolean isFirstProduct = false;
            boolean isFirstManu = false;
            while((str = br.readLine()) != null){
                if(!isFirstProduct && str.contains("producttype")){
                    str = str.replace("producttype", "").replace("=", "").replace("\"","").replace(",","").trim();
                    productType = str;
                    isFirstProduct = true;
                }

                if(str.contains("softwareversion")){
                    str = str.replace("softwareversion", "").replace("=", "").replace("\"","").replace(",","").trim();
                    softwareVersion = str;
                }

                // This check runs on the possibly stripped line from the checks above, so a
                // softwareversion value that contains "updated" also sets updated.
                if(str.contains("updated")){
                    str = str.replace("updated", "").replace("=", "").replace("\"","").replace(",","").trim();
                    updated = str;
                }

                if(!isFirstManu &&  str.contains("manufacturer")){
                    str = str.replace("manufacturer", "").replace("=", "").replace("\"","").replace(",","").trim();
                    manufacturer = str;
                    isFirstManu = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(br != null){
                    br.close();
                }
                if(fr != null){
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys match the lower-case field names used in the log output; if a put throws, the exception
     * is printed and the object is returned with the keys added so far.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("devType", devType);
            obj.put("softwareversion", softwareVersion);
            obj.put("hardwareversion", hardwareVersion);
            obj.put("producttype", productType);
            obj.put("updated", updated);
            obj.put("manufacturer", manufacturer);
            obj.put("buildByWho", buildByWho);
            obj.put("buildTime", buildTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Must be called before any download can finish, because it creates the lists that the
     * listener and isAllDownloaded read.
     */
    public void prepareDownload() {
        DebugLog.debug(logTag);
        // The country and language codes are kept so detectDevType can pass them to the resolver
        // that matches the detected type.
        Locale locale = hostContext.context.getResources().getConfiguration().locale;
        countryCode = locale.getCountry();
        languageCode = locale.getLanguage();

        // Recreates the download manager only if it has been cleared; the constructor normally
        // creates it.
        if(downloader == null) {
            downloader = new DownloadManager();
            downloader.setCallbackListener(callbackListener);
        }
        // Resetting the count and every result field means values from an earlier run cannot leak
        // into this one; configData is not reset here and is only replaced when detectDevType
        // matches a type.
        completedCount = 0;
        devType = "";
        softwareVersion = "";
        hardwareVersion = "";
        productType = "";
        updated = "";
        manufacturer = "";
        buildByWho = "";
        buildTime = "";

        // Old lists are dropped and replaced with new ones, so no earlier entries remain.
        if (downloadUrls != null) {
            downloadUrls.clear();
            downloadUrls = null;
        }
        if (fileNames != null) {
            fileNames.clear();
            fileNames = null;
        }
        if (downloadedFiles != null) {
            downloadedFiles.clear();
            downloadedFiles = null;
        }

        downloadUrls = new ArrayList<>();
        fileNames = new ArrayList<>();
        downloadedFiles = new ArrayList<>();

        // 文件1: user_menus_mode_normal_rec
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_normal_rec");
        fileNames.add("user_menus_mode_normal_rec");

        // 文件2: user_menus_mode_slowly_rec
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_slowly_rec");
        fileNames.add("user_menus_mode_slowly_rec");

        // 文件3: user_menus_mode_loop_rec
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_loop_rec");
        fileNames.add("user_menus_mode_loop_rec");

        // 文件4: user_menus_mode_timelapse_rec
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_timelapse_rec");
        fileNames.add("user_menus_mode_timelapse_rec");

        // 文件5: user_menus_mode_normal_pic
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_normal_pic");
        fileNames.add("user_menus_mode_normal_pic");

        // 文件6: user_menus_mode_auto_pic
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_auto_pic");
        fileNames.add("user_menus_mode_auto_pic");

        // 文件7: user_menus_mode_continue_pic
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_continue_pic");
        fileNames.add("user_menus_mode_continue_pic");

        // 文件8: user_menus_mode_timing_pic
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_mode_timing_pic");
        fileNames.add("user_menus_mode_timing_pic");

        // 文件9: user_menus_setting
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/menu/user_menus_setting");
        fileNames.add("user_menus_setting");

        // 文件10: strings
        downloadUrls.add("http://" + AppConfig.deviceHost + "/customer/UI/release/assets/default/raw/strings/strings");
        fileNames.add("strings");

        // The loop uses the shared index i for both lists, so a URL added without its name would
        // pair later URLs with the wrong file name.
        int size = downloadUrls.size();
        for (int i = 0; i < size; i++) {
            String filePath = baseDir + File.separator + fileNames.get(i);
            File file = new File(filePath);
            // Any local copy from an earlier run is deleted before its download is queued, so that
            // copy does not stay in the data directory.
            if (file.exists()) {
                file.delete();
            }
            // Each spec carries the local file name, the source URL and the target directory; the
            // callbacks later report progress and results by that file name.
            DatabaseSpec spec = new DatabaseSpec(fileNames.get(i), downloadUrls.get(i), baseDir);
            downloader.downloadFile(spec);
        }
    }

}
