package com.priralia.moduleCommon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generic access to one table of one SQLite database file (e.g. table "meta" in "measurements").
 * The table is made by createDB: an "id INTEGER PRIMARY KEY AUTOINCREMENT" column plus the
 * columns asked for. Where and order strings handed in are used as SQL as they are; sort flag 0
 * sorts ascending, any other value descending. Failed queries are logged and give an empty
 * result (null for a cursor).
 */
public class Database extends SQLiteOpenHelper
{
    private static final String TAG = "Database";
    private static final int DATABASE_VERSION = 1;

    private final Context ctx;
    private final String dbName;
    private final String table;

    /**
     * @param context current context
     * @param dbName  database file name, e.g. "measurements"
     * @param table   table used by every method
     */
    public Database(Context context, String dbName, String table)
    {
        super(context, dbName, null, DATABASE_VERSION);
        this.ctx = context;
        this.dbName = dbName;
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // tables are made by createDB
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /*********
     * schema *
     *********/

    /**
     * Creates the table if it is missing and adds every column of cols it lacks.
     *
     * @param cols column name -> declared type ("" for none); "id" is always the primary key
     */
    public void createDB(LinkedHashMap<String, String> cols)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");

            LinkedHashMap<String, String> existing = columnsOf(db, table);
            for (Map.Entry<String, String> col : cols.entrySet())
            {
                if (!existing.containsKey(col.getKey()))
                {
                    db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(col.getKey()) + " " + col.getValue());
                }
            }
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
        }
    }

    /**
     * @return column name -> declared type of the table, in table order; empty if it is missing
     */
    public LinkedHashMap<String, String> selectColumns()
    {
        try
        {
            return columnsOf(this.getWritableDatabase(), table);
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Copies all rows of srcDb.srcTable into dstDb.dstTable, taking the columns both tables have
     * except "id" (the destination numbers its rows itself). Databases are database file names.
     */
    public void copyDB(String srcDb, String srcTable, String dstDb, String dstTable)
    {
        SQLiteDatabase src = null;
        SQLiteDatabase dst = null;
        boolean ownDst = dstDb.equals(dbName);

        try
        {
            src = SQLiteDatabase.openDatabase(ctx.getDatabasePath(srcDb).getPath(), null, SQLiteDatabase.OPEN_READONLY);
            dst = ownDst ? this.getWritableDatabase() : SQLiteDatabase.openDatabase(ctx.getDatabasePath(dstDb).getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            LinkedHashMap<String, String> dstCols = columnsOf(dst, dstTable);
            ArrayList<String> common = new ArrayList<>();
            for (String col : columnsOf(src, srcTable).keySet())
            {
                if (!col.equals("id") && dstCols.containsKey(col))
                {
                    common.add(col);
                }
            }
            if (common.isEmpty())
            {
                return;
            }

            Cursor cursor = src.query(quote(srcTable), common.toArray(new String[0]), null, null, null, null, null);
            dst.beginTransaction();
            try
            {
                while (cursor.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                    {
                        String col = common.get(i);
                        // keep each value's storage class
                        switch (cursor.getType(i))
                        {
                            case Cursor.FIELD_TYPE_NULL:
                                values.putNull(col);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                values.put(col, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                values.put(col, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                values.put(col, cursor.getBlob(i));
                                break;
                            default:
                                values.put(col, cursor.getString(i));
                        }
                    }
                    dst.insertOrThrow(quote(dstTable), null, values);
                }
                dst.setTransactionSuccessful();
            }
            finally
            {
                dst.endTransaction();
                cursor.close();
            }
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
        }
        finally
        {
            if (src != null)
            {
                src.close();
            }
            if (dst != null && !ownDst)
            {
                dst.close();
            }
        }
    }

    /**
     * @return true if the table holds at least one row
     */
    public boolean validateIfTableHasData()
    {
        try
        {
            Cursor cursor = this.getWritableDatabase().rawQuery("SELECT COUNT(1) FROM " + quote(table), null);
            boolean hasData = cursor.moveToFirst() && cursor.getLong(0) > 0;
            cursor.close();
            return hasData;
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return false;
        }
    }

    /*********
     * writes *
     *********/

    /**
     * @param row column name -> value
     * @return id of the new row, -1 on failure
     */
    public long insert(LinkedHashMap<String, String> row)
    {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> col : row.entrySet())
        {
            values.put(col.getKey(), col.getValue());
        }

        try
        {
            return this.getWritableDatabase().insert(quote(table), null, values);
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return -1;
        }
    }

    /**
     * @return number of rows changed
     */
    public int update(ContentValues values, int id)
    {
        try
        {
            return this.getWritableDatabase().update(quote(table), values, "id=?", new String[]{String.valueOf(id)});
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return 0;
        }
    }

    /**
     * @param where SQL condition, e.g. "fkey='abc'"
     * @return number of rows changed
     */
    public int update(ContentValues values, String where)
    {
        try
        {
            return this.getWritableDatabase().update(quote(table), values, where, null);
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return 0;
        }
    }

    /**
     * Deletes the rows whose column col equals value.
     *
     * @return number of rows deleted
     */
    public int deleteID(String col, String value)
    {
        try
        {
            return this.getWritableDatabase().delete(quote(table), quote(col) + "=?", new String[]{value});
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return 0;
        }
    }

    /*********
     * reads  *
     *********/

    public ArrayList<LinkedHashMap<String, String>> select(String where, String orderBy, int desc)
    {
        return convertCursor(query(null, where, orderBy, desc, null));
    }

    public ArrayList<LinkedHashMap<String, String>> selectAll(String orderBy, int desc)
    {
        return convertCursor(query(null, null, orderBy, desc, null));
    }

    public ArrayList<LinkedHashMap<String, String>> selectAll(String where, String orderBy, int desc, int limit)
    {
        return convertCursor(query(null, where, orderBy, desc, String.valueOf(limit)));
    }

    /**
     * Rows as in select, with the id also under "_id" for a CursorAdapter. The caller closes
     * the cursor.
     */
    public Cursor selectAllCursor(String where, String orderBy, int desc)
    {
        return query(new String[]{"id AS _id", "*"}, where, orderBy, desc, null);
    }

    /**
     * Reads every row of the cursor into column name -> value text (null stays null) and closes
     * it. A null cursor gives an empty list.
     */
    public ArrayList<LinkedHashMap<String, String>> convertCursor(Cursor cursor)
    {
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();
        if (cursor == null)
        {
            return rows;
        }

        try
        {
            while (cursor.moveToNext())
            {
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        finally
        {
            cursor.close();
        }
        return rows;
    }

    /**
     * Counts the rows of this (meta) table with the given ftable that are not deleted.
     */
    public int getCount(String ftable)
    {
        try
        {
            Cursor cursor = this.getWritableDatabase().rawQuery("SELECT COUNT(1) FROM " + quote(table) + " WHERE ftable=? AND deleted=?", new String[]{ftable, "false"});
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            return count;
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return 0;
        }
    }

    /**
     * For every coverage row of this (meta) table: "fkey" (the track id) and "updateSent", which
     * is 'true' when no row of that track in table coverage is still unsent (sent='false'),
     * else 'false'. The caller closes the cursor; null if the query fails.
     */
    public Cursor getSent()
    {
        String sql = "SELECT " + quote(table) + ".fkey AS fkey, "
                + "CASE WHEN unsent.cnt ISNULL THEN 'true' ELSE 'false' END AS updateSent "
                + "FROM " + quote(table) + " "
                + "LEFT JOIN (SELECT COUNT(1) AS cnt, track_id FROM coverage WHERE sent=? GROUP BY track_id) AS unsent "
                + "ON unsent.track_id = " + quote(table) + ".fkey "
                + "WHERE " + quote(table) + ".ftable=?";
        try
        {
            return this.getWritableDatabase().rawQuery(sql, new String[]{"false", "coverage"});
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return null;
        }
    }

    /*********
     * helper *
     *********/

    // SELECT columns FROM table [WHERE where] ORDER BY orderBy ASC|DESC [LIMIT limit]
    private Cursor query(String[] columns, String where, String orderBy, int desc, String limit)
    {
        try
        {
            return this.getWritableDatabase().query(quote(table), columns, where, null, null, null, orderBy + (desc == 0 ? " ASC" : " DESC"), limit);
        }
        catch (SQLException e)
        {
            Log.warning(TAG, e);
            return null;
        }
    }

    private static LinkedHashMap<String, String> columnsOf(SQLiteDatabase db, String tableName)
    {
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
        try
        {
            while (cursor.moveToNext())
            {
                cols.put(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("type")));
            }
        }
        finally
        {
            cursor.close();
        }
        return cols;
    }

    // identifier in double quotes, e.g. meta -> "meta"
    private static String quote(String name)
    {
        return "\"" + name + "\"";
    }
}
