/*
 * Stores and reads Application records in SQLite across three tables: apps, categories, and a join
 * table that links the two and holds a per-category sort value. Every public method opens a
 * session from the injected storage provider and closes it in a finally block. Write methods run
 * in a transaction that is committed only when setTransactionSuccessful was reached. Rows become
 * Application objects through getAppFromCursor, which also runs a join query for each app's
 * categories; the thumbnail blob is not read there and is returned only by getThumbnail. Writes
 * notify registered observers with ListChangedEventArgs and clear a flag, so the next getAll
 * reloads its cached read-only list.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;

/**
 * Each instance keeps its own cache flag and observer list, so only writes made through this
 * instance clear the cache or raise events.
 */
public class AppRepository implements IAppRepository {
	/**
	 * Table names are concatenated into raw join text as FROM lists and qualified column prefixes,
	 * so renaming one changes the SQL that getAppCategories and getByCategory build.
	 */
	public static final String CATEGORIES_TABLE = "Categories";
	public static final String APPS_TABLE = "Apps";
	//Join table that links Apps and Categories. 
	//have references to apps and categories
	public static final String APPS_TO_CATEGORIES_TABLE = "AppsToCategories";
	
	//name of the application
	public static final String APPS_NAME_COL = "appname";
	//path to the APK file
	public static final String APPS_APK_PATH_COL = "apkpath";
	//name of the application's package
	public static final String PACKAGE_NAME_COL = "package";
	//thumbnail image for this application
	public static final String APPS_THUMB_COL = "thumnail";
	//application's state
	public static final String APPS_STATE_COL = "state";
	//is app free
	public static final String APPS_FREE_COL = "free";
	//last used date
	public static final String APPS_LAST_USED_COL = "lastused";
	//description of the apk
	public static final String APPS_DESCRIPTION_COL = "description";
	//sort order of the app
	public static final String APPS_SORT_ORDER_COL = "sort_order";
	//external ID of the app
	public static final String APPS_EXTERNAL_ID_COL = "external_id";
	//"new" flag
	public static final String APPS_NEW_COL = "new";
	
	//now the join table
	public static final String APPS_TO_CATEGORIES_APPID_FIELD = "appid";
	public static final String APPS_TO_CATEGORIES_CATID_FIELD = "catid";
	/**
	 * Per-category position stored on each join row; it becomes the Integer value in the map
	 * returned by Application.getCategories().
	 */
	public static final String APPS_TO_CATEGORIES_SORT_FIELD = "sort";

	/**
	 * The same _id constant names the key column of both Apps and Categories, and the join queries
	 * reuse it for both tables.
	 */
	public static final String APPS_ID_COL = "_id";
	
	/**
	 * Column list for every query whose rows go through getAppFromCursor; getByCategory prefixes
	 * each entry with the Apps table name before using it.
	 */
	private static final String[] ALL_BUT_THUMB = new String[] { 
		APPS_ID_COL, APPS_NAME_COL, APPS_APK_PATH_COL, PACKAGE_NAME_COL, APPS_THUMB_COL, APPS_STATE_COL, APPS_FREE_COL, APPS_LAST_USED_COL, APPS_DESCRIPTION_COL, APPS_SORT_ORDER_COL, APPS_EXTERNAL_ID_COL, APPS_NEW_COL };
	
	
	//name column of the category table
	public static final String CATEGORIES_CATNAME_COL = "catname"; 
	
	/**
	 * Supplies readable and writable sessions; each public method takes one and closes it before
	 * returning.
	 */
	private final IConsoleStorageProvider mStorageProvider;	
	/**
	 * Holds the list from the last load; after the first load it is an unmodifiable wrapper, so
	 * callers cannot alter the cached list.
	 */
	private List<Application> mCache = new ArrayList<Application>();
	/**
	 * True while mCache reflects the database; each write method of this class resets it through
	 * invalidateCache.
	 */
	private final AtomicBoolean mValidCollection = new AtomicBoolean(false);
	/**
	 * Sends ListChangedEventArgs to the observers added through registerObserver; the write
	 * methods of this class raise the events.
	 */
	private BaseObservable<ListChangedEventArgs> mObservable;
	
