/*
 * Loads one tracker project from an XML file in a single pass of the constructor, then answers
 * queries from the lists and maps it filled. The root element's attributes give the project id,
 * manager, working-day length and the comma-separated lists of allowed types, roles, link roles
 * and risk fields. Its direct user, timepoint, build and workitem children fill the collections.
 * Each query scans these collections afresh and returns a new list. The exceptions are
 * getWorkitems, getProjectUsers and a known user's roles, which hand back the stored collections
 * or a view of them.
 */
package com.cydevia.provider;

import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IUser;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.qcentreinteraction.polarioninteraction.model.Plan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.TimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.User;
import com.cydevia.qcentreinteraction.polarioninteraction.model.Workitem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers the rules' questions about one tracker project, read from its XML data file (see the
 * README for its form).
 */
public class CydeviaDataProvider {

    protected String projectId;
    protected String projectDescription;
    protected String projectManager;
    /**
     * Read from the hours-in-working-day attribute; a missing or non-numeric value makes
     * parseDouble throw, and the constructor wraps that failure.
     */
    protected double hoursInWorkingDay;
    /**
     * These four lists hold the trimmed names from the root's comma-separated attributes and back
     * the contain* checks. An absent attribute gives an empty list, since DOM getAttribute returns
     * an empty string for it.
     */
    protected List workitemTypes;
    protected List projectRoles;
    protected List workItemRelations;
    protected List riskFields;
    /** IUser by id, in the file's order. */
    protected Map users = new LinkedHashMap();
    /** List of role ids by user id. */
    protected Map userRoles = new HashMap();
    /**
     * Filled from the timepoint, build and workitem children in document order; builds holds only
     * the parsed Dates.
     */
    protected List timepoints = new ArrayList();
    protected List builds = new ArrayList();
    protected List workitems = new ArrayList();

    public CydeviaDataProvider(File dataFile) throws CydeviaException {
        try {
            // Parses the whole file into a DOM; the loops below read only the root's direct
            // children, through getChildren.
            Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
                    .getDocumentElement();
            projectId = project.getAttribute("id");
            projectDescription = project.getAttribute("description");
            projectManager = project.getAttribute("manager");
            hoursInWorkingDay = Double.parseDouble(project.getAttribute("hours-in-working-day"));
            workitemTypes = split(project.getAttribute("workitem-types"));
            projectRoles = split(project.getAttribute("roles"));
            workItemRelations = split(project.getAttribute("link-roles"));
            riskFields = split(project.getAttribute("risk-fields"));

            // A repeated user id replaces the earlier User and role list, and the LinkedHashMap
            // keeps that id at its first position.
            Iterator iter = getChildren(project, "user").iterator();
            while (iter.hasNext()) {
                Element user = (Element) iter.next();
                users.put(user.getAttribute("id"), new User(user.getAttribute("id"), user.getAttribute("name")));
                userRoles.put(user.getAttribute("id"), split(user.getAttribute("roles")));
            }
            iter = getChildren(project, "timepoint").iterator();
            while (iter.hasNext()) {
                Element timepoint = (Element) iter.next();
                timepoints.add(new TimePoint(timepoint.getAttribute("id"), timepoint.getAttribute("name"),
                        parseDate(timepoint.getAttribute("start")), parseDate(timepoint.getAttribute("end"))));
            }
            iter = getChildren(project, "build").iterator();
            while (iter.hasNext()) {
                builds.add(parseDate(((Element) iter.next()).getAttribute("date")));
            }
            // Work items are read last, so the users, timepoints and builds are already loaded
            // when each Workitem is handed this provider.
            iter = getChildren(project, "workitem").iterator();
            while (iter.hasNext()) {
                workitems.add(new Workitem((Element) iter.next(), this));
            }
        } catch (Exception e) {
            // Any failure above becomes one exception that names the file and keeps the cause: an
            // unreadable file, malformed XML, a bad number or an unparsable date.
            throw new CydeviaException("Cannot read the tracker data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * A fresh SimpleDateFormat per call, so no formatter state is shared between callers; text
     * that does not fit Utils.DATE_FORMAT throws ParseException.
     */
    public static Date parseDate(String date) throws ParseException {
        return new SimpleDateFormat(Utils.DATE_FORMAT).parse(date);
    }

    /**
     * The items of a comma separated list, trimmed.
     */
    public static List split(String list) {
        List res = new ArrayList();
        // Blank input gives an empty list rather than one empty item. Example: " a , b ,c" trims
        // to "a , b ,c" and splits to [a, b, c]. String.split drops trailing empties, so "a,b,"
        // gives [a, b], while ",a" keeps a leading empty string.
        if (list.trim().length() > 0) {
            res.addAll(Arrays.asList(list.trim().split("\\s*,\\s*")));
        }
        return res;
    }

    /**
     * Collects only direct element children with exactly this tag name, in document order; text,
     * comments and deeper descendants are skipped.
     */
    public static List getChildren(Element parent, String name) {
        List res = new ArrayList();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                res.add(node);
            }
        }
        return res;
    }

    public IUser getUser(String userId) {
        return (IUser) users.get(userId);
    }

    /**
     * Linear scan that returns the first item with an equal id, or null when none matches.
     */
    public IWorkitem getWorkitem(String workitemId) {
        Iterator iter = workitems.iterator();
        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();
            if (wi.getID().equals(workitemId)) {
                return wi;
            }
        }
        return null;
    }

