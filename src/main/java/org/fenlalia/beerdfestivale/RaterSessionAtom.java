/*
 * Supplies the parsing hooks of RaterSession for XML Atom feeds. Parsing is handed to
 * GDocAtomLoader together with the session database. Downloaded data is read from the files whose
 * paths downloadGDocFiles set. Bundled data is read from the XML resources whose ids were passed
 * to the constructor. In both cases producers are parsed before beverages, so beverages can be
 * linked to their producers.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RaterSessionAtom extends RaterSession {
	private 	static final String	label = "RaterSessionAtom";
    
    public RaterSessionAtom(String dirname, Context contextIn, int prodID, int bevID)
    {
    	super(dirname, contextIn, prodID, bevID);
    }

    /**
     * Replacing a null argument with a new collection is local to this method, so nothing parsed
     * into it reaches the caller. If prodFilename is still null because downloadGDocFiles was not
     * called, new File throws NullPointerException, the catch swallows it, and nothing is loaded.
     */
    protected void ATOMparseGDocRaws(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	if (m_beers == null)	{ m_beers = new ArrayList<Beverage>(); }
    	if (m_producers == null)	{ m_producers = new HashMap<String, Producer>(); }
    	if (!m_beers.isEmpty())		{ m_beers.clear(); }
    	if (!m_producers.isEmpty())
    	{ m_producers.clear(); }
    	FileReader prodReader = null, bevReader = null;
		try {	
	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    	factory.setNamespaceAware(true);
	    	File prodXML = new File(prodFilename);
	    	XmlPullParser prodparser = factory.newPullParser();
	    	// The reader is assigned inside the call so the finally block can close it even if
	    	// parsing fails.
	    	prodparser.setInput(prodReader = new FileReader(prodXML));
	    	GDocAtomLoader.parseGDocAtomProducers(prodparser, db, m_producers);
	    	if (m_producers != null)
	    	{
	    		// do beverages if producers were successful
		    	File bevXML = new File(bevFilename);
		    	XmlPullParser bevparser = factory.newPullParser();
		    	bevparser.setInput(bevReader = new FileReader(bevXML));
		    	GDocAtomLoader.parseGDocAtomBeverages(bevparser, db, m_beers, m_producers);
	    	}
		}
		catch (Exception e) {
			// parse failures are ignored
		} finally {
			try {
				if (prodReader != null) prodReader.close();
				if (bevReader != null) bevReader.close();
			} catch (IOException e) {
			}
		}
    }

    protected void ATOMparseLocalBeerData(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers)
    {
    	// The resource parsers are closed after use to release them. Exceptions here are not
    	// caught, so they propagate to the caller.
    	XmlResourceParser prodparser = context.getResources().getXml(prodFileRID);
    	GDocAtomLoader.parseGDocAtomProducers(prodparser, db, m_producers);
    	prodparser.close();
    	if (m_producers != null)
    	{
    		// do beverages if producers were successful
	    	XmlResourceParser bevparser = context.getResources().getXml(bevFileRID);
	    	GDocAtomLoader.parseGDocAtomBeverages(bevparser, db, m_beers, m_producers);
	    	bevparser.close();
    	}
    }

	/* (non-Javadoc)
	 * @see org.fenlalia.beerdfestivale.RaterSession#parseGDocRaws(java.util.ArrayList, java.util.HashMap)
	 */
	@Override
	public void parseGDocRaws(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers) {
		ATOMparseGDocRaws(m_beers, m_producers);
	}

	/* (non-Javadoc)
	 * @see org.fenlalia.beerdfestivale.RaterSession#parseLocalBeerData(java.util.ArrayList, java.util.HashMap)
	 */
	@Override
	public void parseLocalBeerData(ArrayList<Beverage> m_beers, HashMap<String, Producer> m_producers) {
		ATOMparseLocalBeerData(m_beers, m_producers);
	}
}
