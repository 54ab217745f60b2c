/*
 * A project user: the lookup id and the name shown in output.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

public interface IUser {

    String getId();

    String getName();
}
