/*
 * Checks the task work items of the plan's current timepoint for estimation problems and records
 * each problem as a violation fact. doExecuteRule finds the timepoint, and getTaskWorkitems keeps
 * the tasks whose resolved state matches the configuration. checkEstimationExistence splits off
 * those without an initial estimate, and the rest pass through checkEstimator and then
 * checkCorrectEstimation. Every violation method adds the work item ID to violatedWis and
 * getTaskWorkitems increments totalTasks, so doStoreScoreData reports distinct violating tasks
 * against the total once an execution has run. checkCydeviaItemsExistence sets isTaskTypeExist,
 * which scoreExistenceData reports.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IChangedElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IHistoryElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IUser;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Takes task within current timepoint and raise followed violations:
 * - raise violation if task incorrectly estimated (
 * parameters "minimum-hours" and "maximum-hours")
 * - raise violation if first task estimator is not among the task assignees
 * - raise violation if no initial estimation found
 */
public class TaskCorrectEsimation extends BaseTrackerCheck {

    protected static final String PARAMETER_MINIMUM_HOURS = "minimum-hours";
    protected static final String PARAMETER_MAXIMUM_HOURS = "maximum-hours";
    protected static final String PROPERTY_ESTIMATOR = "estimator";
    protected static final String PROPERTY_ESTIMATION = "estimation";
    protected static final String ESTIMATOR_VIOLATION_TYPE = "estimator violation";
    protected static final String CORRECT_ESTIMATION_VIOLATION_TYPE =
            "correct estimation violation";
    protected static final String ESTIMATION_EXISTENCE_VIOLATION_TYPE =
            "estimation existence violation";
    protected static final String PROPERTY_VIOLATION_COUNT = "violationsCount";
    protected static final String PROPERTY_TOTAL = "totalTasks";
    /**
     * Holds work item IDs, so a task hit by several checks, e.g. both an estimator and an
     * out-of-range violation, counts once in violationsCount.
     */
    protected Set violatedWis = new HashSet();
    /**
     * Incremented for each matching task in getTaskWorkitems, including tasks later flagged for a
     * missing estimate.
     */
    protected int totalTasks;
    /**
     * Starts true and is cleared only by checkCydeviaItemsExistence when the configured task type
     * is absent.
     */
    protected boolean isTaskTypeExist = true;

    public TaskCorrectEsimation(final String id) {
        this.instanceID = id;
    }

    protected void doExecuteRule() throws QCentreException {
        try {
            IPlan plan = dataProvider.getPlan();
            ITimePoint currentTimepoint =
                    plan.getCurrentTimepoint(Environment.getInstance().getCurrentDate(),
                            configurationHelper.getReleasePattern());

            // Without a current timepoint no work items are read, so no violations are raised and
            // totalTasks stays unchanged.
            if (currentTimepoint != null) {
                List workitems = getTaskWorkitems(plan, currentTimepoint);
                List estimatedWorkitems = checkEstimationExistence(workitems);

                // The estimator and range checks need an initial estimate, so only work items that
                // have one reach them.
                if (estimatedWorkitems != null && !estimatedWorkitems.isEmpty()) {
                    checkEstimator(estimatedWorkitems);
                    checkCorrectEstimation(estimatedWorkitems);
                }
            }
        } catch (Exception e) {
            // Any failure, including a QCentreException thrown by the checks, is rethrown wrapped
            // in a new QCentreException.
            throw new QCentreException(e);
        }
    }

