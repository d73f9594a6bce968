/*
 * Loads producers and beverages from a JSON feed whose root object holds feed.entry, an array of
 * objects with id, title, updated and content values. parseGDocJSON flattens each entry into a
 * GDocStruct. Producers are built entry by entry through a JparserInterpreter callback, while
 * beverages are built afterwards from the returned list. As in the XML loader, a beverage resolves
 * its producer from the producer map, missing inline producers are created, and beverageCleanUp
 * receives the recorded ids. The File overloads open a stream and pass it to the InputStream
 * overloads, which read it fully and close it.
 */
package org.fenlalia.beerdfestivale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDocJSONLoader extends BaseLoader
{
    private static final boolean JSONLOG = false;

    /**
     * Key under which an object-wrapped value holds its text; for example, {"title":{"$t":"Name"}}
     * yields "Name".
     */
    private static final String JSONT = "$t";

    /**
     * Returns the string at key, or the "$t" string of the object at key. A missing key, an object
     * without "$t", or a value that is neither a string nor an object all return defaultstr; the
     * last case works because getJSONObject throws JSONException.
     */
    protected static String getGenericJSONString(JSONObject jsonObject, String key, String defaultstr)
    {
        String res= defaultstr;

        try {
            boolean hasthing = jsonObject.has(key);
            if (hasthing)
            {
                Object raw = jsonObject.get(key);

                if( raw instanceof String ) {
                    res = (String) raw;

                }
                else           // assume a JSONObject
                {
                    JSONObject jsoni = jsonObject.getJSONObject(key);
                    if (jsoni.has(JSONT))
                        res = (String) jsoni.get(JSONT);
                }
            }
        } catch (JSONException ex) {
        }

        return res;
    }

    /**
     * parser to convert JSONLoader feed into GDoc struct
     */
    private static ArrayList<GDocStruct> parseGDocJSON(String rawjson)
    {
        // The same parse with no callback, used when only the list of structs is wanted.
        return parseGDocJSON( rawjson, null );
    }
    
	/**
	 * parser to convert JSONLoader feed into GDoc struct with the ability interpret the struct onw
	 */
	private static ArrayList<GDocStruct> parseGDocJSON(String 				   rawjson,
													   JparserInterpreter interpreter)
	{
	    String k_id    = "id";
	    String k_title = "title";
	    String k_update= "updated";
	    String k_content="content";
	    
        // Stays null until an entry is kept, so a feed with no usable titles returns null, not an
        // empty list.
        ArrayList<GDocStruct> res=  null;

	    // A JSONException stops parsing; the entries kept before it are still returned, or null if
	    // there were none.
	    try {
	        JSONObject  jsonObj = new JSONObject( rawjson );
            
	        JSONArray entry = jsonObj.getJSONObject( "feed" ).getJSONArray( "entry" );
	        if( entry == null   ) return null;

	        int entrysz = entry.length();
	        for (int ei = 0; ei < entrysz; ei++)
	        {
	            JSONObject          item  = entry    .getJSONObject( ei );
	            GDocStruct          sitem = new GDocStruct();
	                                sitem.id        = getGenericJSONString( item, k_id,     "" );
                                    sitem.title     = getGenericJSONString( item, k_title,  "" );
                // An entry with an invalid title is skipped entirely: its update and content are
                // not read and the callback is not run.
                if( !isInvalidNamedValue(sitem.title))
                {
                    sitem.update    = getGenericJSONString( item, k_update, "" );
                    sitem.content   = getGenericJSONString( item, k_content,"" );
                    if(res == null)
                        res = new ArrayList<GDocStruct>();

                    // The callback runs before the struct is added, so the producer pass does its
                    // work during parsing.
                    if( interpreter != null )
                        interpreter.interpretContents(sitem);
                    res.add(            sitem);
                }
            }
	    } catch (JSONException ex) {
    	}

	    return res;
	}
		
    /**
     * parser to convert JSONLoader into GDOC feed
     */
    public static void parseGDocJSONProducers(File jsonfile,
                                              RaterDB 		db,
                                              HashMap<String, Producer> 	m_producers)
    {
        try {
            // A missing file is ignored silently; the stream goes to the overload, which closes it
            // after reading.
            FileInputStream fin = new FileInputStream(jsonfile);
            parseGDocJSONProducers(fin, db, m_producers);
        }catch(FileNotFoundException ex)
        {
		}
    }

    public static void parseGDocJSONBeverages(File jsonfile,
                                              RaterDB 		db,
                                              ArrayList<Beverage> 		m_beers,
                                              HashMap<String, Producer> 	m_producers)
    {
        try {
            FileInputStream fin = new FileInputStream(jsonfile);
            parseGDocJSONBeverages(fin, db, m_beers, m_producers);
        }catch(FileNotFoundException ex)
        {
		}
    }

    public static void parseGDocJSONProducers(InputStream is,
                                              RaterDB 		db,
                                              HashMap<String, Producer> 	m_producers)
    {
        // A null map is replaced by one local to this call, so parsed producers then reach only
        // the database.
        if( m_producers     == null )
            m_producers  = new HashMap<String, Producer>();
        
        try
	        {
	        // The interpreter holds this map and the db, so each kept entry is stored while
	        // parseGDocJSON runs; the returned list is not needed.
	        ProducerInterpret prodInterpret= new ProducerInterpret(db, m_producers);
	        String rawjson=convertStreamToString(is);	    	    
	        is.close();
	        parseGDocJSON( rawjson, prodInterpret);
        } catch (Exception e) {
        }
    }
     
    public static void parseGDocJSONBeverages(InputStream is,
                                              RaterDB 		db,
                                              ArrayList<Beverage> 		m_beers,
                                              HashMap<String, Producer> 	m_producers)
    {
        // Without a producer map no producer can be resolved, so nothing is parsed.
        if (m_producers == null) return;
        if (m_beers     == null)
            m_beers = new ArrayList<Beverage>();

        try {
    	    String rawjson=convertStreamToString(is);
    	    is.close();
    	    ArrayList<GDocStruct> structbeer= parseGDocJSON( rawjson );
    	    if( structbeer  == null ) return;
    	        
    	    int beersz  = structbeer.size();
            ArrayList<Long> recordedIds = new ArrayList<Long>();

            for( int bi = 0; bi < beersz; bi++ )
        	{
                GDocStruct  beers   =        structbeer.get( bi );
                
                // Every returned struct becomes a beverage, because parseGDocJSON has already
                // dropped entries with invalid titles.
                Beverage currentBeverage = new Beverage( beers.title );
			             updateBeverage (currentBeverage, beers.content, m_producers, beers.update);
						 
            	//special logic for producer, if empty try to look up
				if (currentBeverage.producer == null	&&
					currentBeverage.attributes != null)
				{
					if (currentBeverage.attributes.containsKey(COL_PRODUCER))
					{
						String newProducerInline = currentBeverage.attributes.get(COL_PRODUCER);
						// An empty inline producer skips the entry with continue, since it could
						// never get a producer.
						if (newProducerInline == null || newProducerInline.equals("")) 
							continue;						
						String newProdInlineLabel = RaterDB.getLabelFromString(newProducerInline);
						if (m_producers.containsKey(newProdInlineLabel))
						{
							currentBeverage.producer = m_producers.get(newProdInlineLabel);
						}
						else
						{
							Producer newProducer = new Producer(newProducerInline);
									 newProducer.id = newProdInlineLabel;
							m_producers.put(newProdInlineLabel, newProducer);
							//DB Load
							if(db != null)
							  db.createIfProducerNotExists(newProducer);
							currentBeverage.producer = newProducer;
						}
					}
				}
				
				if (currentBeverage.producer != null)
				{
					m_beers.add(currentBeverage);
					//DB Load
					if(db != null)
					{
					  long newid = db.createIfBeverageNotExists(currentBeverage);
					  if (newid > 0) recordedIds.add(newid);
                    }
				}

        	}// end for loop
        	
        	// Cleanup runs only if at least one id was recorded and no exception ended the loop
        	// early.
        	if (db != null && !recordedIds.isEmpty()) db.beverageCleanUp(recordedIds);
        	
        }
    	catch (Exception e) {}
    }

    /**
     * Called once for each kept entry, after its id, title, update and content are set.
     */
    protected interface JparserInterpreter
    {
        void interpretContents(GDocStruct inputLine);
    }

    /**
     * Builds one Producer for each entry and stores it in the map and database given at
     * construction; it stores the caller's map reference, so additions are visible to the caller.
     */
    static class ProducerInterpret implements JparserInterpreter
    {
    	private   HashMap<String,   Producer>        m_producers;
		private 	RaterDB	 db;

		public ProducerInterpret(RaterDB 	dbIn,HashMap<String, Producer> 	m_producersIn)
		{
			m_producers	= m_producersIn;
			db			= dbIn;
		}
    	    	
        public void interpretContents(GDocStruct inputLine)
        {
        	Producer currentProducer = new Producer(inputLine.title);
                     updateProducer (currentProducer, inputLine.content, inputLine.update);
                    
                    // An empty id falls back to the name's label. The map is keyed by id, so a
                    // later entry with the same id replaces an earlier one.
                    if (currentProducer.id == null || currentProducer.id.equals(""))
                        currentProducer.id = RaterDB.getLabelFromString(currentProducer.name);
                    m_producers.put(currentProducer.id, currentProducer);
                    //DB Load
                    if (db != null)
                      db.createIfProducerNotExists(currentProducer);
        }
    }
}
