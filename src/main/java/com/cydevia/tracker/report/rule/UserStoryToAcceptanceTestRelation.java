/*
 * Checks that each work item of the configured target type in the current release is linked back
 * from a work item of the configured source type through the configured relation. doExecuteRule
 * finds the release for the current date and release pattern, then filters its items by type and
 * resolution. It counts the matching items and passes each one to checkTraceability, which creates
 * one violation for every item without a matching back link. doStoreScoreData reports the counts
 * and whether a release was found, while checkCydeviaItemsExistence and scoreExistenceData record
 * whether the types and the relation exist.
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
import com.cydevia.qcentreinteraction.polarioninteraction.model.IRelease;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitemRelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserStoryToAcceptanceTestRelation extends BaseTrackerCheck {

	// properties
	protected static final String PROPERTY_VIOLATION_COUNT = "violationsCount";
	protected static final String PROPERTY_TOTAL_WORK_ITEMS_COUNT = "totalUserStories";
	protected static final String PROPERTY_IS_CURRENT_RELEASE_EXIST = "isReleaseExist";

	/**
	 * Stays false when no current release is found; in that case both counts stay at zero and no
	 * violations are created.
	 */
	protected boolean isCurrentReleaseExist;
	protected int violationCount;
	protected int totalUserStories;
	// exist facts
	protected String workitemType;
	protected boolean isWorkItemTypeExist = true;
	protected boolean isRelationExist = true;
	protected String relationType;

	public UserStoryToAcceptanceTestRelation(String id) {
		super();
		this.instanceID = id;
	}

	protected void doExecuteRule() throws QCentreException {
		try {
			// get current release
			IPlan plan = dataProvider.getPlan();
			IRelease currentRelease = plan.getCurrentRelease(Environment.getInstance().getCurrentDate(), configurationHelper
					.getReleasePattern());
			if (currentRelease != null) {
				// have current release -> get user stories
				isCurrentReleaseExist = true;
				List wis = currentRelease.getWorkitems();
				Iterator iter = wis.iterator();
				while (iter.hasNext()) {
					IWorkitem wi = (IWorkitem) iter.next();
					// Only items whose type ID equals the target type and whose resolved state
					// matches the configured flag are counted and checked.
					if (configurationHelper.getWorkItemTo().equals(wi.getTypeOpt().getId())
							&& configurationHelper.isWorkItemResolved() == wi.isResolved()) {
						totalUserStories++;
						// check traceability
						checkTraceability(wi);
					}
				}
			}
			// else -> no current release defined -> all is OK (rule is not
			// applicable)
		} catch (Exception pe) {
			throw new QCentreException(pe);
		}
	}

	/**
	 * Scans the links that point at the item and stops at the first one whose role ID equals the
	 * configured relation and whose linking item has the source type. A null or empty link list
	 * means a violation.
	 */
	protected void checkTraceability(IWorkitem usWi) throws QCentreException {
		// check has acc tests linked
		boolean hasRelation = false;
		List linkingWi = usWi.getLinkedWorkitemsBack();

		if (linkingWi != null && !linkingWi.isEmpty()) {
			Iterator iter = linkingWi.iterator();
			while (iter.hasNext()) {
				IWorkitemRelation wiRelation = (IWorkitemRelation) iter.next();
				// check relation is right one
				if (configurationHelper.getRelation().equals(wiRelation.getRoleOpt().getId())
						&& configurationHelper.getWorkItemFrom().equals(wiRelation.getWorkitem().getTypeOpt().getId())) {
					hasRelation = true;
					break;
				}
			}
		}

		if (!hasRelation) {
			// create violation
			createViolation(usWi);
		}
	}

	/**
	 * Checks the source type and then the target type, stopping at the first missing one so that
	 * workitemType names it; when both exist, workitemType ends as the target type. The relation
	 * is checked in either case.
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		boolean canExecute = true;
		// check work item types
		List wiTypes = new ArrayList();
		wiTypes.add(configurationHelper.getWorkItemFrom());
		wiTypes.add(configurationHelper.getWorkItemTo());
		Iterator iter = wiTypes.iterator();
		while (iter.hasNext()) {
			workitemType = (String) iter.next();
			if (!dataProvider.containWorkitemType(workitemType)) {
				isWorkItemTypeExist = false;
				canExecute = false;
				break;
			}
		}
		// check relation exist
		relationType = configurationHelper.getRelation();
		if (!dataProvider.containWorkItemRelation(relationType)) {
			isRelationExist = false;
			canExecute = false;
		}
		return canExecute;
	}

	protected void createViolation(IWorkitem wi) throws QCentreException {
		try {
			violationCount++;

			// The ID has the form ruleID:itemID, giving one violation per item.
			String id = new StringBuffer().append(ruleID).append(":").append(wi.getID()).toString();

			// The violation is dated with the current date and names the item author as
			// responsible.
			IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
					getViolationType(), Utils.getStrDate(Environment.getInstance().getCurrentDate()), ruleFactbase.getRootElement());
			new WorkitemViolationFact(factElement, wi, wi.getAuthor().getName(), ruleID);
		} catch (CydeviaException e) {
			throw new QCentreException(e);
		}
	}

	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(violationCount));
		fact.setProperty(PROPERTY_TOTAL_WORK_ITEMS_COUNT, String.valueOf(totalUserStories));
		fact.setProperty(PROPERTY_IS_CURRENT_RELEASE_EXIST, String.valueOf(isCurrentReleaseExist));
	}

	protected void scoreExistenceData(IValueFactElement fact) {
		fact.setProperty("is-work-item-type-exist", String.valueOf(isWorkItemTypeExist));
		fact.setProperty("work-item-type", workitemType);
		fact.setProperty("is-work-item-relation-exist", String.valueOf(isRelationExist));
		fact.setProperty("work-item-relation-type", relationType);
	}
}
