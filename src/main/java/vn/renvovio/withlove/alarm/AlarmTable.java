/*
 * Stores alarms in one SQLite table through a single shared helper. Each row keeps the alarm id,
 * the whole AlarmModel as Gson JSON, and an enabled flag. Reads parse the JSON and then overwrite
 * the model's id and enabled from their columns, so those columns decide both values. Writes close
 * the database afterwards, while reads leave it open.
 */
package vn.renvovio.withlove.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AlarmTable extends SQLiteOpenHelper {
    private static final String TAG = "AlarmDatabase";
    private static final String DATABASE_NAME = "rnamdb";
    private static final String TABLE_NAME = "alarmtbl";
    private static final int DATABASE_VERSION = 1;

    private static final String COL_ID = "id";
    /**
     * The index constants assume SELECT * returns the columns in CREATE TABLE order: id, data,
     * enabled.
     */
    private static final int COL_ID_INDEX = 0;

    private static final String COL_DATA = "gson_data";
    private static final int COL_DATA_INDEX = 1;

    private static final String COL_ENABLED = "enabled";
    private static final int COL_ENABLED_INDEX = 2;

    private String CREATE_TABLE_ALARM =
            "CREATE TABLE " + TABLE_NAME +
                    " ("+
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_DATA + " TEXT, " +
                    COL_ENABLED + " INTEGER" +
                    ") ";

    private static AlarmTable sInstance;

    /**
     * Creates the one helper on first use and keeps the context from that first call.
     */
    public static AlarmTable getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new AlarmTable(context);
        }

        return sInstance;
    }

    private AlarmTable(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ALARM);
    }

    /**
     * Any version bump drops the table and recreates it empty, so every stored alarm is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(String.format(" DROP TABLE IF EXISTS %s", TABLE_NAME));
        onCreate(db);
    }

    /**
     * Returns null when no row has this id, or when reading or parsing the row throws.
     */
    public AlarmModel find(int id) {
        AlarmModel alarmModel = null;
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_ID + "=" + id;
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                int rowId  = cursor.getInt(COL_ID_INDEX);
                String jsonData  = cursor.getString(COL_DATA_INDEX);

                int enabledInt = cursor.getInt(COL_ENABLED_INDEX);
                boolean enabled = false;
                // Only 1 counts as enabled; any other stored value reads as false.
                if(enabledInt == 1) {
                    enabled = true;
                }

                Gson gson = new Gson();
                alarmModel = gson.fromJson(jsonData, AlarmModel.class);
                alarmModel.setId(rowId);
                alarmModel.setEnabled(enabled);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return alarmModel;
    }

    /**
     * Writes the model's id explicitly instead of letting AUTOINCREMENT pick one. Returns the row
     * id as an int: -1 when SQLite rejects the row, for example for a duplicate id, and 0 when an
     * exception is caught.
     */
    public int insert(AlarmModel alarmModel) {
        int insertedId = 0;

        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            Gson gson = new Gson();
            String data = gson.toJson(alarmModel);

            Log.e(TAG, "insert alarm: " + data);

            contentValues.put(COL_ID, alarmModel.getId());
            contentValues.put(COL_DATA, data);
            // The boolean goes into the integer column, which find and findList read back with the
            // check that only 1 means enabled.
            contentValues.put(COL_ENABLED, alarmModel.isEnabled());

            long rowId = db.insert(TABLE_NAME, null, contentValues);

            insertedId = (int)rowId;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                // Closing the shared handle does not break later calls, because the next
                // getWritableDatabase call reopens it.
                db.close();
            }
        }

        return insertedId;
    }

    public void update(AlarmModel alarmModel) {
        // The whole row is rewritten from the model; an id with no row updates nothing and raises
        // no error.
        String clause = COL_ID + " = " + alarmModel.getId();
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            Gson gson = new Gson();
            String data = gson.toJson(alarmModel);

            Log.e(TAG, "update alarm: " + data);

            contentValues.put(COL_ID, alarmModel.getId());
            contentValues.put(COL_DATA, data);
            contentValues.put(COL_ENABLED, alarmModel.isEnabled());

            db.update(TABLE_NAME, contentValues, clause, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * Deleting an id that has no row does nothing.
     */
    public void delete(int alarmId) {
        SQLiteDatabase db = null;
        String clause = COL_ID + "=" + alarmId;
        try {
            db = getWritableDatabase();
            db.delete(TABLE_NAME, clause, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns every row as a model, in whatever order the query yields. If a row fails to parse,
     * the loop stops there and only the rows read before it are returned.
     */
    public ArrayList<AlarmModel> findList() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<AlarmModel> alarmModels = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        Gson gson = new Gson();

        try {
            if (cursor.moveToFirst()) {
                do {
                    int rowId  = cursor.getInt(COL_ID_INDEX);
                    String jsonData  = cursor.getString(COL_DATA_INDEX);

                    int enabledInt = cursor.getInt(COL_ENABLED_INDEX);
                    boolean enabled = false;
                    if(enabledInt == 1) {
                        enabled = true;
                    }

                    Log.e(TAG, "get alarm -> id:" + rowId + ", enabled:" + enabled + ", " + jsonData);

                    AlarmModel alarmModel = gson.fromJson(jsonData, AlarmModel.class);
                    alarmModel.setId(rowId);
                    alarmModel.setEnabled(enabled);
                    alarmModels.add(alarmModel);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return alarmModels;
    }
}
