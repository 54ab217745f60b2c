package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * A value of a tracker field, such as a work item type or a link role.
 */
public interface IOption {

    String getId();
}
