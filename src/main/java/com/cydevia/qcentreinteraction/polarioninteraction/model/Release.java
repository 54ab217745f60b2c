/*
 * Holds a ready list of work items, which Plan computes for the release.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.List;

public class Release implements IRelease {

    protected List workitems;

    public Release(List workitems) {
        this.workitems = workitems;
    }

    public List getWorkitems() {
        return workitems;
    }
}
