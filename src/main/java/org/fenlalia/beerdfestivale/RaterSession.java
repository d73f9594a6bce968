/*
 * Keeps an open database handle and optional in-memory caches of beverages and producers for a
 * rating session. Lookups scan the caches first and fall back to database queries, while note and
 * field updates go straight to the database. loadBeerDataCache and requestBeerData fill both the
 * caches and the caller's collections from the database. When the database has no beverages,
 * requestBeerData falls back to retrieveBeerData, which runs the subclass's parseLocalBeerData and
 * closes the database. downloadGDocFiles fixes the file paths that subclasses' parseGDocRaws later
 * read, so it has to run before them.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RaterSession {
	protected 	static final boolean	DEBUGOUT = false;
	private 	static final String	label = "RaterSession";
    protected RaterDB db = null;
    protected Context	context	= null;
    protected ArrayList<Beverage> beers = null;
    protected HashMap<String, Producer> producers = null;
	private		String		extStorageDirectory	= null;
	private		static String		STORAGE_PATH		= "/beerdfestivale/";
	private		static final String		FILENAME_PROD		= "producers.txt";
	private		static final String		FILENAME_BEV		= "beverages.txt";
	protected	String		prodFilename		= null;
	protected	String		bevFilename		= null;
	protected int			prodFileRID			= 0;
	protected int			bevFileRID			= 0;
	
    public RaterSession(String dirname, Context contextIn, int prodID, int bevID)
    {
    	this.context = contextIn;
    	// STORAGE_PATH is static, so this assignment changes it for every instance. It is
    	// concatenated directly after the external storage path, so dirname needs leading and
    	// trailing separators, like the default "/beerdfestivale/".
    	this.STORAGE_PATH = dirname;
        db = new RaterDB(context);
		db.open();
	    prodFileRID	= prodID;
	    bevFileRID	= bevID;
    }

    /**
     * Linear scan of the beverage cache by internal_id. On a miss, or with no cache, the database
     * result is returned as is.
     */
    public Beverage getBeverageFromCache(long id)
    {
    	if (beers != null && !beers.isEmpty())
    	{
    		for (Beverage b : beers)
    		{
    			if (b.internal_id == id)
    			{
    				return b;
    			}
    		}
    	}
    	// not cached: look it up in the database
		return db.getBeverageFromInternalId(id);
    }

    public Producer getProducerFromCache(long id)
    {
    	if (producers != null && !producers.isEmpty())
    	{
    		// The producer map is keyed by the producer's String id rather than internal_id, so
    		// every value has to be scanned.
    		for (Producer b : producers.values())
    		{
    			if (b.internal_id == id)
    			{
    				return b;
    			}
    		}
    	}
    	// not cached: look it up in the database
		return db.getProducerFromInternalId(id);
    }

    /**
     * The count is stored only when at least one note exists, as a decimal string (3 notes gives
     * "3"). A beverage with no notes keeps any savedNoteCount it already had.
     */
    public void setNoteCountAttribute(Beverage beer)
    {
    	if (beer != null && beer.internal_id > 0)
    	{
    		ArrayList<TasteNote> notes = getNotesFromCache(beer.internal_id);
    		if (notes != null && !notes.isEmpty())
    		{
    			if (beer.attributes == null) { beer.attributes = new HashMap<String, String>(); }
    			beer.attributes.put("savedNoteCount", "" + notes.size());
    		}
    	}
    }

    public void setNoteCountAttribute(ArrayList<Beverage> beers)
    {
    	if (beers != null && !beers.isEmpty())
    	{
    		// One query fetches note ids for all beverages, grouped under beverage-id strings,
    		// instead of one query per beverage.
    		HashMap<String,ArrayList<Long>> nids = db.getAllNoteIds();
    		if (nids != null && !nids.isEmpty())
    		{
    			for (final String k : nids.keySet())
    			{
    				for (Beverage b1 : beers)
    				{
    					// Keys are strings, so internal_id is converted for comparison: id 42
    					// matches key "42". The break stops at the first matching beverage for
    					// each key.
    					if (k.equals("" + b1.internal_id))
    					{

    						if (b1.attributes == null) { b1.attributes = new HashMap<String, String>(); }
    						b1.attributes.put("savedNoteCount", "" + nids.get(k).size());
    						break;
    					}
    				}
    			}
    		}
    	}
    }

    public ArrayList<TasteNote> getNotesFromCache(long bevId)
    {
    	return db.getNotesByBeverageId(bevId);
    }

    /**
     * These six update methods differ only in the table and column names passed to the shared
     * single-field update.
     */
    public boolean updateProducerName(long id, String s)
    {
    	return db.updateSingleStringField(id, "producer", "name", s);
    }

    public boolean updateProducerLabel(long id, String s)
    {
    	return db.updateSingleStringField(id, "producer", "label", s);
    }

    public boolean updateProducerDescription(long id, String s)
    {
    	return db.updateSingleStringField(id, "producer", "description", s);
    }

    public boolean updateBeverageName(long id, String s)
    {
    	return db.updateSingleStringField(id, "beverage", "name", s);
    }

    public boolean updateBeverageLabel(long id, String s)
    {
    	return db.updateSingleStringField(id, "beverage", "label", s);
    }

    public boolean updateBeverageDescription(long id, String s)
    {
    	return db.updateSingleStringField(id, "beverage", "description", s);
    }

    /**
     * When the cache is non-empty, the cached list itself is returned, not a copy. Otherwise the
     * database is reopened first, because retrieveBeerData may have closed it.
     */
    public ArrayList<Beverage> getBeverages()
    {
    	ArrayList<Beverage> res = this.beers;
	    if(res == null || res.isEmpty())
	    {
	        db.selectiveOpen();
	    	res = db.getBeverages();
	    }
 	    return res;
    }

    public boolean deleteNote(long noteId)
    {
    	return db.deleteNote(noteId);
    }

    public HashMap<String, Producer> getProducers()
    {
        HashMap<String, Producer> res = this.producers;
 	    if(res == null || res.isEmpty())
 	    {
 	        db.selectiveOpen();
	    	res = db.getProducers();
 	    }
        return res;
    }
    
    public void dbFinish()
    {
       db.close();
    }
    
    public long createNote(long bevId, float rating, String text)
    {
    	return db.createNote(rating, text, bevId);
    }

    /**
     * Returns null when createNote yields an id of zero or less, so callers must check the result.
     */
    public TasteNote createAndGetNote(long bevId, float rating, String text)
    {
    	TasteNote note = null;
       	long id = db.createNote(rating, text, bevId);
       	
       	if (id > 0)
       	{
       		note = db.getNoteFromInternalId(id);
       	}
    	return note;
    }

    /**
     * If both arguments are non-empty, this returns true without touching the caches. Otherwise
     * each cache is filled only while it is still null, so a cache that exists but is empty is
     * left as it is. The result then reflects only whether the beverage cache has entries.
     */
    public boolean loadBeerDataCache(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	if ((m_beers == null || m_beers.isEmpty()) || (m_producers == null || m_producers.isEmpty()))
    	{
    		// force load from file/db
    		if (producers == null)
    		{
    			producers = new HashMap<String, Producer>();
    			if (m_producers == null) { m_producers = new HashMap<String, Producer>(); }
    			// The caller's map is filled from the database first, then deep-copied into the
    			// cache with its own attribute map. Later edits to the cache therefore do not
    			// reach the caller's producer objects.
    			db.getProducers(m_producers);
    			if (m_producers != null)
    			{
	    			for (String key : m_producers.keySet())
	    			{
	    				Producer pt = m_producers.get(key);
	    				Producer p = new Producer(pt.name);
	    				p.id = pt.id;
	    				p.internal_id = pt.internal_id;
						p.last_update = pt.last_update;
						p.twitter = pt.twitter;
						p.web = pt.web;
						p.description = pt.description;
						if (pt.attributes != null)
						{
							p.attributes = new HashMap<String,String>();
							for (String atkey : pt.attributes.keySet())
							{
								p.attributes.put(atkey, pt.attributes.get(atkey));
							}
						}
	    				producers.put(key, p);
	    			}
    			}
    		}
    		if (beers == null)
    		{
    			beers = new ArrayList<Beverage>();
    			if (m_beers == null) { m_beers = new ArrayList<Beverage>(); }
    			// Beverages are loaded with the caller's producer map as lookup. Each copy is then
    			// relinked to the cached producer with the same id.
    			db.getBeverages(m_beers, m_producers);
    			for (Beverage bt : m_beers)
    			{
    				Beverage b = new Beverage(bt.name);
    				b.abv = bt.abv;
    				b.description = bt.description;
    				b.id = bt.id;
    				b.internal_id = bt.internal_id;
					b.last_update = bt.last_update;
					b.type = bt.type;
					if (bt.attributes != null) { b.attributes = new HashMap<String,String>(bt.attributes); }
					if (producers != null)
					{
	    				Producer p = producers.get(bt.producer.id);
	    	    		b.producer = p;
	    	    		if (p != null && p.attributes != null)
	    	    		{
	    	    			// Producer attributes fill only the keys the beverage lacks. A
	    	    			// beverage with style=IPA whose producer has style=X and city=Y gains
	    	    			// only city=Y.
	    	    			for (String atkey : p.attributes.keySet())
	    	    			{
	    	    				if (b.attributes == null) { b.attributes = new HashMap<String,String>(); }
	    	    				if (b.attributes.containsKey(atkey) == false)
	    	    				{ b.attributes.put(atkey, p.attributes.get(atkey)); }
	    	    			}
	    	    		}
					}
    	    		beers.add(b);
    			}
    		}
    		return beers != null && !beers.isEmpty();
    	}
    	return true;
    }
    /**
     * Results are appended to the caller's collections without clearing them first. When both
     * caches are null, they are loaded from the database and replace any existing producer cache.
     */
    public void requestBeerData(String xmlfilename, ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	if (beers == null)
    	{
    		beers = db.getBeverages();
    		producers = db.getProducers();
    	}
    	if (beers != null && !beers.isEmpty())
    	{
    		for (String pkey : producers.keySet())
    		{
    			m_producers.put(pkey, producers.get(pkey));
    		}
    		for (Beverage b : beers)
    		{
    			m_beers.add(b);
    		}
    	}
    	else
    	{
        	// retrieveBeverages-style fallback: this clears the output collections, parses the
        	// bundled data and closes the database, which is opened again for the session's later
        	// calls.
        	retrieveBeerData(xmlfilename, m_beers, m_producers);
        	// retrieveBeerData closes the database, so it is reopened here for later calls in this
        	// session.
        	db.selectiveOpen();
    	}
    }

    /**
     * The output collections are cleared before parsing. The database is closed afterwards, so the
     * caller must reopen it before further queries.
     */
    public void retrieveBeerData(String xmlfilename, ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	if(m_beers != null) { m_beers.clear(); }
    	if(m_producers != null) { m_producers.clear(); }
    	parseLocalBeerData(m_beers, m_producers);
		db.close();
    }

    public boolean downloadGDocFiles(String prodURL, String bevURL)
    {
    	// The storage directory and both file names are resolved only on the first call. A later
    	// change to STORAGE_PATH does not move them.
    	if (extStorageDirectory == null)
    	{
    		extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        
    		// set up directory if we have to
    		File storageDir = new File(extStorageDirectory + STORAGE_PATH);
    		storageDir.mkdirs();
    	}
    	if (prodFilename == null)
    	{
			prodFilename = extStorageDirectory + STORAGE_PATH + FILENAME_PROD;
    	}
    	if (bevFilename == null)
    	{
			bevFilename = extStorageDirectory + STORAGE_PATH + FILENAME_BEV;
    	}
    	// download producer and beverage files
    	return DownloadUtil.LoadFile(prodURL, prodFilename) && DownloadUtil.LoadFile(bevURL, bevFilename);
    }

    /**
     * Does nothing here; subclasses override these two hooks to parse downloaded files and bundled
     * resources.
     */
    public void parseGDocRaws(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    }

    public void parseLocalBeerData(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    }
}
