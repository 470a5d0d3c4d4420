/*
 * Wraps a SQLite database through the shared Database base class and builds summary queries over
 * the coverage, speed and meta tables. The constructor records the database and table names, then
 * calls createDB. validateDatabase fills each NULL timestamp with the row's track_id, using the
 * inherited select and update. The three query methods splice caller-supplied SQL fragments into
 * raw SQL, open a writable database and return the Cursor from rawQuery. If the query throws, they
 * log a warning and return null.
 */
package com.priralia.speedtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralia.moduleCommon.Database;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;

import java.util.LinkedHashMap;

final public class KYDatabase extends Database {
	private String DATABASE_NAME = "";
	private String TABLE_NAME = "";
	private static int DATABASE_VERSION = 1;
	private Context ctx;
	private SQLiteDatabase mDatabase;
	private Tool mtTool;
	private static final String TAG = "KYDatabase";


	/**
	 * default constructor
	 *
	 * @param context current context
	 * @param dbName database name
	 * @param table table name
	 */
	public KYDatabase(Context context, String dbName, String table) {
		super(context, dbName, table);
		this.ctx = context;
		mtTool = new Tool();
		this.DATABASE_NAME = dbName;
		this.TABLE_NAME = table;

		// createDB receives an ordered column map holding the single key "id".
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put("id", "");
		super.createDB(param);
	}

	/**
	 * validate database
	 * fill missing timestamps with the track id
	 */
	public void validateDatabase() {
		// This stores the writable handle in the shared mDatabase field, as the query methods
		// below also do.
		this.mDatabase = this.getWritableDatabase();

		// Each returned row is a map from column name to string value. That is why track_id is
		// read with get and id is parsed back to an int.
		for(LinkedHashMap<String, String> tmp : this.select("timestamp IS NULL", "id", 0))
		{
			ContentValues param = new ContentValues();
			param.put("timestamp", tmp.get("track_id"));
			// If the id column is not numeric, Integer.parseInt throws NumberFormatException and
			// stops the loop. Rows already updated stay updated.
			this.update(param, Integer.parseInt(tmp.get("id")));
		}

	}

	/**
	 * select coverage values
	 * @param where query
	 * @param orderBy order
	 * @param groupBy group
	 * @param orderDESC asc or desc
	 * @return cursor
	 */
	public Cursor selectCoverage(String where, String orderBy, String groupBy, int orderDESC) {

		// This builds one row per group, normally per track_id. count_all counts every row of the
		// track. count_filtered counts rows with app_access_id=0 and app_mode='WWAN', and is 0
		// when none match. sent is 'true' only when no row of the track has sent='false'. Example:
		// a track with 5 rows, 2 of them WWAN with access id 0 and all marked sent gives 5, 2,
		// 'true'. where, groupBy and orderBy are inserted verbatim. orderDESC 0 gives ASC and any
		// other value gives DESC.
		String sql = "SELECT " 
				+ "coverage.track_id as track_id,"
	            + "MIN(CAST(app_geo_timestamp as INTEGER)) as timestamp_start,"
	            + "MAX(CAST(app_geo_timestamp as INTEGER)) as timestamp_end,"
	            + "totalCount.cnt as count_all,"
	            + "CASE WHEN totalCountCoverage.cnt ISNULL THEN 0 ELSE totalCountCoverage.cnt END as count_filtered,"
	            + "CASE WHEN totalSent.cnt ISNULL THEN 'true' ELSE 'false' END as sent "
	            + "FROM coverage "
	            + "INNER JOIN (SELECT COUNT(1) as cnt, track_id FROM coverage GROUP BY track_id)  as totalCount  on totalCount.track_id = coverage.track_id "
	            + "LEFT JOIN (SELECT COUNT(1) as cnt, track_id FROM coverage WHERE app_access_id=0 AND app_mode='WWAN' GROUP BY track_id)  as totalCountCoverage  on totalCountCoverage.track_id = coverage.track_id "
	            + "LEFT JOIN (SELECT COUNT(1) as cnt, track_id FROM coverage WHERE sent='false' GROUP BY track_id)  as totalSent  on totalSent.track_id = coverage.track_id "
	            + "WHERE " + where 
	            + " GROUP BY "+ groupBy 
	            + " ORDER BY " + orderBy + " " + (orderDESC == 0 ? "ASC" : "DESC");

		this.mDatabase = this.getWritableDatabase();

		Cursor mCursor = null;
		try {
			// No selection arguments are bound, so the where fragment must already be complete,
			// valid SQL.
			mCursor = this.mDatabase.rawQuery(sql, null);
		} catch (Exception e) {
			Log.warning(TAG, e);
		}
		// This is null when rawQuery threw, so callers must check for null before reading the
		// cursor.
		return mCursor;
	}

