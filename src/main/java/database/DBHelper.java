/*
 * Keeps the app's local data in one SQLite database: profiles, notifications, a language setting,
 * sites, computers, favorite computers and phone information. Creating and upgrading the schema
 * share one path, since onUpgrade reruns onCreate. That path's create-if-not-exists statements and
 * column-adding ALTERs leave existing rows in place. Each data method first stores a readable or
 * writable handle in the shared database field. It then runs one statement whose values are bound
 * through ? placeholders, and maps cursor columns to or from a model object. Exceptions are caught
 * inside each method and turned into a fallback result or ignored. Computer records go through
 * Computers.ComputerCrypto with a caller-given key when listed and when re-keyed.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import database.models.Computers;
import database.models.FavoriteComputers;
import database.models.Notification;
import database.models.PhoneInformation;
import database.models.Profile;
import database.models.SendTokenModel;
import database.models.Sites;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Relies on SQLiteOpenHelper to open the file lazily. For a new file, onCreate runs on the first
 * getReadableDatabase or getWritableDatabase call. onUpgrade runs when the stored version is lower
 * than the requested one.
 */
public class DBHelper extends SQLiteOpenHelper
{
    /**
     * Table names are concatenated straight into SQL text, while row values go through ?
     * placeholders, so each of these names must stay a valid SQL identifier.
     */
    private static String pTableName = "Profile";
    private static String nTableName = "Notification";
    private static String lTableName = "Language";
    private static String sTableName = "Sites";
    private static String favCompTableName = "FavoriteComputers";
    private static String computerTableName = "Computers";
    private static String phoneTableName="PhoneInformation";
    /**
     * Passed by the one-argument constructor. Raising it makes SQLiteOpenHelper call onUpgrade on
     * existing files, and here that only reruns onCreate.
     */
    private static int version=6;
    /**
     * File name used by the one-argument constructor; a DBHelper built with it in any place opens
     * the same database.
     */
    public static String dbName ="TaldeMex_DB";

    /**
     * Each method overwrites this handle before using it, so no method depends on the value a
     * previous call left here.
     */
    SQLiteDatabase database;

