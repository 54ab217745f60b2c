/*
 * An iteration or release, known by the id that work items reference.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

public interface ITimePoint {

    String getID();
}
