package garriRel.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import garriRel.ContentCenter.ContentRequest;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.RGBColor;

import java.util.Timer;

import org.json.JSONArray;

/**
 * The class to access the database
 * 
 */
public class DatabaseCenter {
	protected static DatabaseCenter instance = null;

	/**
	 * Enumeration of classes because not all of them have names similare to
	 * their String name!
	 */
	public enum ClassesEnum {
		STRING(String.class), RGBCOLOR(RGBColor.class), INTEGER(Integer.class), FLOAT(
				Float.class), DOUBLE(Double.class), JSONARRAY(JSONArray.class), LONG(
				Long.class);

		private Class enumClass = null;

		private ClassesEnum(Class myClass) {
			this.enumClass = myClass;
		}

		/**
		 * Return the enum from the class name or String enum if it isn't
		 * handled
		 * 
		 * @param name
		 * @return
		 */
		public static ClassesEnum getClassEnumFromString(String name) {
			// Needs a fully qualified name: "java.lang.Integer" gives INTEGER, while "Integer"
			// fails to load and gives STRING.
			Class searched = String.class;
			try {
				searched = Class.forName(name);
			} catch (ClassNotFoundException e) {
				searched = String.class;
			}

			for (ClassesEnum enu : ClassesEnum.values()) {
				if (enu.getInnerClass().equals(searched)) {
					return enu;
				}
			}
			// Loaded classes with no matching constant also fall back to STRING.
			return ClassesEnum.STRING;
		}

		/**
		 * Getter for the inner Class
		 * 
		 * @return
		 */
		public Class getInnerClass() {
			return this.enumClass;
		}
	}

	protected DatabaseCenter() {
		// Uses the base helper, which creates only the Files table.
		this(DbHelper.class);

	}

	/**
	 * The helper class must declare a (Context, String, CursorFactory, Integer) constructor;
	 * Integer is the boxed type, not int, or the reflective lookup fails.
	 */
	protected DatabaseCenter(Class<? extends DbHelper> myDbHelper) {
		// Sets the singleton before the connection is opened, so getInstance() can ignore the
		// result of new.
		instance = this;

		try {
			this.databaseHelper = myDbHelper
					.getDeclaredConstructor(Context.class, String.class,
							SQLiteDatabase.CursorFactory.class, Integer.class)
					.newInstance(UniversalGetter.getContext(), DB_NAME, null,
							DB_VERSION);

		} catch (Exception e) {
			this.databaseHelper = null;
			e.printStackTrace();
		}

		this.connection = this.databaseHelper.getWritableDatabase();
	}

	/**
	 * Return true if instance of DatabaseCenter has already been created
	 * 
	 * @return
	 */
	public static boolean hasBeenInstanciated() {
		return instance != null;
	}

	// MEMBERS
	private static final String DB_NAME = "GarleNo.data";
	public static final int DB_VERSION = 1;
	private final SQLiteDatabase connection;
	private DbHelper databaseHelper;
	private int currentTransactionID = -1;
	private Timer transactionTimeoutTimer = null;

	/**
	 * @return the singleton
	 */
	public static synchronized DatabaseCenter getInstance() {
		// Synchronized, so concurrent first calls create a single instance.
		if (instance == null)
			new DatabaseCenter();
		return instance;
	}

	/**
	 * @return the cursor of all filelocations
	 */
	public Cursor retrieveFilesLocations() {
		String myReq = "SELECT * FROM " + Files.class.getSimpleName();
		return this.connection.rawQuery(myReq, null);
	}

	/**
	 * Set the local file for a ContentRequest
	 * @param myContent
	 * @param fullPath
	 */
	public void setLocalFilePath(ContentRequest myContent, String fullPath) {
		// INSERT OR REPLACE: because both paths are UNIQUE, a clash on the remote URL or on the
		// local path replaces that row.
		String myReq = "INSERT OR REPLACE INTO "
				+ Files.class.getSimpleName() +
				" (" + Files.FIL_LocalPath  + "," + Files.FIL_RemoteUrl + "," + Files.FIL_MIME
				+ ")VALUES(?,?,?)";
		this.connection.execSQL(
				myReq,
				new String[] { fullPath,  myContent.url, myContent.mime.toString() });
	}
	
	/**
	 * Remove a LocalFilePath for a ContentRequest
	 * @param myContent
	 */
	public void removeLocalFilePath(ContentRequest myContent){
		// Deletes only the row where both the URL and the MIME type match.
		String myReq = "DELETE FROM "
						+ Files.class.getSimpleName()+ 
						" WHERE " + Files.FIL_RemoteUrl + "= ? AND " + Files.FIL_MIME + " = ?";
		this.connection.execSQL(
				myReq,
				new String[] { myContent.url, myContent.mime.toString() });
	}

	/**
	 * Fire a sql select request and return the cursor
	 * 
	 * @param myRequest
	 * @param parameters
	 * @return
	 */
	public Cursor rawQuery(String myRequest, String[] parameters) {
		return this.connection.rawQuery(myRequest, parameters);
	}

	/**
	 * Fire a non select SQL request
	 * 
	 * @param myRequest
	 * @param parameters
	 */
	public void execSQL(String myRequest, Object[] parameters) {
		this.connection.execSQL(myRequest, parameters);
	}

	/**
	 * Return the last autoincrement id of a table, or 0 if there is none
	 * 
	 * @param tableName
	 * @return
	 */
	public long getLastInsertId(String tableName) {
		// sqlite_sequence has rows only for AUTOINCREMENT tables that have had an insert;
		// otherwise the result is 0.
		Cursor myCursor = this.connection.query("sqlite_sequence",
				new String[] { "seq" }, "name = ?",
				new String[] { tableName }, null, null, null, null);
		long lastId = 0L;
		if (myCursor.moveToFirst()) {
			lastId = myCursor.getLong(myCursor.getColumnIndex("seq"));
		}
		myCursor.close();
		return lastId;
	}

	/**
	 * Start a transaction.
	 */
	public void beginTransaction() {
		this.connection.beginTransaction();
	}

	/**
	 * End a transaction, committing it if requested
	 */
	public void endTransaction(boolean needsToBeCommited) {
		// Without setTransactionSuccessful, endTransaction rolls the transaction back. Each
		// beginTransaction needs a matching call here.
		if (needsToBeCommited)
			this.connection.setTransactionSuccessful();
		this.connection.endTransaction();
	}

	/**
	 * Starts a thread meant to save or update an object; the thread does
	 * nothing yet
	 * 
	 * @param object
	 */
	public void saveOrUpdate(final Object object) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
			}
		});
		t.start();
	}

	/**
	 * Date in millisecond of the last update; always returns 0
	 * 
	 * @param objClass
	 * @param myId
	 * @return
	 */
	public long getLastUpdate(Class objClass, Object myId) {
		return 0L;
	}

	// ENUM

	/**
	 * The class representing the SQL Table Files
	 * 
	 */
	public enum Files implements DbHelperCreator {
		/**
		 * Constant names become column names and the enum's simple name "Files" becomes the table
		 * name. AUTOINCREMENT on FIL_ID puts it in sqlite_sequence.
		 */
		FIL_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), FIL_RemoteUrl(
				"CHAR(254) UNIQUE"), FIL_LocalPath("CHAR(254) UNIQUE"), FIL_MIME("VARCHAR(50)"), FIL_TMS(
				"DATETIME");

		public String init = "";

		private Files(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return this.init;
		}
	}

	public interface DbHelperCreator {
		public String getInit();
	}
}
