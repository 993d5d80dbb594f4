/*
 * Plain JUnit checks of the ComMod helpers and of the rec classes' JSON parsing. Number and date
 * parsing, time text, folder paths and the organisation setting are all checked against fixed
 * values. ComMod keeps this state in static fields, so the @After method puts locale, database
 * slot, organisation and the init date back for the tests that run later.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import ru.dorvevio.botancosts.rec.DolgRec;
import ru.dorvevio.botancosts.rec.DynamRec;
import ru.dorvevio.botancosts.rec.GoodRec;
import ru.dorvevio.botancosts.rec.KlientRec;
import ru.dorvevio.botancosts.rec.MoneyRec;
import ru.dorvevio.botancosts.rec.MoveKlRec;
import ru.dorvevio.botancosts.rec.MoveRec;
import ru.dorvevio.botancosts.rec.OstRec;
import ru.dorvevio.botancosts.rec.StRec;

public class HelpersTest {

    /**
     * The JVM default locale is saved when the test instance is created, because some tests change
     * it and it has to be restored afterwards.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * setOrgID and setIndDB are instance methods, but they change static state such as ComMod.host
     * and the folder paths.
     */
    private final ComMod comMod = new ComMod();

    @After
    public void restore() {
        Locale.setDefault(locale);
        comMod.setIndDB(1);
        comMod.setOrgID("Botan");
        // initDat is moved by the ad checks, so it is set back to the current time.
        ComMod.initDat = Calendar.getInstance();
    }

    @Test
    public void numbersAndDatesParseAndSplitAsCommented() {
        Locale.setDefault(Locale.US);
        assertEquals(12.5, ComMod.parseD("12.5", 0.0), 0);
        // parseD reads the leading number and ignores the rest, so "12abc" gives 12. An empty or
        // null string returns the given default.
        assertEquals(12.0, ComMod.parseD("12abc", 0.0), 0);
        assertEquals(7.0, ComMod.parseD("", 7.0), 0);
        assertEquals(7.0, ComMod.parseD(null, 7.0), 0);
        // strMip splits a quantity into whole packs and the remainder: 25 with a pack of 12 is 2
        // packs and 1 left over, giving "2 / 1". Zero remainder drops the part after the slash,
        // and a pack of 0 returns the plain number.
        assertEquals("2 / 1", ComMod.strMip(25.0, 12.0));
        assertEquals("2", ComMod.strMip(24.0, 12.0));
        assertEquals("5", ComMod.strMip(5.0, 0.0));
        Calendar leap = ComMod.parseDat("2020-02-29");
        // Months are zero-based in Calendar, so 29 Feb 2020 encodes as 2020*10000 + 1*100 + 29.
        assertEquals(2020 * 10000 + 129, leap.get(Calendar.YEAR) * 10000 + leap.get(Calendar.MONTH) * 100 + leap.get(Calendar.DAY_OF_MONTH));
        // A date not in yyyy-MM-dd form does not parse, and parseDat falls back to roughly the
        // current time.
        assertTrue(Math.abs(ComMod.parseDat("29.02.2020").getTimeInMillis() - System.currentTimeMillis()) < 60000);
        // 3723004 ms is 1 h 2 min 3.004 s. The extra full day of 86400000 ms does not appear in
        // the text.
        assertEquals(" 1 ч.  2 мин.  3.004 сек.", comMod.timeInt(3723004L + 86400000L));
    }

    @Test
    public void organisationPicksTheServerAndGatesTheAd() {
        // Organisation IDs are matched without regard to case: "botan" picks the root host and
        // "SUB1" picks the sub1 path. An unknown ID leaves the previous host unchanged, and an
        // empty ID clears it.
        comMod.setOrgID("botan");
        assertEquals("http://app-server.example/", ComMod.host);
        comMod.setOrgID("SUB1");
        assertEquals("http://app-server.example/sub1/", ComMod.host);
        comMod.setOrgID("Other");
        assertEquals("http://app-server.example/sub1/", ComMod.host);
        comMod.setOrgID("  ");
        // An ID that is only spaces fails testOrgID.
        assertFalse(comMod.testOrgID());
        comMod.setOrgID("");
        assertEquals("", ComMod.host);

        Locale.setDefault(new Locale("ru"));
        // The offsets add up: initDat moves to 30 days back, then 30 days ahead, 20 days back, and
        // 70 days back. With the Russian locale the ad check passes at 30 days back and 30 days
        // ahead but not at 20 days back.
        ComMod.initDat.add(Calendar.DAY_OF_MONTH, -30);
        assertTrue(comMod.testYandexAd());
        ComMod.initDat.add(Calendar.DAY_OF_MONTH, 60);
        assertTrue(comMod.testYandexAd());
        ComMod.initDat.add(Calendar.DAY_OF_MONTH, -50);
        assertFalse(comMod.testYandexAd());
        ComMod.initDat.add(Calendar.DAY_OF_MONTH, -50);
        Locale.setDefault(Locale.US);
        // Once the locale is US, or Kazakh with the default organisation, the ad check is false.
        assertFalse(comMod.testYandexAd());
        Locale.setDefault(new Locale("kk"));
        comMod.setOrgID("Botan");
        assertFalse(comMod.testYandexAd());
    }

    @Test
    public void backupFoldersFollowTheDatabaseSlot() {
        // Slots 1 to 5 each have their own backup folder, and slot 6 falls back to the slot 1
        // folder. The cloud folder has the same suffix with "clouddb" in its name.
        String[] slots = {"backupdb", "backupdb-2", "backupdb-3", "backupdb-4", "backupdb-5", "backupdb"};
        for (int slot = 1; slot <= 6; slot++) {
            comMod.setIndDB(slot);
            assertTrue(ComMod.getDirBackUpDB().endsWith("/files/" + slots[slot - 1]));
            assertTrue(ComMod.getDirBackUpCloudDB().endsWith("/files/" + slots[slot - 1].replace("backupdb", "clouddb")));
            // The getter returns a folder that already exists.
            assertTrue(new File(ComMod.getDirBackUpDB()).isDirectory());
        }
        for (String dir : new String[]{ComMod.getDirIn(), ComMod.getDirInPrc(), ComMod.getDirInList(), ComMod.getDirOut(),
                ComMod.getDirLog(), ComMod.getDirInOpt(), ComMod.getDirReports()}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        MaskEndFilter txt = new MaskEndFilter(".txt");
        assertTrue(txt.accept(null, "a.txt"));
        // MaskEndFilter matches the file-name suffix with case taken into account; the mask "*"
        // accepts every name.
        assertFalse(txt.accept(null, "a.TXT"));
        assertTrue(new MaskEndFilter("*").accept(null, "a.TXT"));
    }

    @Test
    public void recordsReadTheServersJsonWithTheirDefaults() {
        MoneyRec money = MoneyRec.getListFromJSON("[{\"id\":5,\"sum_m\":1.5,\"name_klient_i\":\"A\"}]").get(0);
        // A missing work_code defaults to "1", and an empty JSON string gives null instead of an
        // empty list.
        assertEquals("1", money.work_code);
        assertEquals(5L, (long) money.id);
        assertNull(MoneyRec.getListFromJSON(""));
        KlientRec kl = KlientRec.getListFromJSON("[{\"m1_sum\":null,\"m2_sum\":500,\"sum_begin_plus\":100,"
                + "\"sum_begin_minus\":40,\"sum_plus\":50,\"sum_minus\":null}]").get(0);
        assertEquals(500.0, kl.dolg(), 0);
        // null sums count as zero: m2_sum alone gives a debt of 500, and the end balance is 100 -
        // 40 + 50 - 0 = 110.
        assertEquals(110.0, kl.ost_end(), 0);
        DolgRec dolg = DolgRec.getListFromJSON("[{\"id_klient\":3,\"name_klient\":\"B\",\"doc_sum\":2}]").get(0);
        // groupKl defaults to 1 when the JSON has no group.
        assertEquals(1, (int) dolg.groupKl);
        assertEquals("B", dolg.nameKl);
        MoveKlRec move = MoveKlRec.getListFromJSON("[{\"id\":4,\"sel_docsum\":3}]").get(0);
        assertEquals("", move.dat);
        assertEquals(3.0, move.docSum, 0);
        // Goods, stock rows and balance rows all default the pack size to 1 when it is absent.
        assertEquals(1.0, GoodRec.getListFromJSON("[{}]").get(0).pack, 0);
        assertEquals(1.0, StRec.getListFromJSON("[{}]").get(0).pack, 0);
        assertEquals(1.0, OstRec.getListFromJSON("[{\"link\":\"l\"}]").get(0).pack, 0);
        assertEquals("w1", DynamRec.getListFromJSON("[{\"w\":\"w1\"}]").get(0).w);
        assertEquals("", MoveRec.getListFromJSON("[{\"docdate\":null}]").get(0).nameKl);
        // A date that will not parse leaves dat as an empty string instead of throwing.
        assertEquals("", new MoveRec("bad", "n", 1.0, 0.0, "l").dat);
    }
}
