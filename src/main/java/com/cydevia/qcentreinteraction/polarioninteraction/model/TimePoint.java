/*
 * An iteration or release with inclusive start and end dates; its kind depends on whether its name
 * matches a release pattern.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.Date;

/**
 * An iteration or a release, told apart by its name.
 */
public class TimePoint implements ITimePoint {

    protected String id;
    protected String name;
    protected Date start;
    protected Date end;

    public TimePoint(String id, String name, Date start, Date end) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getID() {
        return id;
    }

    public boolean isRelease(String releasePattern) {
        // matches needs the whole name to fit: "Release 1" fits "Release.*", but "Pre Release"
        // does not.
        return name.matches(releasePattern);
    }

    public boolean holds(Date date) {
        // Both bounds are inclusive, so a date equal to start or end is held.
        return !date.before(start) && !date.after(end);
    }

    public boolean isWithin(TimePoint other) {
        // Equal bounds count as within, so a time point lies within itself.
        return !start.before(other.start) && !end.after(other.end);
    }

    public Date getStart() {
        return start;
    }
}
