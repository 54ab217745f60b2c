/*
 * Checks user-story workitems of the configured type and resolution state in two passes. Authors
 * lacking the configured customer role produce an author violation and are dropped. Only the
 * remaining stories are checked for description length against configured minimum and maximum
 * bounds. Each violation becomes a fact element under the rule factbase root and increments one
 * counter, which doStoreScoreData reports with the story total. checkCydeviaItemsExistence records
 * whether the story type and customer role exist, and scoreExistenceData reports those flags.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IUser;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This rule consider user stories to be correct if there description conteins specified
 * amount of characters, and if user story author has the configured customer role
 * 
 *
 */
public class CorrectUserStories extends BaseTrackerCheck {
	
	protected static final String PARAMETER_MAXIMAL_CHARACTERS = "maximal-characters";
	protected static final String PARAMETER_MINIMAL_CHARACTERS = "minimal-characters";
	protected static final String PROPERTY_CHARACTERS_COUNT = "characters count";
	protected static final String PROPERTY_WORK_ITEM_AUTHOR = "workitem-author";
	protected static final String PROPERTY_AUTHOR_ROLES = "author-roles";
	
	/**
	 * Holds author and description violations together. A story adds at most one, because stories
	 * with an author violation never reach the description check.
	 */
	protected int violationCount;
	/**
	 * Counts every fetched story whatever the outcome: 10 stories with 2 author failures and 1
	 * description failure give 3 violations out of 10.
	 */
	protected int totalUserStories;
	
	public static final String DESCRIPTION_VIOLATION_TYPE = "description violation";
	public static final String  AUTHOR_VIOLATION_TYPE = "author violation";
    
	
	protected static final String PROPERTY_VIOLATION_COUNT = "violationsCount";
	protected static final String PROPERTY_TOTAL = "totalUserStoryCount";
	
	// cydevia items existence
	protected boolean isUserStoryTypeExist = true;
    /**
     * Both flags start true and are only cleared by checkCydeviaItemsExistence.
     */
    protected boolean isCustomerRoleExist = true;
	
	public CorrectUserStories(String id){
		this.instanceID = id;
	}
	
	protected void doExecuteRule() throws QCentreException {
		
		try {
		    List wis = dataProvider.getTypeWorkitemsByResolution(configurationHelper.getWorkitemTypeUserStory(),
		                                                         configurationHelper.isWorkItemResolved());
		    this.totalUserStories = wis.size();
		    
			// The author check must come first, since its returned list is the only input to the
			// description check.
			List wisWithNormalAuthor = checkWorkitemsAuthor(wis); // checks author and produces violations for unknown project roles

			checkWorkitemsDescription(wisWithNormalAuthor); // checks description of workitems and produces violations in case of
										// incorrect descriptions length
		} catch (Exception pe) {
			// Any failure, including configuration or data-provider errors, is rethrown wrapped in
			// a QCentreException.
			throw new QCentreException(pe);
		}
		
	}
	
