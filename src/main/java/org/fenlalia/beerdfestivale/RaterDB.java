/*
 * Stores festival drink data in a local SQLite database: beverages, their producers, free-form
 * key/value attributes for either, and the user's tasting notes with ratings. An instance must be
 * opened with open() or selectiveOpen() before any other call, because every data method works
 * through the handle that open() gets from the nested SQLiteOpenHelper subclass; close() drops
 * that handle. Incoming Producer and Beverage objects are matched to stored rows by a normalized
 * label. They are inserted when absent and merged only when their last_update is later than the
 * stored one. Attributes live in a table of key names plus a table of per-item values, and are
 * rewritten to match the object's map. Read methods rebuild objects from cursors through
 * column-by-name helpers, attach producers and attributes with further queries, and many of them
 * catch every exception, so with logging off a failure shows only as a null, 0 or false result.
 */
package org.fenlalia.beerdfestivale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class RaterDB {

  /**
   * Row id column shared by every table here; _id is the column name Android's CursorAdapter
   * expects.
   */
  public static final String KEY_ROWID = "_id";

  public static final int SORT_NONE = -1;
  public static final int SORT_ALPHA_ASC = 0;
  public static final int SORT_ALPHA_DES = 1;
  public static final int SORT_INSERT_ASC = 2;
  public static final int SORT_INSERT_DES = 3;

  private static final String SQL_CREATE_TABLE_IF = "CREATE TABLE IF NOT EXISTS ";
  private static final String SQL_DROP_TABLE_IF = "DROP TABLE IF EXISTS ";

  /**
   * Quoted SQL literal used as the column default for beverage last_update and note timestamp. A
   * row inserted without a time therefore gets this fixed early date, and any real incoming
   * timestamp compares as after it.
   */
  private static final String BASEUPDATE = "'2013-01-01 00:00:00'";

  private static final String COLNAME_NAME = "name";
  private static final String COLNAME_LABEL = "label";
  private static final String COLNAME_DESCRIPTION = "description";
  private static final String COLNAME_WEB = "web";
  private static final String COLNAME_TWITTER = "twitter";
  private static final String COLNAME_BEVID = "beverage_id";
  private static final String COLNAME_PRODID = "producer_id";
  private static final String COLNAME_ABV = "abv";
  private static final String COLNAME_DRINKTYPE = "drink_type";
  private static final String COLNAME_LASTUPD = "last_update";
  private static final String COLNAME_NOTE = "note";
  private static final String COLNAME_RATING = "rating";
  private static final String COLNAME_TIMESTAMP = "timestamp";

  /**
   * Where clause that binds the row id as a parameter; KEY_ROWID_EQUALS instead has a numeric id
   * appended directly.
   */
  private static final String QUERY_BY_ROWID = KEY_ROWID + "= ? ";
  private static final String KEY_ROWID_EQUALS = KEY_ROWID + "=";

  private static final String QUERY_BY_LABEL = COLNAME_LABEL + " = ?";
  /**
   * Beverages are matched on label and producer id together, so the same drink name from two
   * producers stays two separate rows.
   */
  private static final String QUERY_BY_LABEL_PRODID = QUERY_BY_LABEL + " AND " + COLNAME_PRODID + " = ?";
  private static final String QUERY_BY_BEVID = COLNAME_BEVID + " = ?";

  /**
   * Separator for TextUtils.join when building SQL IN lists; ids 3 and 8 give "3, 8".
   */
  private static final String QUERY_LIST_JOIN = ", ";


  public static final String tableBeverage = "beverage";
  public static final String tableProducer = "producer";
  public static final String tableAttributes = "keyattribute";
  public static final String tableItemAttr = "itemattribute";
  private static final String tableNote = "note";

  /**
   * Selects all value rows of one item. The type is needed because producer and beverage ids come
   * from separate tables and can be equal.
   */
  private static final String QUERY_BY_INTID_TYPE = "internal_id = ? AND " + "type = ?";

  /**
   * These type codes are stored in itemattribute.type.
   */
  private static final int ITEMATTR_TYPE_PROD = 0;
  private static final int ITEMATTR_TYPE_BEV = 1;


  /**
   * Projection lists for queries. The cursor helpers return -1 or null for a column left out of a
   * projection, so reading such a column silently yields that default.
   */
  private static final String[] noteTableColumns = new String[] {KEY_ROWID, COLNAME_RATING,
    COLNAME_NOTE, COLNAME_BEVID, COLNAME_TIMESTAMP};


  private static final String[] beverageTableColumns = new String[] { KEY_ROWID, COLNAME_NAME,
      COLNAME_LABEL, COLNAME_DRINKTYPE, COLNAME_PRODID, "system_id", COLNAME_ABV, COLNAME_DESCRIPTION,
      COLNAME_LASTUPD};
  
  private static final String[] producerTableColumns = new String[] { KEY_ROWID, COLNAME_NAME,
    COLNAME_LABEL, "system_id", COLNAME_DESCRIPTION, COLNAME_WEB, COLNAME_TWITTER, COLNAME_LASTUPD};

  private static final String[] attributeTableColumns = new String[] { KEY_ROWID, COLNAME_NAME, COLNAME_LABEL };
  

  private static final String TAG = "RaterDB";
  /**
   * With this false every Log call is skipped, so caught exceptions leave no trace and callers see
   * only the default result.
   */
  private static final boolean DEBUGOUT = false;

  private static final String DATABASE_NAME = "alerater";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade, which here drops and recreates
   * every table.
   */
  private static final int DATABASE_VERSION = 1;



  /**
   * Beverage rows point to their producer through producer_id, which holds a producer _id; label
   * is derived from name by getLabelFromString.
   */
  private static final String beverageTableCreate = SQL_CREATE_TABLE_IF + tableBeverage + " (" + KEY_ROWID
      + " integer primary key autoincrement, " + COLNAME_NAME + " text not null, " + COLNAME_LABEL + " text not null, "
      + COLNAME_DRINKTYPE + " int not null, " + COLNAME_PRODID + " long not null, " + COLNAME_ABV
      + " double not null default 0, system_id text, " + COLNAME_DESCRIPTION + " text, "
      + COLNAME_LASTUPD + " datetime default " + BASEUPDATE + ");";

  private static final String attributeTableCreate = SQL_CREATE_TABLE_IF + tableAttributes + " (" + KEY_ROWID
      + " integer primary key autoincrement, " + COLNAME_NAME + " text not null, " + COLNAME_LABEL
      + " text not null unique);";

  /**
   * Producer last_update defaults to CURRENT_TIMESTAMP rather than BASEUPDATE. A producer inserted
   * without a time therefore records its insertion time, and only a later incoming last_update
   * triggers the merge in createIfProducerNotExists.
   */
  private static final String producerTableCreate = SQL_CREATE_TABLE_IF + tableProducer + " (" + KEY_ROWID
      + " integer primary key autoincrement, " + COLNAME_NAME + " text not null, " + COLNAME_LABEL + " text not null, "
      + "system_id text, "
      + COLNAME_WEB + " text, "
      + COLNAME_TWITTER + " text, "
      + COLNAME_DESCRIPTION + " text, "
      + COLNAME_LASTUPD + " datetime default CURRENT_TIMESTAMP" + ");";

  /**
   * ON CONFLICT REPLACE on the attribute/item/type triple means an insert for a key the item
   * already has replaces the old row, so each item keeps at most one value per attribute key.
   */
  private static final String itemattrTableCreate = SQL_CREATE_TABLE_IF + tableItemAttr + " (" + KEY_ROWID 
      + " integer primary key autoincrement, " + "attribute_id" + " long not null, " + "internal_id" + " long not null, " + "type"
      + " int not null, " + "value" + " text null," +
      "UNIQUE(" + "attribute_id" + ", " + "internal_id" + ", " + "type" + ") ON CONFLICT REPLACE);";


  /**
   * Joins key names to one item's values. The selected _id is the itemattribute row id, not the
   * keyattribute id, and setAttributesForItem relies on that when it records value_id.
   */
  private static final String itemAttributeLookup = "SELECT attrvals._id as _id, " + COLNAME_NAME + ", " +
		COLNAME_LABEL + ", attribute_id, internal_id, type, " + "value" + " FROM " + tableAttributes + " attrnames " +
      "INNER JOIN " + tableItemAttr + " attrvals ON attrnames._id=attrvals.attribute_id " +
      "WHERE attrvals." + "internal_id" + "=? and " + "type" + "=?";


  
  private static final String noteTableCreate = SQL_CREATE_TABLE_IF + tableNote + " (" + KEY_ROWID
      + " integer primary key autoincrement, " + COLNAME_RATING + " float not null default 0, "
      + COLNAME_NOTE + " text null, " + COLNAME_BEVID
      + " long not null, " + COLNAME_TIMESTAMP + " datetime default " + BASEUPDATE + ");";

  /**
   * Executed in this order by onCreate; IF NOT EXISTS keeps a rerun from failing on a table that
   * is already there.
   */
  private static final String[] DATABASE_CREATE = new String[] { beverageTableCreate, 
      producerTableCreate,
      attributeTableCreate,
      itemattrTableCreate,
      noteTableCreate };

  /**
   * Drops all five tables. resetData follows this with onCreate, so a reset loses every stored
   * row, notes included.
   */
  private static final String[] DATABASE_RESET = new String[] { SQL_DROP_TABLE_IF + tableBeverage,
      SQL_DROP_TABLE_IF + tableProducer,
      SQL_DROP_TABLE_IF + tableAttributes,
      SQL_DROP_TABLE_IF + tableItemAttr,
      SQL_DROP_TABLE_IF + tableNote };

  private final Context context;

  /**
   * Both stay null until open(). Every data method calls through db, so open() or selectiveOpen()
   * has to come first.
   */
  private RaterDBHelper dbHelper;
  private SQLiteDatabase db;

  /**
   * Set by open() and cleared by close(), which lets selectiveOpen skip a second open.
   */
  private boolean isOpen = false;

  public RaterDB(Context ctx) {
    this.context = ctx;
  }

  /**
   * Builds a fresh helper and asks it for a writable handle; on first use this creates the tables
   * through onCreate. SQLiteException thrown by getWritableDatabase is a subclass of the declared
   * SQLException.
   */
  public RaterDB open() throws SQLException {
    dbHelper = new RaterDBHelper(context);
    db = dbHelper.getWritableDatabase();
    isOpen = true;
    return this;
  }

  /**
   * Opens only when this instance hasn't been opened since the last close(), so callers can invoke
   * it before each batch of work.
   */
  public void selectiveOpen() {
    if (!isOpen) {
      this.open();
    }

  }


  /**
   * Exceptions from closing are swallowed so close() can run on a handle in any state. Because db
   * is nulled, a later data call throws NullPointerException until open() runs again.
   */
  public void close() {
    if (db != null) {
      try {
        db.close();
      } catch (Exception e) {}
      db = null;

    }
    isOpen = false;
  }

  /**
   * Null-tolerant close, so paths where the query threw before assigning a cursor can call it
   * unconditionally.
   */
  public void freeCursor(Cursor c) {
    if (c != null) {
      c.close();
    }
  }

  /**
   * SQLiteOpenHelper subclass that builds the schema on first open and rebuilds it when the
   * version changes.
   */
  public static class RaterDBHelper extends SQLiteOpenHelper {

    RaterDBHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Called by SQLiteOpenHelper when the database file is first created, and by resetData right
     * after the drops.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

      for (String s : DATABASE_CREATE) {
        db.execSQL(s);
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if (DEBUGOUT)
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
      // No migration is attempted; all tables come back empty.
      resetData(db);
    }


    /**
     * Drops every table, then recreates the schema through onCreate on the same handle it was
     * given.
     */
    public void resetData(SQLiteDatabase db) {
      for (String s : DATABASE_RESET) {
        db.execSQL(s);
      }
      onCreate(db);
    }
  }

  /**
   * Sets one text column on the row with the given _id, in any table. Table and column names go
   * into the SQL as given, while the id and content are bound. Returns true when at least one row
   * changed and false for an unknown id.
   */
  public boolean updateSingleStringField(long internalId, String tableName, String field, String content) {
    ContentValues initialValues = new ContentValues();
    
    String[] qargs = new String[] {String.valueOf(internalId)};
	    
    initialValues.put(field, content);

    int rows = this.db.update(tableName, initialValues, QUERY_BY_ROWID, qargs);
    return (rows > 0);
  }

  /**
   * Most general producer insert. Null optional fields are left out of the ContentValues, so those
   * columns keep their defaults (NULL, or CURRENT_TIMESTAMP for last_update). Timestamp.toString
   * writes "yyyy-mm-dd hh:mm:ss.f", which getTimestampFromCursor parses back. Returns the new row
   * id, or -1 when SQLite rejects the insert.
   */
  public long createProducer(String name, String label, String desc, String web, String twit, Timestamp ts) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(COLNAME_NAME, name);

    initialValues.put(COLNAME_LABEL, label);
    if (desc != null)
      initialValues.put(COLNAME_DESCRIPTION, desc);

    if (web != null)
      initialValues.put(COLNAME_WEB, web);

    if (twit != null)
      initialValues.put(COLNAME_TWITTER, twit);

    if (ts != null)
      initialValues.put(COLNAME_LASTUPD, ts.toString());


    return this.db.insert(tableProducer, null, initialValues);
  }

  /**
   * The shorter overloads fill the missing trailing arguments with null and all end in the
   * six-argument version.
   */
  public long createProducer(String name, String label, String desc, String web, String twit) {
    return createProducer(name, label, desc, web, twit, null);
  }
  public long createProducer(String name, String label, String desc, String web) {
    return createProducer(name, label, desc, web, null);
  }
  public long createProducer(String name, String label, String desc) {
    return createProducer(name, label, desc, null, null);
  }
  public long createProducer(String name, String label) {
    return createProducer(name, label, null, null, null);
  }
  
  /**
   * Derives the label from the name; "Dark Star" becomes "dark-star".
   */
  public long createProducer(String name) {
	  String label = getLabelFromString(name);
      return createProducer(name, label);
  }
  
  /**
   * Uses p.id as the label and writes the returned row id, or -1, back into p.internal_id. Neither
   * attributes nor p.last_update are stored here, so the last_update column gets
   * CURRENT_TIMESTAMP.
   */
  public long createProducer(Producer p) {
      long res = createProducer(p.name, p.id, p.description, p.web, p.twitter);
      p.internal_id = res;
      return res;
  }
  
  
  /**
   * Keeps only the beverages whose _id is in ids and deletes the rest; the ids are joined into a
   * literal IN list such as "4, 9, 12". Producer rows are never removed here. Returns true when
   * any beverage row was deleted.
   */
  public boolean beverageCleanUp(ArrayList<Long> ids)
  {
	  String idlist = TextUtils.join(QUERY_LIST_JOIN, ids);
	  
	  int rows = this.db.delete(tableBeverage, KEY_ROWID + " NOT IN (" + idlist + ")", null);
	  // Beverage attributes and notes for ids not in the list are purged only when at least one
	  // beverage row was deleted.
	  if (rows > 0)
	  {
          // delete attributes;
          db.delete(tableItemAttr, "internal_id NOT IN (" + idlist + ") AND type=" + ITEMATTR_TYPE_BEV, null);
          // delete notes;
          db.delete(tableNote, "beverage_id NOT IN (" + idlist + ")", null);
	  }
	  

	  return (rows > 0);
  }
  
  /**
   * Finds a producer by label and attaches its attributes. When several rows match, the first one
   * is used.
   */
  public Producer getProducerFromLabel(String label) {
    Producer res = null;

    Cursor entry = null;
    try {
      
      String[] qargs = new String[] {label};
      
      entry = this.db.query(tableProducer, producerTableColumns, QUERY_BY_LABEL, qargs, 
                            null, null, null);
      
      if (entry != null) {
        entry.moveToFirst();
      }
      // When nothing matches, moveToFirst leaves the cursor before the first row. Reading from it
      // then throws, the generic catch absorbs that, and null is returned.
      res = getProducerFromCursor(entry);
      
      if (res != null)
          res.attributes = getGetAttributesForProducer(res.internal_id);
      
      freeCursor(entry);
    } catch (SQLException e) {
      if (DEBUGOUT)
        Log.e(TAG, "Error getting producer by label", e);
    } catch (Exception e) {
      if (DEBUGOUT)
        Log.e(TAG, "Error  getting producer by label", e);
    } finally {
      freeCursor(entry);
    }
    freeCursor(entry);

    return res;
  }

  /**
   * Inserts one beverage. Its label is always derived from name, unlike producers, whose label is
   * passed in. system_id is not written here, and without ts, last_update takes the BASEUPDATE
   * default.
   */
  public long createBeverage(String name, long pid, int type, double abv, String desc, Timestamp ts) {
    ContentValues initialValues = new ContentValues();
    
    String label = getLabelFromString(name);
    
    initialValues.put(COLNAME_NAME, name);
    initialValues.put(COLNAME_LABEL, label);
    initialValues.put(COLNAME_PRODID, pid);
    initialValues.put(COLNAME_DRINKTYPE, type);
    initialValues.put(COLNAME_ABV, abv);

    if (desc != null)
      initialValues.put(COLNAME_DESCRIPTION, desc);

    if (ts != null)
      initialValues.put(COLNAME_LASTUPD, ts.toString());

    return this.db.insert(tableBeverage, null, initialValues);
  }
  
  public long createBeverage(String name, long pid, int type, double abv, String desc) {
      return createBeverage(name, pid, type, abv, desc, null);
  }
  
  /**
   * Makes sure the producer row exists first and stores the beverage under the id that call
   * returns, which is 0 after a caught error. The new beverage id goes back into b.internal_id;
   * attributes are left to the caller.
   */
  public long createBeverage(Beverage b) {
      long producerId = createIfProducerNotExists(b.producer);
      long res = createBeverage(b.name, producerId, b.type, b.abv, b.description);
      b.internal_id = res;
      return res;
  }

  /**
   * Looks the producer up by its label p.id and, when it is absent, inserts it along with its
   * attributes. When it is present, returns the stored id, copies that id into p if p has none,
   * and merges only when both sides carry a last_update and the incoming one is strictly later.
   * Returns 0 after a caught exception.
   */
  public long createIfProducerNotExists(Producer p) {
      long res = 0;
      try {
    	  Producer pt = getProducerFromLabel(p.id);
	      if (pt == null ) {
	          res = createProducer(p);
	          setAttributesForProducer(p);
	      } else {
	    	  res = pt.internal_id;
	    	  
	    	  if (p.internal_id == 0)
	    		  p.internal_id = res;

	          // Without both timestamps nothing is merged, so data that is equal, older or undated
	          // never overwrites the stored row.
	          if ((p.last_update != null) && (pt.last_update != null)) {
	        	  
	        	  
	        	  if ( p.last_update.after(pt.last_update) ) {
	        		  // update producer...
	        		  
	        		  ContentValues initialValues = new ContentValues();
	        		  String[] qargs = new String[] {String.valueOf(res)};
	        		  
	        		  // last_update is always written, so the next comparison uses the newer time;
	        		  // every other column is written only when it differs.
	        		  initialValues.put(COLNAME_LASTUPD, p.last_update.toString());
	        		  
	        		  if (!p.name.equals(pt.name))
	        			  initialValues.put(COLNAME_NAME, p.name);
	        		  
	        		  // A field that changed to null is stored as an empty string rather than
	        		  // NULL.
	        		  if (checkUpdateNullableText(p.description, pt.description))
	        		  {
	        			  if (p.description == null)
	        				  initialValues.put(COLNAME_DESCRIPTION, "");
	        			  else
	        				  initialValues.put(COLNAME_DESCRIPTION, p.description);
	        		  }
	        		  
	        		  if (checkUpdateNullableText(p.web, pt.web))
	        		  {
	        			  if (p.web == null)
	        				  initialValues.put(COLNAME_WEB, "");
	        			  else
	        				  initialValues.put(COLNAME_WEB, p.web);
	        		  }
	        		  
	        		  if (checkUpdateNullableText(p.twitter, pt.twitter))
	        		  {
	        			  if (p.twitter == null)
	        				  initialValues.put(COLNAME_TWITTER, "");
	        			  else
	        				  initialValues.put(COLNAME_TWITTER, p.twitter);
	        		  }
	        		  
	        		  this.db.update(tableProducer, initialValues, QUERY_BY_ROWID, qargs);
	        		  
	        	       // Attributes are rewritten only on this newer-data path, replacing the
	        	       // stored set with p.attributes.
	        	       setAttributesForProducer(p);
	
	        	  }
	          }
	      }
	      
	      
      } catch (SQLException e) {
          if (DEBUGOUT) 
              Log.e(TAG, "Error creating/checking producer", e);
      } catch (Exception e) {
          if (DEBUGOUT)
              Log.e(TAG, "Error creating/checking producer", e);
      }      
      return res;
  }

  /**
   * Resolves the producer first, then looks for beverages with the same derived label under that
   * producer id. Each matching row sets b.internal_id only if it was 0, and the result is the id
   * of the last matching row. When no row matches, the beverage and its attributes are inserted.
   * Returns 0 after a caught exception.
   */
  public long createIfBeverageNotExists(Beverage b) {
      long res = 0;
      Cursor entry = null;
      try {
    	  long pid = createIfProducerNotExists(b.producer); 
    	  
    	  String label = getLabelFromString(b.name);
    	  
          String[] qargs = new String[] {label, String.valueOf(pid)};
          
          entry = this.db.query(tableBeverage, beverageTableColumns, QUERY_BY_LABEL_PRODID, qargs, 
                            null, null, null);
          
          int ecount = entry.getCount();
          
          if (entry != null && ecount != 0) {
            entry.moveToFirst();
            
            do {
                Beverage bt = getBeverageFromCursor(entry);

        	    
                res = bt.internal_id;
    	          
    	        if (b.internal_id == 0)
    	            b.internal_id = res;

                // With more than one match the rows are only read, never updated. With exactly one
                // match, the row is updated only when both timestamps exist and the incoming one
                // is strictly later.
                if ((ecount==1) &&  (b.last_update != null) && (bt.last_update != null)) {
	              
	              
	              if ( b.last_update.after(bt.last_update) ) {
	                  // update beverage...
	                  
	                  ContentValues initialValues = new ContentValues();
	                  String[] idargs = new String[] {String.valueOf(res)};
	                  
		              initialValues.put(COLNAME_LASTUPD, b.last_update.toString());
			          
			          if (!b.name.equals(bt.name))
			              initialValues.put(COLNAME_NAME, b.name);
			          
		              if (checkUpdateNullableText(b.description, bt.description))
		              {
		                  if (b.description == null)
		                	  initialValues.put(COLNAME_DESCRIPTION, "");
		                  else
		                      initialValues.put(COLNAME_DESCRIPTION, b.description);
		              }
			          
		              // type and abv are compared with !=, so any difference in abv, however
		              // small, is written.
		              if (b.type != bt.type)
		                  initialValues.put(COLNAME_DRINKTYPE, b.type);
		              
                      if (b.abv != bt.abv)
                          initialValues.put(COLNAME_ABV, b.abv);
			          
			          
			          
	                  this.db.update(tableBeverage, initialValues, QUERY_BY_ROWID, idargs);
	                  
	                  // As for producers, attributes are replaced only when newer data arrived.
	                  setAttributesForBeverage(b);

	    		  
	              }
                }
                
                
            } while (entry.moveToNext());
            freeCursor(entry);
            
          } else {
            // createBeverage(b) calls createIfProducerNotExists again; that second call finds the
            // producer resolved above by its label and returns its id.
            res = createBeverage(b);
            setAttributesForBeverage(b);
            
          }
          
          
      } catch (SQLException e) {
          if (DEBUGOUT) 
              Log.e(TAG, "Error creating/checking beverage", e);
      } catch (Exception e) {
          if (DEBUGOUT)
              Log.e(TAG, "Error creating/checking beverage", e);
      } finally {
          freeCursor(entry);
      } 
      freeCursor(entry);
      return res;
  }

  
  
  /**
   * Stores one rating against a beverage row id. The note text is optional, and without ts the
   * timestamp column takes BASEUPDATE. Returns the new row id or -1.
   */
  public long createNote(float rating, String text, long bevId, Timestamp ts) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(COLNAME_RATING, rating);
    initialValues.put(COLNAME_BEVID, bevId);

    if (text != null)
      initialValues.put(COLNAME_NOTE, text);

    if (ts != null)
      initialValues.put(COLNAME_TIMESTAMP, ts.toString());


    return this.db.insert(tableNote, null, initialValues);
  }

  public long createNote(float rating, String text, long bevId) {
    return createNote(rating, text, bevId, null);
  }

  public long createNote(TasteNote note) {
    return createNote(note.rating, note.text, note.beverage_id, note.timestamp);
  }

  /**
   * noteId is a long, so it is appended to the where clause as a plain number. Returns true when a
   * row was removed.
   */
  public boolean deleteNote(long noteId) {
    return this.db.delete(tableNote, KEY_ROWID_EQUALS + noteId, null) > 0;
  }

  /**
   * Groups every note's row id under its beverage id written as a decimal string; notes 5 and 9 on
   * beverage 12 give {"12": [5, 9]}. Notes with beverage_id 0 or less are skipped, and the result
   * is null, not empty, when no note qualifies.
   */
  public HashMap<String, ArrayList<Long>> getAllNoteIds() {
    HashMap<String, ArrayList<Long>> res = null;

    Cursor entry = null;

    try {
      entry = this.db.query(tableNote, noteTableColumns, null, null, null, null, null);
      if ((entry != null) && (entry.getCount() != 0)) {
        entry.moveToFirst();

        do {
          long bevid = getLongFromCursor(COLNAME_BEVID, entry);
          long interid = getLongFromCursor(KEY_ROWID, entry);
          
          if (bevid > 0) {
            String key = String.valueOf(bevid);
            
            if (res == null)
              res = new HashMap<String, ArrayList<Long> >();
            
            if (!res.containsKey(key)) {
              res.put(key, new ArrayList<Long>());
            }
            
            res.get(key).add(interid);
            
          }
        } while (entry.moveToNext());
        freeCursor(entry);
      }
    } catch (SQLException e) {
      if (DEBUGOUT) 
        Log.e(TAG, "Error getting all your favorite notes", e);
    } catch (Exception e) {
      if (DEBUGOUT)
        Log.e(TAG, "Error getting all your favorite notes", e);
    } finally {
      freeCursor(entry);
    } 
    freeCursor(entry);


    return res;
  }

  /**
   * Returns the beverage's notes in query order, or null when it has none.
   */
  public ArrayList<TasteNote> getNotesByBeverageId(long bevId) {
    ArrayList<TasteNote> res = null;

    Cursor entry = null;
    try {
      String[] qargs = new String[] {String.valueOf(bevId)};
      
      entry = this.db.query(tableNote, noteTableColumns, QUERY_BY_BEVID, qargs, null, null, null);
      if ((entry != null) && (entry.getCount() != 0)) {
        entry.moveToFirst();
        do {
          TasteNote n = getNoteFromCursor(entry);
          if (n != null) {
            if (res == null)
              res = new ArrayList<TasteNote>();
            res.add(n);
          }

        } while (entry.moveToNext());
        freeCursor(entry);
      }
    } catch (SQLException e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting notes linked to your drink", e);
    } catch (Exception e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting notes linked to your drink", e);
    } finally {
      freeCursor(entry);
    }
    freeCursor(entry);
    return res;
  }


  /**
   * Loads every beverage with its attributes and producer, and beverages of the same producer
   * share one Producer object.
   */
  public ArrayList<Beverage> getBeverages() {
      return getBeverages(null);
  }
  
  public ArrayList<Beverage> getBeverages(HashMap<String, Producer> prods) {

    ArrayList<Beverage> res = new ArrayList<Beverage>();
    getBeverages(res, prods);
    return res; 
  }

  
  /**
   * Appends to res. prods works as a cache keyed by producer label: a label seen before reuses the
   * cached Producer, and a new one is added, so a map passed in by the caller gets filled. Each
   * beverage costs two more queries, one for its producer row and one for its attributes.
   * Producers built here carry no attributes, because getProducerFromCursor doesn't load them.
   */
  public void getBeverages(ArrayList<Beverage> res, HashMap<String, Producer> prods) {
    Cursor entry = null;
    try {
      entry = this.db.query(tableBeverage, beverageTableColumns, null, null, null, null, null);
      if ((entry != null) && (entry.getCount() != 0)) {
        if (prods == null)
        	prods = new HashMap<String, Producer>();
        
        
        entry.moveToFirst();
        do {
          Beverage b = getBeverageFromCursor(entry);
          if (b != null) {

              Producer p = getProducerFromBeverageCursor(entry);
              
              HashMap<String, String> attrs = getGetAttributesForItem(b.internal_id, ITEMATTR_TYPE_BEV); 
              b.attributes = attrs;

              
              // An existing cached entry wins; otherwise the producer just read becomes the cached
              // one.
              if (!prods.isEmpty() && prods.containsKey(p.id))
            	  b.producer = prods.get(p.id);
              else {
            	  prods.put(p.id, p);
            	  b.producer = p;
              }
              
            if (res == null)
              res = new ArrayList<Beverage>();
            
            
            res.add(b);
          	}

        } while (entry.moveToNext());
        freeCursor(entry);
      }
    } catch (SQLException e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting those best drinks", e);
    } catch (Exception e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting those best drinks", e);
    } finally {
      freeCursor(entry);
    }
    freeCursor(entry);
    
  }

  /**
   * Every producer keyed by its label, each with its attributes loaded. When two rows share a
   * label, only the one read later stays in the map.
   */
  public HashMap<String, Producer> getProducers() {
	  HashMap<String, Producer> res = new HashMap<String, Producer>();
	  getProducers(res);
	  return res;
  }
  
  
  public void getProducers(HashMap<String, Producer> res) {
    Cursor entry = null;
    try {

      if (res == null)
          res = new HashMap<String, Producer>();
      
      entry = this.db.query(tableProducer, producerTableColumns, null, null, null, null, null);
      if ((entry != null) && (entry.getCount() != 0)) {
        entry.moveToFirst();
        do {
          Producer p = getProducerFromCursor(entry);
          
          HashMap<String, String> attrs = getGetAttributesForItem(p.internal_id, ITEMATTR_TYPE_PROD); 
          p.attributes = attrs;
          
            if (p != null) {
              res.put(p.id, p);
            }
          
        } while (entry.moveToNext());
        freeCursor(entry);
      }
    } catch (SQLException e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting producers", e);
    } catch (Exception e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting producers", e);
    } finally {
      freeCursor(entry);
    } 
    freeCursor(entry);
  }

  /**
   * Reads producer_id from the beverage row under the cursor and fetches that producer by row id,
   * without attributes. Returns null when no such producer exists. The beverage cursor's position
   * is not moved.
   */
  public Producer getProducerFromBeverageCursor(Cursor cursor) {
    Producer res = null;

    if (cursor != null) {
      long prodID = getLongFromCursor(COLNAME_PRODID, cursor);
      
      Cursor entry = fetchSystemEntry(tableProducer, producerTableColumns, prodID);
      
      if ((entry != null) && (entry.getCount() != 0)) {
        entry.moveToFirst();
        res = getProducerFromCursor(entry);
        freeCursor(entry);
      }
      freeCursor(entry);
    }

    return res;
  }

