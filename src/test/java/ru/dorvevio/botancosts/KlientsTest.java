/*
 * Robolectric tests of the Klients list and the EditKl editor against the in-process AppServer
 * store. Each test seeds the store with accounts and money moves and opens the screens through the
 * same menus, clicks and context items a user would use. It then waits for the asynchronous loads
 * before checking rows, balances, returned intents and the store's records. The row helpers look
 * rows up by account name, because rows load in the background and their positions are not fixed.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.MoneyDocTest.contextItem;
import static ru.dorvevio.botancosts.TestSupport.activatedServer;
import static ru.dorvevio.botancosts.TestSupport.await;
import static ru.dorvevio.botancosts.TestSupport.awaitReleased;
import static ru.dorvevio.botancosts.TestSupport.awaitRows;
import static ru.dorvevio.botancosts.TestSupport.giveResult;
import static ru.dorvevio.botancosts.TestSupport.open;
import static ru.dorvevio.botancosts.TestSupport.volleyThreads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import appserver.AppServer;
import ru.dorvevio.botancosts.rec.KlientRec;

@RunWith(RobolectricTestRunner.class)
public class KlientsTest {

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listKlients);
    }

    private static View row(ListView list, String name) {
        int i = pos(list, name);
        if (i < 0) throw new AssertionError("no row " + name);
        // The adapter builds a fresh view for the row, so the text can be read even if the row is
        // not laid out on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String rowText(ListView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.textName)).getText().toString();
    }

    private static int pos(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on KlientRec.name exactly, and -1 means no row has that name yet.
            if (((KlientRec) list.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        return -1;
    }

    /** Opens Klients from ListPay's main menu item and waits for its rows. */
    private static Klients fromMenu(int item, int rows) throws Exception {
        // ListPay is the entry screen, so opening from its menu checks the real intent it builds
        // for Klients.
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        lp.onOptionsItemSelected(new RoboMenuItem(item));
        Klients k = open(lp);
        awaitRows(list(k), rows);
        return k;
    }

    private static String sum(double d) {
        // Matches the "   [sum]" suffix that the list adds to account names, formatted with the
        // app's own fSum.
        return "   [" + ComMod.fSum.format(d) + "]";
    }

    @Test
    public void accountsListWithBalancesFoldersSpinnerAndSearch() throws Exception {
        AppServer.Store s = activatedServer();
        // addKlient takes name, type, folder flag and parent id, as the asserts on typeKl,
        // flagFolder and parentId later show. Type 10 is the folder type for type 1 accounts, and
        // type 11 is the folder type for type 2.
        int banks = s.addKlient("Банки", 10, 1, 0).id;
        int card = s.addKlient("Карта", 1, 0, banks).id, cash = s.addKlient("Наличные", 1, 0, banks).id;
        int food = s.addKlient("Еда", 2, 0, 0).id, salary = s.addKlient("Зарплата", 4, 0, 0).id;
        s.addKlient("Дом", 11, 1, 0);
        int friend = s.addKlient("Друг", 3, 0, 0).id;
        // addMoney takes date, source account, destination account, amount and note.
        s.addMoney("2020-01-01", salary, card, 100, "");
        s.addMoney("2020-01-02", card, food, 30, "");
        s.addMoney("2020-01-03", cash, food, 5, "");
        s.addMoney("2020-01-04", card, friend, 8, "");
        Klients k = fromMenu(R.id.menu_list_kl, 3);
        ListView list = list(k);
        // Карта receives 100 and pays out 30 and 8, giving 62. Наличные pays 5, giving -5. The
        // folder Банки shows its children's total, 62 - 5 = 57, on a light-grey background in
        // bold.
        assertEquals("Карта" + sum(62), rowText(list, "Карта"));
        assertEquals("Наличные" + sum(-5), rowText(list, "Наличные"));
        View folder = row(list, "Банки");
        assertEquals("Банки" + sum(57), ((TextView) folder.findViewById(R.id.textName)).getText().toString());
        assertEquals(Color.LTGRAY, ((ColorDrawable) folder.getBackground()).getColor());
        assertEquals(Typeface.BOLD, ((TextView) folder.findViewById(R.id.textName)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, k.findViewById(R.id.nav_menu_2).getVisibility());

        Spinner spin = k.findViewById(R.id.spinType);
        assertEquals(0, spin.getSelectedItemPosition());
        // The two-argument form notifies once, through layout, as on a device; Robolectric's
        // one-argument form also notifies at once, and two loads of a type may answer late.
        spin.setSelection(1, false);
        // The second spinner position lists type 2 accounts: Еда, with 30 + 5 = 35, and the folder
        // Дом, which has no sum suffix.
        await(() -> pos(list, "Еда") >= 0 && list.getAdapter().getCount() == 2);
        assertEquals("Еда" + sum(35), rowText(list, "Еда"));
        assertEquals("Дом", rowText(list, "Дом"));
        assertEquals(R.id.action_costs_menu, ((BottomNavigationView) k.findViewById(R.id.nav_menu_2)).getSelectedItemId());
        spin.setSelection(2, false);
        // Positions 2 and 3 list types 3 and 4, each with the single account of that type and its
        // turnover.
        await(() -> pos(list, "Друг") >= 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Друг" + sum(8), rowText(list, "Друг"));
        spin.setSelection(3, false);
        await(() -> pos(list, "Зарплата") >= 0);
        assertEquals("Зарплата" + sum(100), rowText(list, "Зарплата"));

        spin.setSelection(0, false);
        await(() -> list.getAdapter().getCount() == 3);
        ((EditText) k.findViewById(R.id.edFind)).setText("нал");
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, pos(list, "Наличные"));
    }

    @Test
    public void folderTypesHideTheSpinnerAndSetTheTitle() throws Exception {
        AppServer.Store s = activatedServer();
        s.addKlient("Банки", 10, 1, 0);
        s.addKlient("Дом", 11, 1, 0);
        Klients k = fromMenu(R.id.menu_list_part, 1);
        // Folder lists have no type to choose, so the spinner is hidden and the title shows the
        // folder kind.
        assertEquals(View.GONE, k.findViewById(R.id.spinType).getVisibility());
        assertEquals(k.getString(R.string.stLab50), k.getTitle());
        k = fromMenu(R.id.menu_list_group_costs, 1);
        assertEquals(k.getString(R.string.stLab52), k.getTitle());
        assertEquals(0, pos(list(k), "Дом"));
    }

    @Test
    public void pickReturnsTheAccountAndIgnoresFolderRows() throws Exception {
        AppServer.Store s = activatedServer();
        int banks = s.addKlient("Банки", 10, 1, 0).id;
        int card = s.addKlient("Карта", 1, 0, banks).id;
        // An accountType extra opens the list in pick mode for that type, and the bottom bar is
        // hidden.
        Klients k = Robolectric.buildActivity(Klients.class,
                new Intent().putExtra("accountType", 1)).setup().get();
        ListView list = list(k);
        awaitRows(list, 2);
        assertEquals(View.GONE, k.findViewById(R.id.nav_menu_2).getVisibility());
        // Tapping a folder row must not finish the picker, because only an account can be picked.
        list.performItemClick(null, pos(list, "Банки"), 0);
        assertFalse(k.isFinishing());
        contextItem(k, list, pos(list, "Карта"), R.id.kl_select);
        assertTrue(k.isFinishing());
        Intent result = shadowOf(k).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
        // The picked account comes back under selKlCode, selKlName and selKlGroup.
        assertEquals((long) card, result.getLongExtra("selKlCode", 0));
        assertEquals("Карта", result.getStringExtra("selKlName"));
        assertEquals(1, result.getIntExtra("selKlGroup", 0));
    }

    @Test
    public void addAndEditAnAccountWithItsPartnerFolder() throws Exception {
        AppServer.Store s = activatedServer();
        int banks = s.addKlient("Банки", 10, 1, 0).id;
        Klients k = fromMenu(R.id.menu_list_kl, 1);
        k.findViewById(R.id.butAdd).performClick();
        EditKl edit = open(k);
        // Type 1 accounts choose a parent folder (but_part), not a group.
        assertEquals(View.GONE, edit.findViewById(R.id.but_group).getVisibility());
        ((EditText) edit.findViewById(R.id.editNameKl)).setText("Карта");
        edit.findViewById(R.id.but_part).performClick();
        Klients parts = open(edit);
        awaitRows(list(parts), 1);
        list(parts).performItemClick(null, 0, 0);
        // giveResult hands the picker's result intent back to the editor, as the system would.
        giveResult(edit, parts);
        assertEquals("Банки", ((TextView) edit.findViewById(R.id.but_part)).getText());
        edit.findViewById(R.id.butSave).performClick();
        await(edit::isFinishing);
        giveResult(k, edit);
        await(() -> pos(list(k), "Карта") >= 0);
        // The store numbers records in order, so the new account gets the id after Банки.
        AppServer.Klient card = s.klients.get(banks + 1);
        assertEquals(1, card.typeKl);
        assertEquals(0, card.flagFolder);
        assertEquals(banks, card.parentId);

        list(k).performItemClick(null, pos(list(k), "Карта"), 0);
        EditKl second = open(k);
        EditText name = second.findViewById(R.id.editNameKl);
        await(() -> name.getText().toString().equals("Карта")
                && ((TextView) second.findViewById(R.id.but_part)).getText().equals("Банки"));
        name.setText("Кредитка");
        second.findViewById(R.id.butSave).performClick();
        await(second::isFinishing);
        giveResult(k, second);
        await(() -> pos(list(k), "Кредитка") >= 0);
        // Saving an existing account updates it in place: the store still holds two records and
        // the parent folder is unchanged.
        assertEquals(2, s.klients.size());
        assertEquals(banks, card.parentId);
    }

    @Test
    public void editorShowsThePickerOfItsTypeAndCancelChangesNothing() throws Exception {
        AppServer.Store s = activatedServer();
        // Each row holds an account type, the expected visibility of the folder picker and the
        // expected visibility of the group picker. Type 2 picks a group instead of a folder, and
        // the folder types 10 and 11 pick neither.
        int[][] typePartGroup = {{1, View.VISIBLE, View.GONE}, {2, View.GONE, View.VISIBLE}, {3, View.VISIBLE, View.GONE},
                {4, View.VISIBLE, View.GONE}, {10, View.GONE, View.GONE}, {11, View.GONE, View.GONE}};
        for (int[] t : typePartGroup) {
            EditKl edit = Robolectric.buildActivity(EditKl.class,
                    new Intent().putExtra("SelID", -1).putExtra("accountType", t[0])).setup().get();
            assertEquals(t[1], edit.findViewById(R.id.but_part).getVisibility());
            assertEquals(t[2], edit.findViewById(R.id.but_group).getVisibility());
            ((EditText) edit.findViewById(R.id.editNameKl)).setText("x");
            // labFind closes the editor as a cancel.
            edit.findViewById(R.id.labFind).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        }
        // The pause lets any request the editor might have sent reach the store, so an empty store
        // proves that cancel saved nothing.
        Thread.sleep(300);
        await(() -> true);
        assertTrue(s.klients.isEmpty());
    }

    @Test
    public void aFolderSavesItselfAsItsParent() throws Exception {
        AppServer.Store s = activatedServer();
        AppServer.Klient banks = s.addKlient("Банки", 10, 1, 0);
        Klients k = fromMenu(R.id.menu_list_part, 1);
        contextItem(k, list(k), 0, R.id.kl_info);
        EditKl edit = open(k);
        EditText name = edit.findViewById(R.id.editNameKl);
        await(() -> name.getText().toString().equals("Банки"));
        name.setText("Банки РФ");
        edit.findViewById(R.id.butSave).performClick();
        await(edit::isFinishing);
        assertEquals("Банки РФ", banks.name);
        // A folder saved from the editor is its own parent.
        assertEquals(banks.id, banks.parentId);
    }

    @Test
    public void deleteAsksAndMarksTheAccountDeletedOnYes() throws Exception {
        AppServer.Store s = activatedServer();
        AppServer.Klient card = s.addKlient("Карта", 1, 0, 0);
        s.addKlient("Наличные", 1, 0, 0);
        Klients k = fromMenu(R.id.menu_list_kl, 2);
        contextItem(k, list(k), pos(list(k), "Карта"), R.id.kl_del);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // "No" leaves the account untouched.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, card.flagDel);
        contextItem(k, list(k), pos(list(k), "Карта"), R.id.kl_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list(k).getAdapter().getCount() == 1);
        // Deleting sets flagDel on the record and keeps it in the store, and the list stops
        // showing it.
        assertEquals(1, card.flagDel);
        assertEquals(-1, pos(list(k), "Карта"));
    }

    @Test
    public void listAndEditorReleaseTheirRequestQueue() throws Exception {
        activatedServer().addKlient("Карта", 1, 0, 0);
        long before = volleyThreads();
        // The second search edit follows the first at once, so two list loads overlap.
        ActivityController<Klients> k = Robolectric.buildActivity(Klients.class, new Intent().putExtra("defAction", 2)).setup();
        ((EditText) k.get().findViewById(R.id.edFind)).setText("к");
        ((EditText) k.get().findViewById(R.id.edFind)).setText("ка");
        awaitRows(list(k.get()), 1);
        k.get().findViewById(R.id.butAdd).performClick();
        // awaitReleased receives the Volley thread count taken before either screen opened,
        // together with the list and editor controllers.
        awaitReleased(before, k, Robolectric.buildActivity(EditKl.class, shadowOf(k.get()).getNextStartedActivity()).setup());
    }
}
