/*
 * Reads an XML feed through an XmlPullParser and turns each entry into a Producer or a Beverage.
 * The results go into the caller's collections and, when a RaterDB is given, into the database.
 * Both methods run the same event loop: a start tag sets a flag, the next TEXT event reads the
 * value and clears that flag, and the end of a GATOM_TAGENTRY element commits the entry and resets
 * all per-entry state. Producers should be loaded first, because the beverage pass returns at once
 * on a null producer map. It also resolves each beverage's producer against that map and adds any
 * new inline producers to it.
 */
package org.fenlalia.beerdfestivale;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static methods; the tag constants, COL_PRODUCER, isInvalidNamedValue, updateProducer
 * and updateBeverage are inherited from BaseLoader.
 */
public class GDocAtomLoader extends BaseLoader
{
    /**
     * parser to convert GDOC feed into current system
     */
    public static void parseGDocAtomProducers(XmlPullParser parser,
                                              RaterDB 		db,
                                              HashMap<String, Producer> 	m_producers)
    {
        // A null map is replaced by one that only this call sees, so the caller gets nothing back
        // and parsed producers then reach only the database.
        if (m_producers == null) m_producers = new HashMap<String, Producer>();

        // isPRow is true between an entry's start and end tags; the other three flags mark that
        // the next TEXT event belongs to a title, content or update tag.
        boolean isPRow = false;
        boolean isPName = false;
        boolean isContent = false;
        boolean isUpdate = false;

        String content = null;
        String update = null;
        Producer currentProducer = null;
        // Any exception ends parsing silently; producers committed before it stay in the map and
        // the database.
        try
        {
            int     eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.START_TAG)
                {
                    String startTagName = parser.getName();

                    if(startTagName.equals(GATOM_TAGENTRY))
                          isPRow = true;

                    else
                    if(startTagName.equals(GATOM_TAGTITLE))
                    {
                        // A title outside an entry, such as a feed-level title, is ignored because
                        // isPRow is still false.
                        if(isPRow)
                            isPName = true;
                    }else
                    if(startTagName.equals(GATOM_TAGCONTENT))
                    {
                        // Set even outside an entry; the TEXT branch then discards that text and
                        // clears the flag.
                        isContent = true;
                    }else
                    if(startTagName.equals(GATOM_TAGUPDATE))
                    {
                        if(isPRow) isUpdate = true;
                    }
                }else
                if(eventType == XmlPullParser.TEXT)
                {
                    // Only the first TEXT event after a flagged start tag is read. The flags are
                    // tested in this order, so the title wins if more than one is set.
                    if (isPName)
                    {
                        String name = parser.getText();
                        // An invalid name leaves currentProducer null, so the whole entry is
                        // dropped when it closes.
                        if (!isInvalidNamedValue(name))
                            currentProducer = new Producer(name);
                        isPName = false;
                    }else
                    if (isContent)
                    {
                        if(isPRow)
                          content = parser.getText();
                        isContent = false;
                    }else
                    if (isUpdate)
                    {
                        if(isPRow)
                          update = parser.getText();
                        isUpdate = false;
                    }
                }else
                if(eventType == XmlPullParser.END_TAG)
                {
                    String endTagName = parser.getName();

                    // The end of an entry commits the producer; the reset below stops this entry's
                    // content and update from leaking into the next one.
                    if(endTagName.equals(GATOM_TAGENTRY) && isPRow)
                    {
                        if (currentProducer != null)
                        {
                            // updateProducer fills the producer from the raw content and update
                            // text gathered for this entry.
                            updateProducer (currentProducer, content, update);
                            // An empty or null id falls back to the label derived from the name,
                            // so the map key is never left as the empty id set by the constructor.
                            if (currentProducer.id == null || currentProducer.id.equals(""))
                                currentProducer.id = RaterDB.getLabelFromString (currentProducer.name);
                            // HashMap.put replaces an earlier producer with the same id, so the
                            // last such entry in the feed wins.
                            m_producers.put (currentProducer.id, currentProducer);
                            //DB Load
                            if (db != null)
                                db.createIfProducerNotExists(currentProducer);
                        }
                        //reset variables
                        currentProducer = null;
                        isPRow = false;
                        isPName = false;
                        isContent = false;
                        isUpdate = false;
                        content = null;
                        update = null;
                    }
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
        }
    }

