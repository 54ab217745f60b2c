/*
 * Pairs a link's role with the work item that makes the link; getLinkedWorkitemsBack creates one
 * for each matching link.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

public class WorkitemRelation implements IWorkitemRelation {

    protected IOption roleOpt;
    protected IWorkitem workitem;

    public WorkitemRelation(IOption roleOpt, IWorkitem workitem) {
        this.roleOpt = roleOpt;
        this.workitem = workitem;
    }

    public IOption getRoleOpt() {
        return roleOpt;
    }

    public IWorkitem getWorkitem() {
        return workitem;
    }
}
