package com.cydevia.qcentre.factbase;

/**
 * The score data of one rule.
 */
public interface IValueFactElement extends IBaseElement {
}