    public List getWorkitems() {
        return workitems;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    /**
     * The project manager's user id.
     */
    public String getProjectManager() {
        return projectManager;
    }

    public double getHoursInWorkingDay() {
        return hoursInWorkingDay;
    }

    /**
     * A view over the users map in file order, not a copy.
     */
    public Collection getProjectUsers() {
        return users.values();
    }

    /**
     * The role ids of the user; empty for an unknown user.
     */
    public Collection getProjectUserRoles(String userId) {
        // A known user's stored role list is returned as is; an unknown id gets a new empty list,
        // never null.
        List roles = (List) userRoles.get(userId);
        return roles == null ? new ArrayList() : roles;
    }

    /**
     * Exact, case-sensitive membership tests against the lists read from the root attributes.
     */
    public boolean containWorkitemType(String type) {
        return workitemTypes.contains(type);
    }

    public boolean containProjectRole(String role) {
        return projectRoles.contains(role);
    }

    public boolean containWorkItemRelation(String relation) {
        return workItemRelations.contains(relation);
    }

    public boolean containRiskField(String riskField) {
        return riskFields.contains(riskField);
    }

    public List getTypeWorkitemsByResolution(String type, boolean resolved) {
        List res = new ArrayList();
        Iterator iter = workitems.iterator();
        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();
            // Keeps items whose type id equals the argument and whose resolved state matches the
            // flag, in file order.
            if (wi.getTypeOpt().getId().equals(type) && wi.isResolved() == resolved) {
                res.add(wi);
            }
        }
        return res;
    }

    /**
     * The items of the 'from' type that have no link of the relation to an item of the 'to' type,
     * in a new list.
     */
    public List getWorkitemsWithoutLinks(String from, String to, String relation) {
        List res = new ArrayList();
        Iterator iter = workitems.iterator();
        while (iter.hasNext()) {
            Workitem wi = (Workitem) iter.next();
            // The cast holds because the constructor adds only Workitem objects; an item of the
            // 'from' type is kept when hasLink reports no such link.
            if (wi.getTypeOpt().getId().equals(from) && !wi.hasLink(relation, to)) {
                res.add(wi);
            }
        }
        return res;
    }

    public List getWorkitemsWithFieldValue(String field, String value) {
        List res = new ArrayList();
        Iterator iter = workitems.iterator();
        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();
            // Because equals is called on the wanted value, items whose field is null never match,
            // and the value argument must not be null.
            if (value.equals(wi.getCustomField(field))) {
                res.add(wi);
            }
        }
        return res;
    }

    /**
     * The dates of the builds made from start to end, both included.
     */
    public List getBuilds(Date start, Date end) {
        List res = new ArrayList();
        Iterator iter = builds.iterator();
        while (iter.hasNext()) {
            Date build = (Date) iter.next();
            // Both bounds are inclusive: a build exactly at start or at end is kept, and one a
            // moment past end is not.
            if (!build.before(start) && !build.after(end)) {
                res.add(build);
            }
        }
        return res;
    }

    /**
     * Builds a new Plan from the stored timepoint and work item lists on every call.
     */
    public IPlan getPlan() {
        return new Plan(timepoints, workitems);
    }
}
