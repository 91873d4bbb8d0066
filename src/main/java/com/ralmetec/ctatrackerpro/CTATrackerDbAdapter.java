package com.ralmetec.ctatrackerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps one SQLite table holding saved user routes and divider rows. Call open() before any other
 * method, since each one uses mDb directly.
 */
public class CTATrackerDbAdapter
{
    public static final int CREATE_GROUP_LOCATION_BOTTOM = 1;
    public static final int CREATE_GROUP_LOCATION_TOP = 2;
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "userRouteName";
    public static final String KEY_ROUTEID = "routeId";
    public static final String KEY_STOPID = "busStopId";
    public static final String KEY_STOPNAME = "stopName";
    public static final String KEY_BUSSTOPNAME = "busStopName";
    public static final String KEY_STOPLAT = "busStopLat";
    public static final String KEY_STOPLON = "busStopLon";
    public static final String KEY_DIRECTIONID = "directionId";
    public static final String KEY_DIRECTIONNAME = "directionName";
    public static final String KEY_HASPREDICTION = "hasprediction";
    public static final String KEY_ROUTENAME = "routeName";
    public static final String KEY_ALARMMINUTES = "alarmminutes";
    public static final String KEY_ROWORDER = "roworder";
    public static final String KEY_TYPE = "type";

    /**
     * Rows sort by roworder first, and type only breaks ties, so the roworder values decide the
     * display order.
     */
    public static final String FETCH_ORDER = KEY_ROWORDER + " asc, " + KEY_TYPE + " asc";

    private static final String DATABASE_TABLE = "userRoutes";

    private DatabaseHelper mDbHelper;