	/**
	 * select speed values
	 * @param orderBy order
	 * @param groupBy group
	 * @param orderDESC asc or desc
	 * @return cursor
	 */
	public Cursor selectMigrationSpeed(String orderBy, String groupBy, int orderDESC) {

		// This returns the speed rows whose measurement_hash has no meta entry with ftable
		// 'speed'. The LEFT JOIN leaves fkey NULL exactly for those rows, and the WHERE clause
		// keeps only them.
		String sql = "SELECT timestamp as timestamp," +
					 				"downloadrate_avg as download_rate_avg," +
					 				"uploadrate_avg as upload_rate_avg," +
					 				"measurement_hash as measurement_hash," +
									"app_mode as app_mode," +
					 				"app_access as app_access," +
					 				"userprovider as userprovider," +
					 				"app_latitude as app_latitude," +
					 				"app_longitude as app_longitude," +
					 				"measName as measurement_name " +
							"FROM speed " +

							"LEFT JOIN (" +
							"SELECT ftable, fkey " +
							"FROM meta " +
							"WHERE ftable = 'speed'" +
							")  " +
							"as tmp " +
							"on tmp.fkey = speed.measurement_hash " +
							"WHERE fkey IS NULL" +

							" GROUP BY "+ groupBy +
							" ORDER BY " + orderBy + " " + (orderDESC == 0 ? "ASC" : "DESC");

		this.mDatabase = this.getWritableDatabase();

		Cursor mCursor = null;
		try {
			mCursor = this.mDatabase.rawQuery(sql, null);
		} catch (Exception e) {
			Log.warning(TAG, e);
		}
		return mCursor;
	}

	/**
	 * select coverage values
	 * @param orderBy order
	 * @param groupBy group
	 * @param orderDESC asc or desc
	 * @return cursor
	 */
	public Cursor selectMigrationCoverage(String orderBy, String groupBy, int orderDESC) {

		// These are the same per-track aggregates as selectCoverage, plus a constant track_name
		// column. Tracks whose track_id appears as fkey in meta under ftable 'coverage' are
		// excluded. There is no caller WHERE fragment here; only groupBy, orderBy and the
		// direction are variable.
		String sql = "SELECT " 
				+ "coverage.track_id as track_id,"
				+ "MIN(CAST(app_geo_timestamp as INTEGER)) as timestamp_start,"
				+ "MAX(CAST(app_geo_timestamp as INTEGER)) as timestamp_end,"
				+ "totalCount.cnt as count_all,"
				+ "CASE WHEN totalCountCoverage.cnt ISNULL THEN 0 ELSE totalCountCoverage.cnt END as count_filtered,"
				+ "CASE WHEN totalSent.cnt ISNULL THEN 'true' ELSE 'false' END as sent,"
                + "'Netzverf\u00fcgbarkeit'" + " as track_name "

				+ "FROM coverage "
				+ "INNER JOIN (SELECT COUNT(1) as cnt, track_id FROM coverage GROUP BY track_id)  as totalCount  on totalCount.track_id = coverage.track_id "
				+ "LEFT JOIN (SELECT COUNT(1) as cnt, track_id FROM coverage WHERE app_access_id=0 AND app_mode='WWAN' GROUP BY track_id)  as totalCountCoverage  on totalCountCoverage.track_id = coverage.track_id "
				+ "LEFT JOIN (SELECT COUNT(1) as cnt, track_id FROM coverage WHERE sent='false' GROUP BY track_id)  as totalSent  on totalSent.track_id = coverage.track_id "
				+ "LEFT JOIN (" +
							"SELECT ftable, fkey " +
							"FROM meta " +
							"WHERE ftable = 'coverage'" +
						")  " +
						"as tmp  " +
						"on tmp.fkey = coverage.track_id " +
				"WHERE fkey IS NULL AND track_name != ''"
				+ " GROUP BY "+ groupBy
				+ " ORDER BY " + orderBy + " " + (orderDESC == 0 ? "ASC" : "DESC");

		this.mDatabase = this.getWritableDatabase();

		Cursor mCursor = null;
		try {
			mCursor = this.mDatabase.rawQuery(sql, null);
		} catch (Exception e) {
			Log.warning(TAG, e);
		}
		return mCursor;
	}
}
