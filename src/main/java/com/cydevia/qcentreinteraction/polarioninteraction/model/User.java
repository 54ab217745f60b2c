/*
 * A user read from the tracker data: the id is used for lookups, and the name appears in output
 * such as assignee lists.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

public class User implements IUser {

    protected String id;
    protected String name;

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
