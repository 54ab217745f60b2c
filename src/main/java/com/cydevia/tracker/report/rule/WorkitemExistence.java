/*
 * Checks that at least one work item of the configured type and resolved state exists. When none
 * exists, it records a single violation keyed by the type rather than by an item.
 * checkCydeviaItemsExistence reports whether the type is known at all, and the two store methods
 * write out the resulting flags.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.List;

public class WorkitemExistence extends BaseTrackerCheck {	
	
	protected static final String PROPERTY_IS_WORKITEMS_EXIST = "isWorkitemsExist"; //$NON-NLS-1$
	
	/**
	 * Defaults to false and is set true only by doExecuteRule, so storing before a run reports
	 * false.
	 */
	protected boolean isWorkitemsExist;
	
	/**
	 * Starts true and is cleared only when checkCydeviaItemsExistence finds the type missing.
	 */
	protected boolean isWorkitemTypeExist = true;	
	
	
	public WorkitemExistence(String id) {		
		this.instanceID = id;
	}	
	
	@SuppressWarnings( { "unchecked", "boxing" })
	protected void doExecuteRule() throws QCentreException{
		String type = this.configurationHelper.getWorkItemType();
		boolean isResolved = configurationHelper.isWorkItemResolved();
		List<IWorkitem> wis = this.dataProvider.getTypeWorkitemsByResolution(type, isResolved);
		// A null list and an empty list are treated alike, and each leads to exactly one
		// violation.
		if(wis == null || wis.isEmpty()){
			this.isWorkitemsExist = false;
			this.createViolation(type);
		} else {
			this.isWorkitemsExist = true;
		}
	}	
	
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		String wiType = this.configurationHelper.getWorkItemType();
		boolean canExecute = true;
		if(!this.dataProvider.containWorkitemType(wiType)){
			this.isWorkitemTypeExist = false;
			canExecute = false;
		}		
		return canExecute;		
	}
	
	
	protected void createViolation(String type){
		// The id is the rule id, a colon and the type name, so each run adds at most one violation
		// for the type.
		String id = new StringBuffer().append(this.ruleID).
	    	append(":").append(type).toString(); //$NON-NLS-1$
	    
	    IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
			id, 
			getProvider(), 
			getViolationType(), 
			Utils.getStrDate(Environment.getInstance().getCurrentDate()), 
			this.ruleFactbase.getRootElement());
	    
		// The fact is built with the project manager rather than a work item, because in this case
		// there is no work item to attach.
		new BaseViolationFact(factElement, this.ruleID, this.dataProvider.getProjectManager());
	 } 	
	 
	@SuppressWarnings("boxing")
	protected void doStoreScoreData(IValueFactElement fact) {	
		fact.setProperty(PROPERTY_IS_WORKITEMS_EXIST, String.valueOf(this.isWorkitemsExist));
	}
	
	@SuppressWarnings("boxing")
	protected void scoreExistenceData(IValueFactElement fact) {
		// Only the flag is stored, not the type name.
		fact.setProperty("is-work-item-type-exist", String.valueOf(this.isWorkitemTypeExist)); //$NON-NLS-1$					
	}

}
