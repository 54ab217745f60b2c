package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * One field changed by a history entry. A value that is absent is null.
 */
public interface IChangedElement {

    String getName();

    String getAddedValue();

    String getRemovedValue();
}
