package com.cydevia.qcentre.factbase;

/**
 * An element of a factbase, with string properties.
 */
public interface IBaseElement {

    void setProperty(String name, String value);
}
