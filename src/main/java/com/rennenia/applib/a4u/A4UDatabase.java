/*
 * Reads and writes the app's local SQLite store through DBHelper. The store holds promoted-app
 * data in the Apps and Translations tables, ad provider settings in Advertisments, and a queue of
 * action reports in ActionsReports. Each static method creates its own DBHelper, runs its queries
 * and closes the helper, so no connection is shared between calls. getApp and getFrontApp4You join
 * database rows with icon files named "pic" plus an id in the private "apps4u" directory, and
 * return null when any piece is missing; isAppsDataAvailable checks those same two sources
 * beforehand. report appends rows that getActionReport reads back and clearReports deletes.
 */
package com.rennenia.applib.a4u;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rennenia.applib.db.DBHelper;
import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.recom.Action;

import java.io.File;
import java.util.ArrayList;

public class A4UDatabase {

    /**
     * These query prefixes end at "AppId="; callers append the id wrapped in double quotes plus
     * ";".
     */
    private static final String GET_A4UAPP_QUERRY = "SELECT Lang, Title, Description FROM Translations WHERE AppId=";
    public static final String GET_APPLIST_QUERRY = "SELECT AppList, Lang FROM Translations WHERE AppId=";
    public static final String GET_VERSION_QUERRY = "SELECT Version FROM Apps WHERE AppId=";

    private static final String GET_PACKAGE_QUERRY = "SELECT Package FROM Apps WHERE AppId=";

    /**
     * The column names match METHOD_TAG, ACTION_TAG and PACKAGE_TAG, which report uses as
     * ContentValues keys.
     */
    public static final String CREATE_REPORTS_TABLE = "CREATE TABLE ActionsReports (id INTEGER PRIMARY KEY AUTOINCREMENT, Method INTEGER, Action TEXT, Package TEXT );";
    public static final String REPORTS_TABLE = "ActionsReports";
    public static final String DROP_REPORTS_TABLE = "DROP TABLE IF EXISTS " + REPORTS_TABLE;
    public static final String METHOD_TAG = "Method";
    public static final String ACTION_TAG = "Action";
    public static final String PACKAGE_TAG = "Package";


    /**
     * Builds the promoted-app entry in three steps: the Apps package becomes a store link, with
     * isSamsung == 1 choosing the Samsung scheme and any other value the market scheme; then a
     * translation supplies name and description; then the icon file supplies the bitmap. Returns
     * null when the Apps row, every Translations row or a decodable icon is missing.
     */
    @SuppressLint("DefaultLocale")
    public static App4You getApp(Context c, int appID, byte isSamsung, String locSTR) {


        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();

        String linksql = GET_PACKAGE_QUERRY + "\"" + appID + "\";";
        Cursor query = localDB.rawQuery(linksql, null);
        query.moveToFirst();
        if (query.getCount() > 0) {
            String actionView;
            if (isSamsung == 1) {
                actionView = "samsungapps://ProductDetail/" + query.getString(0);

            } else {
                actionView = "market://details?id=" + query.getString(0);
            }

            query.close();

            query = localDB.rawQuery(GET_A4UAPP_QUERRY + "\"" + appID + "\";", null);
            query.moveToFirst();
            if (query.getCount() > 0) {

                // Example: "en_us" becomes "EN"; a locale string shorter than two characters
                // throws StringIndexOutOfBoundsException.
                String locale = locSTR.toUpperCase().substring(0, 2);
                String name = "", desc = "";
                // user locale first
                do {
                    // Uses a substring test, so a Lang value containing the two-letter code
                    // matches as well as an exact one.
                    if (query.getString(0).contains(locale)) {
                        name = query.getString(1);
                        desc = query.getString(2);
                        break;
                    }

                } while (query.moveToNext());
                // if not found, try English
                if (name.equals("")) {
                    // A matching row whose Title is empty leaves name empty, so the English pass
                    // runs in that case too.
                    query.moveToFirst();
                    do {
                        if (query.getString(0).contains("EN")) {
                            name = query.getString(1);
                            desc = query.getString(2);
                            break;
                        }


                    } while (query.moveToNext());
                }
                // if still not found, take the first translation
                if (name.equals("")) {
                    // Last fallback: the first Translations row for the app, whatever its
                    // language.
                    query.moveToFirst();
                    name = query.getString(1);
                    desc = query.getString(2);
                }

                query.close();
                // The helper is already closed here, before the icon is read from disk.
                a4Udb.close();

                // Icons live in the private "apps4u" directory as "pic" plus the app id, the same
                // path isAppsDataAvailable checks.
                File mydir = c.getDir("apps4u", Context.MODE_PRIVATE);
                File iconFile = new File(mydir, "pic" + appID);

                if (!iconFile.exists()) {
                    a4Udb.close();
                    return null;
                } else {
                    Bitmap myBitmap;
                    try {
                        myBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                        // decodeFile returns null rather than throwing for an unreadable image, so
                        // this check is what rejects a corrupt icon.
                        if (myBitmap == null) {
                            return null;
                        }
                    } catch (Exception e) {
                        Log.d("FACTORY ERR", "" + e.getMessage());
                        e.printStackTrace();
                        a4Udb.close();
                        return null;
                    }

                    App4You app = new App4You(name, desc, actionView, myBitmap);

                    a4Udb.close();
                    return app;
                }

            } else {
                query.close();
                a4Udb.close();
                return null;
            }

        } else {
            query.close();
            a4Udb.close();
            return null;
        }


    }

