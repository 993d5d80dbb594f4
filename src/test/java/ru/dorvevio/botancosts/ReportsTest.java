/*
 * Builds a small set of books on the server from activatedServer and checks the HTML of the
 * turnover, balance and movement reports, and that a link in a movement row opens its document.
 * books posts one old document and five current ones. report walks from ListPay's bottom bar
 * through ListRep to a report screen, run clicks its run button and opens the HtmlRep it starts,
 * and text reads the report file back. row and cell rebuild the exact table markup with
 * ComMod.fSum, so expected sums are formatted the way the app formats them.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.TestSupport.activatedServer;
import static ru.dorvevio.botancosts.TestSupport.await;
import static ru.dorvevio.botancosts.TestSupport.awaitRows;
import static ru.dorvevio.botancosts.TestSupport.giveResult;
import static ru.dorvevio.botancosts.TestSupport.open;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import appserver.AppServer;
import ru.dorvevio.botancosts.rec.KlientRec;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Today's date in the yyyy-MM-dd form that addMoney takes; in the asserted output, documents
     * dated TODAY count inside the report period and 2000-01-01 counts only in opening balances.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

    /** The report screen behind ListRep's button, as ListPay's bottom bar leads there. */
    static <T extends Activity> T report(int button) throws Exception {
        // Each open takes the activity the previous screen started, so the report screen is
        // reached the way a user reaches it; T is whatever report class the caller assigns the
        // result to.
        ListPay lp = Robolectric.buildActivity(ListPay.class).setup().get();
        ((BottomNavigationView) lp.findViewById(R.id.nav_menu)).setSelectedItemId(R.id.action_rep_menu);
        ListRep rep = open(lp);
        rep.findViewById(button).performClick();
        return open(rep);
    }

    /** Runs the report and opens the HtmlRep it starts; returns the report file's text. */
    static HtmlRep run(Activity report) throws Exception {
        report.findViewById(R.id.butRun).performClick();
        // The start can come later than the click, so this polls until one is queued; peek leaves
        // it in place for open to take.
        await(() -> shadowOf(report).peekNextStartedActivity() != null);
        // Hands back the started HtmlRep; callers pass it to text to get the report's contents.
        return open(report);
    }

    static String text(HtmlRep html) throws Exception {
        // The report path travels as the repFile extra of the viewer's intent.
        return new String(Files.readAllBytes(Paths.get(html.getIntent().getStringExtra("repFile"))), StandardCharsets.UTF_8);
    }

    static String cell(double d) {
        // For example, cell(70) yields a td 10% wide holding 70 as fSum formats it.
        return "<td width=\"10%\">" + ComMod.fSum.format(d) + "</td>";
    }

    static String row(String name, double... sums) {
        // A row is a right-aligned tr whose first cell, the name, is left-aligned, followed by one
        // cell per sum in the order given; for example, row("Карта", 1000, 110, 40, 1070) is the
        // card's line in the balance report.
        StringBuilder b = new StringBuilder("<tr align=\"right\"><td align=\"left\">" + name + "</td>");
        for (double d : sums) b.append(cell(d));
        return b.append("</tr>").toString();
    }

    /** Card +100 -30 -10 +10, cash -5, a wallet netting to zero, food of the cost group, one old document. */
    static AppServer.Store books() throws Exception {
        AppServer.Store s = activatedServer();
        // Card, cash and wallet share group 1 and food alone is in group 2; the reports list each
        // group separately.
        int card = s.addKlient("Карта", 1, 0, 0).id, cash = s.addKlient("Наличные", 1, 0, 0).id;
        int wallet = s.addKlient("Кошелёк", 1, 0, 0).id, food = s.addKlient("Еда", 2, 0, 0).id;
        int salary = s.addKlient("Зарплата", 4, 0, 0).id;
        // Dated before the period, this 1000 appears only as the card's opening balance.
        s.addMoney("2000-01-01", salary, card, 1000, "");
        s.addMoney(TODAY, salary, card, 100, "");
        s.addMoney(TODAY, card, food, 30, "");
        s.addMoney(TODAY, cash, food, 5, "");
        // The wallet gets 10 from the card and gives it back, so its turnover nets to zero.
        s.addMoney(TODAY, card, wallet, 10, "");
        s.addMoney(TODAY, wallet, card, 10, "");
        return s;
    }

    @Test
    public void turnoverReportNetsEachAccountOfTheGroupAndSkipsZeroRows() throws Exception {
        books();
        RepOborot rep = report(R.id.butRep1);
        // Card today is +100 −30 −10 +10 = 70 and cash is −5; the wallet's 0 row is left out, and
        // the total is 65.
        String t = text(run(rep));
        assertTrue(t.startsWith("<!DOCTYPE html>"));
        assertTrue(t.contains("<p>" + rep.getString(R.string.stLabRep34_1) + "<br/>Счета<br/>"));
        assertTrue(t.contains("</thead>" + row("Карта", 70) + row("Наличные", -5) + row("Итого", 65) + "</table>"));

        ((Spinner) rep.findViewById(R.id.spinIndGroup)).setSelection(1);
        t = text(run(rep));
        assertTrue(t.contains("Статьи расходов<br/>"));
        assertTrue(t.contains("</thead>" + row("Еда", 35) + row("Итого", 35) + "</table>"));
    }

    @Test
    public void balanceReportShowsOpeningInOutAndClosing() throws Exception {
        AppServer.Store s = books();
        // An account with no documents at all is left out of the balance report, while the wallet,
        // which has movement but a zero result, stays.
        s.addKlient("Пустой", 1, 0, 0);
        RepBalans rep = report(R.id.butRep2);
        String t = text(run(rep));
        assertTrue(t.contains("<p>" + rep.getString(R.string.stLabRep55) + "<br/>Счета<br/>"));
        // Card: opening 1000, in 100 + 10 = 110, out 30 + 10 = 40, closing 1000 + 110 − 40 = 1070.
        // Totals add the rows, for example closing 1070 + 0 − 5 = 1065.
        assertTrue(t.contains("</thead>" + row("Карта", 1000, 110, 40, 1070) + row("Кошелёк", 0, 10, 10, 0)
                + row("Наличные", 0, 0, 5, -5) + row("Итого", 1000, 120, 55, 1065) + "</table>"));
    }

    @Test
    public void movementReportListsThePeriodsDocumentsWithLinksAndSignByGroup() throws Exception {
        AppServer.Store s = books();
        RepMoveKl rep = report(R.id.butRep3);
        // The account is picked in Klients, which lists the group's three accounts; item 0 is
        // Карта, as the report header below confirms.
        rep.findViewById(R.id.butSelKl).performClick();
        Klients pick = open(rep);
        ListView list = pick.findViewById(R.id.listKlients);
        awaitRows(list, 3);
        list.performItemClick(null, 0, 0);
        // Passes the pick back to the report screen, which then names Карта in its header.
        giveResult(rep, pick);
        HtmlRep html = run(rep);
        String t = text(html);
        // Movement rows begin with today's date in the default locale's medium format.
        String date = "<tr align=\"right\"><td width=\"10%\">" + java.text.DateFormat.getDateInstance(
                java.text.DateFormat.MEDIUM).format(Calendar.getInstance().getTime()) + "</td><td align=\"left\">";
        assertTrue(t.contains("<p>" + rep.getString(R.string.stLabRep35_1) + " Карта<br/>"));
        // The opening balance, money in, then money out; Итого is the card's closing balance in the balance report.
        assertTrue(t.contains("</thead><tr align=\"right\"><td width=\"10%\"></td><td align=\"left\">Остаток на начало</td>"
                + cell(1000) + "</tr>"
                + date + "<a href=\"http://money/3\">Документ</a> Зарплата</td>" + cell(100) + "</tr>"
                + date + "<a href=\"http://money/7\">Документ</a> Кошелёк</td>" + cell(10) + "</tr>"
                + date + "<a href=\"http://money/4\">Документ</a> Еда</td>" + cell(-30) + "</tr>"
                + date + "<a href=\"http://money/6\">Документ</a> Кошелёк</td>" + cell(-10) + "</tr>"
                + "<tr align=\"right\"><td width=\"10%\"></td><td align=\"left\">Итого</td>" + cell(1070) + "</tr></table>"));

        WebView web = html.findViewById(R.id.webview);
        // Returning true means the viewer handles the money link itself and opens document 4, the
        // 30 paid to food.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://money/4"));
        DocPay doc = open(html);
        await(() -> doc.<android.widget.EditText>findViewById(R.id.editSum).getText().toString().equals("30"));
        // The document opened from a report loads its sum, 30, with butYes disabled.
        assertFalse(doc.findViewById(R.id.butYes).isEnabled());

        rep.findViewById(R.id.butSelKl).performClick();
        Klients costs = open(rep);
        ListView costList = costs.findViewById(R.id.listKlients);
        awaitRows(costList, 3);
        ((Spinner) costs.findViewById(R.id.spinType)).setSelection(1, false);
        await(() -> costList.getAdapter() != null && costList.getAdapter().getCount() == 1
                && ((KlientRec) costList.getAdapter().getItem(0)).name.equals("Еда"));
        costList.performItemClick(null, 0, 0);
        giveResult(rep, costs);
        t = text(run(rep));
        // Groups other than 1 show the rows and the total negated.
        assertTrue(t.contains("Остаток на начало</td>" + cell(0) + "</tr>" + date));
        assertTrue(t.contains("Карта</td>" + cell(-30) + "</tr>" + date));
        assertTrue(t.contains("Итого</td>" + cell(-35) + "</tr></table>"));
    }
}