    /**
     * Raising this makes existing installs run onUpgrade. Fresh installs run only onCreate, so
     * each schema change belongs both in DATABASE_CREATE and in a new oldVersion step.
     */
    public static final int DATABASE_VERSION = 29;
    public static final String DATABASE_NAME = "data";

    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * This is the full current schema. roworder and type are left nullable, while name, routeId
     * and stopId are not null, so every insert must supply those three.
     */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" +
                "" + KEY_ROWID + " integer primary key autoincrement, " +
                "" + KEY_NAME + " text not null, " +
                "" + KEY_TYPE + " int," +
                "" + KEY_ROUTEID + " text not null, " +
                "" + KEY_STOPID + " text not null, " +
                "" + KEY_STOPNAME + " text," +
                "" + KEY_STOPLAT + " int, " +
                "" + KEY_STOPLON + " int, " +
                "" + KEY_DIRECTIONID + " text," +
                "" + KEY_DIRECTIONNAME + " text," +
                "" + KEY_HASPREDICTION + " int," +
                "" + KEY_ALARMMINUTES + " int," +
                "" + KEY_ROWORDER + " int" +
                ")";

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context ctx)
        {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file does not exist yet, never together with onUpgrade.
            db.execSQL(DATABASE_CREATE);
        }

        /** Used to add test data. Don't call unless debugging */
        public void createTestData(SQLiteDatabase db)
        {
            db.execSQL("insert into " + DATABASE_TABLE +
                    " (userRouteName,routeId,busStopId,busStopLat,busStopLon,directionId,directionName,hasprediction,) " +
                    "values ('CreateTestData 56 Milwaukee NB @ Jeff/Lake', '56', '5518', 10, 10, '1', 1,'North Bound',15)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(Constants.TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // The blocks are cumulative and run top to bottom. A version 14 database passes
            // through every one, so later steps can rely on columns that earlier steps add.
            if (oldVersion < 15)
            {
                Log.w(Constants.TAG, "Adding columns busStopLat,busStopLon");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                           KEY_STOPLAT + " int");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                        KEY_STOPLON + " int");
                // Columns added by ALTER start as NULL in existing rows. An update with a null
                // where clause fills every row with the default.
                ContentValues data = new ContentValues(2);
                data.put(KEY_STOPLAT, 0);
                data.put(KEY_STOPLON, 0);
                db.update(DATABASE_TABLE, data, null, null);

                Log.w(Constants.TAG, "Adding column directionId");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                        KEY_DIRECTIONID + " text");
                data = new ContentValues(1);
                data.put(KEY_DIRECTIONID, "");
                db.update(DATABASE_TABLE, data, null, null);

                Log.w(Constants.TAG, "Adding column hasprediction");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                        KEY_HASPREDICTION + " int");
                data = new ContentValues(1);
                data.put(KEY_HASPREDICTION, 0);
                db.update(DATABASE_TABLE, data, null, null);

                Log.w(Constants.TAG, "Adding column roworder");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                        KEY_ROWORDER + " int");
                data = new ContentValues(1);
                data.put(KEY_ROWORDER, 0);
                db.update(DATABASE_TABLE, data, null, null);

            }
            if (oldVersion < 16)
            {
                Log.w(Constants.TAG, "Adding column directionName");
                // The add is wrapped so that a column that already exists does not abort the
                // upgrade. The default fill below runs either way.
                try
                {
                    db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                               KEY_DIRECTIONNAME + " text");
                } catch (SQLiteException sqle)
                {
                    Log.w(Constants.TAG, "- Could not add column " +
                            KEY_DIRECTIONNAME + ": " + sqle);
                }
                ContentValues data = new ContentValues(1);
                data.put(KEY_DIRECTIONNAME, "");
                db.update(DATABASE_TABLE, data, null, null);

                Log.w(Constants.TAG, "Adding column alarmminutes");
                try
                {
                    db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                            KEY_ALARMMINUTES + " int");
                } catch (SQLiteException sqle)
                {
                    Log.w(Constants.TAG, "- Could not add column " +
                            KEY_DIRECTIONNAME + ": " + sqle);
                }
            }

            if (oldVersion < 17)
            {
                Log.w(Constants.TAG, "Putting in row order");
                // Spaces existing rows 100 apart in _id order. For example, ids 1, 2, 3 become
                // 100, 200, 300, which leaves room to place rows between them.
                db.execSQL("update " + DATABASE_TABLE +
                        " set " + KEY_ROWORDER + "=" + KEY_ROWID + "*100");
            }

            if (oldVersion < 18)
            {
                Log.w(Constants.TAG, "Adding column stopName");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                        KEY_STOPNAME + " text");
            }

            /** Add new KEY_TYPE column to database */
            if (oldVersion < 28)
            {
                Log.w(Constants.TAG, "Adding column type");
                db.execSQL("alter table " + DATABASE_TABLE + " add column " +
                           KEY_TYPE + " text");

                // Give all existing rows type 3
                db.execSQL("update " + DATABASE_TABLE + " set " + KEY_TYPE + "=3");
            }

            /** Remap the type values to match the GTFS route types */
            if (oldVersion < 29) {
                Log.w(Constants.TAG, "Migrating type column to match GTFS");

                // Migrate type 0 to -1 (unknown)
                db.execSQL("update " + DATABASE_TABLE + " set " + KEY_TYPE + "=-1 where " + KEY_TYPE + "=" + 0);

                // Migrate type 1 to 3
                db.execSQL("update " + DATABASE_TABLE + " set " + KEY_TYPE + "=3 where " + KEY_TYPE + "=" + 1);
            }
        }
    }

    /**
     * Constructor that takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public CTATrackerDbAdapter(Context ctx)
    {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public CTATrackerDbAdapter open() throws SQLException
    {
        // Calling open() again while the database is open does nothing. A closed database gets a
        // new helper.
        if (this.mDbHelper != null && this.mDb != null && this.mDb.isOpen())
        {
            return this;
        }

        this.mDbHelper = new DatabaseHelper(this.mCtx);
        // May run onCreate or onUpgrade first, and throws if the file cannot be opened for
        // writing.
        this.mDb = this.mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // Requires a prior open(). After this call, open() must run again before any query.
        this.mDbHelper.close();
    }

    /**
     * Create a new UserRoute using the values provided. If the UserRoute is
     * successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     *
     * @return rowId or -1 if failed
     */
    public long create(
            String name,
            int type,
            String routeId,
            String directionId,
            String directionName,
            String stopId,
            String stopName,
            int lat,
            int lon,
            int alarmminutes)
    {
        // Get the current max roworder
        StringBuilder sbrowordersql = new StringBuilder(100);
        sbrowordersql.append("SELECT MAX(" + KEY_ROWORDER + ") from " + DATABASE_TABLE);
        // MAX over an empty table still returns one row, holding NULL. getInt then yields 0, so
        // the first route gets roworder 100.
        Cursor cur = mDb.rawQuery(sbrowordersql.toString(), null);
        int rowOrder = 0;
        if (cur.moveToFirst())
        {
            rowOrder = cur.getInt(0);
        }
        cur.close();

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_ROUTEID, routeId);
        initialValues.put(KEY_TYPE, type);
        initialValues.put(KEY_DIRECTIONID, directionId);
        initialValues.put(KEY_DIRECTIONNAME, directionName);
        initialValues.put(KEY_STOPID, stopId);
        initialValues.put(KEY_STOPNAME, stopName);
        initialValues.put(KEY_STOPLAT, lat);
        initialValues.put(KEY_STOPLON, lon);
        initialValues.put(KEY_ALARMMINUTES, alarmminutes);
        // A new route goes after all existing rows. For example, a max of 300 gives 400.
        initialValues.put(KEY_ROWORDER, rowOrder + 100);

        // insert reports failure as -1 instead of throwing.
        return this.mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the UserRoute with the given rowId
     *
     * @param rowId id of UserRoute to delete
     * @return true if deleted, false otherwise
     */
    public boolean delete(long rowId)
    {
        // rowId is a long, so only digits reach the where clause.
        return this.mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean clear()
    {
        // Returns false when the table was already empty.
        return this.mDb.delete(DATABASE_TABLE, null, null) > 0;
    }

    /**
     * Starts a transaction. The changes made until endTransaction stand only when it is told that
     * they succeeded.
     */
    public void beginTransaction()
    {
        this.mDb.beginTransaction();
    }

    public void endTransaction(boolean successful)
    {
        if (successful)
        {
            this.mDb.setTransactionSuccessful();
        }
        this.mDb.endTransaction();
    }

    /**
     * Return a Cursor over the list of all UserRoutes in the database
     * 
     * @return Cursor over all UserRoutes
     */
    public Cursor fetch()
    {
        // Callers read columns by position, so this array order matters.
        return this.mDb.query(DATABASE_TABLE,
                new String[]
                { KEY_ROWID, KEY_NAME, KEY_TYPE, KEY_ROUTEID,KEY_DIRECTIONID, KEY_DIRECTIONNAME,
                        KEY_HASPREDICTION, KEY_STOPID, KEY_STOPNAME, KEY_STOPLAT, KEY_STOPLON,
                        KEY_ALARMMINUTES, KEY_ROWORDER }, null, null, null,
                null, FETCH_ORDER);
    }

    /**
     * Update the UserRoute using the details provided. The UserRoute to be
     * updated is specified using its id, and it is altered to use the
     * UserRoute's values passed in
     *
     * @param ur                UserRoute to update
     * @return number of rows updated
     */
    public int update(UserRoute ur)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, ur.getUserRouteName());
        args.put(KEY_TYPE, ur.getType());
        args.put(KEY_ROUTEID, ur.getRouteId());
        args.put(KEY_DIRECTIONID, ur.getDirection().getDirectionId());
        args.put(KEY_DIRECTIONNAME, ur.getDirection().getDirectionName());
        args.put(KEY_STOPID, ur.getStop().getStopId());
        args.put(KEY_STOPNAME, ur.getStop().getStopName());
        args.put(KEY_STOPLAT, ur.getStop().getLatitude());
        args.put(KEY_STOPLON, ur.getStop().getLongitude());
        args.put(KEY_ALARMMINUTES, ur.getAlarmMinutes());
        args.put(KEY_ROWORDER, ur.getRowOrder());

        // Matches on _id only. Returns 0 when no row has that id. ur.getDirection() and
        // ur.getStop() must be non-null.
        return this.mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + ur.getId(), null);
    }

    /** Create a Divider/Header row in the DB */
    public long createGroup(String name)
    {
        return createGroup(name, CREATE_GROUP_LOCATION_BOTTOM);
    }

    /** Create a Divider/Header row in the DB */
    public long createGroup(String name, int location)
    {
        // Get the current max roworder
        int rowOrder = 0;
        // A TOP group keeps roworder 0 and sorts before every route with a positive roworder. A
        // BOTTOM group on an empty table gets NULL→0, plus 100.
        if (location == CREATE_GROUP_LOCATION_BOTTOM)
        {
            StringBuilder sbrowordersql = new StringBuilder(100);
            sbrowordersql.append("SELECT MAX(" + KEY_ROWORDER + ") from " + DATABASE_TABLE);
            Cursor cur = mDb.rawQuery(sbrowordersql.toString(), null);
            if (cur.moveToFirst())
            {
                rowOrder = cur.getInt(0) + 100;
            }
            cur.close();
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        // -1 marks a divider. routeId and stopId get empty strings only because those columns are
        // not null.
        initialValues.put(KEY_TYPE, UserRoute.TYPE_GROUP);
        initialValues.put(KEY_ROUTEID, "");
        initialValues.put(KEY_STOPID, "");
        initialValues.put(KEY_ROWORDER, rowOrder);

        return this.mDb.insert(DATABASE_TABLE, null, initialValues);
    }

}
