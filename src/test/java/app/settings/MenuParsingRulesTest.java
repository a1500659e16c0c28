/*
 * Writes menu and string files into the device info's base directory and starts XFSetDao on them.
 * Once its menus array holds nine groups, the test checks how names, values, targets and commands
 * come out for the camera language zh_CN. The files mix single-line and multi-line comments, blank
 * lines, block menus with children and self-closing menus, so each assertion pins how one of those
 * line forms is read.
 */
package app.settings;

import static com.ixrerex.sportdv.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.AppContext;
import app.devinfo.DevInfoTool;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * XFSetDao's line formats: comments, block and self-closing menus, strings per language.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuParsingRulesTest {

    /**
     * Files.write puts a line separator after each element, so each argument becomes one line of
     * the file.
     */
    private static void write(File dir, String name, String... lines) throws Exception {
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
    }

    /**
     * Joins each item's tag with single spaces and trims the trailing one, so three items give "a
     * b c".
     */
    private static String tags(JSONArray items) throws Exception {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            tags.append(items.getJSONObject(i).getString("tag")).append(' ');
        }
        return tags.toString().trim();
    }

    @Test
    public void menusAndStringsAreReadInTheCamerasLanguage() throws Exception {
        AppContext context = new AppContext(RuntimeEnvironment.getApplication());
        context.deviceInfo = new DevInfoTool(context);
        // Selects which language element of each string is used.
        context.deviceInfo.configData = "zh_CN";
        File dir = new File(context.deviceInfo.getBaseDir());
        write(dir, "strings",
                "<!-- <string name=\"s_res\"> hidden -->",
                "<string name=\"s_res\">",
                "    <language name=\"en_US\">Resolution</language>",
                "    <language name=\"zh_CN\">分辨率</language>",
                "</string>",
                "<string name=\"s_hd\">",
                "    <language name=\"zh_CN\">高清</language>",
                "    <language name=\"en_US\">HD</language>",
                "</string>",
                "<!--",
                "<string name=\"s_sd\">",
                "-->",
                "<string name=\"s_sd\"></string>",
                "<string name=\"s_time\">",
                "    <language name=\"en_US\">Time</language>",
                "</string>");
        write(dir, "user_menus_mode_normal_rec",
                "<menu strid=\"s_res\" id=\"res\" target=\"Camera.Menu.NRecRes\" command=\"VideoRes\">",
                "    <menu strid=\"s_hd\" value=\"1080P\" />",
                "",
                "    <!-- <menu strid=\"s_sd\" value=\"480P\" /> -->",
                "    <menu strid=\"s_sd\" value=\"720P\" />",
                "</menu>",
                "<!--",
                "<menu strid=\"s_res\" id=\"hidden\" target=\"Camera.Menu.Hidden\" command=\"Hidden\">",
                "</menu>",
                "-->",
                "<menu strid=\"s_res\" id=\"plain\">",
                "    <menu strid=\"s_hd\" value=\"X\" />",
                "</menu>");
        write(dir, "user_menus_setting",
                "<menu strid=\"s_time\" id=\"op_time\" />",
                "<menu strid=\"s_time\" id=\"op_version\" target=\"Camera.Menu.Version\" />",
                "<menu strid=\"s_time\" id=\"op_other\" />",
                "<menu strid=\"s_time\" id=\"op_beep\" command=\"Beep\" />",
                "<menu strid=\"s_time\" id=\"op_format\" />");
        XFSetDao dao = new XFSetDao(context);
        dao.initialize();
        // The menus are not ready when initialize returns, so the test polls until all nine groups
        // are in.
        waitFor("the menus", () -> dao.getMenus() != null && dao.getMenus().length() == 9);

        JSONObject res = dao.findMenuItem("res");
        // The zh_CN text is chosen whether it comes second (s_res) or first (s_hd). The commented
        // 480P child and the blank line add nothing, which leaves 1080P and 720P.
        assertEquals("分辨率", res.getString("name"));
        assertEquals("[\"高清\",\"\"]", res.getJSONArray("values").toString());
        assertEquals(0, res.getInt("type"));
        assertEquals(Arrays.asList("1080P", "720P"), dao.getTagValues().get("res"));
        // Targets map back to the menu id, while commands are keyed by the id.
        assertEquals("res", dao.getTagTargets().get("Camera.Menu.NRecRes"));
        assertEquals("VideoRes", dao.getTagCommands().get("res"));
        // An index of -3, outside the list, gives the first label rather than an error.
        assertEquals("高清", dao.getMenuValue("res", -3));
        // Neither the menu inside the comment block nor the block menu without target and command
        // is listed.
        assertNull(dao.findMenuItem("hidden"));
        assertNull(dao.findMenuItem("plain"));
        // Group 1 gets no items from these files.
        assertEquals(0, dao.getMenus().getJSONArray(1).length());

        JSONArray setting = dao.getMenus().getJSONArray(8);
        // op_version, which has a target, and op_other are dropped. A tfcard_info item named
        // sdcard comes second, though no line names it.
        assertEquals("op_time tfcard_info op_beep op_format", tags(setting));
        assertEquals("sdcard", setting.getJSONObject(1).getString("name"));
        assertEquals(2, setting.getJSONObject(0).getInt("type"));
        // The string s_time has only an en_US text, so in zh_CN the name of op_time is empty.
        assertEquals("", setting.getJSONObject(0).getString("name"));
    }
}
