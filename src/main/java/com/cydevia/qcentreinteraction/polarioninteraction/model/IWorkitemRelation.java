package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * A link that another work item makes to this one.
 */
public interface IWorkitemRelation {

    IOption getRoleOpt();

    /**
     * The linking work item.
     */
    IWorkitem getWorkitem();
}
