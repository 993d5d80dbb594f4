/*
 * Holds app-wide static state and helpers: shared preferences, cursors with their selected
 * positions, an organisation ID that picks the server host, and a database index that picks one of
 * the numbered backup folder pairs. Every directory getter first calls testDir, which creates any
 * missing working or backup folder, so the returned path has been through mkdirs. Helpers turn
 * numbers, dates and durations into text and back. Instance getters and setters read and write
 * static fields, so every ComMod instance sees the same values.
 */
package ru.dorvevio.botancosts;

import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ComMod {
    public static final String YANDEX_BLOCK_ID_1="YOUR_YANDEX_BLOCK_ID_1", YANDEX_BLOCK_ID_2="YOUR_YANDEX_BLOCK_ID_2",
            YANDEX_BLOCK_ID_3="YOUR_YANDEX_BLOCK_ID_3", YANDEX_BLOCK_ID_4="YOUR_YANDEX_BLOCK_ID_4";
    public static String codeKlPath="";
    public static SharedPreferences setOptions;
    public static SharedPreferences.Editor setOptionsEditor;
    public static Cursor curDolg,curKl,curStatus,curPrice;
    /**
     * Selection positions for the four cursors start at -1, which is not a cursor row.
     */
    public static int selPosKl=-1,selPosDolg=-1,selPosStatus=-1,selPosPrice=-1;
    /**
     * Set when the class loads; getDeltaDemo counts days from this moment unless a caller replaces
     * it.
     */
    public static Calendar initDat=Calendar.getInstance();
    /**
     * Demo length in days that testYandexAd compares against.
     */
    public static Integer demoDayCount=28;

    private static String orgID="",userCode="";
    /**
     * Chooses the backup folders: 1 to 5 select numbered folders, any other value falls back to
     * the base folders.
     */
    private static Integer indDB=1;
    private static int verDB=7;
    public static String host="http://app-server.example/";
    private static String localDir="data/data/ru.dorvevio.botancosts/files";
    public static String localDirDB="data/data/ru.dorvevio.botancosts/databases";
    private static String localDirIn=localDir+"/in",localDirInPrc=localDir+"/inprc",localDirInList=localDir+"/list",
            localDirOut=localDir+"/out",localDirLog=localDir+"/log",localDirInOptions=localDir+"/inopt",
            localDirReports=localDir+"/reports";
    /**
     * The base path and the _1 path are identical, so index 1 and the default case share one
     * folder; the cloud paths below follow the same pattern.
     */
    private static String localBackUpDB=localDir+"/backupdb",localBackUpDB_1=localDir+"/backupdb", localBackUpDB_2=localDir+"/backupdb-2",
            localBackUpDB_3=localDir+"/backupdb-3", localBackUpDB_4=localDir+"/backupdb-4",localBackUpDB_5=localDir+"/backupdb-5";
    private static String cloudBackUpDB=localDir+"/clouddb", cloudBackUpDB_1=localDir+"/clouddb", cloudBackUpDB_2=localDir+"/clouddb-2",
            cloudBackUpDB_3=localDir+"/clouddb-3", cloudBackUpDB_4=localDir+"/clouddb-4",cloudBackUpDB_5=localDir+"/clouddb-5";
    /**
     * fCount shows up to three decimals with grouping every three digits, e.g. 1234.5 becomes
     * "1,234.5" in an English locale; fCen always shows two decimals without grouping.
     */
    public static DecimalFormat fCount=new DecimalFormat("##,##0.###"),fCen=new DecimalFormat("####0.00"),
            fSum=new DecimalFormat("##,##0.00"),fInput=new DecimalFormat("####0.##");
    public static boolean flagCountControl=false, flagVAN=false;
    public static Integer maxSaleProc=100;

    public int getVerDB(){
        return verDB;
    }

    public String getOrgID(){
        return orgID;
    }

    /**
     * Known IDs are matched case-insensitively to their server paths and an empty ID clears host;
     * any other ID leaves host as it was.
     */
    public void setOrgID(String s){
        orgID=s;
        if (orgID.equalsIgnoreCase("Botan")) {host="http://app-server.example/";}
        if (orgID.equalsIgnoreCase("Sub1")) {host="http://app-server.example/sub1/";}
        if (orgID.equalsIgnoreCase("")) {host="";}
    }

    /**
     * True when the ID holds at least one non-whitespace character.
     */
    public boolean testOrgID(){
        return !orgID.trim().equalsIgnoreCase("");
    }

    public String getUserCode(){
        return userCode;
    }

    public void setUserCode(String u){
        userCode=u;
    }

    public Integer getIndDB(){
        return indDB;
    }

    public String getStrIndDB(){
        return indDB.toString();
    }

    public void setIndDB(Integer indDB){
        ComMod.indDB=indDB;
    }

    /**
     * Whole days since initDat; integer division truncates, so 47 hours gives 1, and a future
     * initDat gives a negative count.
     */
    public static Long getDeltaDemo(){
        return (Calendar.getInstance().getTimeInMillis()-initDat.getTimeInMillis())/(1000*60*60*24);
    }

    /**
     * Checks each working and backup folder and creates the missing ones, with their parents;
     * every getter below repeats this check.
     */
    private static void testDir(){
        File _dir=new File(localDir);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirIn);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirInPrc);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirInList);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirOut);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirLog);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirInOptions);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localDirReports);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localBackUpDB_1);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localBackUpDB_2);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localBackUpDB_3);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localBackUpDB_4);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(localBackUpDB_5);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(cloudBackUpDB_1);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(cloudBackUpDB_2);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(cloudBackUpDB_3);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(cloudBackUpDB_4);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
        _dir=new File(cloudBackUpDB_5);
        if (!_dir.exists()){
            _dir.mkdirs();
        }
    }

    public static String getDirIn(){
        testDir();
        return localDirIn;
    }

    public static String getDirInPrc(){
        testDir();
        return localDirInPrc;
    }

    public static String getDirInList(){
        testDir();
        return localDirInList;
    }

    public static String getDirOut(){
        testDir();
        return localDirOut;
    }

    public static String getDirLog(){
        testDir();
        return localDirLog;
    }

    public static String getDirInOpt(){
        testDir();
        return localDirInOptions;
    }

    /**
     * For example indDB 3 returns the "-3" folder, while 0 or 6 return the base folder.
     */
    public static String getDirBackUpDB(){
        testDir();

        switch (indDB){
            case 1: return localBackUpDB_1;
            case 2: return localBackUpDB_2;
            case 3: return localBackUpDB_3;
            case 4: return localBackUpDB_4;
            case 5: return localBackUpDB_5;
            default: return localBackUpDB;
        }
    }

    public static String getDirBackUpCloudDB(){
        testDir();

        switch (indDB){
            case 1: return cloudBackUpDB_1;
            case 2: return cloudBackUpDB_2;
            case 3: return cloudBackUpDB_3;
            case 4: return cloudBackUpDB_4;
            case 5: return cloudBackUpDB_5;
            default: return cloudBackUpDB;
        }
    }

    public static String getDirReports(){
        testDir();
        return localDirReports;
    }

    /**
     * Peels off milliseconds, seconds, minutes and hours by successive remainder and division;
     * e.g. 3,723,004 ms gives 4 ms, 3 s, 2 min, 1 h.
     */
    public String timeInt(long l){
        long _ms, _sec, _min, _hour, _day;

        _ms=l%1000;
        l=l/1000;

        _sec=l%60;
        l=l/60;

        _min=l%60;
        l=l/60;

        _hour=l%24;
        l=l/24;

        _day=l;

        return String.format("%2d ч. %2d мин. %2d.%03d сек.",_hour,_min,_sec,_ms);
    }

    /**
     * Uses the default locale's number format, so the decimal separator follows the device
     * language; parsing stops at the first unreadable character, so "12abc" gives 12, and null or
     * unreadable text returns dd.
     */
    public static Double parseD(String sd, Double dd){
        try{
            return DecimalFormat.getNumberInstance().parse(sd).doubleValue();
        }
        catch (Exception ex){
            return dd;
        }
    }

    /**
     * Splits a quantity into whole units of size mip plus a remainder: 25 with mip 10 gives "2 /
     * 5", 20 gives "2"; a mip of 0 is treated as 1.
     */
    public static String strMip(Double number, Double mip){
        if (mip==0) {mip=1d;}
        if (number%mip>0){
            return fCount.format((number-number%mip)/mip)+" / "+fCount.format(number%mip);
        }
        return fCount.format(number/mip);
    }

    /**
     * Parses yyyy-MM-dd as midnight of that day; on a ParseException the calendar keeps the
     * current date and time.
     */
    public static Calendar parseDat(String ds){
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Calendar d=Calendar.getInstance();
        try{
            d.setTime(sd.parse(ds));
        }
        catch (ParseException ex){}
        return d;
    }

    public Boolean testYandexAd(){
        // All three must hold: no organisation ID, at least demoDayCount days since initDat, and a
        // device language among the four listed codes.
        if (getOrgID().equalsIgnoreCase("")&&Math.abs(getDeltaDemo())>=demoDayCount&&
                (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")||
                        Locale.getDefault().getLanguage().equalsIgnoreCase("be")||
                        Locale.getDefault().getLanguage().equalsIgnoreCase("uk")||
                        Locale.getDefault().getLanguage().equalsIgnoreCase("kk"))
        ){
            return true;
        }
        return false;
    }
}
