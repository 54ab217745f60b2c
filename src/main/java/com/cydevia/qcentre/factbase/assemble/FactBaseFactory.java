/*
 * Creates factbases with an empty structure root and attaches violation and value elements beneath
 * a given parent, all as FactElement objects. One shared instance is reached through getInstance.
 */
package com.cydevia.qcentre.factbase.assemble;

import com.cydevia.qcentre.factbase.FactBase;
import com.cydevia.qcentre.factbase.FactElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;

/**
 * Makes factbases and their elements; each element is added to its parent as it is made.
 */
public class FactBaseFactory {

    protected static final FactBaseFactory INSTANCE = new FactBaseFactory();

    public static FactBaseFactory getInstance() {
        return INSTANCE;
    }

    public IFactBase createFactBase(String id, String projectId, String tag) {
        // The root is a structure element with the id root and no properties.
        return new FactBase(id, projectId, tag, new FactElement(FactElement.STRUCTURE, "root"));
    }

    public IViolationFactElement createViolationFactElement(String id, String provider, String type, String date,
                                                            IStructureElement parent) {
        // The parent is cast to attach the child, so it must be a FactElement, as every element
        // made here is. The properties are set in the order provider, type, date, and that is the
        // order they are written in.
        FactElement element = new FactElement(FactElement.VIOLATION, id);
        element.setProperty("provider", provider);
        element.setProperty("type", type);
        element.setProperty("date", date);
        ((FactElement) parent).addChild(element);
        return element;
    }

    /**
     * The element that holds a rule's score data.
     */
    public IValueFactElement createValueFactElement(String id, IStructureElement parent) {
        // Created without properties; the caller adds the score data through setProperty.
        FactElement element = new FactElement(FactElement.VALUE, id);
        ((FactElement) parent).addChild(element);
        return element;
    }
}
