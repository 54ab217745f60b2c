package com.cydevia.qcentre.factbase;

/**
 * One violation, with its provider, type and date.
 */
public interface IViolationFactElement extends IBaseElement {
}
