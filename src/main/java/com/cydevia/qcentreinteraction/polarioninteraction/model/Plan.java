/*
 * Answers plan questions by linear scans over the time points and work items given to the
 * constructor. A time point counts as a release when its name matches the pattern passed in, so
 * the same list yields releases or iterations depending on that argument. getCurrentRelease wraps,
 * in a Release, the items that getWorkitems collects for the release it finds.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The project's time points and the work items planned in them.
 */
public class Plan implements IPlan {

    protected List timepoints;
    protected List workitems;

    public Plan(List timepoints, List workitems) {
        this.timepoints = timepoints;
        this.workitems = workitems;
    }

    public ITimePoint getCurrentTimepoint(Date date, String releasePattern) {
        // findCurrent returns the first match in list order, so if iterations overlap, the one
        // listed earlier wins.
        return findCurrent(date, releasePattern, false);
    }

    public IRelease getCurrentRelease(Date date, String releasePattern) {
        TimePoint release = findCurrent(date, releasePattern, true);
        return release == null ? null : new Release(getWorkitems(release.getID(), releasePattern));
    }

    public List getWorkitems(String timepointId, String releasePattern) {
        TimePoint timepoint = getTimepoint(timepointId);
        List res = new ArrayList();
        Iterator iter = workitems.iterator();
        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();
            TimePoint planned = getTimepoint(wi.getTimePointId());
            // An item matches when it is planned in exactly the requested time point, or when the
            // requested one is a release and the item's iteration lies inside it. For example, it1
            // (−5 to 5 days) lies inside r1 (−30 to 30), so its items are listed for r1. Items
            // with no time point or an unknown one are skipped.
            if (planned != null && (planned == timepoint
                    || (timepoint.isRelease(releasePattern) && !planned.isRelease(releasePattern)
                        && planned.isWithin(timepoint)))) {
                res.add(wi);
            }
        }
        return res;
    }

    public Date getTimepointStartDate(String timepointId, String releasePattern) {
        return getTimepoint(timepointId).getStart();
    }

    protected TimePoint findCurrent(Date date, String releasePattern, boolean release) {
        Iterator iter = timepoints.iterator();
        while (iter.hasNext()) {
            TimePoint timepoint = (TimePoint) iter.next();
            // A time point is picked only when its kind matches the request and its inclusive
            // dates hold the date; if no time point does, the result is null.
            if (timepoint.isRelease(releasePattern) == release && timepoint.holds(date)) {
                return timepoint;
            }
        }
        return null;
    }

    protected TimePoint getTimepoint(String id) {
        Iterator iter = timepoints.iterator();
        while (iter.hasNext()) {
            TimePoint timepoint = (TimePoint) iter.next();
            // A null id matches no time point, so this lookup returns null for it.
            if (timepoint.getID().equals(id)) {
                return timepoint;
            }
        }
        return null;
    }
}
