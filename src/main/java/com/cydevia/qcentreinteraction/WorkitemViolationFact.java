package com.cydevia.qcentreinteraction;

import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

/**
 * A violation of one work item: also records the item's id and type.
 */
public class WorkitemViolationFact extends BaseViolationFact {

    public WorkitemViolationFact(IViolationFactElement element, IWorkitem wi, String author, String ruleID) {
        super(element, ruleID, author);
        setProperty("workitem-id", wi.getID());
        setProperty("workitem-type", wi.getTypeOpt().getId());
    }
}