	protected void checkWorkitemsDescription(List wis) throws Exception{
		
		Iterator iter = wis.iterator();
		
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			String description = wi.getDescription();
			int maxAlowedCharacters = configurationHelper
					.getIntConfigurationParameterValue(PARAMETER_MAXIMAL_CHARACTERS);
			int minAlowedCharacters = configurationHelper
				.getIntConfigurationParameterValue(PARAMETER_MINIMAL_CHARACTERS);
			// A null description never violates. Both bounds are inclusive: with min 20 and max
			// 500, lengths 20 and 500 pass, while 19 and 501 violate.
			if (description != null &&
				(description.length() > maxAlowedCharacters ||
				description.length() < minAlowedCharacters)) {
				createDescriptionViolation(wi);
			}
		}
	}
	
	protected List checkWorkitemsAuthor(List wis) throws Exception{
		
		List wisWithNormalAuthor = new ArrayList();
		
		Iterator iter = wis.iterator();
		
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			IUser author = wi.getAuthor();
			Collection roleIds = dataProvider.getProjectUserRoles(author
					.getId());
			String customerRole = this.configurationHelper.getCustomerRole();
			// A null or empty role collection counts the same as lacking the customer role.
			if (roleIds == null
					|| roleIds.isEmpty()
					|| !roleIds.contains(customerRole)) {
				createAuthorViolation( wi, roleIds);
			} else{
				wisWithNormalAuthor.add(wi);
			}
		}
		
		return wisWithNormalAuthor;
	}
	
	 protected boolean checkCydeviaItemsExistence() throws QCentreException {
	        // check workitem type existence

	        final String wiType  = this.configurationHelper.getWorkitemTypeUserStory();

	        // Both checks always run, so each flag reflects its own item even when the other is
	        // also missing.
	        boolean canExecute = true;
	        if (!dataProvider.containWorkitemType(wiType)){
	            isUserStoryTypeExist = false;
	            canExecute = false;
	        }
	        if (!dataProvider.containProjectRole(configurationHelper.getCustomerRole())){
    		   isCustomerRoleExist = false;
    		   canExecute = false;
    	   }
	        
	    	return canExecute;
	    }
		
	protected void createDescriptionViolation(IWorkitem wi) throws Exception{
		
		 this.violationCount++;
		
		// The ID joins the rule ID, the violation kind and the workitem ID with colons, so one
		// story's author and description violations get distinct IDs.
		final String id = new StringBuffer().append(this.ruleID).append(":")
                                            .append(DESCRIPTION_VIOLATION_TYPE)
                                            .append(":")
                                            .append(wi.getID()).toString();
		
		// The fact element is dated with the workitem's creation date and attached to the root of
		// this rule's factbase.
		final IViolationFactElement factElement = FactBaseFactory.getInstance()
                                            .createViolationFactElement(id, this.getProvider(),
                                                                        this.getViolationType(), 
                                                                        Utils.getStrDate(wi.getCreationDate()),
                                                                        ruleFactbase.getRootElement());
        
		// building violation fact
		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, wi.getAuthor().getName(), ruleID);
		
		// Records the actual length. The description is not null here because
		// checkWorkitemsDescription only calls this for non-null descriptions.
		fact.setProperty(PROPERTY_CHARACTERS_COUNT, String.valueOf(wi.getDescription().length()));
		fact.setProperty("violation type", DESCRIPTION_VIOLATION_TYPE );
	}
	
	protected void createAuthorViolation(IWorkitem wi, Collection roleIds) throws CydeviaException{
		
		 this.violationCount++;
			
		final String id = new StringBuffer().append(this.ruleID).append(":")
                                            .append(AUTHOR_VIOLATION_TYPE)
                                            .append(":")
                                            .append(wi.getID()).toString();
		
		// Gives the held roles as readable text, or "No roles" when the collection is null or
		// empty.
		String strAuthorRoles = getStrAuthorRoles(roleIds);
		
		final IViolationFactElement factElement = FactBaseFactory.getInstance()
                                            .createViolationFactElement(id, this.getProvider(),
                                                                        this.getViolationType(), 
                                                                        Utils.getStrDate(wi.getCreationDate()),
                                                                        ruleFactbase.getRootElement());
        
		// building violation fact
		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, wi.getAuthor().getName(), ruleID);
		
		fact.setProperty(PROPERTY_WORK_ITEM_AUTHOR, wi.getAuthor().getName());
		fact.setProperty(PROPERTY_AUTHOR_ROLES, strAuthorRoles);
		fact.setProperty("violation type", AUTHOR_VIOLATION_TYPE);
	}
	
	/**
	 * Joins role IDs with ", " in the collection's iteration order: roles dev and qa give "dev,
	 * qa", and a single role gives no separator.
	 */
	protected String getStrAuthorRoles(Collection roleIds){
		
		StringBuffer res = new StringBuffer();
		
		if (roleIds == null ||
			roleIds.isEmpty()){
			res.append("No roles");
		} else{
			Iterator iter = roleIds.iterator();
			while (iter.hasNext()) {
               String roleId = (String) iter.next();
               res.append(roleId);
               if (iter.hasNext()){
            	   res.append(", ");
               }
			}
		}
		
		return res.toString();
	}
	
 
    /**
     * Both values come from counters filled during doExecuteRule, so they are only meaningful
     * after it has run.
     */
    protected void doStoreScoreData(IValueFactElement fact) {
        fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(this.violationCount));
        fact.setProperty(PROPERTY_TOTAL, String.valueOf(this.totalUserStories));
    }
    
    /**
     * Reports the flags set by checkCydeviaItemsExistence as "true" or "false".
     */
    protected void scoreExistenceData(IValueFactElement fact) {
        fact.setProperty("is-user-story-type-exist", String.valueOf(this.isUserStoryTypeExist));
        fact.setProperty("is-customer-role-exist", String.valueOf(this.isCustomerRoleExist));
    }
	
}
