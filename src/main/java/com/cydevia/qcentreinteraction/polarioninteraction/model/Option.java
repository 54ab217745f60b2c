/*
 * A field value known only by its id, used for plain and enumerated options.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

public class Option implements IEnumOption {

    protected String id;

    public Option(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