    /**
     * The package comes from the Apps row for fa4uID minus 4096, while the link text and icon use
     * fa4uID itself. Example: fa4uID 4100 reads Apps id 4, Translations id 4100 and file
     * "pic4100".
     */
    public static FrontApp4You getFrontApp4You(Context c, int fa4uID) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getReadableDatabase();


        String linksql = GET_PACKAGE_QUERRY + "\"" + (fa4uID - 4096) + "\";";
        Cursor query = localDB.rawQuery(linksql, null);
        query.moveToFirst();
        if (query.getCount() > 0) {
            String appPackage = query.getString(0);


            query.close();

            // The link is the Description column of the first Translations row for fa4uID, in any
            // language.
            linksql = GET_FA4ULINK_QUERRY + "\"" + fa4uID + "\";";
            query = localDB.rawQuery(linksql, null);
            query.moveToFirst();
            if (query.getCount() > 0) {

                String link = query.getString(0);


                query.close();
                a4Udb.close();

                File mydir = c.getDir("apps4u", Context.MODE_PRIVATE);
                File iconFile = new File(mydir, "pic" + fa4uID);

                if (!iconFile.exists()) {
                    return null;
                } else {
                    Bitmap myBitmap = null;
                    try {
                        myBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                    } catch (Exception e) {
                        Log.d("FACTORY ERR", "" + e.getMessage());
                        e.printStackTrace();
                        a4Udb.close();
                        return null;
                    }

                    FrontApp4You frontApp = new FrontApp4You(appPackage, link, myBitmap);

                    return frontApp;
                }

            } else {
                query.close();
                a4Udb.close();
                return null;
            }

        } else {
            query.close();
            a4Udb.close();
            return null;
        }


    }

    private static final String GET_FA4ULINK_QUERRY = "SELECT Description FROM Translations WHERE AppId=";


    /**
     * Returns 0 when the app's own package has no Apps row, so callers can treat 0 as "unknown".
     */
    public static int getAppIdFromPackage(Context c) {

        String packageName = c.getPackageName();
        int id = 0;
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        Cursor query = localDB.rawQuery("SELECT AppId FROM Apps WHERE Package=\"" + packageName + "\";", null);

        query.moveToFirst();
        if (query.getCount() > 0) {
            id = query.getInt(0);

        }

        query.close();
        a4Udb.close();
        return id;

    }

    /**
     * Binds the package as a query argument; a null packageName becomes the text "null" through
     * String.valueOf.
     */
    public static int getAppIdFromPackage(Context c, String packageName) {

        int id = 0;
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        Cursor query = localDB.rawQuery("SELECT AppId FROM Apps WHERE Package=?;",
                new String[]{String.valueOf(packageName)});

        query.moveToFirst();
        if (query.getCount() > 0) {
            id = query.getInt(0);

        }

        query.close();
        a4Udb.close();
        return id;

    }

    /**
     * Ids without an Apps row are skipped, so the list can be shorter than ids and its positions
     * need not match.
     */
    public static ArrayList<String> getAppsPackages(Context c, int[] ids) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getReadableDatabase();
        ArrayList<String> packs = new ArrayList<String>();
        for (int i : ids) {
            Cursor query = localDB.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + i + "\";", null);

            query.moveToFirst();
            if (query.getCount() > 0) {
                String pack = query.getString(0);
                packs.add(pack);
            }
            query.close();
        }
        a4Udb.close();

        return packs;
    }

    /**
     * Returns null rather than an empty array when no banner row exists; the timeout column is
     * read as a long.
     */
    public static AdProvider[] getBannerProviders(Context c) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getReadableDatabase();
        AdProvider[] adProviders = null;

        Cursor query = localDB.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"BA\";", null);
        query.moveToFirst();
        if (query.getCount() > 0) {
            adProviders = new AdProvider[query.getCount()];

            // The array is sized from getCount and the loop stops at isAfterLast, so the index
            // never goes past the array.
            for (int i = 0; !query.isAfterLast(); i++) {
                adProviders[i] = new AdProvider(query.getString(0), "BA", query.getString(1), query.getLong(2));
                query.moveToNext();
            }
        }

        query.close();
        a4Udb.close();
        return adProviders;
    }

    /**
     * Same as getBannerProviders, but for rows typed "IN".
     */
    public static AdProvider[] getInterstitialProviders(Context c) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getReadableDatabase();
        AdProvider[] adProviders = null;

        Cursor query = localDB.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"IN\";", null);
        query.moveToFirst();
        if (query.getCount() > 0) {
            adProviders = new AdProvider[query.getCount()];

            for (int i = 0; !query.isAfterLast(); i++) {
                adProviders[i] = new AdProvider(query.getString(0), "IN", query.getString(1), query.getLong(2));
                query.moveToNext();
            }
        }

        query.close();
        a4Udb.close();
        return adProviders;
    }


    /**
     * True only when each id has a nonzero version and an icon file; a null or empty ids array
     * gives false. Each id opens its own helper through getAppVersion.
     */
    public static boolean isAppsDataAvailable(Context ctx, int[] ids) {
        if (ids == null || ids.length == 0)
            return false;
        for (int i : ids) {
            int ver = getAppVersion(ctx, i);
            if (ver == 0)
                return false;
            File mydir = ctx.getDir("apps4u", Context.MODE_PRIVATE);
            File iconFile = new File(mydir, "pic" + i);
            if (!iconFile.exists())
                return false;

        }
        return true;
    }

    /**
     * Tries the AppList row for appid in language loc, then in "EN", then in any language. The
     * stored text and appid go to AppDescription.getIDs; ids stays null if no row is found.
     */
    public static int[] getApps4Ulist(Context c, int appid, String loc) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        int[] ids = null;
        Cursor query = localDB.rawQuery(getAppListQuerry(appid, loc), null);

        if (query.getCount() > 0) {
            query.moveToFirst();
            String tmp = query.getString(0);
            // A matching row with a null AppList returns null without trying the English or
            // any-language rows.
            if (tmp != null) {
                ids = AppDescription.getIDs(tmp, appid);
            }
        } else {
            query.close();
            query = localDB.rawQuery(getAppListQuerry(appid, "EN"), null);
            if (query.getCount() > 0) {
                query.moveToFirst();
                String tmp = query.getString(0);
                if (tmp != null) {
                    ids = AppDescription.getIDs(tmp, appid);
                }
            } else {
                query.close();
                query = localDB.rawQuery(getAppListQuerry(appid), null);
                if (query.getCount() > 0) {
                    query.moveToFirst();
                    String tmp = query.getString(0);
                    if (tmp != null) {
                        ids = AppDescription.getIDs(tmp, appid);
                    }
                }
            }
        }
        query.close();
        a4Udb.close();
        return ids;
    }


    /**
     * Returns 0 when the app has no Apps row, which isAppsDataAvailable treats as data missing.
     */
    public static int getAppVersion(Context c, int appID) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        int ver = 0;
        Cursor query = localDB.rawQuery(getVersionQuerry(appID), null);

        if (query.getCount() > 0) {
            query.moveToFirst();
            ver = query.getInt(0);

        }
        query.close();
        a4Udb.close();
        return ver;
    }


    /**
     * The insert result is not checked, so a failed insert, which SQLiteDatabase.insert reports as
     * -1, goes unnoticed.
     */
    public static void insert(Context c, String table, ContentValues cv) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();

        localDB.insert(table, null, cv);
        a4Udb.close();
    }

    /**
     * A null array does nothing; each row is inserted separately, with no enclosing transaction.
     */
    public static void insert(Context c, String table, ContentValues[] cv) {
        if (cv != null) {
            DBHelper a4Udb = new DBHelper(c);
            SQLiteDatabase localDB = a4Udb.getWritableDatabase();
            for (ContentValues contentValues : cv) {
                localDB.insert(table, null, contentValues);
            }
            a4Udb.close();
        }
    }

    /**
     * Appends one ActionsReports row per call.
     */
    public static void report(Context c, int method, String action, String packageLabel) {

        ContentValues cv = new ContentValues();

        cv.put(METHOD_TAG, method);
        cv.put(ACTION_TAG, action);
        cv.put(PACKAGE_TAG, packageLabel);

        A4UDatabase.insert(c, REPORTS_TABLE, cv);
    }

    /**
     * Returns null for an empty table; otherwise one Action per row in cursor order. Rows stay
     * until clearReports runs.
     */
    public static Action[] getActionReport(Context c) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getReadableDatabase();
        Action[] out = null;
        String q = "SELECT Method, Action, Package FROM ActionsReports";
        Cursor query = localDB.rawQuery(q, null);
        query.moveToFirst();
        if (query.getCount() > 0) {
            out = new Action[query.getCount()];
            for (int i = 0; i < out.length; i++) {
                out[i] = new Action(query.getInt(0), query.getString(1), query.getString(2));
                query.moveToNext();
            }
        }

        query.close();
        a4Udb.close();

        return out;
    }

    /**
     * Deletes every report row, including any added after the last getActionReport call.
     */
    public static void clearReports(Context c) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        localDB.execSQL("delete from ActionsReports");
        a4Udb.close();
    }

    /**
     * The id is quoted as text; SQLite compares it with the AppId column by that column's type
     * affinity.
     */
    public static String getVersionQuerry(int appID) {
        return GET_VERSION_QUERRY + "\"" + appID + "\";";
    }

    public static String getAppListQuerry(int appID) {
        return GET_APPLIST_QUERRY + "\"" + appID + "\";";
    }

    /**
     * Example: appID 7 with loc "DE" filters on AppId "7" and Lang "DE".
     */
    public static String getAppListQuerry(int appID, String loc) {
        return GET_APPLIST_QUERRY + "\"" + appID + "\" AND Lang=\"" + loc + "\";";
    }

    /**
     * Writes the whole table to the debug log, reading columns 0 to 4 of each row, so Translations
     * needs at least five columns.
     */
    public static void PrintTranslationsTable(Context context) {


        DBHelper a4Udb = new DBHelper(context);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        Cursor query = localDB.rawQuery("SELECT * FROM Translations", null);
        query.moveToFirst();
        int cnt_columns = query.getColumnCount();
        String out = "=================TRANSLATIONS========================\n";
        for (int i = 0; i < cnt_columns; i++)
            out += "|\t" + query.getColumnName(i) + "\t|";
        // After moveToFirst an empty table is already past the last row, so only the header is
        // logged.
        if (!query.isAfterLast()) {
            do {
                out += "\n|\t" + query.getInt(0) + "\t||\t" + query.getString(1) + "\t||\t" + query.getString(2) + "\t||\t" + query.getString(3) + "\t|"
                        + query.getString(4) + "\t|";
            } while (query.moveToNext());

        }
        Log.d("A4UDatabase", out);
        query.close();
        a4Udb.close();

    }

    /**
     * Logs the first three columns of each Apps row after the column-name header.
     */
    public static void PrintAppsTable(Context context) {
        DBHelper a4Udb = new DBHelper(context);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        Cursor query = localDB.rawQuery("SELECT * FROM Apps", null);
        query.moveToFirst();
        int cnt_columns = query.getColumnCount();
        String out = "==========================APPS===============================\n";
        for (int i = 0; i < cnt_columns; i++)
            out += "|\t" + query.getColumnName(i) + "\t|";
        if (!query.isAfterLast()) {
            do {
                out += "\n|\t" + query.getInt(0) + "\t||\t" + query.getString(1) + "\t||\t" + query.getString(2) + "\t|";
            } while (query.moveToNext());

        }
        Log.d("A4UDatabase", out);
        query.close();
        a4Udb.close();
    }

    /**
     * Logs the first three Advertisments columns as text.
     */
    public static void PrintAdsTable(Context context) {
        DBHelper a4Udb = new DBHelper(context);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        Cursor query = localDB.rawQuery("SELECT * FROM Advertisments", null);
        query.moveToFirst();
        int cnt_columns = query.getColumnCount();
        String out = "==========================ADS===============================\n";
        for (int i = 0; i < cnt_columns; i++)
            out += "|\t" + query.getColumnName(i) + "\t|";
        if (!query.isAfterLast()) {
            do {
                out += "\n|\t" + query.getString(0) + "\t||\t" + query.getString(1) + "\t||\t" + query.getString(2) + "\t|";
            } while (query.moveToNext());

        }
        Log.d("A4UDatabase", out);
        query.close();
        a4Udb.close();
    }

    /**
     * Runs any statement on a writable connection, for example CREATE_REPORTS_TABLE or
     * DROP_REPORTS_TABLE.
     */
    public static void execSQL(Context c, String sql) {
        DBHelper a4Udb = new DBHelper(c);
        SQLiteDatabase localDB = a4Udb.getWritableDatabase();
        localDB.execSQL(sql);
        a4Udb.close();
    }

    /**
     * Logs Translations, Apps and Advertisments, in that order, each through its own helper.
     */
    public static void PrintDatabase(Context context) {
        PrintTranslationsTable(context);
        PrintAppsTable(context);
        PrintAdsTable(context);

    }
}
