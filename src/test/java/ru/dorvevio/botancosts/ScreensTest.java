/*
 * Exercises the secondary screens reached from ListPay: options and activation codes, About, help
 * pages, ImportBitrix and the backup file list. Most tests start from the server that
 * activatedServer prepares and open screens through ListPay's options menu with fromMenu. Results
 * are read from views, the "options" shared preferences, ComMod's static fields, started intents
 * and toasts.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.ReportsTest.books;
import static ru.dorvevio.botancosts.TestSupport.activatedServer;
import static ru.dorvevio.botancosts.TestSupport.await;
import static ru.dorvevio.botancosts.TestSupport.open;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import ru.dorvevio.botancosts.rec.MoneyRec;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T fromMenu(int item) throws Exception {
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        // Selecting the menu item starts a screen, and open takes that started activity.
        lp.onOptionsItemSelected(new RoboMenuItem(item));
        return open(lp);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void optionsSaveTheWorkerCode() throws Exception {
        activatedServer();
        Options o = fromMenu(R.id.menu_options);
        // After activatedServer, the screen shows worker code 7 and organisation Botan.
        assertEquals("7", text(o, R.id.editTextCodeSV));
        assertEquals("Botan", text(o, R.id.textLInfo));
        ((EditText) o.findViewById(R.id.editTextCodeSV)).setText(" 12 ");
        o.findViewById(R.id.butSave).performClick();
        // The code is stored trimmed under code_sv, so " 12 " becomes "12".
        assertEquals("12", o.getSharedPreferences("options", 0).getString("code_sv", ""));
    }

    @Test
    public void activationCodesToggleTheOrganisationAndOthersChangeNothing() throws Exception {
        activatedServer();
        new ComMod().setOrgID("");
        Options o = Robolectric.buildActivity(Options.class).setup().get();
        SharedPreferences prefs = o.getSharedPreferences("options", 0);
        // Both ComMod's ID and the stored orgid start empty, so the first step begins with no
        // organisation.
        prefs.edit().putString("orgid", "").commit();
        EditText code = o.findViewById(R.id.editActivCode);
        // Each step is {code entered, expected orgid, expected ComMod.host}. Entering 20200818
        // while Botan is active empties both; entering it again sets Sub1 with its own host; then
        // "abc" leaves Sub1 in place.
        String[][] steps = {{"20200218", "", ""}, {"20200219", "Botan", "http://app-server.example/"},
                {"20200818", "", ""}, {"20200818", "Sub1", "http://app-server.example/sub1/"}, {"abc", "Sub1", "http://app-server.example/sub1/"}};
        for (String[] step : steps) {
            code.setText(step[0]);
            o.findViewById(R.id.butActiv).performClick();
            // The code doubles as the failure message, so a failing step names itself.
            assertEquals(step[0], step[1], prefs.getString("orgid", ""));
            assertEquals(step[0], step[1], new ComMod().getOrgID());
            assertEquals(step[0], step[2], ComMod.host);
            // The field is emptied after every press, whether or not the code matched.
            assertEquals("", code.getText().toString());
        }
        // After the steps, the worker code is "1", butSave is enabled and the info label shows
        // Sub1.
        assertEquals("1", prefs.getString("code_sv", ""));
        assertTrue(o.findViewById(R.id.butSave).isEnabled());
        assertEquals("Sub1", text(o, R.id.textLInfo));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheMarket() throws Exception {
        About a = fromMenu(R.id.menu_about);
        assertTrue(text(a, R.id.textAbout).startsWith(a.getString(R.string.app_label) + " "
                + a.getString(R.string.ver_string) + "\n" + a.getString(R.string.stVer) + " 2.4.7\n"));
        a.findViewById(R.id.butNewVer).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ru.dorvevio.botancosts", market.getDataString());
        assertTrue(a.isFinishing());

        // A device with no store app: Android throws for a start that nothing takes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        About b = Robolectric.buildActivity(About.class).setup().get();
        b.findViewById(R.id.butNewVer).performClick();
        // The failed start leaves About open and shows stMes41.
        assertTrue(ShadowToast.showedToast(b.getString(R.string.stMes41)));
    }

    private static String help(int code) {
        // Builds HelpInfo directly with the codeHelp extra and returns its help text.
        return text(Robolectric.buildActivity(HelpInfo.class, new Intent().putExtra("codeHelp", code)).setup().get(),
                R.id.textHelp);
    }

    @Test
    public void helpShowsThePageOfItsCodeOrTheNoHelpPage() throws Exception {
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        lp.findViewById(R.id.butHelp).performClick();
        HelpInfo h = open(lp);
        // ListPay's help button opens the no-help page.
        assertTrue(text(h, R.id.textHelp).contains("Для этого экрана справки нет."));
        HashMap<String, Integer> pages = new HashMap<>();
        for (int code : new int[]{1, 2, 3, 4, 5, 6, 101, 102, 103}) {
            assertFalse(help(code).contains("справки нет"));
            // Pages are keyed by their text, so two codes sharing a page would collapse into one
            // key and the size check of 9 below would not hold.
            pages.put(help(code), code);
        }
        assertEquals(9, pages.size());
        // An unknown code such as 150 falls back to the same no-help page that ListPay showed.
        assertEquals(text(h, R.id.textHelp), help(150));
        h.findViewById(R.id.butClose).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void bitrixImportPostsTheStartDateAndShowsTheAnswerOrTheError() throws Exception {
        // books posts six documents; this one, also dated 2000-01-01 and moving between client IDs
        // 2 and 3, makes seven.
        books().addMoney("2000-01-01", 2, 3, 1, "");
        ImportBitrix b = fromMenu(R.id.menu_import_bitrix);
        Calendar tenDaysBack = Calendar.getInstance();
        tenDaysBack.add(Calendar.DAY_OF_MONTH, -10);
        long date = ((CalendarView) b.findViewById(R.id.calendarViewBegin)).getDate();
        // The start date defaults to ten days back, checked to within a minute.
        assertTrue(Math.abs(date - tenDaysBack.getTimeInMillis()) < 60000);
        Button start = b.findViewById(R.id.butStart);
        start.performClick();
        // The button stays disabled while the request is out and is enabled again once the answer
        // or the error arrives.
        assertFalse(start.isEnabled());
        await(start::isEnabled);
        // The answer is JSON money records: of the seven documents, the two dated 2000-01-01 fall
        // before the start date, leaving 5.
        assertEquals(5, MoneyRec.getListFromJSON(text(b, R.id.textInfoBitrix)).size());

        // With an unreachable host the request fails, and the info text then starts with the
        // Volley error's class name.
        ComMod.host = "http://nowhere.example/";
        start.performClick();
        await(start::isEnabled);
        assertTrue(text(b, R.id.textInfoBitrix).startsWith("com.android.volley."));
    }

    @Test
    public void backupListShowsTheDbFilesAndReturnsTheChosenOne() throws Exception {
        File dir = new File(ComMod.getDirBackUpDB());
        // Only a.db is listed: b.txt has another extension, and the upper-case extension of c.DB
        // does not match.
        for (String name : new String[]{"a.db", "b.txt", "c.DB"}) new File(dir, name).createNewFile();
        ListBackUp l = Robolectric.buildActivity(ListBackUp.class, new Intent().putExtra("flagInt", 1)).setup().get();
        ListView list = l.findViewById(R.id.listFiles);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking a file finishes with RESULT_OK and puts the name in selFileName.
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        assertEquals("a.db", shadowOf(l).getResultIntent().getStringExtra("selFileName"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // flagInt 2 lists Documents/MWCloud/Backup on public storage instead, so the state is set
        // to mounted first.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MWCloud/Backup");
        dir.mkdirs();
        new File(dir, "cloud.db").createNewFile();
        l = Robolectric.buildActivity(ListBackUp.class, new Intent().putExtra("flagInt", 2)).setup().get();
        list = l.findViewById(R.id.listFiles);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("cloud.db", shadowOf(l).getResultIntent().getStringExtra("selFileName"));
    }
}
