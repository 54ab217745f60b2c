package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * A value chosen from an enumerated field, such as a risk.
 */
public interface IEnumOption extends IOption {
}