    /**
     * Lets the caller choose file name, cursor factory and version. onCreate and onUpgrade still
     * apply the same schema steps.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Opens dbName with no cursor factory at the class version, which is what lets a version bump
     * reach onUpgrade.
     */
    public DBHelper(Context context)
    {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Every create statement uses create if not exists, so running this block against a
        // populated database, as onUpgrade does, leaves existing rows untouched. If one create
        // statement throws, the outer catch skips all later statements, including the column
        // additions.
        try
        {
            db.execSQL(ProfileTableCreateQuery());
            db.execSQL(NotificationCreateQuery());
            db.execSQL(FavCompsCreateQuery());
            db.execSQL(ComputersQuery());
            db.execSQL(PhoneInfoQuery());
            db.execSQL(SitesCreateQuery());
            // Language has no key column, so setLanguage can add several rows; getLanguage only
            // reads the first one it finds.
            db.execSQL("create table if not exists " + lTableName +
                    " (sLanguage text not null)");

            // Column additions fail harmlessly when the column already exists
            try
            {
                // Each ALTER has its own try so that one failing, for example because SyncDate is
                // already present, does not stop the next. They run in this order: SyncDate on
                // Profile, SocketAddress on Notification, then ChangePass on Profile.
                db.execSQL(PTableUpdateQuery3());
            }
            catch (Exception e)
            {
                Log.e("TaldeMex",e.getMessage());
            }

            try
            {
                db.execSQL(PTableUpdateQuery4());
            }
            catch (Exception e)
            {
                Log.e("TaldeMex",e.getMessage());
            }

            try
            {
                db.execSQL(PTableUpdateQuery2());
            }
            catch (Exception e)
            {
                Log.e("TaldeMex",e.getMessage());
            }

        }
        catch (Exception e)
        {
            Log.e("TaldeMex",e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Nothing is dropped or migrated. Missing tables are created and the ALTERs are retried,
        // so a table built by an older version keeps its columns plus whichever added columns
        // succeed.
        onCreate(db);
    }

    /**
     * Hands back the live cursor over every Profile row, so the caller owns it and must close it.
     * Any failure gives null instead of a cursor.
     */
    public Cursor getProfileList()
    {
        try
        {
            database = getReadableDatabase();
            return database.rawQuery("select * from " + pTableName , null);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Same contract as getProfileList for the Notification table: the caller closes the cursor,
     * and null means the query failed.
     */
    public Cursor getNotificationList()
    {
        try
        {
            database = getReadableDatabase();
            return database.rawQuery("select * from " + nTableName , null);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Counts by loading every Notification row and reading the cursor size. A failure, such as a
     * missing table, reports 0 instead of throwing.
     */
    public int getNotificationCount()
    {
        try
        {
            database = getReadableDatabase();
            Cursor cursor = database.rawQuery("select * from " + nTableName , null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        catch (Exception e)
        {
            return 0;
        }
        finally
        {

        }
    }

    /**
     * Builds one SendTokenModel per profile whose ProfileName does not contain the text |Offline.
     * For names A and B|Offline it returns a single model for A. Any exception inside, including
     * an unknown column, gives an empty list rather than null.
     */
    public ArrayList<SendTokenModel> getProfileListID()
    {
        try
        {
            try
            {
                ArrayList<SendTokenModel> returnList = new ArrayList<>();
                database = getReadableDatabase();
                Cursor cursor = database.rawQuery("select * from " + pTableName, null);
                // On a fresh cursor, moveToNext lands on the first row, so the do-while visits
                // each row once and an empty table skips the loop entirely.
                if (cursor.moveToNext())
                {
                    do
                    {
                        // A null ProfileName would make contains throw, and the whole call would
                        // then end in the empty-list catch.
                        if (!cursor.getString(cursor.getColumnIndex("ProfileName")).contains("|Offline"))
                        {
                            SendTokenModel stm = new SendTokenModel();
                            stm.ProfileID = cursor.getString(cursor.getColumnIndex("ProfileId"));
                            stm.Address = cursor.getString(cursor.getColumnIndex("NotifServiceAddress"));
                            stm.ProfilePass = cursor.getString(cursor.getColumnIndex("ProfilePass"));
                            stm.AppCode = cursor.getString(cursor.getColumnIndex("AppCode"));
                            stm.DownID = cursor.getString(cursor.getColumnIndex("DownID"));
                            returnList.add(stm);
                        }
                    }
                    while (cursor.moveToNext());

                }
                cursor.close();

                return returnList;
            }
            catch (Exception e)
            {
                return new ArrayList<>();
            }
        }
        finally
        {

        }
    }

    /**
     * Adds the Unlock column to Profile. AddProfile writes Unlock and getProfileByID reads it, so
     * both rely on this column existing.
     */
    public String PTableUpdateQuery()
    {
        return "ALTER TABLE " + pTableName + " ADD COLUMN Unlock text;";
    }

    /**
     * Adds ChangePass to Profile; onCreate runs it last of the three alterations.
     */
    public String PTableUpdateQuery2()
    {
        return "ALTER TABLE " + pTableName + " ADD COLUMN ChangePass text;";
    }

    /**
     * Adds SyncDate to Profile, the column that UpdateSync stamps and both profile lookups read.
     */
    public String PTableUpdateQuery3()
    {
        return "ALTER TABLE " + pTableName + " ADD COLUMN SyncDate text;";
    }

    /**
     * Despite sitting with the Profile alterations, this one targets the Notification table,
     * adding the SocketAddress column that AddNotification writes.
     */
    public String PTableUpdateQuery4()
    {
        return "ALTER TABLE " + nTableName + " ADD COLUMN SocketAddress text;";
    }

    /**
     * Builds the Profile DDL from Profile.GetColumnNames in array order. The name at index 15
     * becomes the primary key, with no declared type and no not null clause. Every other name
     * becomes text not null, and the last one closes the list.
     */
    public String ProfileTableCreateQuery()
    {
        String createQuery = "create table if not exists " + pTableName + " (";
        String[] columnNames = Profile.GetColumnNames();
        for (int i = 0; i < columnNames.length; i++)
        {
            // With names [a, b], the result is create table if not exists Profile (a text not
            // null,b text not null). Index 15 must not be the last name, because its branch ends
            // in a comma rather than the closing parenthesis.
            if (i == 15)
                createQuery += columnNames[i] + " primary key,";// PrimaryKey
            else if (i == columnNames.length - 1)
                createQuery += columnNames[i] + " text not null)";
            else
                createQuery += columnNames[i] + " text not null,";
        }
        return createQuery;
    }

    /**
     * Built the same way as the Profile DDL, except the key column is found by name: RefCode
     * becomes the primary key wherever it sits in the array. Because of that key, a second
     * notification with the same RefCode is rejected by AddNotification.
     */
    public String NotificationCreateQuery()
    {
        String createQuery = "create table if not exists " + nTableName + " (";
        String[] columnNames = Notification.GetColumnNames();
        for (int i = 0; i < columnNames.length; i++)
        {
            // RefCode must not be the last name, since this branch appends a comma instead of the
            // closing parenthesis.
            if (columnNames[i].equals("RefCode"))
                createQuery += columnNames[i] + " primary key,";
            else if (i == columnNames.length - 1)
                createQuery += columnNames[i] + " text not null)";
            else
                createQuery += columnNames[i] + " text not null,";
        }
        return createQuery;
    }

    /**
     * A fixed three-column table with no key, so the same site can be stored twice for one
     * profile. DeleteSite then removes every copy at once.
     */
    public String SitesCreateQuery()
    {
        String createQuery = "create table if not exists " + sTableName + " (";
        createQuery += "ProfileID text not null,";
        createQuery += "SiteName text not null,";
        createQuery += "SiteAddress text not null)";

        return createQuery;
    }

    /**
     * Also has no key, so duplicate favorites are possible. Every lookup and delete on this table
     * matches on GivenName or ProfileID.
     */
    public String FavCompsCreateQuery()
    {
        String createQuery = "create table if not exists " + favCompTableName + " (";
        createQuery += "ProfileID text not null,";
        createQuery += "GivenName text not null,";
        createQuery += "ProfileName text not null,";
        createQuery += "OS text not null)";

        return createQuery;
    }

    /**
     * Every name before index 6 becomes text not null.
     */
    public String PhoneInfoQuery()
    {
        String createQuery = "create table if not exists " + phoneTableName + " (";
        String[] columnNames = PhoneInformation.GetColumnNames();
        for (int i = 0; i < columnNames.length; i++)
        {
            // Index 6 both declares the key and closes the statement, so
            // PhoneInformation.GetColumnNames must return exactly seven names. With fewer, the
            // statement is never closed; with more, the extra names land after the closing
            // parenthesis.
            if (i == 6)
                createQuery += columnNames[i] + " primary key)";// PrimaryKey
            else
                createQuery += columnNames[i] + " text not null,";
        }
        return createQuery;
    }

    /**
     * Because of the key column, AddComputers returns false for a ComputerID that is already
     * stored.
     */
    public String ComputersQuery()
    {
        String createQuery = "create table if not exists " + computerTableName + " (";
        String[] columnNames = Computers.GetColumnNames();
        for (int i = 0; i < columnNames.length; i++)
        {
            // ComputerID (index 1 of Computers.GetColumnNames) is the primary key; every other
            // column is text not null, and the last one closes the statement.
            if (i == 1)
                createQuery += columnNames[i] + " primary key,";// PrimaryKey
            else if (i == columnNames.length - 1)
                createQuery += columnNames[i] + " text not null)";
            else
                createQuery += columnNames[i] + " text not null,";
        }
        return createQuery;
    }

    //Profile Process
    public boolean AddProfile(Profile p)
    {
        // Writes all 23 profile fields, Unlock, ChangePass and SyncDate included, so those three
        // columns must already exist for the insert to work.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("LogoPath", p.LogoPath);
            cv.put("NameSurname", p.NameSurname);
            cv.put("SecretKey", p.SecretKey);
            cv.put("ProfileId", p.ProfileId);
            cv.put("CredentialToken", p.CredentialToken);
            cv.put("LocationX", p.LocationX);
            cv.put("LocationY", p.LocationY);
            cv.put("LocationDistance", p.LocationDistance);
            cv.put("TimeStep", p.TimeStep);
            cv.put("OtpDigit", p.OtpDigit);
            cv.put("NotifServiceAddress", p.NotifServiceAddress);
            cv.put("NotifServiceAddress2", p.NotifServiceAddress2);
            cv.put("PhoneActivation", p.PhoneActivation);
            cv.put("ExpirationDayCount", p.ExpirationDayCount);
            cv.put("PassReq", p.PassReq);
            cv.put("ProfileName", p.ProfileName);
            cv.put("ProfilePass", p.ProfilePass);
            cv.put("AuthType", p.AuthType);
            cv.put("DownID", p.DownID);
            cv.put("AppCode", p.AppCode);
            cv.put("Unlock", p.Unlock);
            cv.put("ChangePass", p.ChangePass);
            cv.put("SyncDate", p.SyncDate);

            long result = database.insert(pTableName, null, cv);
            // insert returns -1 when SQLite rejects the row, for example on a repeated primary
            // key. In that case the same values overwrite the matching profile and the method
            // still returns false. So true means a new row was created, while false covers both an
            // overwrite and a failure.
            if (result == 0 || result == -1)
            {
                // Matches on ProfileID where other methods write ProfileId; SQLite treats column
                // names without regard to case, so both name the same column.
                database.update(pTableName, cv, "ProfileID=?", new String[]{p.ProfileId});
                return false;
            }
            else
                return true;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Removes every profile with the given name. Sites, computers, favorites and phone information
     * keyed by that profile's ID are not touched here; each has its own delete method.
     */
    public boolean DeleteProfile(String profileName)
    {
        try
        {
            database = getReadableDatabase();
            int result = database.delete(pTableName, "ProfileName=?", new String[]{profileName});

            // delete returns a count of rows, so any normal return, including zero rows, gives
            // true. False comes only from a caught exception.
            if (result == -1)
                return false;
            else
                return true;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {

        }
    }

    /**
     * Rewrites 20 fields of the profile with the matching ProfileId. Unlock, ChangePass and
     * SyncDate keep their stored values; within this class those are set only by AddProfile and,
     * for SyncDate, UpdateSync. An unknown ID changes nothing, and errors are swallowed, so
     * callers get no signal either way.
     */
    public void UpdateProfile(Profile p)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("LogoPath", p.LogoPath);
            cv.put("NameSurname", p.NameSurname);
            cv.put("SecretKey", p.SecretKey);
            cv.put("ProfileId", p.ProfileId);
            cv.put("CredentialToken", p.CredentialToken);
            cv.put("LocationX", p.LocationX);
            cv.put("LocationY", p.LocationY);
            cv.put("LocationDistance", p.LocationDistance);
            cv.put("TimeStep", p.TimeStep);
            cv.put("OtpDigit", p.OtpDigit);
            cv.put("NotifServiceAddress", p.NotifServiceAddress);
            cv.put("NotifServiceAddress2", p.NotifServiceAddress2);
            cv.put("PhoneActivation", p.PhoneActivation);
            cv.put("ExpirationDayCount", p.ExpirationDayCount);
            cv.put("PassReq", p.PassReq);
            cv.put("ProfileName", p.ProfileName);
            cv.put("ProfilePass", p.ProfilePass);
            cv.put("AuthType", p.AuthType);
            cv.put("DownID", p.DownID);
            cv.put("AppCode", p.AppCode);

            String where = "ProfileId=?";
            database.update(pTableName, cv, where, new String[]{p.ProfileId});
        }
        catch (Exception exc)
        {

        }
        finally
        {

        }
    }

    /**
     * Only ProfilePass changes. p supplies just the ProfileId used to find the row, and its other
     * fields are ignored.
     */
    public void UpdateProfilePass(Profile p, String profilePass)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfilePass", profilePass);

            String where = "ProfileId=?";
            database.update(pTableName, cv, where, new String[]{p.ProfileId});
        }
        catch (Exception exc)
        {

        }
        finally
        {

        }
    }

    /**
     * Copies the first row whose ProfileName matches into a new Profile. Unlike getProfileByID,
     * Unlock and ChangePass are not read here, so they keep the Profile defaults.
     */
    public Profile getProfileByName(String name)
    {
        Cursor result = null;
        try
        {
            database = getReadableDatabase();
            result = database.rawQuery("select * from " + pTableName + " where ProfileName=?", new String[]{name});
            if (result != null)
            {
                // When nothing matches, moveToFirst leaves the cursor before any row and the first
                // getString throws. The catch then returns null, and finally still closes the
                // cursor.
                result.moveToFirst();
                Profile tmpProfile = new Profile();

                tmpProfile.AuthType = result.getString(result.getColumnIndex("AuthType"));
                tmpProfile.CredentialToken = result.getString(result.getColumnIndex("CredentialToken"));
                tmpProfile.ExpirationDayCount = result.getString(result.getColumnIndex("ExpirationDayCount"));
                tmpProfile.LocationDistance = result.getString(result.getColumnIndex("LocationDistance"));
                tmpProfile.LocationX = result.getString(result.getColumnIndex("LocationX"));
                tmpProfile.LocationY = result.getString(result.getColumnIndex("LocationY"));
                tmpProfile.LogoPath = result.getString(result.getColumnIndex("LogoPath"));
                tmpProfile.NameSurname = result.getString(result.getColumnIndex("NameSurname"));
                tmpProfile.NotifServiceAddress = result.getString(result.getColumnIndex("NotifServiceAddress"));
                tmpProfile.NotifServiceAddress2 = result.getString(result.getColumnIndex("NotifServiceAddress2"));
                tmpProfile.OtpDigit = result.getString(result.getColumnIndex("OtpDigit"));
                tmpProfile.PassReq = result.getString(result.getColumnIndex("PassReq"));
                tmpProfile.PhoneActivation = result.getString(result.getColumnIndex("PhoneActivation"));
                tmpProfile.ProfileId = result.getString(result.getColumnIndex("ProfileId"));
                tmpProfile.ProfilePass = result.getString(result.getColumnIndex("ProfilePass"));
                tmpProfile.SecretKey = result.getString(result.getColumnIndex("SecretKey"));
                tmpProfile.TimeStep = result.getString(result.getColumnIndex("TimeStep"));
                tmpProfile.ProfileName = result.getString(result.getColumnIndex("ProfileName"));
                tmpProfile.DownID = result.getString(result.getColumnIndex("DownID"));
                tmpProfile.AppCode = result.getString(result.getColumnIndex("AppCode"));
                tmpProfile.SyncDate = result.getString(result.getColumnIndex("SyncDate"));

                return tmpProfile;
            }
            else
                return null;
        }
        catch (Exception exc)
        {
            return null;
        }
        finally
        {
            if (result != null)
                result.close();
        }
    }

    /**
     * Same mapping as getProfileByName, plus Unlock and ChangePass, so every column that
     * AddProfile writes is read back. An unknown ID ends in the same caught exception and gives
     * null.
     */
    public Profile getProfileByID(String id)
    {
        Cursor result = null;
        try
        {
            database = getReadableDatabase();
            result = database.rawQuery("select * from " + pTableName + " where ProfileId=?", new String[]{id});

            if (result != null)
            {
                result.moveToFirst();
                Profile tmpProfile = new Profile();
                tmpProfile.AuthType = result.getString(result.getColumnIndex("AuthType"));
                tmpProfile.CredentialToken = result.getString(result.getColumnIndex("CredentialToken"));
                tmpProfile.ExpirationDayCount = result.getString(result.getColumnIndex("ExpirationDayCount"));
                tmpProfile.LocationDistance = result.getString(result.getColumnIndex("LocationDistance"));
                tmpProfile.LocationX = result.getString(result.getColumnIndex("LocationX"));
                tmpProfile.LocationY = result.getString(result.getColumnIndex("LocationY"));
                tmpProfile.LogoPath = result.getString(result.getColumnIndex("LogoPath"));
                tmpProfile.NameSurname = result.getString(result.getColumnIndex("NameSurname"));
                tmpProfile.NotifServiceAddress = result.getString(result.getColumnIndex("NotifServiceAddress"));
                tmpProfile.NotifServiceAddress2 = result.getString(result.getColumnIndex("NotifServiceAddress2"));
                tmpProfile.OtpDigit = result.getString(result.getColumnIndex("OtpDigit"));
                tmpProfile.PassReq = result.getString(result.getColumnIndex("PassReq"));
                tmpProfile.PhoneActivation = result.getString(result.getColumnIndex("PhoneActivation"));
                tmpProfile.ProfileId = result.getString(result.getColumnIndex("ProfileId"));
                tmpProfile.ProfilePass = result.getString(result.getColumnIndex("ProfilePass"));
                tmpProfile.SecretKey = result.getString(result.getColumnIndex("SecretKey"));
                tmpProfile.TimeStep = result.getString(result.getColumnIndex("TimeStep"));
                tmpProfile.ProfileName = result.getString(result.getColumnIndex("ProfileName"));
                tmpProfile.DownID = result.getString(result.getColumnIndex("DownID"));
                tmpProfile.AppCode = result.getString(result.getColumnIndex("AppCode"));
                tmpProfile.Unlock = result.getString(result.getColumnIndex("Unlock"));
                tmpProfile.ChangePass = result.getString(result.getColumnIndex("ChangePass"));
                tmpProfile.SyncDate = result.getString(result.getColumnIndex("SyncDate"));

                return tmpProfile;
            }
            else
                return null;
        }
        catch (Exception exc)
        {
            return null;
        }
        finally
        {
            if (result != null)
                result.close();
        }
    }

    /**
     * When no profile has this ID, getString throws and the result is null, not the empty string
     * from the else branch.
     */
    public String getProfileNameByID(String id)
    {
        try
        {
            database = getReadableDatabase();
            Cursor result = database.rawQuery("select * from " + pTableName + " where ProfileId=?", new String[]{id});

            if (result != null)
            {
                result.moveToFirst();
                return result.getString(result.getColumnIndex("ProfileName"));
            }
            else
                return "";
        }
        catch (Exception exc)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Stores a new TimeStep for one profile. Failures, and IDs that match no row, pass silently.
     */
    public void UpdateCounter(String profileId, String Timestep)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("TimeStep", Timestep);

            String where = "ProfileId=?";
            database.update(pTableName, cv, where, new String[]{profileId});
        }
        catch (Exception exc)
        {

        }
        finally
        {

        }
    }

    /**
     * Points both NotifServiceAddress and NotifServiceAddress2 at the one given address, stores
     * the TimeStep and stamps SyncDate with the current time. Errors are ignored.
     */
    public void UpdateSync(String profileId, String Timestep, String address)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("TimeStep", Timestep);
            cv.put("NotifServiceAddress", address);
            cv.put("NotifServiceAddress2", address);
            // SimpleDateFormat uses the device's default locale and time zone. The pattern gives
            // two-digit day and month, a four-digit year, then a 24-hour time with seconds,
            // separated by slashes and colons.
            cv.put("SyncDate", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            String where = "ProfileId=?";
            database.update(pTableName, cv, where, new String[]{profileId});
        }
        catch (Exception exc)
        {

        }
        finally
        {

        }
    }

    //Notification Process
    public boolean AddNotification(Notification n)
    {
        // insert returns -1 when SQLite rejects the row, such as a repeated RefCode or a null in a
        // text not null column, and the method reports that as false.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfileName", n.ProfileName);
            cv.put("ServiceType", n.ServiceType);
            cv.put("Date", n.Date);
            cv.put("RefCode", n.RefCode);
            cv.put("RequestIP", n.RequestIP);
            cv.put("ClientIP", n.ClientIP);
            cv.put("Username", n.Username);
            cv.put("Application", n.Application);
            cv.put("Fido2Address", n.Fido2Address);
            cv.put("CID", n.CID);
            // A null zBody is replaced by x so that a notification without a body still meets the
            // not null rule; no other field gets such a default.
            cv.put("zBody", n.zBody == null ? "x" : n.zBody);
            cv.put("userShowRef", n.userShowRef);
            // Requires the SocketAddress column added by PTableUpdateQuery4; without it the insert
            // fails and the method returns false.
            cv.put("SocketAddress", n.SocketAddress);

            long result = database.insert(nTableName, null, cv);

            return result != -1;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Deletes by RefCode. As with DeleteProfile, it returns true whenever delete returns, even if
     * no row matched.
     */
    public boolean DeleteNotification(String notificationCode)
    {
        try
        {
            database = getReadableDatabase();
            int result = database.delete(nTableName, "RefCode=?", new String[]{notificationCode});

            if (result == -1)
                return false;
            else
                return true;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {

        }
    }

    /**
     * Copies ten columns of the matching notification. CID, zBody and SocketAddress are written by
     * AddNotification but not read back, so they keep the Notification defaults. An unknown
     * RefCode makes getString throw, and the result is null.
     */
    public Notification getNotification(String notificationCode)
    {
        try
        {
            database = getReadableDatabase();
            Cursor resultCursor = database.rawQuery("select * from " + nTableName + " where RefCode=?", new String[]{notificationCode});
            if (resultCursor != null)
            {
                resultCursor.moveToFirst();
                Notification tmpNotification = new Notification();

                tmpNotification.ProfileName = resultCursor.getString(resultCursor.getColumnIndex("ProfileName"));
                tmpNotification.ServiceType = resultCursor.getString(resultCursor.getColumnIndex("ServiceType"));
                tmpNotification.Date = resultCursor.getString(resultCursor.getColumnIndex("Date"));
                tmpNotification.RefCode = resultCursor.getString(resultCursor.getColumnIndex("RefCode"));
                tmpNotification.RequestIP = resultCursor.getString(resultCursor.getColumnIndex("RequestIP"));
                tmpNotification.ClientIP = resultCursor.getString(resultCursor.getColumnIndex("ClientIP"));
                tmpNotification.Username = resultCursor.getString(resultCursor.getColumnIndex("Username"));
                tmpNotification.Application = resultCursor.getString(resultCursor.getColumnIndex("Application"));
                tmpNotification.Fido2Address = resultCursor.getString(resultCursor.getColumnIndex("Fido2Address"));
                tmpNotification.userShowRef = resultCursor.getString(resultCursor.getColumnIndex("userShowRef"));

                return tmpNotification;
            }
            else
                return null;
        }
        catch (Exception exc)
        {
            return null;
        }
        finally
        {

        }
    }

    //Language Process
    public void setLanguage(String language)
    {
        // Each call inserts a new row rather than replacing one, so repeated calls add rows while
        // getLanguage keeps reading only the first.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sLanguage", language);
            database.insert(lTableName, null, cv);
        }
        catch (Exception exc)
        {

        }
        finally
        {

        }
    }

    /**
     * On an empty table it stores tr as a default but returns the empty string for that call; the
     * next call finds the stored row and returns tr. A failure also returns the empty string.
     */
    public String getLanguage()
    {
        try
        {
            database = getReadableDatabase();
            Cursor result = database.rawQuery("select * from " + lTableName , null);
            String returnStatement = "";

            if (result.moveToFirst())
                returnStatement = result.getString(result.getColumnIndex("sLanguage"));
            else setLanguage("tr");
            result.close();

            return returnStatement;
        }
        catch (Exception exc)
        {
            return "";
        }
        finally
        {

        }
    }

    /**
     * Every row receives the new value, so even a table that built up several rows through
     * setLanguage then answers getLanguage with it.
     */
    public void updateLanguage(String language)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sLanguage", language);

            // Update with no where clause rewrites every row. If no row exists yet, the requested
            // language is inserted.
            if (database.update(lTableName, cv, null, null) <= 0)
                setLanguage(language);
        }
        catch (Exception exc)
        {

        }
        finally
        {

        }
    }

    //Site Process
    public boolean AddSite(String profileID, String siteName, String siteaddress)
    {
        // Sites has no key, so insert fails only on a null argument hitting a not null column. The
        // same name and address can be stored twice for one profile.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfileID", profileID);
            cv.put("SiteName", siteName);
            cv.put("SiteAddress", siteaddress);

            long result = database.insert(sTableName, null, cv);

            return result != -1;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Removes every site of the profile. It returns true whenever delete returns, even when
     * nothing was removed.
     */
    public boolean DeleteAllSite(String profileID)
    {
        try
        {
            database = getReadableDatabase();
            int result = database.delete(sTableName, "ProfileID=?", new String[]{profileID});

            if (result == -1)
                return false;
            else
                return true;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {

        }
    }

    /**
     * Both address and profile must match, and every duplicate of that pair is removed. Returns
     * true unless an exception is caught.
     */
    public boolean DeleteSite(String siteAddress, String profileID)
    {
        try
        {
            database = getReadableDatabase();
            int result = database.delete(sTableName, "SiteAddress=? and ProfileID=?", new String[]{siteAddress, profileID});

            if (result == -1)
                return false;
            else
                return true;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {

        }
    }

    /**
     * Turns each site of the profile into name, space, colon, space, address; a site named A at
     * address B becomes A : B. A profile with no sites gives an empty list, and an exception gives
     * null.
     */
    public ArrayList<String> GetSites(String profileID)
    {
        try
        {
            ArrayList<String> sitesList = new ArrayList<>();

            database = getReadableDatabase();
            Cursor tmpCursor = database.rawQuery("select * from " + sTableName + " where ProfileID=?", new String[]{profileID});

            if (tmpCursor.moveToNext())
            {
                do
                {
                    Sites tmpSites = new Sites();
                    tmpSites.SiteName=tmpCursor.getString(tmpCursor.getColumnIndex("SiteName"));
                    tmpSites.SiteAddress=tmpCursor.getString(tmpCursor.getColumnIndex("SiteAddress"));

                    sitesList.add(tmpSites.SiteName+" : "+tmpSites.SiteAddress);
                }
                while (tmpCursor.moveToNext());
            }

            return sitesList;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Returns the same rows as GetSites, but as Sites objects with SiteName and SiteAddress
     * filled. Empty list for none, null on an exception.
     */
    public ArrayList<Sites> GetSitesList(String profileID)
    {
        try
        {
            ArrayList<Sites> sitesList = new ArrayList<>();

            database = getReadableDatabase();
            Cursor tmpCursor = database.rawQuery("select * from " + sTableName + " where ProfileID=?", new String[]{profileID});

            if (tmpCursor.moveToNext())
            {
                do
                {
                    Sites tmpSites = new Sites();
                    tmpSites.SiteName=tmpCursor.getString(tmpCursor.getColumnIndex("SiteName"));
                    tmpSites.SiteAddress=tmpCursor.getString(tmpCursor.getColumnIndex("SiteAddress"));

                    sitesList.add(tmpSites);
                }
                while (tmpCursor.moveToNext());
            }

            return sitesList;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Looks for the address across all profiles, not just one. An exception answers true, so a
     * failed lookup reads as already saved.
     */
    public boolean SiteIsSaved(String siteAddress)
    {
        try
        {
            database = getReadableDatabase();
            Cursor tmpCursor = database.rawQuery("select * from " + sTableName + " where SiteAddress=?", new String[]{siteAddress});

            return tmpCursor.getCount() != 0;
        }
        catch (Exception e)
        {
            return true;
        }
        finally
        {

        }
    }

    //PhoneInformation Process
    public boolean AddPhoneInformation(PhoneInformation phoneInformation)
    {
        // Null device fields become empty strings to satisfy the not null columns, but ProfileID
        // gets no default. insert returns -1, and the method false, when the row breaks a table
        // constraint such as a repeated primary key.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfileID", phoneInformation.ProfileID);
            cv.put("PhoneModel", phoneInformation.PhoneModel==null?"":phoneInformation.PhoneModel);
            cv.put("PhoneName", phoneInformation.PhoneName==null?"":phoneInformation.PhoneName);
            cv.put("PhoneIP", phoneInformation.PhoneIP==null?"":phoneInformation.PhoneIP);
            cv.put("PhoneOS", phoneInformation.PhoneOS==null?"":phoneInformation.PhoneOS);
            cv.put("PhoneOSVersion", phoneInformation.PhoneOSVersion==null?"":phoneInformation.PhoneOSVersion);
            cv.put("PhoneOSVersion2", phoneInformation.PhoneOSVersion2==null?"":phoneInformation.PhoneOSVersion2);

            long result = database.insert(phoneTableName, null, cv);
            return result != -1;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Rows are found by ProfileID, and ProfileID is rewritten with the same value. Unlike
     * AddPhoneInformation, nulls are passed through unchanged to text not null columns, and the
     * exception that follows is caught and reported as false. True means at least one row changed.
     */
    public boolean UpdatePhoneInformation(PhoneInformation phoneInformation)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfileID", phoneInformation.ProfileID);
            cv.put("PhoneModel", phoneInformation.PhoneModel);
            cv.put("PhoneName", phoneInformation.PhoneName);
            cv.put("PhoneIP", phoneInformation.PhoneIP);
            cv.put("PhoneOS", phoneInformation.PhoneOS);
            cv.put("PhoneOSVersion", phoneInformation.PhoneOSVersion);
            cv.put("PhoneOSVersion2", phoneInformation.PhoneOSVersion2);

            long result = database.update(phoneTableName, cv, "ProfileID=?", new String[]{phoneInformation.ProfileID});

            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Unlike the profile lookups, this one tests moveToFirst, so an unknown ID gives null without
     * going through an exception. Only the first matching row is read.
     */
    public PhoneInformation getPhoneInformationByProfileID(String id)
    {
        try
        {
            database = getReadableDatabase();
            Cursor resultCursor = database.rawQuery("select * from " + phoneTableName + " where ProfileId=?", new String[]{id});
            if (resultCursor.moveToFirst())
            {
                PhoneInformation tmpPhoneInformation = new PhoneInformation();

                tmpPhoneInformation.ProfileID = resultCursor.getString(resultCursor.getColumnIndex("ProfileID"));
                tmpPhoneInformation.PhoneModel = resultCursor.getString(resultCursor.getColumnIndex("PhoneModel"));
                tmpPhoneInformation.PhoneName = resultCursor.getString(resultCursor.getColumnIndex("PhoneName"));
                tmpPhoneInformation.PhoneIP = resultCursor.getString(resultCursor.getColumnIndex("PhoneIP"));
                tmpPhoneInformation.PhoneOS = resultCursor.getString(resultCursor.getColumnIndex("PhoneOS"));
                tmpPhoneInformation.PhoneOSVersion = resultCursor.getString(resultCursor.getColumnIndex("PhoneOSVersion"));
                tmpPhoneInformation.PhoneOSVersion2 = resultCursor.getString(resultCursor.getColumnIndex("PhoneOSVersion2"));

                return tmpPhoneInformation;
            }
            else
                return null;
        }
        catch (Exception exc)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Returns true only when at least one row was removed, unlike DeleteProfile, which reports
     * true for zero rows.
     */
    public boolean DeletePhoneInformation(String profileID)
    {
        try
        {
            database = getWritableDatabase();
            long result = database.delete(phoneTableName, "ProfileID=?", new String[]{profileID});

            return result != 0;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {

        }
    }

    //Computers Process
    public boolean AddComputers(Computers computer)
    {
        // Stores the fields exactly as given, with no crypto step. GetComputerList later runs
        // ComputerCrypto Decrypt on each row and leaves out rows that fail it. A repeated
        // ComputerID makes insert return -1 and the method false.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfileID", computer.ProfileID);

            cv.put("GivenName", computer.GivenName);
            cv.put("ComputerID", computer.ComputerID);
            cv.put("ComputerName", computer.ComputerName);
            cv.put("OS", computer.OS);
            cv.put("OSVersion", computer.OSVersion);
            cv.put("OSVersion2", computer.OSVersion2);
            cv.put("MAC", computer.MAC);
            cv.put("Username", computer.Username);
            cv.put("Domain", computer.Domain);
            cv.put("CreateDate", computer.CreateDate);

            long result = database.insert(computerTableName, null, cv);
            return result != -1;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Re-keys a profile's computers. GetComputerList decrypts them with oldKey, each is encrypted
     * again with newKey, and its row is rewritten. Rows that oldKey cannot decrypt are missing
     * from that list and stay unchanged. Every exception is swallowed despite the throws clause,
     * so a partial run gives the caller no signal.
     */
    public void UpdateMyComputers(String profileID,String oldKey, String newKey) throws Exception
    {
        try
        {
            database = getWritableDatabase();
            // If the lookup fails it returns null, and the size() call then throws into the silent
            // catch before any row changes.
            ArrayList<Computers> computerslist = GetComputerList(profileID,oldKey);

            for (int i = 0; i < computerslist.size(); i++)
            {
                Computers tmpComputers=computerslist.get(i);
                tmpComputers.ComputerCrypto(Profile.P_Type.Encrypt,newKey);

                ContentValues cv = new ContentValues();
                tmpComputers.ProfileID = profileID;

                cv.put("ProfileID", tmpComputers.ProfileID);

                cv.put("GivenName", tmpComputers.GivenName);
                cv.put("ComputerID", tmpComputers.ComputerID);
                cv.put("ComputerName", tmpComputers.ComputerName);
                cv.put("OS", tmpComputers.OS);
                cv.put("OSVersion", tmpComputers.OSVersion);
                cv.put("OSVersion2", tmpComputers.OSVersion2);
                cv.put("MAC", tmpComputers.MAC);
                cv.put("Username", tmpComputers.Username);
                cv.put("Domain", tmpComputers.Domain);
                cv.put("CreateDate", tmpComputers.CreateDate);

                // The row is found by the ComputerName the object holds after ComputerCrypto has
                // run, and every row with that name, in any profile, receives these values.
                database.update(computerTableName, cv, "ComputerName=?", new String[]{tmpComputers.ComputerName});
            }
        }
        catch (Exception exc)
        { }
        finally
        { }
    }

    /**
     * Searches GivenName across all profiles. An exception answers false, so a failed lookup reads
     * as not used.
     */
    public boolean usedGivenName(String givenName)
    {
        try
        {
            database = getReadableDatabase();
            Cursor tmpCursor = database.rawQuery("select * from " + computerTableName + " where GivenName=?", new String[]{givenName});

            if (tmpCursor.moveToNext())
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        { }
    }

    /**
     * Renames every computer with the old GivenName, in any profile. FavoriteComputers rows keep
     * the old name unless updateFav is called with the same pair. True means at least one row
     * changed.
     */
    public boolean UpdateCompName(String oldGivenName, String newGivenName)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("GivenName", newGivenName);

            long result = database.update(computerTableName, cv, "GivenName=?", new String[]{oldGivenName});
            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Removes all computers of the profile. Returns true only if at least one row went.
     */
    public boolean DeleteComputers(String profileID)
    {
        try
        {
            database = getWritableDatabase();
            long result = database.delete(computerTableName, "ProfileID=?", new String[]{profileID});

            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Both the profile ID and the GivenName must match. Returns true only if a row was removed.
     */
    public boolean DeleteComputer(String pID, String GivenName)
    {
        try
        {
            database = getWritableDatabase();
            long result = database.delete(computerTableName, "ProfileID=? and GivenName=?", new String[]{pID, GivenName});

            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Reads the profile's Computers rows and decrypts each with selectedKey through
     * ComputerCrypto. A wrong key gives an empty list rather than null, because rows that fail are
     * simply not added. Null comes only from the outer catch.
     */
    public ArrayList<Computers> GetComputerList(String profileID, String selectedKey)
    {
        try
        {
            ArrayList<Computers> computerslist = new ArrayList<>();

            database = getReadableDatabase();

            Cursor tmpCursor = database.rawQuery("select * from " + computerTableName + " where ProfileID=?", new String[]{profileID});

            if (tmpCursor.moveToNext())
            {
                do
                {
                    Computers tmpComputers = new Computers();
                    tmpComputers.ComputerID = tmpCursor.getString(tmpCursor.getColumnIndex("ComputerID"));
                    tmpComputers.GivenName = tmpCursor.getString(tmpCursor.getColumnIndex("GivenName"));
                    tmpComputers.ComputerName = tmpCursor.getString(tmpCursor.getColumnIndex("ComputerName"));
                    tmpComputers.OS = tmpCursor.getString(tmpCursor.getColumnIndex("OS"));
                    tmpComputers.OSVersion = tmpCursor.getString(tmpCursor.getColumnIndex("OSVersion"));
                    tmpComputers.OSVersion2 = tmpCursor.getString(tmpCursor.getColumnIndex("OSVersion2"));
                    tmpComputers.MAC = tmpCursor.getString(tmpCursor.getColumnIndex("MAC"));
                    tmpComputers.Username = tmpCursor.getString(tmpCursor.getColumnIndex("Username"));
                    tmpComputers.Domain = tmpCursor.getString(tmpCursor.getColumnIndex("Domain"));
                    tmpComputers.CreateDate = tmpCursor.getString(tmpCursor.getColumnIndex("CreateDate"));
                    // Taken from the argument rather than the row; the where clause guarantees
                    // both are equal.
                    tmpComputers.ProfileID = profileID;

                    // Entries that cannot be decrypted with the given key are skipped
                    try
                    {
                        tmpComputers.ComputerCrypto(Profile.P_Type.Decrypt, selectedKey);
                        computerslist.add(tmpComputers);
                    }
                    catch (Exception e)
                    { }
                }
                while (tmpCursor.moveToNext());
            }
            tmpCursor.close();

            return computerslist;
        }
        catch (Exception exc)
        {
            return null;
        }
        finally
        {
        }
    }

    //Favorite Computer Process
    public boolean AddFav(String profileID, String computerGivenName, String profileName, String OS)
    {
        // FavoriteComputers has no key, so the same favorite can be added twice. isFavorite and
        // DeleteFav treat such copies as one name.
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ProfileID", profileID);
            cv.put("GivenName", computerGivenName);
            cv.put("ProfileName", profileName);
            cv.put("OS", OS);

            long result = database.insert(favCompTableName, null, cv);
            return result != -1;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Matches on GivenName alone, so favorites with that name under every profile are removed.
     * True only when at least one row went.
     */
    public boolean DeleteFav(String givenName)
    {
        try
        {
            database = getWritableDatabase();
            long result = database.delete(favCompTableName, "GivenName=?", new String[]{givenName});

            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Removes every favorite of one profile. True only when at least one row went.
     */
    public boolean DeleteFavs(String profileID)
    {
        try
        {
            database = getWritableDatabase();
            long result = database.delete(favCompTableName, "ProfileID=?", new String[]{profileID});

            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }

    /**
     * Lists favorites for all profiles; any filtering by ProfileID is up to the caller. An empty
     * table gives an empty list, and an exception gives null.
     */
    public ArrayList<FavoriteComputers> GetFavCompList()
    {
        try
        {
            ArrayList<FavoriteComputers> favorites = new ArrayList<>();

            database = getReadableDatabase();
            Cursor tmpCursor = database.rawQuery("select * from " + favCompTableName, null);

            // The do-while is the if's single statement, so an empty cursor skips straight to the
            // return.
            if (tmpCursor.moveToNext())
                do
                {
                    FavoriteComputers tmpFC = new FavoriteComputers();
                    tmpFC.ProfileID = tmpCursor.getString(tmpCursor.getColumnIndex("ProfileID"));
                    tmpFC.GivenName = tmpCursor.getString(tmpCursor.getColumnIndex("GivenName"));
                    tmpFC.ProfileName = tmpCursor.getString(tmpCursor.getColumnIndex("ProfileName"));
                    tmpFC.OS = tmpCursor.getString(tmpCursor.getColumnIndex("OS"));

                    favorites.add(tmpFC);
                }
                while (tmpCursor.moveToNext());

            return favorites;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {

        }
    }

    /**
     * Checks the name across all profiles. An exception answers false.
     */
    public boolean isFavorite(String givenName)
    {
        try
        {
            database = getReadableDatabase();
            Cursor tmpCursor = database.rawQuery("select * from " + favCompTableName + " where GivenName=?", new String[]{givenName});

            if (tmpCursor.moveToNext())
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        { }
    }

    /**
     * Renames matching favorites across profiles, the counterpart of UpdateCompName for this
     * table. True when at least one row changed.
     */
    public boolean updateFav(String oldName, String newName)
    {
        try
        {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("GivenName", newName);

            long result = database.update(favCompTableName, cv, "GivenName=?", new String[]{oldName});
            return result != 0;
        }
        catch (Exception exc)
        {
            return false;
        }
        finally
        {
        }
    }
}
