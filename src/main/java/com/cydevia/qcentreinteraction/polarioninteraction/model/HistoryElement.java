/*
 * Reads one history element completely in the constructor: the author id, the date parsed through
 * the data provider, the creation flag, and one ChangedElement per change child in document order.
 * The getters only return these values, and a failed date parse ends construction.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

import com.cydevia.provider.CydeviaDataProvider;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A history element of the tracker data file, with its change elements.
 */
public class HistoryElement implements IHistoryElement {

    protected String author;
    protected Date date;
    protected boolean creation;
    protected List changedElements = new ArrayList();

    public HistoryElement(Element history) throws ParseException {
        author = history.getAttribute("author");
        date = CydeviaDataProvider.parseDate(history.getAttribute("date"));
        // A missing creation attribute reads as "" and so gives false.
        creation = Boolean.valueOf(history.getAttribute("creation")).booleanValue();
        Iterator iter = CydeviaDataProvider.getChildren(history, "change").iterator();
        while (iter.hasNext()) {
            changedElements.add(new ChangedElement((Element) iter.next()));
        }
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public boolean isCreation() {
        return creation;
    }

    public List getChangedElements() {
        // The list itself is returned, so a caller that changes it changes this entry.
        return changedElements;
    }
}