    /**
     * parser to convert GDOC feed into current system of Beverages
     */
    public static void parseGDocAtomBeverages(XmlPullParser parser,
                                              RaterDB 		db,
                                              ArrayList<Beverage> 		m_beers,
                                              HashMap<String, Producer> 	m_producers)
    {
        // Producers cannot be resolved without a map, so no beverage is parsed.
        if (m_producers == null) return;
        // As with producers, a null list is replaced by one only this call sees; the database
        // still receives the beverages.
        if (m_beers == null) m_beers = new ArrayList<Beverage>();

        boolean isBRow = false;
        boolean isBName = false;
        boolean isContent = false;
        boolean isUpdate = false;

        try
        {
            // Collects every positive id returned by createIfBeverageNotExists; after the whole
            // feed is read, the list goes to beverageCleanUp.
            ArrayList<Long> recordedIds = new ArrayList<Long>();

            String content = null;
            String update = null;
            Beverage currentBeverage = null;

            int     eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.START_TAG)
                {
                    String startTagName = parser.getName();

                    if(startTagName.equals(GATOM_TAGENTRY))
                        isBRow = true;

                    else
                    if(startTagName.equals(GATOM_TAGTITLE))
                    {
                        if(isBRow)
                            isBName = true;
                    }else
                    if (startTagName.equals(GATOM_TAGCONTENT))
                    {
                        isContent = true;
                    }else
                    if (startTagName.equals(GATOM_TAGUPDATE))
                    {
                        if (isBRow) isUpdate = true;
                    }
                }else
                if (eventType == XmlPullParser.TEXT)
                {
                    if (isBName)
                    {
                        String name = parser.getText();
                        // Any non-empty title starts a beverage; the producer pass uses
                        // isInvalidNamedValue instead.
                        if (name != null && !name.equals(""))
                          currentBeverage = new Beverage(name);
                        isBName = false;
                    }else
                    if (isContent)
                    {
                        if(isBRow)
                          content = parser.getText();
                        isContent = false;
                    }else
                    if (isUpdate)
                    {
                        if(isBRow)
                          update = parser.getText();
                        isUpdate = false;
                    }

                }else
                if(eventType == XmlPullParser.END_TAG)
                {
                    String endTagName = parser.getName();

                    if(endTagName.equals(GATOM_TAGENTRY) && isBRow)
                    {
                        if (currentBeverage != null)
                        {
                            // updateBeverage receives the producer map so it can set the producer
                            // from the content; the block below runs only if it left the producer
                            // null.
                            updateBeverage (currentBeverage, content, m_producers, update);

                            //special logic for producer, if empty try to look up
                            if (currentBeverage.producer == null && currentBeverage.attributes != null)
                            {
                                if (currentBeverage.attributes.containsKey(COL_PRODUCER))
                                {
                                    String newProducerInline = currentBeverage.attributes.get(COL_PRODUCER);
                                    if (newProducerInline != null && !newProducerInline.equals(""))
                                    {
                                        // The lookup uses the label, not the raw text, so it
                                        // matches producers that the producer pass keyed by
                                        // getLabelFromString.
                                        String newProdInlineLabel = RaterDB.getLabelFromString(newProducerInline);
                                        // A new Producer made here goes into m_producers under
                                        // its label, so a second beverage naming the same inline
                                        // producer shares it.
                                        if (m_producers.containsKey(newProdInlineLabel))
                                        {
                                            currentBeverage.producer = m_producers.get(newProdInlineLabel);
                                        } else
                                        {
                                            Producer newProducer = new Producer(newProducerInline);
                                            newProducer.id = newProdInlineLabel;
                                            m_producers.put(newProdInlineLabel, newProducer);
                                            if (db != null)
                                              db.createIfProducerNotExists(newProducer);
                                            currentBeverage.producer = newProducer;
                                        }
                                    }
                                }
                            }

                            //and finaly add to system
                            if (currentBeverage.producer != null)
                            {
                                // A beverage whose producer is still null is neither listed nor
                                // stored.
                                m_beers.add(currentBeverage);
                                //DB Load
                                if (db != null)
                                {
                                    long newid = db.createIfBeverageNotExists(currentBeverage);
                                    // A zero or negative result is not recorded for cleanup.
                                    if (newid > 0)
                                        recordedIds.add(newid);
                                }
                            }
                        }

                        // Cleared at every entry end, even when nothing was stored, so a dropped
                        // entry cannot pass its beverage on.
                        currentBeverage = null;

                        //reset variables
                        isBRow = false;
                        isBName = false;
                        isContent = false;
                        isUpdate = false;
                        content = null;
                        update = null;
                     }
                }

                eventType = parser.next();
            }
            // Runs only when the loop ends without an exception and at least one id was recorded;
            // an exception skips the cleanup.
            if (db != null && !recordedIds.isEmpty())
                db.beverageCleanUp(recordedIds);
        } catch (Exception e) {
        }
    }
}
