/*
 * Robolectric tests of the money documents: the ListPay list for the chosen period and search
 * text, the DocPay editor opened to add, edit or view a document, and delete with its
 * confirmation. The in-process AppServer store holds the accounts and documents. Each test drives
 * the screens as a user would, then waits for the background loads before checking the rows or the
 * store. The last two tests cover the shared request queue and a reload that fails.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.TestSupport.activatedServer;
import static ru.dorvevio.botancosts.TestSupport.await;
import static ru.dorvevio.botancosts.TestSupport.awaitReleased;
import static ru.dorvevio.botancosts.TestSupport.awaitRows;
import static ru.dorvevio.botancosts.TestSupport.giveResult;
import static ru.dorvevio.botancosts.TestSupport.open;
import static ru.dorvevio.botancosts.TestSupport.volleyThreads;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MoneyDocTest {

    /**
     * The same yyyy-MM-dd form the store uses, so documents seeded with today fall inside the
     * default period.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

    private static String row(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    private static int count(ListView list) {
        // Returns -1 until an adapter is set, so a wait for 0 rows only ends once a load has
        // finished.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static ListPay listPay(int rows) throws Exception {
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        ListView list = lp.findViewById(R.id.listD);
        // Waiting for an exact count means the first load has arrived before the test goes on.
        await(() -> count(list) == rows);
        return lp;
    }

    @Test
    public void listShowsDocumentsOfThePeriodAndTheMask() throws Exception {
        AppServer.Store s = activatedServer();
        int card = s.addKlient("Карта", 1, 0, 0).id, food = s.addKlient("Еда", 2, 0, 0).id;
        s.addMoney(today, card, food, 150.5, "хлеб");
        s.addMoney(today, card, food, 20, "вода");
        s.addMoney("2000-01-03", card, food, 99, "старый");
        ListPay lp = listPay(2);
        ListView list = lp.findViewById(R.id.listD);
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Calendar.getInstance().getTime());
        // The 2000 document falls outside the default month, so only today's two show. The title
        // row is the medium date, then " сумма " and the formatted amount; the info row shows
        // source ➞ destination.
        assertEquals(date + " сумма " + ComMod.fSum.format(150.5), row(list, 0, R.id.textName));
        assertEquals("Карта ➞ Еда", row(list, 0, R.id.textInfo));
        assertEquals("[1]   хлеб", row(list, 0, R.id.textPrim));

        ((EditText) lp.findViewById(R.id.edFind)).setText(" вод ");
        await(() -> count(list) == 1);
        assertEquals("[1]   вода", row(list, 0, R.id.textPrim));

        ((EditText) lp.findViewById(R.id.edFind)).setText("");
        lp.findViewById(R.id.butBeginDat).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 here is January.
        picker.updateDate(2000, 0, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moving the start date back to 3 Jan 2000 brings the old document in; moving the end date
        // to the same day then leaves only that one.
        await(() -> count(list) == 3);
        lp.findViewById(R.id.butEndDat).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2000, 0, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(list) == 1);
        assertEquals("[1]   старый", row(list, 0, R.id.textPrim));
    }

    @Test
    public void addingADocumentPicksBothAccountsAndSavesIt() throws Exception {
        AppServer.Store s = activatedServer();
        s.addKlient("Карта", 1, 0, 0);
        s.addKlient("Еда", 2, 0, 0);
        ListPay lp = listPay(0);
        lp.findViewById(R.id.butAdd).performClick();
        // The add dialog's first item opens a document whose destination button still shows the
        // placeholder stLab42 until an account is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        DocPay doc = open(lp);
        assertEquals(lp.getString(R.string.stLab42), ((TextView) doc.findViewById(R.id.but_kl_p)).getText());

        pick(doc, R.id.but_kl_i, 1, "Карта");
        pick(doc, R.id.but_kl_p, 2, "Еда");
        ((EditText) doc.findViewById(R.id.editSum)).setText("12,5");
        ((EditText) doc.findViewById(R.id.editPrim)).setText(" обед ");
        doc.findViewById(R.id.butYes).performClick();
        await(doc::isFinishing);
        giveResult(lp, doc);
        ListView list = lp.findViewById(R.id.listD);
        await(() -> count(list) == 1);
        assertEquals("Карта ➞ Еда", row(list, 0, R.id.textInfo));
        assertEquals("[7]   обед", row(list, 0, R.id.textPrim));
        assertEquals(12.5, s.money.values().iterator().next().sum, 0);
    }

    private static void pick(DocPay doc, int button, int accountType, String name) throws Exception {
        doc.findViewById(button).performClick();
        Klients klients = open(doc);
        // The source button asks for a type 1 account and the destination button for a type 2
        // account.
        assertEquals(accountType, klients.getIntent().getIntExtra("accountType", 0));
        ListView list = klients.findViewById(R.id.listKlients);
        awaitRows(list, 1);
        list.performItemClick(null, 0, 0);
        giveResult(doc, klients);
        assertEquals(name, ((TextView) doc.findViewById(button)).getText());
    }

    @Test
    public void newDocumentWithoutAccountsIsNotSaved() throws Exception {
        AppServer.Store s = activatedServer();
        ListPay lp = listPay(0);
        lp.findViewById(R.id.butAdd).performClick();
        // This add-dialog item leaves the source account empty, so its button shows the
        // placeholder stLab44.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        DocPay doc = open(lp);
        assertEquals(lp.getString(R.string.stLab44), ((TextView) doc.findViewById(R.id.but_kl_i)).getText());
        ((EditText) doc.findViewById(R.id.editSum)).setText("5");
        doc.findViewById(R.id.butYes).performClick();
        // Saving without accounts shows stMes27 and keeps the editor open, and nothing reaches the
        // store.
        assertTrue(ShadowToast.showedToast(doc.getString(R.string.stMes27)));
        assertFalse(doc.isFinishing());
        assertTrue(s.money.isEmpty());
    }

    /** Long-presses a row, as a user opens its context menu, and picks the item. */
    static void contextItem(android.app.Activity a, ListView list, int pos, int item) throws Exception {
        // A row can only be long-pressed once its view is laid out, so this waits for enough child
        // views.
        await(() -> list.getChildCount() > pos);
        // performLongClick returns true only if a listener consumed it, which shows the context
        // menu was registered.
        assertTrue(list.getChildAt(pos).performLongClick());
        a.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void rowTapEditsTheDocumentFromTheServer() throws Exception {
        AppServer.Store s = activatedServer();
        int card = s.addKlient("Карта", 1, 0, 0).id, food = s.addKlient("Еда", 2, 0, 0).id;
        s.addKlient("Кафе", 2, 0, 0);
        s.addMoney(today, card, food, 40, "обед");
        ListPay lp = listPay(1);
        ListView list = lp.findViewById(R.id.listD);
        list.performItemClick(null, 0, 0);
        DocPay doc = open(lp);
        EditText sum = doc.findViewById(R.id.editSum);
        // The editor loads the document from the server after it opens, so the fields fill in
        // later. A whole amount shows without decimals.
        await(() -> sum.getText().toString().equals("40"));
        assertEquals("Еда", ((TextView) doc.findViewById(R.id.but_kl_p)).getText());
        assertEquals("обед", ((EditText) doc.findViewById(R.id.editPrim)).getText().toString());
        sum.setText("45.5");
        doc.findViewById(R.id.butYes).performClick();
        await(doc::isFinishing);
        giveResult(lp, doc);
        await(() -> row(list, 0, R.id.textName).endsWith(ComMod.fSum.format(45.5)));
        // Saving an existing document changes it in place and adds no second one.
        assertEquals(1, s.money.size());
    }

    @Test
    public void viewOpensTheDocumentReadOnly() throws Exception {
        AppServer.Store s = activatedServer();
        s.addMoney(today, s.addKlient("Карта", 1, 0, 0).id, s.addKlient("Еда", 2, 0, 0).id, 40, "обед");
        ListPay lp = listPay(1);
        contextItem(lp, lp.findViewById(R.id.listD), 0, R.id.doc_video);
        DocPay doc = open(lp);
        EditText sum = doc.findViewById(R.id.editSum);
        await(() -> sum.getText().toString().equals("40"));
        // In view mode every input and the save button are disabled.
        for (int id : new int[]{R.id.butYes, R.id.but_kl_i, R.id.but_kl_p, R.id.butDD, R.id.editSum, R.id.editPrim}) {
            assertFalse(doc.findViewById(id).isEnabled());
        }
    }

    @Test
    public void deleteAsksWithTheAgeOfOldDocumentsAndRemovesOnYes() throws Exception {
        AppServer.Store s = activatedServer();
        int card = s.addKlient("Карта", 1, 0, 0).id, food = s.addKlient("Еда", 2, 0, 0).id;
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -3);
        String oldDate = new SimpleDateFormat("yyyy-MM-dd").format(old.getTime());
        s.addMoney(today, card, food, 1, "новый");
        s.addMoney(oldDate, card, food, 2, "старый");
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        ListView list = lp.findViewById(R.id.listD);
        await(() -> count(list) > 0);
        lp.findViewById(R.id.butBeginDat).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The start date is moved back three days so both documents are listed.
        picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(list) == 2);

        contextItem(lp, list, 1, R.id.doc_del);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Today's document gets only stMes31 before stMes09, with no age line.
        assertEquals(lp.getString(R.string.stMes31) + "\n", shadowOf(ask).getMessage().toString().split(lp.getString(R.string.stMes09))[0]);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        contextItem(lp, list, 0, R.id.doc_del);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // The three-day-old document, which lists first, is named with its age in days between
        // stMes30 and stMes14.
        assertTrue(shadowOf(ask).getMessage().toString().contains(lp.getString(R.string.stMes30) + " 3 " + lp.getString(R.string.stMes14)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(list) == 1);
        assertEquals("[1]   новый", row(list, 0, R.id.textPrim));
        assertEquals(1, s.money.size());
    }

    @Test
    public void deletingAnUndatedDocumentAsksWithoutAnAge() throws Exception {
        AppServer.Store s = activatedServer();
        // A document with no date must still be deletable.
        s.addMoney(null, s.addKlient("Карта", 1, 0, 0).id, s.addKlient("Еда", 2, 0, 0).id, 3, "без даты");
        ListPay lp = listPay(1);
        ListView list = lp.findViewById(R.id.listD);
        contextItem(lp, list, 0, R.id.doc_del);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // With no date the message is just the two texts, with no age between them.
        assertEquals(lp.getString(R.string.stMes31) + "\n" + lp.getString(R.string.stMes09), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(list) == 0);
    }

    @Test
    public void listLoadsShareOneQueueReleasedWithTheScreen() throws Exception {
        AppServer.Store s = activatedServer();
        s.addMoney(today, s.addKlient("Карта", 1, 0, 0).id, s.addKlient("Еда", 2, 0, 0).id, 40, "обед");
        // The thread count is taken before the screen opens so it can be compared after the screen
        // is released.
        long before = volleyThreads();
        ActivityController<ListPay> lp = Robolectric.buildActivity(ListPay.class).setup();
        ((EditText) lp.get().findViewById(R.id.edFind)).setText("о");
        ((EditText) lp.get().findViewById(R.id.edFind)).setText("об");
        await(() -> count(lp.get().findViewById(R.id.listD)) == 1);
        awaitReleased(before, lp);
    }

    @Test
    public void aFailedReloadKeepsTheList() throws Exception {
        AppServer.Store s = activatedServer();
        s.addMoney(today, s.addKlient("Карта", 1, 0, 0).id, s.addKlient("Еда", 2, 0, 0).id, 40, "обед");
        ListPay lp = listPay(1);
        ListView list = lp.findViewById(R.id.listD);
        Object adapter = list.getAdapter();
        // Pointing the host at a path the store does not serve makes the next reload fail.
        ComMod.host = "http://app-server.example/none/";
        ((EditText) lp.findViewById(R.id.edFind)).setText("x");
        // The pause gives the failing request time to finish before the adapter is checked.
        Thread.sleep(500);
        await(() -> true);
        // A failed load keeps the same adapter and its rows; it does not clear the list.
        assertTrue(adapter == list.getAdapter());
        assertEquals(1, count(list));
    }
}
