/*
 * Checks that each work item of the configured "to" type in the current iteration is linked back
 * from a work item of the configured "from" type in that same iteration. doExecuteRule looks up
 * the plan's current timepoint and counts only "to" items whose resolved state matches the
 * configured flag. It sends each counted item to checkTraceability, which calls createViolation
 * when no qualifying link is found. The counters and flags live in fields, are never reset here
 * and are written out by doStoreScoreData. checkCydeviaItemsExistence records which configured
 * type or relation is missing, and scoreExistenceData reports that.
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
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitemRelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserStoryToTaskRelation extends BaseTrackerCheck {

	/**
	 * Keys under which doStoreScoreData writes the results; the total key carries the count of
	 * checked "to" items.
	 */
	protected static final String PROPERTY_VIOLATION_COUNT = "violationsCount"; //$NON-NLS-1$
	protected static final String PROPERTY_TOTAL_WORK_ITEMS_COUNT = "totalUserStories"; //$NON-NLS-1$
	protected static final String PROPERTY_IS_CURRENT_TIMEPOINT_EXIST = "isIterationExist"; //$NON-NLS-1$
	
	
	/**
	 * Set true only when a current timepoint is found, so a stored false means nothing was counted
	 * because there was no iteration.
	 */
	protected boolean isCurrentIterationExist;	
	
	/**
	 * Incremented once per "to" item that lacks a qualifying link, and added onto rather than
	 * reset if the rule runs again on the same instance.
	 */
	protected int violationCount;
	
	/**
	 * Stays 0 when the iteration lacks either type, because isIterationPlanExist gates the
	 * counting loop.
	 */
	protected int totalUserStories;
	
	/**
	 * After checkCydeviaItemsExistence this is the first missing type, or the "to" type when both
	 * exist, since the loop checks "from" first and the last value remains; it is null if that
	 * check never ran.
	 */
	protected String workitemType;
	
	/**
	 * Starts true and is cleared only by checkCydeviaItemsExistence, so a run that skips that
	 * check reports the type as present.
	 */
	protected boolean isWorkItemTypeExist = true;
	
	/**
	 * Like isWorkItemTypeExist, starts true and is cleared only by checkCydeviaItemsExistence.
	 */
	protected boolean isRelationExist = true;
	
	protected String relationType;
	 
	

	
	public UserStoryToTaskRelation(String id) {		
		this.instanceID = id;	
	}
	
	@SuppressWarnings({ "unchecked", "boxing" })
	protected void doExecuteRule() throws QCentreException {
		try {
			IPlan plan = dataProvider.getPlan();
			// A null result means no current iteration, and the rule then leaves every counter at
			// zero.
			ITimePoint currentTimepoint = plan.getCurrentTimepoint(
					Environment.getInstance().getCurrentDate(),
					configurationHelper.getReleasePattern());

			if (currentTimepoint != null) {
				this.isCurrentIterationExist = true;
				List<IWorkitem> wis = plan
						.getWorkitems(currentTimepoint.getID(),
								configurationHelper.getReleasePattern());
				// Without both types in the iteration nothing is counted, so an iteration holding
				// only "to" items gives zero total and zero violations rather than one violation
				// per item.
				if (this.isIterationPlanExist(wis)) {
					Iterator<IWorkitem> iter = wis.iterator();
					while (iter.hasNext()) {
						IWorkitem wi = iter.next();
						// Example: if the configured resolved flag is false, only unresolved "to"
						// items are counted and checked, and resolved ones are skipped.
						if (this.configurationHelper.getWorkItemTo().equals(
								wi.getTypeOpt().getId())
								&& (this.configurationHelper.isWorkItemResolved() == wi
										.isResolved())) {
							this.totalUserStories++;
							this.checkTraceability(wi, currentTimepoint.getID());
						}
					}
				}
			}
		} catch (Exception pe) {
			// Any exception, including runtime ones and a QCentreException from createViolation,
			// is wrapped here, so a failure stops the loop with the counters partly updated.
			throw new QCentreException(pe);
		}
	}
	
	/**
	 * Tells whether the iteration holds at least one work item of the
	 * "to" type and one of the "from" type.
	 */
	protected boolean isIterationPlanExist(List<IWorkitem> wis)
			throws QCentreException {
		boolean isUserStoryExist = false;
		boolean isTaskExist = false;
		Iterator<IWorkitem> iter = wis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = iter.next();
			if (this.configurationHelper.getWorkItemTo().equals(
					wi.getTypeOpt().getId())) {
				isUserStoryExist = true;
			}			
			if (this.configurationHelper.getWorkItemFrom().equals(
					wi.getTypeOpt().getId())) {
				isTaskExist = true;				
			}
			// Stops scanning as soon as both types have been seen.
			if(isUserStoryExist && isTaskExist) {
				return true;				
			}
		}
		if (isUserStoryExist && isTaskExist) {
			return true;
		} else {
			return false;
		}
	}	
	
	@SuppressWarnings("unchecked")
	protected void checkTraceability(IWorkitem usWi, String timepointId)
			throws QCentreException {
		boolean hasRelation = false;		
		//Get linking work items.
		List<IWorkitemRelation> linkingWi = usWi.getLinkedWorkitemsBack();
		// If list of linking work items is empty,
		// then create violation
		if (linkingWi == null || linkingWi.isEmpty()) {
			hasRelation = false;
		} else {
			Iterator<IWorkitemRelation> iter = linkingWi.iterator();
			while (iter.hasNext()) {
				IWorkitemRelation wiRelation = iter.next();
				String wiTmpId = wiRelation.getWorkitem().getTimePointId();
				// A link counts only if all three hold: its role equals the configured relation,
				// the linking item has the "from" type, and that item sits in the same timepoint;
				// a matching item planned in another iteration does not count. The first match
				// ends the search.
				if (this.configurationHelper.getRelation().equals(
						wiRelation.getRoleOpt().getId())
						&& this.configurationHelper.getWorkItemFrom().equals(
								wiRelation.getWorkitem().getTypeOpt().getId())
						&& timepointId.equals(wiTmpId)) {
					hasRelation = true;					
					break;					
				}				
			}
		}

		if(!hasRelation){			
			this.createViolation(usWi);
		}
	}		
	
	/**
	 * The type check stops at the first missing type, but the relation is still checked
	 * afterwards, so one call can clear both flags; it returns false if anything is missing.
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		boolean canExecute = true;
		// Check work items types.		
		List<String> wiTypes = new ArrayList<String>();
		wiTypes.add(this.configurationHelper.getWorkItemFrom());
		wiTypes.add(this.configurationHelper.getWorkItemTo());
		Iterator<String> iter = wiTypes.iterator();
		while (iter.hasNext()) {
			this.workitemType = iter.next();
			if (!this.dataProvider.containWorkitemType(this.workitemType)) {
				this.isWorkItemTypeExist = false;
				canExecute = false;
				break;
			}
		}
		//Check work items relation type.
		this.relationType = this.configurationHelper.getRelation();
		if(!this.dataProvider.containWorkItemRelation(this.relationType)){
			this.isRelationExist = false;
			canExecute = false;
		}		
		return canExecute;
	}
	
	protected void createViolation(IWorkitem wi) throws QCentreException {
		try {
			this.violationCount++;
			// Example: rule id "R1" and work item "WI-7" give the violation id "R1:WI-7".
			String id = new StringBuffer().append(this.ruleID).append(
					":").append(wi.getID()).toString(); //$NON-NLS-1$
			// The violation is dated with the environment's current date, not with the work item's
			// creation date.
			IViolationFactElement factElement = FactBaseFactory.getInstance()
					.createViolationFactElement(
							id,
							getProvider(),
							getViolationType(),
							Utils
									.getStrDate(Environment.getInstance()
											.getCurrentDate()),
							this.ruleFactbase.getRootElement());
			new WorkitemViolationFact(factElement, wi, wi.getAuthor().getName(),
					this.ruleID);
		} catch (CydeviaException e) {
			throw new QCentreException(e);
		} 
	}
	
	@SuppressWarnings("boxing")
	protected void doStoreScoreData(IValueFactElement fact) {
		// Numbers and booleans are stored as their String.valueOf text, for example "3" or "true".
		fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(this.violationCount));
		fact.setProperty(PROPERTY_TOTAL_WORK_ITEMS_COUNT, String.valueOf(this.totalUserStories));
		fact.setProperty(PROPERTY_IS_CURRENT_TIMEPOINT_EXIST, String.valueOf(this.isCurrentIterationExist));		
	}		

	@SuppressWarnings("boxing")
	protected void scoreExistenceData(IValueFactElement fact) {		
		// The type and relation values come from the last checkCydeviaItemsExistence call and are
		// null if it never ran.
		fact.setProperty("is-work-item-type-exist", String.valueOf(this.isWorkItemTypeExist)); //$NON-NLS-1$
		fact.setProperty("work-item-type", this.workitemType); //$NON-NLS-1$
		fact.setProperty("is-work-item-relation-exist", String.valueOf(this.isRelationExist)); //$NON-NLS-1$
		fact.setProperty("work-item-relation-type", this.relationType); //$NON-NLS-1$
	}	

}
