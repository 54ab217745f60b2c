/*
 * Flags work items that have gone without a link of the configured relation to the configured
 * target type for more than a configured number of days. doExecuteRule fetches the unlinked items
 * and drops those whose resolution state differs from the configured one. It then turns each
 * over-age item into a violation fact, counting each one, and adds the number of source-type items
 * with the configured resolution to the total. doStoreScoreData writes both counts from the
 * fields, so they show only what doExecuteRule has counted by then.
 */
package com.cydevia.tracker.report.rule.obsolete;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.tracker.report.rule.BaseTrackerCheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WorkitemTraceabilityObsolete extends BaseTrackerCheck {
    protected static final String PARAMETER_MAXIMUM_NOT_TREACABLE_TIME = "maximum-not-traceable-time";
    protected static final String PROPERTY_VIOLATION_COUNT = "violation count";
    protected static final String PROPERTY_TOTAL_WORK_ITEMS_COUNT = "total workitems count";
    public static final String WORKITEM_TRACEABILITY = "WorkitemTraceability"; //$NON-NLS-1$
    /**
     * Added to with += rather than assigned, so it builds up across runs on the same instance.
     */
    protected int totalCount;
    protected int violationCount;

    public WorkitemTraceabilityObsolete(String id) {
        instanceID = id;
    }

    /**
     * The order is fixed: filtering must come before the over-age check so that only items in the
     * configured resolution state are counted as violations.
     */
    protected void doExecuteRule() throws QCentreException {
        try {
            List cydeviaWorkitems = dataProvider.getWorkitemsWithoutLinks(configurationHelper.getWorkItemFrom(), configurationHelper.getWorkItemTo(), configurationHelper.getRelation());
            filterWorkitems(cydeviaWorkitems);
            wrapWorkitems(cydeviaWorkitems);
            calulateTotalCount();
        }
        catch (Exception e) {
            // Any failure from the data provider, the filter or fact creation is wrapped, so
            // callers see only QCentreException.
            throw new QCentreException(e);
        }
    }

    protected void calulateTotalCount() throws QCentreException {
        // Counts all source-type items in the configured resolution state, linked or not, as the
        // base that the violation count is measured against.
        List wis = dataProvider.getTypeWorkitemsByResolution(configurationHelper.getWorkItemFrom(), configurationHelper.isWorkItemResolved());
        totalCount += wis.size();
    }

    protected void filterWorkitems(List wis) throws QCentreException {
        for (Iterator iter = wis.iterator(); iter.hasNext();) {
            IWorkitem wi = (IWorkitem) iter.next();
            if (wi.isResolved() != configurationHelper.isWorkItemResolved()) {
                // Removes the item from the caller's list in place, so the list must be
                // modifiable.
                iter.remove();
            }
        }
    }

    protected List wrapWorkitems(List wis) throws Exception {
        Date now = Environment.getInstance().getCurrentDate();
        List res = new ArrayList();
        for (Iterator iter = wis.iterator(); iter.hasNext();) {
            IWorkitem wi = (IWorkitem) iter.next();
            Date creationDate = wi.getCreationDate();
            // The age is taken in whole days; for example, created on day 100 and checked on day
            // 110 gives 10.
            int diff = Utils.getDaysInDate(now) - Utils.getDaysInDate(creationDate);
            int threshold = configurationHelper.getIntConfigurationParameterValue(PARAMETER_MAXIMUM_NOT_TREACABLE_TIME);
            // only work items left without links longer than the configured number of days are violations
            if (diff > threshold) {
                // The fact id has the form ruleID:workitemID, which keeps it unique per item
                // within one rule.
                String id = new StringBuffer().append(ruleID).append(":").append(wi.getID()).toString(); //$NON-NLS-1$
                IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(), Utils.getStrDate(wi.getCreationDate()), ruleFactbase.getRootElement());
                WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, wi.getAuthor().getName(), ruleID);
                fact.setProperty("workitem-to", configurationHelper.getWorkItemTo());
                fact.setProperty("relation", configurationHelper.getRelation());
                violationCount++;
            }
        }
        return res;
    }

    protected void scoreExistenceData(IValueFactElement fact) {
    }

    protected void doStoreScoreData(IValueFactElement fact) {
        fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(violationCount));
        // Both counts are stored as decimal strings.
        fact.setProperty(PROPERTY_TOTAL_WORK_ITEMS_COUNT, String.valueOf(totalCount));
    }

    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        // Always answers true, whatever the data holds.
        return true;
    }
}
