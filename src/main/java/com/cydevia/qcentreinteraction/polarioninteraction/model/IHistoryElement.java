package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.Date;
import java.util.List;

/**
 * One entry of a work item's history.
 */
public interface IHistoryElement {

    /**
     * The id of the user who made the change.
     */
    String getAuthor();

    Date getDate();

    boolean isCreation();

    /**
     * The IChangedElement list of this entry.
     */
    List getChangedElements();
}