	@Inject
	public AppRepository(IConsoleStorageProvider storageProvider) {
		Ln.v("Creating AppRepository");
		this.mStorageProvider = storageProvider;  
		mObservable = new BaseObservable<ListChangedEventArgs>(this);
	}

	//returns either a valid category or null
	private String getCategoryById(SQLiteDatabase db, long catID)
			throws IOException {
		Cursor c = null;
		try {
			c = db.query(CATEGORIES_TABLE, null,
					APPS_ID_COL + " = ?",
					new String[] { String.valueOf(catID) }, null, null, null,
					null);
			// Returns null both for an unknown id and when the cursor cannot be positioned, so
			// callers cannot tell these two cases apart.
			if (c.getCount() == 0 || !c.moveToFirst())
				return null;
			return c.getString(c
					.getColumnIndex(CATEGORIES_CATNAME_COL));
		} catch (SQLiteException ex) {
			// SQLite errors are rethrown as IOException so callers handle one checked type; the
			// cursor is still closed by the finally block.
			throw new IOException("Cannot read the category entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}
	//creates a category
	private long createCategory(String catName, SQLiteDatabase db)
			throws IOException {
		ContentValues values = new ContentValues();
		try {
			values.put(CATEGORIES_CATNAME_COL, catName);
			long id = db.insert(CATEGORIES_TABLE, null, values);
			// insert reports failure by returning -1 instead of throwing, so the check turns that
			// into an IOException.
			if (id == -1)
				throw new IOException("entry creation failed (insert returned -1)");
			Ln.v("createCategory(\"%s\"): %d", catName, id);
			return id;
		} catch (SQLiteException ex) {
			throw new IOException("Cannot create a category entry "
					+ AndroidUtils.exceptionToString(ex));
		}
		}
	
	private long getOrCreateCategoryId(String catName, SQLiteDatabase db)
			throws IOException {
		Cursor c = null;
		try {
			// Looks the name up through a bound parameter; a miss inserts a new category on the
			// same db handle, so inside a transaction the new row is rolled back together with the
			// rest.
			c = db.query(CATEGORIES_TABLE, null, CATEGORIES_CATNAME_COL
					+ "=?", new String[] { catName }, null, null, null, null);
			// in case there is a difference in naming, we need to use the
			// returned one
			if (c.getCount() == 0)
				return createCategory(catName, db);
			// If several rows share the name, the first row returned supplies the id that goes
			// into the join row's catid.
			c.moveToFirst();
			return c.getLong(c.getColumnIndex(APPS_ID_COL));
		} catch (SQLiteException ex) {
			throw new IOException("Cannot read the category entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}
	
	private void updateAppCategories(Application app, SQLiteDatabase db)
			throws IOException {
		// Replaces the join rows instead of comparing them: all rows for the app are deleted, then
		// one row is inserted per map entry, so an empty map leaves the app with no categories.
		Map<String, Integer> categories = app.getCategories();
		try {
			//delete the current app categories
			int res = db
					.delete(APPS_TO_CATEGORIES_TABLE,
							APPS_TO_CATEGORIES_APPID_FIELD + "=?",
							new String[] { String.valueOf(app.getID()) });
	
			//re-add
			Ln.d("updateAppCategories: Deleting: %d", res);
			for (Map.Entry<String, Integer> entry : categories.entrySet()) {
	
				ContentValues values = new ContentValues();
				values.put(APPS_TO_CATEGORIES_APPID_FIELD, app.getID());
				// Names become ids on the same db handle, creating missing categories; for example
				// the map {Puzzle=3} yields the join row (app id, id of Puzzle, 3).
				values.put(APPS_TO_CATEGORIES_CATID_FIELD,
						getOrCreateCategoryId(entry.getKey(), db));
				values.put(APPS_TO_CATEGORIES_SORT_FIELD, entry.getValue());
				long id = db.insert(APPS_TO_CATEGORIES_TABLE, null, values);
				Ln.d("Adding category: %d <==> %d [sort: %d] (ret val: %d)",
						values.get(APPS_TO_CATEGORIES_APPID_FIELD),
						values.get(APPS_TO_CATEGORIES_CATID_FIELD),
						values.get(APPS_TO_CATEGORIES_SORT_FIELD), id);
				// A failed insert throws IOException, which leaves the caller's transaction
				// unmarked, so the caller's finally rolls it back.
				if (id == -1)
					throw new IOException(APPS_TO_CATEGORIES_TABLE
							+ " entry creation failed (insert returned -1)");
			}
		} catch (SQLiteException ex) {
			Ln.e(ex, "sql related error");
			throw new IOException("cannot create an entry "
					+ AndroidUtils.exceptionToString(ex));
		} catch (RuntimeException ex) {
			Ln.e(ex, "generic error");
		}
	}

	//returns the newly created entry or throws an exception
	@Override
	public Application create(Application toCreate) throws IOException {
		// Null input is rejected before any session is opened.
		if (toCreate==null) {
			throw new InvalidParameterException("toCreate cannot be null");
		}
		
		Application app = new Application();
		IDatabaseSession session = null;
		Ln.d("creating a new application: %s", toCreate.getExternalId());
		// app is a separate object, so the setID below changes only the returned instance and
		// never toCreate.
		app.CopyFrom(toCreate);
		
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();

			// Passing true means a new row stores either the given thumbnail bytes or an explicit
			// null.
			ContentValues cv = getContentValues(app, true /* nullify thumbnail */);
			long id = db.insert(APPS_TABLE, null, cv);
			if (id == -1)
				throw new IOException("entry creation failed (insert returned -1)");

			// The id must be on app before updateAppCategories, which keys every join row by
			// app.getID().
			app.setID(id);
			Ln.d("Updating app categories - %s",app.getCategories().toString());
			updateAppCategories(app, db);
			Ln.d("notifying observers of the change");
			// The position is the row count read after the insert inside the same transaction; for
			// example it is 5 when four apps existed before.
			ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Add, sizeInternal(APPS_TABLE,db), app);
			mObservable.notifyObservers(args);
			invalidateCache();
			Ln.d("create ended succesfully - reutrning the created app");
			// Observers are notified and the cache is cleared before this point; if it is never
			// reached because something threw, endTransaction in finally rolls the insert back.
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			throw new IOException("cannot create an entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			// endTransaction commits only when setTransactionSuccessful ran and rolls back
			// otherwise; the inner finally makes session.close run even if ending the transaction
			// throws.
			if (session != null) {
				try {
				if (session.getDatabase().inTransaction()) {
					session.getDatabase().endTransaction();
				}
				} finally {
				session.close();
				}
			}
		}
		return app;
	}

	//internal unprotected get of a specific entry
	private Application getInternal(SQLiteDatabase db, long id)
			throws IOException {
		Cursor c = null;
		try {
			c = db.query(APPS_TABLE, ALL_BUT_THUMB,
					APPS_ID_COL + "=?",
					new String[] { String.valueOf(id) }, null, null, null, null);
			// A missing id gives null, not an exception.
			if (!c.moveToFirst())
				return null;

			// The same db handle is passed on so the category lookup runs on the session that is
			// already open.
			return getAppFromCursor(db, c);
		} catch (SQLiteException ex) {
			throw new IOException("cannot read the entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}
	// returns the number of elements of the specified table
	private int sizeInternal(String tableName, SQLiteDatabase db)
			throws IOException {
		Cursor c = null;
		try {
			// The table name is concatenated into the SQL, so callers pass only the class's own
			// table constants.
			c = db.query(tableName, new String[] { "COUNT(*)" }, null, null,
					null, null, null);
			// An empty cursor maps to zero; COUNT(*) itself returns one row even for an empty
			// table.
			if (!c.moveToFirst())
				return 0;
			return c.getInt(0);
		} catch (SQLiteException ex) {
			throw new IOException("sizeInternal(" + tableName + ") failed "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	@Override
	public void delete(long id) throws IOException {
		IDatabaseSession session = null;

		// The app is loaded first, through its own readable session, so its category count and the
		// object for the Remove event are known before the write starts.
		Application toDelete = this.get(id);
		
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();

			int res = db.delete(APPS_TO_CATEGORIES_TABLE,
					APPS_TO_CATEGORIES_APPID_FIELD + "=?",
					new String[] { String.valueOf(id) });
			// Requires one join row per category of the loaded app. A mismatch makes this throw,
			// and the finally block rolls everything back.
			if (toDelete != null && res != toDelete.getCategories().size())
				throw new IOException("app category deletion with id " + id
						+ " failed (rows effected is not the app's category count)");

			// The app row is deleted after its join rows; for an id with no row this deletes zero
			// rows and throws, which rolls the transaction back.
			res = db.delete(APPS_TABLE,
					APPS_ID_COL + "=?",
					new String[] { String.valueOf(id) });
			if (res != 1)
				throw new IOException("app deletion with id " + id
						+ " failed (rows effected is not 1)");

			// Observers hear about the delete only when the app existed; the Remove event carries
			// -1 as its position.
			if (toDelete != null) {
				invalidateCache();
				ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Remove, -1, toDelete);
				mObservable.notifyObservers(args);
			}
						
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			throw new IOException("delete() failed "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
				if (session.getDatabase().inTransaction()) {
					session.getDatabase().endTransaction();			
				}
				} finally {
				session.close();
				}
			}
		}
	}

	@Override
	public Application get(long id) throws IOException {
		IDatabaseSession session = null;
		
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// The session is closed in finally after the Application has been built, so the
			// returned object does not depend on the cursor.
			return getInternal(db, id);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	@Override
	public Application getByPackage(String packageName) throws IOException {
		IDatabaseSession session = null;
		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// No ORDER BY is given, so if several rows share the package name, whichever row
			// SQLite returns first is used.
			c = db.query(APPS_TABLE, ALL_BUT_THUMB, PACKAGE_NAME_COL + "=?", new String[] { packageName }, null, null, null, null);
		    if (c.moveToFirst()) {
		    	return getAppFromCursor(db, c);
		    }
		    else return null;
	    } catch (Exception ex) {
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of package name %s", packageName)
					+ AndroidUtils.exceptionToString(ex));			
		} finally {
			// The cursor is closed before the session, and the inner finally closes the session
			// even if closing the cursor throws.
			try {
				if (c != null && !c.isClosed())
					c.close();
			} finally {
				if (session != null) {
					session.close();
				}
			}
			
		}
	}
	
	@Override
	public Application getByExternalId(String externalId) throws IOException {
		IDatabaseSession session = null;
		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Same shape as getByPackage but filters on the external id column; the first row
			// returned wins.
			c = db.query(APPS_TABLE, ALL_BUT_THUMB, APPS_EXTERNAL_ID_COL + "=?", new String[] { externalId }, null, null, null, null);
		    if (c.moveToFirst()) {
		    	return getAppFromCursor(db, c);
		    }
		    else return null;
	    } catch (Exception ex) {
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of external id %s", externalId)
					+ AndroidUtils.exceptionToString(ex));			
		} finally {
			try {
				if (c != null && !c.isClosed())
					c.close();
			} finally {
				if (session != null) {
					session.close();
				}
			}
			
		}
	}
	

	@Override
	public List<Application> getAll(boolean refresh) throws IOException {
		// refresh only clears the flag; the actual reload happens in getAll().
		if (refresh) {
			invalidateCache();
		}
		
		Ln.d("getAll(b): refresh: %b; validCollection: %b", refresh, mValidCollection.get());
		
		return getAll();		
	}


	@Override
	public List<Application> getAll() throws IOException {
		
		Ln.d("getAll: validCollection: %b", mValidCollection.get());
		
		// When the flag is set, the cached list is returned without opening a session.
		if (!mValidCollection.get()) {			
			IDatabaseSession session = null;
			
			try {
				if (!mValidCollection.get()) {
					session = mStorageProvider.getReadableSession();
					SQLiteDatabase db = session.getDatabase();
					// The cache reference is replaced as a whole, so a list handed out earlier
					// keeps its old contents after a reload.
					mCache = Collections.unmodifiableList(getAllInternal(db));
					// The flag is set only after the load succeeds; an IOException from
					// getAllInternal leaves it false, so the next call tries again.
					mValidCollection.set(true);
				}
			} finally {
				if (session != null) {
					session.close();    
				}
			}
		}
		
		return mCache;
	}
	
	
	private List<Application> getAllInternal(SQLiteDatabase db) throws IOException {
		ArrayList<Application> list = new ArrayList<Application>();
		
		Cursor c = null;
		try {
			// Sorted by sort_order ascending; for example apps with sort orders 2, 0, 1 come back
			// in the order 0, 1, 2.
			c = db.query(APPS_TABLE, ALL_BUT_THUMB, null, null, null, null, AndroidUtils.usFormat("%s ASC", APPS_SORT_ORDER_COL));
			// On an empty table moveToFirst fails and isAfterLast is already true, so the loop
			// does not run and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				list.add(getAppFromCursor(db, c));
				c.moveToNext();						
			}
			return list;
		} catch (SQLiteException ex) {
			throw new IOException("getAllInternal() cannot read the entries " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null &&!c.isClosed())
				c.close();
		}
	}

	@Override
	public void update(Application toUpdate) throws IOException {
		IDatabaseSession session = null;

		// Values are built before the session opens; false keeps the stored thumbnail when the app
		// holds no new thumbnail bytes.
		ContentValues values = getContentValues(toUpdate, false /* nullifyThumbnail */);
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			Ln.d("update: %s (%d) with %s", toUpdate.getName(), toUpdate.getID(), toUpdate.getCategories().toString());
			int res = db.update(APPS_TABLE, values, APPS_ID_COL + "=?",	new String[] { String.valueOf(toUpdate.getID()) });
			// Exactly one row must change; an unknown id changes zero rows and throws, which rolls
			// the transaction back.
			if (res != 1)
				throw new IOException("entry update failed (rows effected is not 1)");

			updateAppCategories(toUpdate, db);

			// notify our observers of the change (before ending transaction so in case of exception we rollback)
			mObservable.notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Update,
					toUpdate.getSortOrder(),
					toUpdate));
			
			db.setTransactionSuccessful();
			// The cache is cleared after the transaction is marked successful but before finally
			// commits it.
			invalidateCache();
		} catch (SQLiteException ex) {
			throw new IOException("AppRepository.update() failed for app " + toUpdate.getName() + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
				if (session.getDatabase().inTransaction()) {
					session.getDatabase().endTransaction();			
				}
				} finally {
				session.close();
				}
			}
		}
	}

