/*
 * Implements all three element interfaces in one class and tells them apart by the kind string.
 * Properties live in a LinkedHashMap and children in an ArrayList, so both keep insertion order
 * when the repository writes them. setProperty on an existing name replaces the value but keeps
 * the name at its first position.
 */
package com.cydevia.qcentre.factbase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A factbase element of one kind ("structure", "value" or "violation"): an id, string properties
 * and children, all in the order made. Ids may repeat.
 */
public class FactElement implements IStructureElement, IValueFactElement, IViolationFactElement {

    public static final String STRUCTURE = "structure";
    public static final String VALUE = "value";
    public static final String VIOLATION = "violation";

    protected String kind;
    protected String id;
    protected Map properties = new LinkedHashMap();
    protected List children = new ArrayList();

    public FactElement(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    /**
     * Filters the children by the structure kind into a new array on each call; value and
     * violation children are left out.
     */
    public IStructureElement[] listStrucureChildren() {
        List res = new ArrayList();
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            FactElement child = (FactElement) iter.next();
            if (STRUCTURE.equals(child.kind)) {
                res.add(child);
            }
        }
        return (IStructureElement[]) res.toArray(new IStructureElement[res.size()]);
    }

    public void addChild(FactElement child) {
        children.add(child);
    }

    public String getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    /**
     * The property values by name.
     */
    public Map getProperties() {
        // The live map, not a copy; the repository iterates it to write the element.
        return properties;
    }

    /**
     * The FactElement list of children.
     */
    public List getChildren() {
        // The live list, which addChild appends to and writeElement walks in order.
        return children;
    }
}
