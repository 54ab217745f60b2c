/*
 * Counts the work items of the configured type and resolved state, and raises a violation for each
 * one whose "testCustomField" has no value. doExecuteRule fetches the list and adds its size to
 * the total. It then passes the list to checkTestFieldExistence, which calls createViolation for
 * each unset item. doStoreScoreData writes both counters, and the existence check always passes.
 */
package com.cydevia.tracker.report.rule.obsolete;

import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.tracker.report.rule.BaseTrackerCheck;

import java.util.Iterator;
import java.util.List;

public class WorkitemAcceptanceTestsObsolete extends BaseTrackerCheck {
	
	protected static final String PROPERTY_VIOLATION_COUNT = "violation count"; //$NON-NLS-1$
	
	protected static final String PROPERTY_TOTAL = "total"; //$NON-NLS-1$	
	
	
	protected int total;
	
	protected int violationCount;
	
	
	public WorkitemAcceptanceTestsObsolete(String id) {		
		this.instanceID = id;
	}	

	@SuppressWarnings("unchecked")
	public void doExecuteRule() throws QCentreException {
		try {
			boolean isResolved = this.configurationHelper
					.isWorkItemResolved();
			String type = this.configurationHelper.getWorkItemType();
			List<IWorkitem> wis = this.dataProvider
					.getTypeWorkitemsByResolution(type, isResolved);
			// Includes items that pass, and accumulates with += across runs on the same instance.
			// Example: 10 items with 3 unset fields give total 10 and violation count 3.
			this.total += wis.size();
			checkTestFieldExistence(wis);			
		} catch (CydeviaException e) {
			throw new QCentreException(e);
		}

	}
	
	/**
	 * Creates a violation for each work item whose test field is not set.
	 */
	protected void checkTestFieldExistence(List<IWorkitem> wis)
			throws CydeviaException {
		Iterator<IWorkitem> wiIter = wis.iterator();
		while (wiIter.hasNext()) {
			IWorkitem wi = wiIter.next();
			String testField = wi
					.getCustomField("testCustomField"); //$NON-NLS-1$
			// Null and empty text both count as unset; a value made only of spaces counts as set.
			if (testField == null || "".equals(testField)) { //$NON-NLS-1$
				createViolation(wi);
			}
		}
	}	

	protected void createViolation(IWorkitem wi) throws CydeviaException {
		// The id is the rule id, a colon and the work item id, so each item yields at most one
		// violation per run.
		String id = new StringBuffer().append(this.ruleID).append(
				":").append(wi.getID()).toString(); //$NON-NLS-1$

		IViolationFactElement factElement = FactBaseFactory.getInstance()
				.createViolationFactElement(id, getProvider(),
						getViolationType(),
						Utils.getStrDate(wi.getCreationDate()),
						this.ruleFactbase.getRootElement());
		new WorkitemViolationFact(factElement, wi, wi.getAuthor().getName(),
				this.ruleID);
		// Incremented only after the fact is built, so a failure while building leaves the count
		// unchanged.
		this.violationCount++;
	}

	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_VIOLATION_COUNT, String
				.valueOf(this.violationCount));
		fact.setProperty(PROPERTY_TOTAL, String.valueOf(this.total));
	}

	protected boolean checkCydeviaItemsExistence() throws QCentreException {		
		return true;
	}

	protected void scoreExistenceData(IValueFactElement fact) {
		return;
	}

}