	@Override
	public int size() throws IOException {
		IDatabaseSession session = null;
		
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Counts rows in the table on every call and does not use the getAll cache.
			return sizeInternal(APPS_TABLE, db);
		} catch (SQLiteException ex) {
			throw new IOException("size() failed " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	@Override
	public int getCategoriesCount() throws IOException {
		IDatabaseSession session = null;
		
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Counts every Categories row, including categories that no app links to, because no
			// method here deletes Categories rows.
			return sizeInternal(CATEGORIES_TABLE, db);
		} catch (SQLiteException ex) {
			throw new IOException("getCategoriesCount() failed " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}


	@Override
	public void registerObserver(IObserver<ListChangedEventArgs> observer) {
		// Registration is passed to mObservable; the write methods of this class raise the events.
		mObservable.registerObserver(observer);		
	}


	@Override
	public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
		mObservable.unregisterObserver(observer);
	}

	//returns an Application from the cursor
	private Application getAppFromCursor(SQLiteDatabase db, Cursor c) {
            Application app = new Application();
            app.setID(c.getLong(c
                    .getColumnIndex(APPS_ID_COL)));
            app.setName(c.getString(c.getColumnIndex(APPS_NAME_COL)));
	    	app.setPackage(c.getString(c.getColumnIndex(PACKAGE_NAME_COL)));       
            app.setDescription(c.getString(c.getColumnIndex(APPS_DESCRIPTION_COL)));
            app.setExternalId(c.getString(c.getColumnIndex(APPS_EXTERNAL_ID_COL)));
            // State is stored as a string and read back with valueOf, which throws
            // IllegalArgumentException for text that is not a constant name.
            app.setState(Application.State.valueOf(c.getString(c.getColumnIndex(APPS_STATE_COL))));
            // Flags are written as "0" or "1" by getContentValues and read with getInt; any
            // nonzero value reads as true.
            app.setFree(c.getInt(c.getColumnIndex(APPS_FREE_COL)) == 0 ? false : true);
            app.setNew(c.getInt(c.getColumnIndex(APPS_NEW_COL)) == 0 ? false : true);
            // Last-used time is stored as epoch milliseconds, taken from Date.getTime when
            // written.
            app.setLastUsed(new Date(c.getLong(c
                    .getColumnIndex(APPS_LAST_USED_COL))));
            app.setSortOrder(c.getInt(c.getColumnIndex(APPS_SORT_ORDER_COL)));
            // Runs one extra join query per app, so reading n apps costs n+1 queries on the same
            // db handle.
            app.setCategories(getAppCategories(db,app.getID())); 
            String uri = c.getString(c.getColumnIndex(APPS_APK_PATH_COL));
			// market apps are stored with a placeholder path
			if ("$MARKET_APP$".equals(uri)) {
				// getContentValues writes this placeholder when there is no path, and here it is
				// turned back into null.
				uri = null;
			}
			
            app.setAPKPath(uri);
            return app;            
	}
	
	private Map<String,Integer> getAppCategories(SQLiteDatabase db, long appID) {
		Map<String, Integer> categories = new HashMap<String,Integer>(); 
		String name;
		Cursor c = null;
		try {
				// Column names are qualified with their table names because the three joined
				// tables are listed together in one FROM clause.
				String catNameColName = AndroidUtils.usFormat("%s.%s", CATEGORIES_TABLE, CATEGORIES_CATNAME_COL); 
				String appSortColName = AndroidUtils.usFormat("%s.%s", APPS_TO_CATEGORIES_TABLE, APPS_TO_CATEGORIES_SORT_FIELD);
				// Implicit three-table join: a join row must match appID, point to an existing
				// Apps row by appid, and point to an existing Categories row by catid, so join
				// rows whose category row is missing are left out.
				c = db.query(AndroidUtils.usFormat("%s, %s, %s", 
						APPS_TO_CATEGORIES_TABLE, APPS_TABLE, CATEGORIES_TABLE), 
						new String[] { catNameColName, appSortColName }, 
						AndroidUtils.usFormat("%1$s.%2$s = ? AND %1$s.%2$s = %5$s.%4$s AND %1$s.%3$s = %6$s.%4$s", 
								APPS_TO_CATEGORIES_TABLE, 
								APPS_TO_CATEGORIES_APPID_FIELD, 
								APPS_TO_CATEGORIES_CATID_FIELD, 
								APPS_ID_COL, 
								APPS_TABLE, 
								CATEGORIES_TABLE), 
						new String[] { Long.toString(appID) }, 
						null, 
						null, 
						null, 
						null);
				
				// Result columns are looked up by their unqualified names.
				int catNameIndex = c.getColumnIndexOrThrow(CATEGORIES_CATNAME_COL);
				int appSortIndex = c.getColumnIndexOrThrow(APPS_TO_CATEGORIES_SORT_FIELD);
				
				c.moveToFirst();
				while (!c.isAfterLast()) {
					name = c.getString(catNameIndex);
					int sortOrder = c.getInt(appSortIndex);
					// Names are map keys, so if two rows carried the same category name, the sort
					// value from the later row wins.
					categories.put(name, sortOrder);
					c.moveToNext();					
				}		
							
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the caller gets whatever categories were read
			// before the failure, possibly an empty map.
			Ln.e(ex, "Cannot read the category entry");
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
			return categories;
		}

	private static ContentValues getContentValues(Application toUpdate, boolean nullifyThumbnail) {
		ContentValues values = new ContentValues();
		
		// A null or empty URI is stored as the placeholder, so this column is never written as
		// null; getAppFromCursor maps the placeholder back to null.
		if (Uri.EMPTY.equals(toUpdate.getAPKPath()) || toUpdate.getAPKPath() == null) {
			values.put(APPS_APK_PATH_COL, "$MARKET_APP$");
		} else {
			values.put(APPS_APK_PATH_COL, toUpdate.getAPKPath().toString());
		}
				
		values.put(PACKAGE_NAME_COL, toUpdate.getPackage());
		values.put(APPS_NAME_COL, toUpdate.getName());
		// getLastUsed must not be null here, since getTime is called on it.
		values.put(APPS_LAST_USED_COL, toUpdate.getLastUsed().getTime());																
		values.put(APPS_DESCRIPTION_COL, toUpdate.getDescription());
		values.put(APPS_EXTERNAL_ID_COL, toUpdate.getExternalId());
		values.put(APPS_STATE_COL, toUpdate.getState().toString());
		values.put(APPS_SORT_ORDER_COL, toUpdate.getSortOrder());
		
		// With no new bytes, an update leaves the column out so the stored thumbnail stays, while
		// a create writes an explicit null.
		byte[] imageData = toUpdate.getTransientThumbnail();
		if (imageData != null) {
			//update the field when we have a new value
			values.put(APPS_THUMB_COL, imageData);
		} else if (nullifyThumbnail) {
			values.put(APPS_THUMB_COL, (byte[])null);
		}
		
		// Booleans go in as the strings "1" or "0" and are read back with getInt in
		// getAppFromCursor.
		values.put(APPS_FREE_COL, String.valueOf(toUpdate.isFree() ? 1 : 0));
		values.put(APPS_NEW_COL, String.valueOf(toUpdate.isNew() ? 1 : 0));		
		return values;
	}
	
	private void invalidateCache() {
		// Only clears the flag; mCache keeps the old list until the next getAll replaces it.
		mValidCollection.set(false);
	}


	//returns a list of applications that match the category
	@Override
	public ArrayList<Application> getByCategory(String category) {
		// Each column is prefixed with the Apps table name, since Categories also has an _id
		// column and an unqualified _id would be ambiguous in the join.
		String fields[] = new String[ALL_BUT_THUMB.length];
		for(int i=0; i<ALL_BUT_THUMB.length;i++)
			fields[i] =  AndroidUtils.usFormat("%s.%s", APPS_TABLE, ALL_BUT_THUMB[i]);
		ArrayList<Application> apps = new ArrayList<Application>(); 
		Application app;
		IDatabaseSession session = null;
		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
					// Links join rows to apps by appid and to categories by catid, then filters on
					// the category name; results are ordered by the apps' own sort_order, not by
					// the per-category sort value.
					c = db.query(AndroidUtils.usFormat("%s, %s, %s", 
							APPS_TO_CATEGORIES_TABLE, APPS_TABLE, CATEGORIES_TABLE),
							fields, 
					AndroidUtils.usFormat("%1$s.%3$s = %2$s.%4$s AND %1$s.%5$s = %6$s.%7$s AND %6$s.%8$s = ?", 
							APPS_TO_CATEGORIES_TABLE, APPS_TABLE,  APPS_TO_CATEGORIES_APPID_FIELD, APPS_ID_COL, APPS_TO_CATEGORIES_CATID_FIELD, CATEGORIES_TABLE, APPS_ID_COL, CATEGORIES_CATNAME_COL), new String[] {category}, null, null, AndroidUtils.usFormat("%s ASC", APPS_SORT_ORDER_COL), null);
					
					
			c.moveToFirst();
			while(!c.isAfterLast()) {
				app = getAppFromCursor(db, c);
				apps.add(app);
				c.moveToNext();
			}
		} catch (Exception ex) {
			Ln.e(ex, "Cannot read app entry: %s", ex);			
			ex.printStackTrace();	
		} finally {
			try {
				if(c != null && !c.isClosed())
					c.close();
			} finally {
				if(session != null)
					session.close();
			}
		}
		
		Ln.d("getByCategory(\"%s\") returned %d apps", category, apps.size());
		
		return apps;
	}
	
	
	@Override
	public ArrayList<String> getCategories() {
	ArrayList<String> categories = new ArrayList<String>(); 
	String name;
	IDatabaseSession session = null;
	Cursor c = null;
	try {
		session = mStorageProvider.getReadableSession();
		SQLiteDatabase db = session.getDatabase();
		// Returns every category name, including ones with no apps, in the order SQLite returns
		// them since no ORDER BY is given; on error, the names read so far are returned.
		c = db.query(CATEGORIES_TABLE, new String[] { CATEGORIES_CATNAME_COL }, null, null, null, null, null, null);
		int colNameIndex = c.getColumnIndex(CATEGORIES_CATNAME_COL);		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			name = c.getString(colNameIndex);
			categories.add(name);				
			c.moveToNext();					
		}		
					
	} catch (Exception ex) {
		Ln.e(ex, "Cannot read the category entry: %s", ex);
		ex.printStackTrace();
	} finally {
		try {
			if (c != null && !c.isClosed())
				c.close();
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

		return categories;
	}
	
	@Override
	public byte[] getThumbnail(long appId) throws IOException {

		IDatabaseSession session = null;
		Cursor c = null;
		
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Reads only the blob column by primary key; the result is null when no app has this
			// id, and the stored blob may itself be null.
			c = db.query(APPS_TABLE, new String[] {APPS_THUMB_COL}, AndroidUtils.usFormat("%s = ?", APPS_ID_COL), new String[] { Long.toString(appId) }, null, null, null, null);
		    if (c.moveToFirst()) {		        
		        return c.getBlob(c.getColumnIndex(APPS_THUMB_COL));
		    }
		    else return null;
	    } catch (Exception ex) {
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of  id %s", appId)
					+ AndroidUtils.exceptionToString(ex));			
		} finally {
			try {
				if (c != null && !c.isClosed())
					c.close();
			} finally {
				if (session != null) {
					session.close();
				}
			}
			
		}
	}

	@Override
	public void batchUpdate(Collection<Application> toUpdate)
			throws IOException {
		IDatabaseSession session = null;

		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			
			ContentValues values;
			// All apps are written in one transaction; a SQLiteException for one app is logged and
			// the loop continues, while an IOException from updateAppCategories escapes the loop
			// and rolls back the whole batch.
			for (Application app : toUpdate) {
				try {
					values = getContentValues(app, false /* nullifyThumbnail */);
					Ln.d("update: %s (%d) with %s", app.getName(), app.getID(), app.getCategories().toString());
					int res = db.update(APPS_TABLE, values, APPS_ID_COL + "=?",	new String[] { String.valueOf(app.getID()) });
					// An id with no row is skipped: no join rows are written and no event is
					// raised.
					if (res == 1) {
						// only if the row was updated
						updateAppCategories(app, db);
						mObservable.notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Update,
								app.getSortOrder(),
								app));
					}
				} catch (SQLiteException ex) {
					Ln.e(ex, "batchUpdate() Can't update application: %s", app.toString());
				}
			}
			
