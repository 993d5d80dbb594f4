/*
 * Drives the bottom bars of ListPay, Klients and ListRep, plus ListRep's report buttons, under
 * Robolectric and checks which screen each one starts. The tap helper reduces whatever a tap did
 * to a short string, so each assertion names its expected target. The second test clears the
 * organisation ID and shows which items stop working without it.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.TestSupport.activatedServer;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** Taps a bottom-bar item, or a button when bar is 0, and tells what was started: "Class type". */
    private static String tap(Activity a, int bar, int id) {
        // Clearing first means the intent read below can only come from this tap, not from the
        // activity's setup or an earlier tap.
        shadowOf(a).clearNextStartedActivities();
        if (bar == 0) a.findViewById(id).performClick();
        else ((BottomNavigationView) a.findViewById(bar)).setSelectedItemId(id);
        Intent next = shadowOf(a).getNextStartedActivity();
        // When no activity starts but an alert dialog exists, the result is "operations", as with
        // ListPay's plus item; null means the tap started nothing and showed no dialog.
        if (next == null) return ShadowAlertDialog.getLatestAlertDialog() == null ? null : "operations";
        // getShortClassName gives a name like ".Klients" for a class in the app package, so
        // removing dots leaves "Klients".
        String cls = next.getComponent().getShortClassName().replace(".", "");
        // A Klients start carrying accountType 2 comes back as "Klients 2"; a start without the
        // extra is the bare class name.
        return next.hasExtra("accountType") ? cls + " " + next.getIntExtra("accountType", 0) : cls;
    }

    @Test
    public void bottomBarsAndReportButtonsOpenTheirScreens() throws Exception {
        activatedServer();
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        // Klients is opened with accountType 1, so its plus item can be checked to pass that same
        // type on to EditKl.
        Klients k = Robolectric.buildActivity(Klients.class,
                new Intent().putExtra("accountType", 1).putExtra("defAction", 2)).setup().get();
        ListRep rep = Robolectric.buildActivity(ListRep.class).setup().get();
        // ListPay's costs item opens Klients with type 2 and its balance item opens Klients with
        // type 1.
        assertEquals("Klients 2", tap(lp, R.id.nav_menu, R.id.action_costs_menu));
        assertEquals("Klients 1", tap(lp, R.id.nav_menu, R.id.action_balans_menu));
        assertEquals("ListRep", tap(lp, R.id.nav_menu, R.id.action_rep_menu));
        assertEquals("operations", tap(lp, R.id.nav_menu, R.id.action_plus_menu));
        assertEquals("ListPay", tap(k, R.id.nav_menu_2, R.id.action_list_pay_menu));
        assertEquals("ListRep", tap(k, R.id.nav_menu_2, R.id.action_rep_menu));
        assertEquals("EditKl 1", tap(k, R.id.nav_menu_2, R.id.action_plus_menu));
        assertEquals("ListPay", tap(rep, R.id.nav_menu_3, R.id.action_list_pay_menu));
        assertEquals("Klients 2", tap(rep, R.id.nav_menu_3, R.id.action_costs_menu));
        assertEquals("Klients 1", tap(rep, R.id.nav_menu_3, R.id.action_balans_menu));
        assertEquals("RepOborot", tap(rep, 0, R.id.butRep1));
        assertEquals("RepBalans", tap(rep, 0, R.id.butRep2));
        assertEquals("RepMoveKl", tap(rep, 0, R.id.butRep3));
    }

    @Test
    public void withoutAnOrganisationOnlyTheUngatedItemsOpen() throws Exception {
        activatedServer();
        // With an empty organisation ID, the costs item and the report buttons start nothing and
        // show no dialog, while the payment list still opens.
        new ComMod().setOrgID("");
        ListRep rep = Robolectric.buildActivity(ListRep.class).setup().get();
        assertNull(tap(rep, R.id.nav_menu_3, R.id.action_costs_menu));
        assertNull(tap(rep, 0, R.id.butRep1));
        assertEquals("ListPay", tap(rep, R.id.nav_menu_3, R.id.action_list_pay_menu));
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        // Cleared again after ListPay's setup, so the ID is empty when its taps run.
        new ComMod().setOrgID("");
        assertNull(tap(lp, R.id.nav_menu, R.id.action_rep_menu));
        shadowOf(lp).clearNextStartedActivities();
        // The client-list menu item is gated the same way, but the options item still opens
        // Options.
        lp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_kl));
        assertNull(shadowOf(lp).getNextStartedActivity());
        lp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        assertEquals(Options.class.getName(), shadowOf(lp).getNextStartedActivity().getComponent().getClassName());
    }
}