    protected void checkCorrectEstimation(final List workitems)
            throws QCentreException {
        Iterator iter = workitems.iterator();

        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();
            double estim = getEstimation(wi);
            int minThreshold =
                    configurationHelper.getIntConfigurationParameterValue(PARAMETER_MINIMUM_HOURS);
            int maxThreshold =
                    configurationHelper.getIntConfigurationParameterValue(PARAMETER_MAXIMUM_HOURS);

            // Thresholds are read afresh for every work item and the bounds are inclusive, e.g.
            // with minimum 2 and maximum 16, an estimate of 16.0 passes and 16.5 raises a
            // violation.
            if (estim < minThreshold || estim > maxThreshold) {
                createCorrectEstimationViolation(wi, estim);
            }
        }
    }

    /**
     * The initial estimate as time goes through Utils.roundToHundreds. That rounded value is both
     * compared with the thresholds and stored on the violation.
     */
    protected double getEstimation(final IWorkitem wi) {
        return Utils.roundToHundreds(wi.getInitialEstimateAsTime());
    }

    protected void checkEstimator(final List workitems)
            throws QCentreException {
        Iterator iter = workitems.iterator();

        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();
            checkWiEstimator(wi);
        }
    }

    protected void checkWiEstimator(final IWorkitem wi)
            throws QCentreException {
        List assignees = wi.getAssignees();

        // The history is examined only when the task has assignees and an initial estimate;
        // otherwise control falls through to the creation-based check below.
        if (assignees != null && !assignees.isEmpty()
                && wi.getInitialEstimate() != null) {
            Iterator hIter = wi.getHistory().iterator();

            while (hIter.hasNext()) {
                IHistoryElement historyElem = (IHistoryElement) hIter.next();
                Iterator cIter = historyElem.getChangedElements().iterator();

                // Only the first changed element of the first history entry that has any changes
                // is examined, and the method returns after it whether or not that element
                // concerns the estimate.
                if (cIter.hasNext()) {
                    IChangedElement changeElement =
                            (IChangedElement) cIter.next();

                    if (configurationHelper.getInitialEstimate().equals(changeElement.getName())) {
                        // An added value with no removed value marks the estimate being set for
                        // the first time, so the entry's author is taken as the first estimator.
                        if (changeElement.getAddedValue() != null
                                && changeElement.getRemovedValue() == null) {
                            String changeAuthor = historyElem.getAuthor();

                            // The history author string is compared with the assignee IDs through
                            // containsUser.
                            if (!containsUser(assignees, changeAuthor)) {
                                createEstimatorViolation(wi, changeAuthor,
                                        historyElem.getDate());
                            }
                        }
                    }

                    return;
                }
            }
        }

        // takes count from creation
        try {
            // Reached when no history entry had changes or the condition above failed. The creator
            // is then taken as estimator: matched by ID, named in the violation via getName and
            // dated at creation.
            if (!containsUser(wi.getAssignees(), wi.getAuthor().getId())) {
                createEstimatorViolation(wi, wi.getAuthor().getName(),
                        wi.getCreationDate());
            }
        } catch (CydeviaException pe) {
            throw new QCentreException(pe);
        }
    }

    /**
     * Linear search comparing userLogin with each IUser's ID that stops at the first match; an
     * empty list gives false.
     */
    protected boolean containsUser(final List users, final String userLogin) {
        boolean isContain = false;
        Iterator iter = users.iterator();

        while (iter.hasNext()) {
            IUser user = (IUser) iter.next();

            if (userLogin.equals(user.getId())) {
                isContain = true;

                break;
            }
        }

        return isContain;
    }

    /**
     * Raises an existence violation for each work item without an initial estimate and returns the
     * others in their original order, so later checks see only estimated work items.
     */
    protected List checkEstimationExistence(final List workitems)
            throws QCentreException {
        List estimatedWorkitems = new ArrayList();
        Iterator iter = workitems.iterator();

        while (iter.hasNext()) {
            IWorkitem wi = (IWorkitem) iter.next();

            if (wi.getInitialEstimate() == null) {
                createEstimationExistenceViolation(wi);
            } else {
                estimatedWorkitems.add(wi);
            }
        }

        return estimatedWorkitems;
    }

    protected List getTaskWorkitems(final IPlan plan, final ITimePoint currentTimepoint)
            throws QCentreException {
        try {
            List res = new ArrayList();
            List timepointWis =
                    plan.getWorkitems(currentTimepoint.getID(),
                            configurationHelper.getReleasePattern());

            for (Iterator iter = timepointWis.iterator(); iter.hasNext();) {
                IWorkitem wi = (IWorkitem) iter.next();

                // A work item is kept only when its type ID equals the configured task type and
                // its resolved flag equals the configured one, e.g. with isWorkItemResolved false
                // only open tasks are kept.
                if (configurationHelper.getWorkitemTypeTask().equals(wi.getTypeOpt().getId())) {
                    if (configurationHelper.isWorkItemResolved() == wi.isResolved()) {
                        totalTasks++;
                        res.add(wi);
                    }
                }
            }

            return res;
        } catch (Exception te) {
            throw new QCentreException(te);
        }
    }

    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        boolean canExecute = true;

        // A missing task type blocks execution and is reported by scoreExistenceData as
        // is-task-type-exist false.
        if (!dataProvider.containWorkitemType(configurationHelper.getWorkitemTypeTask())) {
            isTaskTypeExist = false;
            canExecute = false;
        }

        return canExecute;
    }

    protected void createCorrectEstimationViolation(final IWorkitem wi,
                                                    final double estim)
            throws QCentreException {
        violatedWis.add(wi.getID());

        // Ids take the form ruleID:type:workitemID, so each check gives a work item an id distinct
        // from the other two violation kinds.
        String id = new StringBuffer().append(ruleID).append(":").append(CORRECT_ESTIMATION_VIOLATION_TYPE)
                .append(":").append(wi.getID()).toString();
        String workitemAssignees = getAssigneesAsString(wi.getAssignees());

        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
                id, getProvider(), getViolationType(),
                Utils.getStrDate(wi.getCreationDate()), ruleFactbase.getRootElement());
        WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, workitemAssignees, ruleID);
        // The rounded estimate and the violation kind are attached as properties, so the
        // out-of-range value can be seen on the fact.
        fact.setProperty(PROPERTY_ESTIMATION, String.valueOf(estim));
        fact.setProperty("violation type", CORRECT_ESTIMATION_VIOLATION_TYPE);
    }

    protected void createEstimatorViolation(final IWorkitem wi,
                                            final String estimator, final Date estimationDate)
            throws QCentreException {
        violatedWis.add(wi.getID());

        String id = new StringBuffer().append(ruleID).append(":").append(ESTIMATOR_VIOLATION_TYPE)
                .append(":").append(wi.getID()).toString();
        String workitemAssignees = getAssigneesAsString(wi.getAssignees());

        // Unlike the other two kinds, this violation is dated at the estimation time passed in,
        // which is either the history entry date or the work item creation date.
        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
                id, getProvider(), getViolationType(),
                Utils.getStrDate(estimationDate), ruleFactbase.getRootElement());
        WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, workitemAssignees, ruleID);
        fact.setProperty(PROPERTY_ESTIMATOR, estimator);
        fact.setProperty("violation type", ESTIMATOR_VIOLATION_TYPE);
    }

    protected void createEstimationExistenceViolation(final IWorkitem wi)
            throws QCentreException {
        violatedWis.add(wi.getID());

        String id = new StringBuffer().append(ruleID).append(":").append(ESTIMATION_EXISTENCE_VIOLATION_TYPE)
                .append(":").append(wi.getID()).toString();
        String workitemAssignees = getAssigneesAsString(wi.getAssignees());

        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
                id, getProvider(), getViolationType(),
                Utils.getStrDate(wi.getCreationDate()), ruleFactbase.getRootElement());
        WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, workitemAssignees, ruleID);
        fact.setProperty("violation type", ESTIMATION_EXISTENCE_VIOLATION_TYPE);
    }

    @Override
    protected void doStoreScoreData(final IValueFactElement fact) {
        // The set size counts distinct violating tasks, not violations, e.g. three violations over
        // two tasks store 2.
        fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(violatedWis.size()));
        fact.setProperty(PROPERTY_TOTAL, String.valueOf(totalTasks));
    }

    @Override
    protected void scoreExistenceData(final IValueFactElement fact) {
        fact.setProperty("is-task-type-exist", String.valueOf(isTaskTypeExist));
    }

}