			db.setTransactionSuccessful();
			invalidateCache();
		} catch (SQLiteException ex) {
			throw new IOException("batchUpdate() failed "+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
				if (session.getDatabase().inTransaction()) {
					session.getDatabase().endTransaction();			
				}
				} finally {
				session.close();
				}
			}
		}
	}

	@Override
	public Collection<Application> batchCreate(Collection<Application> toCreate) throws IOException {
		Collection<Application> succesfullyInserted = new ArrayList<Application>();
		// Null or empty input returns an empty list without opening a session.
		if (toCreate == null || toCreate.size() == 0) {
			return succesfullyInserted;
		}
		
		Application newApp;
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			
			for (Application app : toCreate) {
				try {
					newApp = new Application();
					// Each app is copied, so the new id is set on newApp and the caller's objects
					// keep their own ids.
					newApp.CopyFrom(app);
					ContentValues cv = getContentValues(newApp, true /* nullify thumbnail */);
					long id = db.insert(APPS_TABLE, null, cv);
					// A failed insert that returns -1 skips this app instead of failing the batch.
					if (id != -1) {
						newApp.setID(id);
						Ln.d("Updating app categories - %s",newApp.getCategories().toString());
						updateAppCategories(newApp, db);
						Ln.d("notifying observers of the change");
						succesfullyInserted.add(app);
						// Each Add event carries the row count after that insert, so positions
						// grow by one for each app inserted.
						ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Add, sizeInternal(APPS_TABLE,db), newApp);
						mObservable.notifyObservers(args);
					}
				} catch (SQLiteException ex) {
					Ln.e(ex, "Can't create application: %s", app.toString());
				}
			}
						
			invalidateCache();
			Ln.d("create ended succesfully");
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			throw new IOException("cannot create an entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
				if (session.getDatabase().inTransaction()) {
					session.getDatabase().endTransaction();
				}
				} finally {
				session.close();
				}
			}
		}
		
		return succesfullyInserted;
	}

}