/**
 * Builds the matching key for names. It lower-cases the text, turns , . ! ; : into spaces, & into
 * "and", collapses each run of spaces into one hyphen, then turns * into "star". So "Old Peculier,
 * 5.6%" gives "old-peculier-5-6%" and "Brew * Co." gives "brew-star-co-". A null name throws
 * NullPointerException.
 */
public static String getLabelFromString(String s) {
    return s.toLowerCase().replace(",", " ").replace(".", " ").replace("!", " ").replace(";", " ").replace(":", " ").replace("&", "and").replaceAll(" +", "-").replace("*", "star");
}



/**
 * Builds a Producer from the current row; returns null when the name column is missing from the
 * projection or holds NULL. Attributes are not loaded here, and last_update is set only when the
 * column holds a value.
 */
public static Producer getProducerFromCursor(Cursor cursor) {
      Producer res = null;
      if (cursor != null) {
        String name = getStringFromCursor(COLNAME_NAME, cursor);
        String label = getStringFromCursor(COLNAME_LABEL, cursor);
        String sysID = getStringFromCursor("system_id", cursor);
        String desc = getStringFromCursor(COLNAME_DESCRIPTION, cursor);
        String web = getStringFromCursor(COLNAME_WEB, cursor);
        String twit = getStringFromCursor(COLNAME_TWITTER, cursor);
        
        
        Timestamp ts = getTimestampFromCursor(COLNAME_LASTUPD, cursor);
        
        if (name != null) {
          res = new Producer(name, label);
          res.system_id = sysID;
          res.internal_id = getLongFromCursor(KEY_ROWID, cursor);
          res.description = desc;
          res.web = web;
          res.twitter = twit;
          if (ts != null)
        	  res.last_update = ts;
        }
      }
      return res;
    }

  /**
   * Returns a note for any non-null cursor, without checking the values read.
   */
  private TasteNote getNoteFromCursor(Cursor cursor) {
    TasteNote res = null;

    if (cursor != null) {
      float rate = getFloatFromCursor(COLNAME_RATING, cursor);
      long bevid = getLongFromCursor(COLNAME_BEVID, cursor);
      String text = getStringFromCursor(COLNAME_NOTE, cursor);
      Timestamp ts = getTimestampFromCursor(COLNAME_TIMESTAMP, cursor);


      res = new TasteNote(rate, bevid, text, ts);
      res.internal_id = getLongFromCursor(KEY_ROWID, cursor);

    }
    return res;
  }

  public TasteNote getNoteFromInternalId(long id) {
    // A missing id gives null.
    Cursor c = fetchSystemEntry(tableNote, noteTableColumns, id);
    TasteNote n = getNoteFromCursor(c);
    freeCursor(c);
    
    return n;
  }


  /**
   * Builds a Beverage from the current row without its producer or attributes; label and system_id
   * are not read. Returns null when the name is missing.
   */
  public static Beverage getBeverageFromCursor(Cursor cursor) {
    Beverage res = null;

    if (cursor != null) {
      String name = getStringFromCursor(COLNAME_NAME, cursor);
      int dtype = getIntFromCursor(COLNAME_DRINKTYPE, cursor);
      double abv = getDoubleFromCursor(COLNAME_ABV, cursor);
      String desc = getStringFromCursor(COLNAME_DESCRIPTION, cursor);

      Timestamp ts = getTimestampFromCursor(COLNAME_LASTUPD, cursor);

      if (name != null) {
        res = new Beverage(name);
        res.type = dtype;
        res.internal_id = getLongFromCursor(KEY_ROWID, cursor);
        res.abv = abv;
        res.description = desc;
        if (ts != null)
          res.last_update = ts;
      }
    }
    return res;
  }



  /**
   * Fills res with every attribute key, mapping its name to a struct that holds the keyattribute
   * row id and label. Rows with a NULL name or id 0 are skipped.
   */
  public void loadAllAttributeKeys(HashMap<String, attributeStruct> res) {
    Cursor entry = null;
    try {
      entry = this.db.query(tableAttributes, attributeTableColumns, null, null, null, null, null);
      if ((entry != null) && (entry.getCount() != 0)) {
        entry.moveToFirst();
        do {
          String key = getStringFromCursor(COLNAME_NAME, entry);
          String label = getStringFromCursor(COLNAME_LABEL, entry);
          long id = getLongFromCursor(KEY_ROWID, entry);
          
          if ((key != null) && (id != 0)) {
        	  if (res == null)
        		  res = new HashMap<String, attributeStruct>();
        	  
        	  res.put(key, new attributeStruct(id, label));
          }
        
        } while (entry.moveToNext());
        freeCursor(entry);
      }
    } catch (SQLException e) {
      if (DEBUGOUT)  Log.e(TAG, "Error getting attributes", e);
    } catch (Exception e) {
      if (DEBUGOUT) Log.e(TAG, "Error getting attributes", e);
    } finally {
      freeCursor(entry);
    } 
    freeCursor(entry);
    
  }
  
  /**
   * Returns one item's attributes as name to value, read through the join query. Id 0 returns null
   * without querying, and an item with no attributes also gives null. A value may be null, because
   * the value column is nullable.
   */
  private HashMap<String, String> getGetAttributesForItem(long id, int type) {
	    HashMap<String, String> res = null;
	    Cursor entry = null;
	    
	    if (id != 0) {
	  	  try {
	   
	        entry = this.db.rawQuery(itemAttributeLookup, new String[] { String.valueOf(id), String.valueOf(type) });
	
	        if ((entry != null) && (entry.getCount() != 0)) {
	          entry.moveToFirst();
	          do {
	              String label = getStringFromCursor(COLNAME_NAME, entry);
	              String val = getStringFromCursor("value", entry);
	              if (label != null) {
	            	if (res == null)
	            	  res = new HashMap<String, String>();

	            	res.put(label, val);
	            	
	              }
	           } while (entry.moveToNext());
	
	           freeCursor(entry);
	         }
	       } catch (SQLException e) {
	    	   if (DEBUGOUT) 
	    		   Log.e(TAG, "Error getting attributes", e);
	         } catch (Exception e) {
	           if (DEBUGOUT) 
	        	   Log.e(TAG, "Error getting attributes", e);
	         } finally {
	           freeCursor(entry);
	         }
	        freeCursor(entry); 
	    }
	    
	    return res;
      }

  public HashMap<String, String> getGetAttributesForProducer(long id) {
	  return getGetAttributesForItem(id, ITEMATTR_TYPE_PROD);
  }

  public HashMap<String, String> getGetAttributesForBeverage(long id) {
      return getGetAttributesForItem(id, ITEMATTR_TYPE_BEV);
  }
  
  public boolean setAttributesForProducer(Producer p) {
      return setAttributesForItem(p.internal_id, ITEMATTR_TYPE_PROD, p.attributes);
  }
  
  public boolean setAttributesForBeverage(Beverage b) {
      return setAttributesForItem(b.internal_id, ITEMATTR_TYPE_BEV, b.attributes);
  }
  
  /**
   * Makes the stored attributes of one item match attrs. A null or empty map deletes all of the
   * item's value rows and returns whether any existed. Otherwise each name's key row and current
   * value row are looked up. Missing keys and values are inserted, existing values are updated,
   * and any value row of the item that is not in attrs is deleted. Returns true when at least one
   * insert or update succeeded.
   */
  private boolean setAttributesForItem(long id, int type, HashMap<String, String> attrs) {
    boolean res = false;

    Cursor entry = null;

    boolean isEmpty = false;
    if ((attrs == null) || attrs.isEmpty()) {
    	isEmpty = true;
    }
    
    try {
      

      if (!isEmpty) {
   	    long atid;
		
		HashMap<String, attributeStruct> tmp = new HashMap<String, attributeStruct>();

		
		int attcount = 0;
		
		for(String s: attrs.keySet())
		{
		  // Map keys are labels already quoted by sqlEscapeString, with any embedded quote
		  // doubled; "Hop Type" becomes 'hop-type' including the quotes, so the keys can be joined
		  // straight into the IN lists below.
		  tmp.put(DatabaseUtils.sqlEscapeString(getLabelFromString(s)), new attributeStruct(s, attrs.get(s)));
		}
		
		// labellist, e.g. "'hop-type', 'origin'", filters first the keyattribute query and then
		// the item's value rows.
		String labellist = TextUtils.join(QUERY_LIST_JOIN, tmp.keySet());
		
		//first step... update the tmp record with the actual internal ids...
		entry = db.query(true,
		    		tableAttributes,
		    		attributeTableColumns,
		    		COLNAME_LABEL + " IN (" + labellist + ")",
		    		null, null, null, null, null);

		if ((entry != null) && (entry.getCount() != 0)) {
		  entry.moveToFirst();
		  do {
			    atid = getLongFromCursor(KEY_ROWID, entry);
			    String alabel = getStringFromCursor(COLNAME_LABEL, entry);
			    
			    if ((alabel != null) && (atid != 0)) {
			        
			        // Quoting the stored label the same way makes it equal to the map key, so
			        // found key ids land in internal_id.
			        String klabel = DatabaseUtils.sqlEscapeString(alabel);
			        if (tmp.containsKey(klabel))
				        tmp.get(klabel).internal_id = atid;
			    }
		    
		    } while (entry.moveToNext());
		    
		
		}

		freeCursor(entry);
		

	    //second step... update the tmp record with the "value" ids...
	    entry = this.db.rawQuery(itemAttributeLookup + " AND attrnames." + COLNAME_LABEL + " IN (" + labellist + ")", new String[] { String.valueOf(id), String.valueOf(type) });
	
	    if ((entry != null) && (entry.getCount() != 0)) {
	        entry.moveToFirst();
	 	    do {
			    // Here _id is the itemattribute row from the join, so it becomes value_id: the
			    // existing value row for this key on this item.
			    atid = getLongFromCursor(KEY_ROWID, entry);
			    String alabel = getStringFromCursor(COLNAME_LABEL, entry);
			    
			    if ((alabel != null) && (atid != 0)) {
			        
			        String klabel = DatabaseUtils.sqlEscapeString(alabel);
			        if (tmp.containsKey(klabel))
				        tmp.get(klabel).value_id = atid;
			    }
		    
		    } while (entry.moveToNext());
  
	    }
	    
	    freeCursor(entry);
	    // From here on, labellist is reused as the comma list of value row ids to keep.
	    labellist = null;
		    
		for(String s: tmp.keySet())
		{
		  attributeStruct astruct = tmp.get(s);
		  // internal_id still 0 means no key row was found, so one is inserted first.
		  if (astruct.internal_id == 0) {
		      ContentValues initialValues = new ContentValues();
		      initialValues.put(COLNAME_NAME, astruct.name);
		      initialValues.put(COLNAME_LABEL, getLabelFromString(astruct.name));

		      // This insert passes CONFLICT_REPLACE as the conflict mode. The keyattribute
		      // label is unique, and the label is rebuilt from the original name, so it equals the
		      // map key before quoting.
		      long atid2 = this.db.insertWithOnConflict(tableAttributes, null, initialValues, 
		          	            								SQLiteDatabase.CONFLICT_REPLACE);
		      astruct.internal_id = atid2;
		  }
		  
		  if (astruct.internal_id != 0) {
		    // value_id 0 means the item has no value for this key yet.
		    if (astruct.value_id == 0) {
		        
		        ContentValues initialValues2 = new ContentValues();
		        initialValues2.put("value", astruct.value);
		        initialValues2.put("internal_id", id);
		        initialValues2.put("type", type);
		        initialValues2.put("attribute_id", astruct.internal_id);
		        
		        // CONFLICT_REPLACE makes an insert for an existing attribute/item/type triple
		        // replace that row instead of failing.
		        long aiid = this.db.insertWithOnConflict(tableItemAttr, null, initialValues2, 
			            											SQLiteDatabase.CONFLICT_REPLACE);
		        
		        // res turns true on the first success and stays true.
		        if (res || (aiid > 0))
		          res = true;
		        else res = false;

		        if (aiid > 0) {
		          if (labellist == null)
		            labellist = "";
		          // attcount is 0 only on the first map entry, which decides whether the separator
		          // is prepended; kept rows 42 and then 43 build "42, 43".
		          labellist += (attcount == 0) ? String.valueOf(aiid) : QUERY_LIST_JOIN+aiid;
		        }

		    } else { 
		        // need to update the value..
		        ContentValues initialValues = new ContentValues();
		        initialValues.put("value", astruct.value);
		        
	            // update the values
                    String[] qargs = new String[] {String.valueOf(astruct.value_id)};
                    
                   // An existing value row is updated in place and keeps its row id, which then
                   // joins the keep list.
                   int rows = this.db.update(tableItemAttr, initialValues, QUERY_BY_ROWID, qargs);
    	      
                   if (res || (rows > 0))
    	              res = true;
                   else
	                  res = false;
                    

	       	    if (labellist == null)
		            labellist = "";
	       	    labellist += (attcount == 0) ? String.valueOf(astruct.value_id) : QUERY_LIST_JOIN+astruct.value_id;

		    }
		    
		  }
		  
          attcount++;
		}
		
		
		// Deletes the item's other value rows, that is, attributes whose names are no longer in
		// attrs. With stored rows 42, 43 and 44 and a keep list of "42, 43", row 44 is removed.
		if (labellist != null) {
	      db.delete(tableItemAttr, "internal_id=" + id + " AND " + " type=" + type + " AND " + KEY_ROWID +" NOT IN (" + labellist + ")", null);
		}

	    
      } else {
	  
	    // Empty map: all of this item's value rows go, while key rows in keyattribute stay for
	    // other items.
	    String[] qargs = new String[] {String.valueOf(id), String.valueOf(type)};
	    
    	int rows = this.db.delete(tableItemAttr, QUERY_BY_INTID_TYPE, qargs);
	  
    	if (rows > 0)
    	  res = true;
    	else
          res = false;
      }
		  
    } catch (SQLException e) {
      if (DEBUGOUT) Log.e(TAG, "Error adding attributes", e);
    } catch (Exception e) {
      if (DEBUGOUT) Log.e(TAG, "Error adding attributes", e);
    } finally {
      freeCursor(entry);
    } 
    freeCursor(entry);
    
    return res;
  }

  
  /**
   * Loads a beverage by row id, then reads producer_id from the same cursor, still positioned, to
   * attach the producer and the beverage's attributes. Returns null for an unknown id.
   */
  public Beverage getBeverageFromInternalId(long id) {
    Cursor c = fetchSystemEntry(tableBeverage, beverageTableColumns, id);
    Beverage b = getBeverageFromCursor(c);
    if (b != null) {
        long pid = getLongFromCursor(COLNAME_PRODID, c);
        b.producer = getProducerFromInternalId(pid);
        b.attributes = getGetAttributesForBeverage(id);
    }
       
    
    freeCursor(c);
    
    return b;
  }

  
  /**
   * Loads a producer by row id with its attributes; returns null when fetchSystemEntry finds no
   * row.
   */
  public Producer getProducerFromInternalId(long id) {
      Cursor c = fetchSystemEntry(tableProducer, producerTableColumns, id);
    Producer res = null;
    if (c != null) {
      res = getProducerFromCursor(c);
      
      if (res != null)
          res.attributes = getGetAttributesForProducer(id);
      
      freeCursor(c);
    }
    return res;
  }

  /**
   * The cursor is positioned on the first row and the caller must close it. For an id that does
   * not exist, the empty cursor is closed and null is returned.
   */
  private Cursor fetchSystemEntry(String tableName, String[] tableFetchRows, long rowId) throws SQLException {

    String[] qargs = new String[] {String.valueOf(rowId)};
    
    Cursor mCursor = db.query(tableName, tableFetchRows, QUERY_BY_ROWID, 
                              qargs, null, null, null);
    if (mCursor != null && !mCursor.moveToFirst()) {
      mCursor.close();
      mCursor = null;
    }
    return mCursor;

  }


  /**
   * Returns null when the column is not in the cursor's projection; the numeric getters below
   * return -1 in that case.
   */
  private static String getStringFromCursor(String column, Cursor cursor) {
    String res = null;
    int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex != -1) {
      res = cursor.getString(columnIndex);
    }
    return res;
  }

  private static int getIntFromCursor(String column, Cursor cursor) {
    int res = -1;
    int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex != -1) {
      res = cursor.getInt(columnIndex);
    }
    return res;
  }

  private static double getDoubleFromCursor(String column, Cursor cursor) {
    double res = -1;
    int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex != -1) {
      res = cursor.getDouble(columnIndex);
    }
    return res;
  }

  private static long getLongFromCursor(String column, Cursor cursor) {
    long res = -1;
    int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex != -1) {
      res = cursor.getLong(columnIndex);
    }
    return res;
  }

  private static float getFloatFromCursor(String column, Cursor cursor) {
    float res = -1;
    int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex != -1) {
      res = cursor.getFloat(columnIndex);
    }
    return res;
  }

  /**
   * Timestamp.valueOf accepts only "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
   * IllegalArgumentException for anything else. BASEUPDATE, CURRENT_TIMESTAMP text and
   * Timestamp.toString output all have that form.
   */
  private static Timestamp getTimestampFromCursor(String column, Cursor cursor) {
    Timestamp res = null;
    int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex != -1) {
      res = Timestamp.valueOf(cursor.getString(columnIndex));
    }
    return res;
  }
  
  /**
   * True when the value differs, with null counted as a distinct value: (null, null) and ("a",
   * "a") give false, while ("a", null), (null, "a") and ("a", "b") give true.
   */
  private static boolean checkUpdateNullableText(String update, String old)
  {
	  boolean res = false;

	  if (!((update == null) && (old == null))) {
		  if ((update == null) || (old == null))
			  res = true;
		  else if (!update.equals(old))
			  res = true;
	  }

	  return res;
  }
  
  /**
   * Scratch record for one attribute key. internal_id is the keyattribute row id and value_id the
   * item's itemattribute row id, with 0 meaning not found yet. The (id, label) constructor, used
   * by loadAllAttributeKeys, puts the label in name; setAttributesForItem uses the (name, value)
   * constructor.
   */
  private class attributeStruct {
	  public long internal_id = 0;
	  public long value_id = 0;
	  public String name = null;
	  public String value = null;
	  
	  public attributeStruct(long id, String s) {
	          internal_id = id;
	          name = s;
	  }

	  public attributeStruct(String s, String v) {
		  name = s;
		  value = v;
	  }
  }
}
