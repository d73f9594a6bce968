/*
 * Supplies the parsing hooks of RaterSession for JSON data through GDocJSONLoader. Downloaded
 * files are read from prodFilename and bevFilename. Bundled raw resources are read from the ids
 * passed to the constructor. Producers are parsed first so that beverages can be matched to them.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RaterSessionJSON extends RaterSession {
	private 	static final String	label = "RaterSessionJSON";
    
    public RaterSessionJSON(String dirname, Context contextIn, int prodID, int bevID)
    {
    	super(dirname, contextIn, prodID, bevID);
    }

    protected void JSONparseGDocRaws(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	// A null argument becomes a local collection whose contents the caller never sees.
    	// Non-null arguments are cleared and then refilled.
    	if (m_beers == null)	{ m_beers = new ArrayList<Beverage>(); }
    	if (m_producers == null)	{ m_producers = new HashMap<String, Producer>(); }
    	if (!m_beers.isEmpty())		{ m_beers.clear(); }
    	if (!m_producers.isEmpty())
    	{ m_producers.clear(); }
		try {
			// prodFilename is set by downloadGDocFiles. If it is still null, new File throws
			// NullPointerException, which the catch below swallows.
			File prodJSON = new File(prodFilename);
	    	GDocJSONLoader.parseGDocJSONProducers(prodJSON, db, m_producers);
	    	if (m_producers != null)
	    	{
	    		// do beverages if producers were successful
		    	File bevJSON = new File(bevFilename);
		    	GDocJSONLoader.parseGDocJSONBeverages(bevJSON, db, m_beers, m_producers);
	    	}
		}
		catch (Exception e) {
			// parse failures are ignored
		} 
    }

    /**
     * Unlike JSONparseGDocRaws, this method catches nothing, so resource-lookup or parse
     * exceptions reach the caller, such as retrieveBeerData.
     */
    protected void JSONparseLocalBeerData(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	InputStream prodis = context.getResources().openRawResource(prodFileRID);
    	GDocJSONLoader.parseGDocJSONProducers(prodis, db, m_producers);
    	if (m_producers != null)
    	{
    		// do beverages if producers were successful
    		InputStream bevis = context.getResources().openRawResource(bevFileRID);
	    	GDocJSONLoader.parseGDocJSONBeverages(bevis, db, m_beers, m_producers);
    	}
    }

	/* (non-Javadoc)
	 * @see org.fenlalia.beerdfestivale.RaterSession#parseGDocRaws(java.util.ArrayList, java.util.HashMap)
	 */
	@Override
	public void parseGDocRaws(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers) {
		JSONparseGDocRaws(m_beers, m_producers);
	}

	/* (non-Javadoc)
	 * @see org.fenlalia.beerdfestivale.RaterSession#parseLocalBeerData(java.util.ArrayList, java.util.HashMap)
	 */
	@Override
	public void parseLocalBeerData(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers) {
		JSONparseLocalBeerData(m_beers, m_producers);
	}
}
