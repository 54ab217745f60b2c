package com.cydevia.qcentreinteraction.polarioninteraction.model;

import org.w3c.dom.Element;

/**
 * A change element of the tracker data file: name, and added and removed values when present.
 */
public class ChangedElement implements IChangedElement {

    protected String name;
    protected String addedValue;
    protected String removedValue;

    public ChangedElement(Element change) {
        name = change.getAttribute("name");
        addedValue = change.hasAttribute("added") ? change.getAttribute("added") : null;
        removedValue = change.hasAttribute("removed") ? change.getAttribute("removed") : null;
    }

    public String getName() {
        return name;
    }

    public String getAddedValue() {
        return addedValue;
    }

    public String getRemovedValue() {
        return removedValue;
    }
}
