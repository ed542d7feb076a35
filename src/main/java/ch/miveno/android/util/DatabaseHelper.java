/*
 * Opens the app's ORMLite SQLite database, data.db, at schema version 3 with table config from a
 * raw resource, and migrates older files. Each migration step is a ThrowingConsumer run through
 * runUpgrade, so a failing step is logged and skipped rather than stopping the upgrade.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.miveno.android.R;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import net.vplay.util.ThrowingConsumer;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private final ThrowingConsumer<SQLiteDatabase, SQLException> dealUpgradeScript = new ThrowingConsumer<SQLiteDatabase, SQLException>() {
		@Override
		public void accept(final SQLiteDatabase db) throws SQLException {
			db.execSQL("alter table deal add column details_loaded smallint default 0");
		}
	};

	private final ThrowingConsumer<SQLiteDatabase, SQLException> userSettingsUpgradeScript
		= new ThrowingConsumer<SQLiteDatabase, SQLException>() {
		@Override
		public void accept(final SQLiteDatabase db) throws SQLException {
			db.execSQL("alter table UserSettings add column contest_answered smallint default 0");
		}
	};

	public DatabaseHelper(final Context context) {
		// The 3 is the schema version; raising it makes onUpgrade run on existing installs,
		// passing in their stored version.
		super(context, "data.db", null, 3, R.raw.ormlite_config);
	}

	/**
	 * Only SQLException is caught and the upgrade carries on, so a failed column add leaves that
	 * column missing.
	 */
	private void runUpgrade(SQLiteDatabase db, ThrowingConsumer<SQLiteDatabase, SQLException> upgradeScript) {
		try {
			upgradeScript.accept(db);
		} catch (SQLException e) {
			Log.w(TAG, "could not run DB upgrade script", e);
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int
		oldVersion, final int newVersion) {
		Log.d(TAG, "onUpgrade(oldVersion = " + oldVersion + ", newVersion = " + newVersion + ")");
		// The steps are cumulative: from version 1 both columns are added, and from version 2 only
		// contest_answered is added. Each check looks at oldVersion alone, so newVersion does not
		// affect which steps run.
		if (oldVersion == 1) {
			runUpgrade(sqLiteDatabase, dealUpgradeScript);
		}
		if (oldVersion <= 2) {
			runUpgrade(sqLiteDatabase, userSettingsUpgradeScript);
		}
	}
}
