/*
 * Builds a work item from its XML element in one constructor pass. Plain attributes are copied,
 * assignee ids are resolved to users at once, and the risk, field, link and history children fill
 * maps and lists. The author, link targets and back links are resolved later, on each call,
 * through the kept data provider, so those calls see the users and items the provider holds at
 * that moment. getLinkedWorkitemsBack scans every item's outgoing links on each call.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model;

import com.cydevia.provider.CydeviaDataProvider;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A workitem element of the tracker data file. Its author, assignees and back links are looked up
 * in the data provider that read it.
 */
public class Workitem implements IWorkitem {

    protected CydeviaDataProvider dataProvider;
    protected String id;
    protected IOption typeOpt;
    protected String authorId;
    protected Date creationDate;
    protected boolean resolved;
    protected String description;
    protected String initialEstimate;
    protected String timePointId;
    protected List assignees = new ArrayList();
    /**
     * Maps the risk field name to an Option of its value; if a field appears twice, the last child
     * wins.
     */
    protected Map risks = new HashMap();
    /**
     * Maps the custom field name to its value text; the last child with a name wins.
     */
    protected Map customFields = new HashMap();
    /** Outgoing links, each a String[] of role and linked work item id. */
    protected List links = new ArrayList();
    protected List history = new ArrayList();

    public Workitem(Element workitem, CydeviaDataProvider dataProvider) throws Exception {
        this.dataProvider = dataProvider;
        id = workitem.getAttribute("id");
        typeOpt = new Option(workitem.getAttribute("type"));
        authorId = workitem.getAttribute("author");
        creationDate = CydeviaDataProvider.parseDate(workitem.getAttribute("created"));
        // Only "true" in any letter case marks the item resolved; a missing attribute gives false.
        resolved = Boolean.valueOf(workitem.getAttribute("resolved")).booleanValue();
        // These three attributes become null when absent rather than "", and the getters pass that
        // null on.
        description = workitem.hasAttribute("description") ? workitem.getAttribute("description") : null;
        initialEstimate = workitem.hasAttribute("estimate") ? workitem.getAttribute("estimate") : null;
        timePointId = workitem.hasAttribute("timepoint") ? workitem.getAttribute("timepoint") : null;

        // Assignees are resolved now, so an unknown id fails construction with a message naming
        // both the id and the item, such as "Unknown assignee 'nobody' of work item US-1".
        Iterator iter = CydeviaDataProvider.split(workitem.getAttribute("assignees")).iterator();
        while (iter.hasNext()) {
            String userId = (String) iter.next();
            IUser user = dataProvider.getUser(userId);
            if (user == null) {
                throw new CydeviaException("Unknown assignee '" + userId + "' of work item " + id);
            }
            assignees.add(user);
        }
        iter = CydeviaDataProvider.getChildren(workitem, "risk").iterator();
        while (iter.hasNext()) {
            Element risk = (Element) iter.next();
            risks.put(risk.getAttribute("field"), new Option(risk.getAttribute("value")));
        }
        iter = CydeviaDataProvider.getChildren(workitem, "field").iterator();
        while (iter.hasNext()) {
            Element field = (Element) iter.next();
            customFields.put(field.getAttribute("name"), field.getAttribute("value"));
        }
        iter = CydeviaDataProvider.getChildren(workitem, "link").iterator();
        while (iter.hasNext()) {
            Element link = (Element) iter.next();
            links.add(new String[] {link.getAttribute("role"), link.getAttribute("to")});
        }
        // History entries are kept in document order.
        iter = CydeviaDataProvider.getChildren(workitem, "history").iterator();
        while (iter.hasNext()) {
            history.add(new HistoryElement((Element) iter.next()));
        }
    }

    /**
     * Tells whether this item links with the role to an item of the type.
     */
    public boolean hasLink(String role, String type) {
        Iterator iter = links.iterator();
        while (iter.hasNext()) {
            String[] link = (String[]) iter.next();
            // The target is looked up for every link before the role is compared. A link to an id
            // the provider does not know is skipped, not an error.
            IWorkitem target = dataProvider.getWorkitem(link[1]);
            if (link[0].equals(role) && target != null && target.getTypeOpt().getId().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public List getLinkedWorkitemsBack() {
        List res = new ArrayList();
        Iterator iter = dataProvider.getWorkitems().iterator();
        while (iter.hasNext()) {
            // This cast relies on every item from the provider being a Workitem, because the links
            // field is read directly.
            Workitem wi = (Workitem) iter.next();
            Iterator linkIter = wi.links.iterator();
            while (linkIter.hasNext()) {
                String[] link = (String[]) linkIter.next();
                // Each matching link gives its own relation, so an item with two links here
                // appears twice, and an item linking to itself appears as well.
                if (link[1].equals(id)) {
                    res.add(new WorkitemRelation(new Option(link[0]), wi));
                }
            }
        }
        return res;
    }

    public IUser getAuthor() throws CydeviaException {
        // The author is looked up on each call, and an unknown id throws rather than returning
        // null.
        IUser author = dataProvider.getUser(authorId);
        if (author == null) {
            throw new CydeviaException("Unknown author '" + authorId + "' of work item " + id);
        }
        return author;
    }

    public double getInitialEstimateAsTime() {
        // "4.5" gives 4.5. An unset estimate (null) throws NullPointerException, and text such as
        // "2h" throws NumberFormatException.
        return Double.parseDouble(initialEstimate);
    }

    public IEnumOption getRisk(String riskField) {
        // risks holds only Option values, which are IEnumOption, so the cast holds; an unknown
        // field gives null.
        return (IEnumOption) risks.get(riskField);
    }

    public String getCustomField(String name) {
        return (String) customFields.get(name);
    }

    public String getID() {
        return id;
    }

    public IOption getTypeOpt() {
        return typeOpt;
    }

    public boolean isResolved() {
        return resolved;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String getInitialEstimate() {
        return initialEstimate;
    }

    public List getAssignees() {
        return assignees;
    }

    public List getHistory() {
        return history;
    }

    public String getTimePointId() {
        return timePointId;
    }
}
