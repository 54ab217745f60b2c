package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.List;

public interface IRelease {

    /**
     * The IWorkitem list planned in the release or in an iteration within its dates.
     */
    List getWorkitems();
}
