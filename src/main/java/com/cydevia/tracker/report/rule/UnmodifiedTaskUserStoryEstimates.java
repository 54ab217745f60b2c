/*
 * Finds re-estimations of tasks and user stories made during the plan's current timepoint and
 * raises a violation for each one. doExecuteRule finds the current timepoint and its start date.
 * It keeps work items whose resolved flag matches the configuration and whose type is the
 * configured task or user story type, and hands each to checkWiEstimate. checkWiEstimate
 * increments totalWorkitems, scans the whole history and calls createViolation, which increments
 * violationCount, for every qualifying change. doStoreScoreData reports both counters, and
 * scoreExistenceData reports the two type flags set by checkCydeviaItemsExistence.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IChangedElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IHistoryElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UnmodifiedTaskUserStoryEstimates extends BaseTrackerCheck {

    protected static final String PROPERTY_VIOLATION_COUNT = "violationCount";
    protected static final String PROPERTY_TOTAL = "totalWorkitems";
    public static final String USER_STORY_VIOLATION_TYPE = "user story violation";
    public static final String TASK_VIOLATION_TYPE = "task violation";
    protected int totalWorkitems;
    /**
     * Counts violations, not work items, so a work item re-estimated twice adds 2 here but 1 to
     * totalWorkitems, and this value can exceed the total.
     */
    protected int violationCount;
    protected boolean isUserStoryTypeExist = true;
    protected boolean isTaskExist = true;

    public UnmodifiedTaskUserStoryEstimates(final String id) {
        this.instanceID = id;
    }

    @Override
    protected void doExecuteRule() throws QCentreException {
        IPlan plan;

        try {
            plan = dataProvider.getPlan();
            ITimePoint currentTmp = plan.getCurrentTimepoint(Environment
                    .getInstance().getCurrentDate(), configurationHelper
                    .getReleasePattern());

            if (currentTmp != null) {
                // The timepoint start is the cut-off: only re-estimates after it are reported.
                Date tmpStartDate =
                        plan.getTimepointStartDate(currentTmp.getID(),
                                configurationHelper.getReleasePattern());

                List wis =
                        plan.getWorkitems(currentTmp.getID(),
                                configurationHelper.getReleasePattern());

                for (Iterator iter = wis.iterator(); iter.hasNext();) {
                    IWorkitem wi = (IWorkitem) iter.next();
                    String wiType = wi.getTypeOpt().getId();

                    if (configurationHelper.isWorkItemResolved() == wi.isResolved()) {
                        if (configurationHelper.getWorkitemTypeTask().equals(wiType)
                                || configurationHelper.getWorkitemTypeUserStory().equals(wiType)) {
                            checkWiEstimate(plan, wi, tmpStartDate);
                        }
                    }
                }
            }
        } catch (Exception pe) {
            // Any failure, including a QCentreException from the helper calls, is rethrown wrapped
            // in a new QCentreException.
            throw new QCentreException(pe);
        }
    }

    protected void checkWiEstimate(final IPlan plan, final IWorkitem wi, final Date tmpStartDate)
            throws Exception {
        // Counted before the history scan, so work items without any re-estimate still add to the
        // total.
        totalWorkitems++;

        for (Iterator iter = wi.getHistory().iterator(); iter.hasNext();) {
            IHistoryElement he = (IHistoryElement) iter.next();

            for (Iterator iter2 = he.getChangedElements().iterator(); iter2.hasNext();) {
                IChangedElement ce = (IChangedElement) iter2.next();

                if (configurationHelper.getInitialEstimate().equals(ce.getName())) {
                    // A change counts as a re-estimate only when it is not part of creation and
                    // replaces an existing value, with both a removed and an added value; setting
                    // the first estimate is ignored.
                    if (!he.isCreation()) {
                        if (ce.getAddedValue() != null && ce.getRemovedValue() != null) {
                            Date reestimateDate = he.getDate();

                            // after() is strict, so a re-estimate stamped exactly at the timepoint
                            // start is not reported.
                            if (reestimateDate.after(tmpStartDate)) {
                                String wiType = wi.getTypeOpt().getId();
                                // The type is checked again to label the violation; doExecuteRule
                                // passes only task and user story types, so one of the branches
                                // matches.
                                String violationType = null;

                                if (configurationHelper.getWorkitemTypeUserStory().equals(wiType)) {
                                    violationType = USER_STORY_VIOLATION_TYPE;
                                } else if (configurationHelper.getWorkitemTypeTask().equals(wiType)) {
                                    violationType = TASK_VIOLATION_TYPE;
                                }

                                createViolation(wi, violationType);
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        boolean canExecute = true;

        // Both item types must exist: a missing one clears its flag and blocks execution, and both
        // checks run so both flags get set.
        if (!dataProvider.containWorkitemType(configurationHelper.getWorkitemTypeUserStory())) {
            isUserStoryTypeExist = false;
            canExecute = false;
        }

        if (!dataProvider.containWorkitemType(configurationHelper.getWorkitemTypeTask())) {
            isTaskExist = false;
            canExecute = false;
        }

        return canExecute;
    }

    protected void createViolation(final IWorkitem wi, final String violationType) throws Exception {

        violationCount++;

        // The id is ruleID:workitemID, so all re-estimates of one work item share the same id.
        String id = new StringBuffer().append(ruleID).append(":").append(wi.getID()).toString();
        // The violation is dated with the current environment date rather than the re-estimate
        // date, and the project manager, not an assignee, is passed to the fact.
        Date date = Environment.getInstance().getCurrentDate();
        String author = dataProvider.getProjectManager();

        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
                id, getProvider(), getViolationType(), Utils.getStrDate(date),
                ruleFactbase.getRootElement());
        WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);
        fact.setProperty("violation type", violationType);

    }

    @Override
    protected void doStoreScoreData(final IValueFactElement fact) {
        fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(violationCount));
        fact.setProperty(PROPERTY_TOTAL, String.valueOf(totalWorkitems));
    }

    @Override
    protected void scoreExistenceData(final IValueFactElement fact) {
        fact.setProperty("is-user-story-type-exist", String.valueOf(isUserStoryTypeExist));
        fact.setProperty("is-task-type-exist", String.valueOf(isTaskExist));
    }

}
