package garriRel.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
	protected DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			Integer version) {
		super(context, name, factory, version);

	}

	/**
	 * Return a create statement from all the contend of an enum
	 * 
	 * @param myEnum
	 *            : Take an enum as an input. This enum must inherit from
	 *            CreateFromEnum and have the getInit value
	 * @return a String with all the SQL create statement
	 */
	protected String createFromEnum(
			Class<? extends DatabaseCenter.DbHelperCreator> myEnum) {
		// For Files this gives "CREATE TABLE Files ( FIL_ID INTEGER PRIMARY KEY ...,FIL_RemoteUrl
		// CHAR(254) UNIQUE,...)".
		StringBuffer buff = new StringBuffer("CREATE TABLE ");
		buff.append(myEnum.getSimpleName() + " ( ");

		try {
			Method myMethod = myEnum.getDeclaredMethod("values", null);
			if (myMethod != null) {
				Object[] values = (Object[]) myMethod.invoke(null, null);
				// Becomes true after the first column, so a comma goes before every later one.
				boolean needsComma = false;
				for (Object v : values) {
					if (needsComma)
						buff.append(",");
					// A constant named _EXTRA adds only its init text, with no column name, so
					// that text can hold a table constraint.
					if (!v.toString().equals("_EXTRA")) {
						buff.append(v.toString());
						buff.append(" ");
					}
					needsComma = true;
					myMethod = myEnum.getDeclaredMethod("getInit", null);
					if (myMethod != null) {
						buff.append((String) myMethod.invoke(v, null));
					}

				}
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// After a reflection error the statement is closed as built so far.
		buff.append(")");
		return buff.toString();
	}

	/**
	 * Return a creation of all triggers needed
	 * 
	 * @param myEnum
	 * @return
	 */
	protected String createTrigger(
			Class<? extends DatabaseCenter.DbHelperCreator> myEnum) {
		String myTable = myEnum.getSimpleName();
		String TMS = "";
		String ID = "";
		// getFields returns public fields: the enum constants and also the public init field. The
		// first name ending in TMS wins.
		for (Field myField : myEnum.getFields()) {
			if (myField.getName().endsWith("TMS")) {
				TMS = myField.getName();
				break;
			}

		}
		if (TMS.equals(""))
			return "";
		for (Field myField : myEnum.getFields()) {
			if (myField.getName().endsWith("ID")) {
				ID = myField.getName();
				break;
			}

		}

		if (ID.equals(""))
			return "";
		// For Files this sets FIL_TMS to the insert time on the row matching new.FIL_ID.
		return "CREATE TRIGGER TMS_" + myTable + " AFTER INSERT ON " + myTable
				+ " BEGIN UPDATE " + myTable + " SET " + TMS
				+ " = datetime('now') WHERE " + ID + " = new." + ID + "; END;";
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Any failed statement is swallowed, so the database opens with whichever tables were
		// created.
		try {

			List<String> myQueries = new ArrayList<String>();
			myQueries.add(this.createFromEnum(DatabaseCenter.Files.class));
			myQueries.add(this.createTrigger(DatabaseCenter.Files.class));

			for (String myReq : myQueries) {
				database.execSQL(myReq);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Does nothing; a DB_VERSION bump keeps the existing schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}
}
