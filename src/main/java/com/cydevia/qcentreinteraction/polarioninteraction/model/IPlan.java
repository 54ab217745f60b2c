package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.Date;
import java.util.List;

/**
 * The project's time points. One whose name matches the release pattern is a release, the others
 * are iterations.
 */
public interface IPlan {

    /**
     * The iteration whose start and end hold the date, or null.
     */
    ITimePoint getCurrentTimepoint(Date date, String releasePattern);

    /**
     * The release whose start and end hold the date, or null.
     */
    IRelease getCurrentRelease(Date date, String releasePattern);

    /**
     * The IWorkitem list planned in the time point and, for a release, in its iterations.
     */
    List getWorkitems(String timepointId, String releasePattern);

    Date getTimepointStartDate(String timepointId, String releasePattern);
}
