package com.cydevia.qcentre.factbase;

/**
 * An element that groups other elements, such as the root or a test suite.
 */
public interface IStructureElement extends IBaseElement {

    /**
     * The structure elements among the children, in the order made.
     */
    IStructureElement[] listStrucureChildren();

    Object getPropertyValue(String name);
}
