package com.cydevia.qcentreinteraction.polarioninteraction.model;

import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;

import java.util.Date;
import java.util.List;

public interface IWorkitem {

    String getID();

    IOption getTypeOpt();

    boolean isResolved();

    /**
     * Fails when the author is not a user of the project.
     */
    IUser getAuthor() throws CydeviaException;

    Date getCreationDate();

    String getDescription();

    /**
     * The estimate as written in the tracker, or null when unset.
     */
    String getInitialEstimate();

    /**
     * The estimate in hours.
     */
    double getInitialEstimateAsTime();

    /**
     * The IUser list of assignees.
     */
    List getAssignees();

    /**
     * The IHistoryElement list, oldest first.
     */
    List getHistory();

    /**
     * The value of the risk field, or null when unset.
     */
    IEnumOption getRisk(String riskField);

    /**
     * The IWorkitemRelation list of the links that other work items make to this one.
     */
    List getLinkedWorkitemsBack();

    String getTimePointId();

    String getCustomField(String name);
}
