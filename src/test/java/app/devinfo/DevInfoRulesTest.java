/*
 * Drives DevInfoTool's download listener by hand: downloaded writes a file into the tool's base
 * directory and reports it finished, failed reports failures, and an AppContext override counts
 * notifyReady calls. The version fields and device family are then read straight off the tool. The
 * last three tests call the language resolvers with a country and a language code.
 */
package app.devinfo;

import static com.ixrerex.sportdv.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;

import app.core.AppConfig;
import app.core.AppContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DevInfoTool's version file parsers and family detection, as its downloader reports each file,
 * and the three language resolvers.
 */
@RunWith(RobolectricTestRunner.class)
public class DevInfoRulesTest {

    /**
     * Ready is expected once per batch, after ten reports: five successes and five failures, or
     * one and nine.
     */
    private final AtomicInteger ready = new AtomicInteger();
    private DevInfoTool info;
    private File dir;

    @Before
    public void startBatch() throws Exception {
        // nothing listens here, so no real download ends during a test: the test reports them
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.deviceHost = "127.0.0.1:" + socket.getLocalPort();
        }
        // notifyReady is overridden to bump the counter and nothing else.
        AppContext context = new AppContext(RuntimeEnvironment.getApplication()) {
            @Override
            public void notifyReady() {
                ready.incrementAndGet();
            }
        };
        info = new DevInfoTool(context);
        info.prepareDownload();
        dir = new File(info.getBaseDir());
    }

    private void downloaded(String name, String... lines) throws Exception {
        // Files.write puts each string on its own line; the success report then carries that
        // file's path.
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
        info.callbackListener.downloadSuccessRtn(name, new File(dir, name).getPath());
    }

    private void failed(int count) {
        for (int i = 0; i < count; i++) {
            // These names need not match a requested file; the reports only add to the count.
            info.callbackListener.downloadFailRtn("file" + i);
        }
    }

    @Test
    public void theV3FilesAreParsedAndDetected() throws Exception {
        downloaded("320x240.cfg", "software_version=V1.2", "product_type=CAM-X", "updated=2021", "Manufacturer=ACME");
        // ro.build.date.utc is in seconds: 1600000000 becomes 1600000000000 ms, formatted in local
        // time as yyyy-MM-dd HH:mm:ss.
        downloaded("build.prop", "ro.build.user=alice", "ro.build.date.utc=1600000000");
        downloaded("zh-CN.bin");
        downloaded("menu.cfg");
        downloaded("lang_v3");
        // Five successes alone don't finish the batch.
        assertEquals(0, ready.get());
        failed(5);
        assertEquals(1, ready.get());
        assertEquals("V3", info.devType);
        // en.bin although only zh-CN.bin was written, so the name follows the locale rather than
        // the files present.
        assertEquals("en.bin", info.configData);
        assertEquals("V1.2", info.softwareVersion);
        assertEquals("CAM-X", info.productType);
        assertEquals("ACME", info.manufacturer);
        assertEquals("alice", info.buildByWho);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1600000000000L)), info.buildTime);
        assertEquals("CAM-X", info.toJson().getString("producttype"));
    }

    @Test
    public void theV316FilesAreParsedAndDetected() throws Exception {
        downloaded("build_info.lua", "build_time = \"2020-01-02\",", "build_by_who = \"bob\",");
        // With repeated keys, productType keeps the first value and softwareVersion the last.
        downloaded("net_config.lua", "producttype = \"first\",", "producttype = \"second\",",
                "softwareversion = \"1.0\",", "softwareversion = \"1.1\",", "manufacturer = \"M\",");
        downloaded("setting_keys.xml");
        downloaded("zh-EN.xml");
        downloaded("lang_v316");
        failed(5);
        assertEquals("V316", info.devType);
        assertEquals("zh-EN.xml", info.configData);
        assertEquals("2020-01-02", info.buildTime);
        assertEquals("bob", info.buildByWho);
        assertEquals("first", info.productType);
        assertEquals("1.1", info.softwareVersion);
    }

    @Test
    public void anIncompleteSetIsNoFamilyAndABadDateIsEmpty() throws Exception {
        // soon is not a number, so buildTime stays empty; the batch still completes, but with no
        // family.
        downloaded("build.prop", "ro.build.date.utc=soon");
        failed(9);
        assertEquals(1, ready.get());
        assertEquals("", info.devType);
        assertEquals("", info.buildTime);
    }

    @Test
    public void binNamesFallBackToEnglish() {
        // Country and language compare without case; zh with US and the unmapped fi both give
        // en.bin, and fr gives franch.bin as spelled.
        assertEquals("zh-TW.bin", LanguageBinResolver.resolveBinName("hk", "ZH"));
        assertEquals("zh-CN.bin", LanguageBinResolver.resolveBinName("SG", "zh"));
        assertEquals("en.bin", LanguageBinResolver.resolveBinName("US", "zh"));
        assertEquals("franch.bin", LanguageBinResolver.resolveBinName("FR", "fr"));
        assertEquals("en.bin", LanguageBinResolver.resolveBinName("FI", "fi"));
    }

    @Test
    public void xmlNamesKeepTheirOwnSuffixesAndSomeNeedTheirCountry() {
        // Every XML name keeps the zh- prefix; sv needs country SE and falls back to zh-EN.xml
        // with FI.
        assertEquals("zh-DU.xml", LanguageXmlResolver.resolveXmlName("NL", "nl"));
        assertEquals("zh-SL.xml", LanguageXmlResolver.resolveXmlName("SK", "sk"));
        assertEquals("zh-SV.xml", LanguageXmlResolver.resolveXmlName("SE", "sv"));
        assertEquals("zh-EN.xml", LanguageXmlResolver.resolveXmlName("FI", "sv"));
        assertEquals("zh-TW.xml", LanguageXmlResolver.resolveXmlName("MO", "zh"));
    }

    @Test
    public void localesWithoutAMappingAreEnglish() {
        // sv in SE has an XML name but no locale mapping here, so it gives en_US like pl.
        assertEquals("zh_TW", LocaleResolver.resolveLocale("hk", "zh"));
        assertEquals("ja_JP", LocaleResolver.resolveLocale("JP", "ja"));
        assertEquals("en_US", LocaleResolver.resolveLocale("US", "zh"));
        assertEquals("en_US", LocaleResolver.resolveLocale("PL", "pl"));
        assertEquals("en_US", LocaleResolver.resolveLocale("SE", "sv"));
    }
}
