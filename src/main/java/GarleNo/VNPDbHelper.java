/*
 * Builds the app's SQLite schema on first open, on top of what DbHelper.onCreate sets up, by
 * turning VNPDatabaseCenter's table enums into CREATE statements and running them in order.
 * Upgrades are passed straight to DbHelper.
 */
package GarleNo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import garriRel.Database.DbHelper;
import garriRel.Helper.Develop;

import java.util.ArrayList;
import java.util.List;

public class VNPDbHelper extends DbHelper {

	public VNPDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, Integer version) {
		super(context, name, factory, version);
		Log.d("DB NAME:",name);
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		super.onCreate(sqLiteDatabase);
		
		try {
			List<String> query = new ArrayList<String>();
			// Testate, Edizioni and Pagine each get a table followed by its trigger; Impostazioni
			// and WrongMobileOperators get tables only.
			query.add(createFromEnum(VNPDatabaseCenter.Impostazioni.class));
			query.add(createFromEnum(VNPDatabaseCenter.WrongMobileOperators.class));

			//Package per le edizioni
			query.add(createFromEnum(VNPDatabaseCenter.Testate.class));
			query.add(createTrigger(VNPDatabaseCenter.Testate.class));
			query.add(createFromEnum(VNPDatabaseCenter.Edizioni.class));
			query.add(createTrigger(VNPDatabaseCenter.Edizioni.class));
			query.add(createFromEnum(VNPDatabaseCenter.Pagine.class));
			query.add(createTrigger(VNPDatabaseCenter.Pagine.class));
			
			Develop.log(getClass(), "Query per la creazione del database:");
			// Statements run one by one in list order; if one throws, the catch below prints it
			// and the remaining statements are not run, leaving a partial schema.
			for (String q : query) {
				Develop.log(getClass(), q);
				sqLiteDatabase.execSQL(q);
			}
			
			Develop.log(getClass(), "Database creato con successo " + sqLiteDatabase.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
	}

}
