/*
 * Robolectric tests of app start-up. The first checks that the launcher intent resolves to ListPay
 * and that ListPay opens on the current month with the bottom bar on its list item. The second
 * opens each activity the manifest declares in the app package with one shared set of extras and
 * counts them.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensListPayWithThisMonthAndBottomBar() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("ru.dorvevio.botancosts");
        // Resolving the launcher intent through the package manager tests the manifest's launcher
        // filter, not only that ListPay can be built.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(ListPay.class.getName(), info.activityInfo.name);

        ListPay listPay = Robolectric.buildActivity(ListPay.class, launch).setup().get();
        Calendar first = Calendar.getInstance();
        // The default period runs from the first of this month to the first of next month. On 15
        // March, for example, the buttons read 1 March and 1 April in the locale's medium date
        // format.
        first.set(Calendar.DAY_OF_MONTH, 1);
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        assertEquals(df.format(first.getTime()), ((Button) listPay.findViewById(R.id.butBeginDat)).getText());
        first.add(Calendar.MONTH, 1);
        assertEquals(df.format(first.getTime()), ((Button) listPay.findViewById(R.id.butEndDat)).getText());
        BottomNavigationView bar = listPay.findViewById(R.id.nav_menu);
        assertEquals(5, bar.getMenu().size());
        assertEquals(R.id.action_list_pay_menu, bar.getSelectedItemId());
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        // Report screens open the file named in "repFile", so a small HTML file is written to the
        // reports folder before any screen starts.
        File rep = new File(ComMod.getDirReports(), "open.html");
        try (FileWriter w = new FileWriter(rep)) {
            w.write("<p>x</p>");
        }
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("ru.dorvevio.botancosts", PackageManager.GET_ACTIVITIES).activities;
        int opened = 0;
        for (ActivityInfo a : activities) {
            // Activities from other packages that the manifest lists are skipped, so only the
            // app's own screens are counted.
            if (!a.name.startsWith("ru.dorvevio.botancosts.")) continue;
            // One intent carries every extra that any of the screens reads, so each screen gets
            // the values it expects without needing an intent of its own.
            Intent intent = new Intent().setClassName(a.packageName, a.name)
                    .putExtra("SelID", -1L).putExtra("modeInd", 0L).putExtra("accountType", 1)
                    .putExtra("repFile", rep.getPath()).putExtra("repFileUserName", "open")
                    .putExtra("repName", "open").putExtra("codeHelp", 1).putExtra("flagInt", 1);
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class), intent).setup();
            // A decor view attached to a window shows that create, start and resume all finished
            // without throwing.
            assertTrue(a.name, c.get().getWindow().getDecorView().isAttachedToWindow());
            // Each screen is torn down before the next one opens, so state left by one screen
            // cannot affect the next.
            c.pause().stop().destroy();
            opened++;
        }
        // The count must match the app's activities in the manifest, so adding or removing a
        // screen means changing this number.
        assertEquals(16, opened);
    }
}
