package com.cydevia.qcentreinteraction;

import com.cydevia.qcentre.factbase.IViolationFactElement;

/**
 * Records on a violation element the rule that raised it and its author.
 */
public class BaseViolationFact {

    protected IViolationFactElement element;

    public BaseViolationFact(IViolationFactElement element, String rule, String author) {
        this.element = element;
        setProperty("rule", rule);
        setProperty("author", author);
    }

    public void setProperty(String name, String value) {
        element.setProperty(name, value);
    }
}
