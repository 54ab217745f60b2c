/*
 * Gathers the roles held by any project user into one set, then checks that the configured
 * developer, customer and project-manager roles each occur in it. Each absent role yields one
 * violation fact whose author is the data provider's project manager and whose date is the
 * environment's current date. doStoreScoreData reports the required-role total and the violation
 * count. Separately, checkCydeviaItemsExistence records which of the three roles are defined in
 * the project, and scoreExistenceData reports those flags.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProjectTeam extends BaseTrackerCheck {
	
	/**
	 * Set to 3 by checkProjectRoles, since exactly three roles are added there.
	 */
	protected int totalRequiredRoles;
	protected static final String PROPERTY_MISSED_ROLE = "missed-role";
	protected static final String PROPERTY_VIOLATIONS_COUNT = "violationsCount";
	protected static final String PROPERTY_TOTAL_REQUIRED_ROLES = "totalRequiredRoles";
	
	protected int violationsCount;
	protected boolean isDeveloperRoleExist = true;
	protected boolean isCustomerRoleExist = true;
	protected boolean isProjectManagerRoleExist = true;
	
	
	public ProjectTeam(String id) {
		this.instanceID = id;
	}
	
	protected void doExecuteRule() throws QCentreException {
		
		   // A set, so a role held by several users is counted once.
		   Set projectRoles = new HashSet();
	
		
		    Collection projectUsers = dataProvider.getProjectUsers();
	    	
	    	// With no users, or none holding roles, the set stays empty and all three required
	    	// roles produce violations: 3 violations out of 3.
	    	if (projectUsers != null &&
	    		!projectUsers.isEmpty()){
	    		
	    	   Iterator userIter = projectUsers.iterator();
	    	   
	    	   while(userIter.hasNext()){
	    		   IUser user = (IUser)userIter.next();
	    		   Collection roles = dataProvider.getProjectUserRoles(user.getId());
	    		   if (roles != null &&
	    			   !roles.isEmpty()	){
	    			   projectRoles.addAll(roles);
	    		   }
	    	   }
	    	}

	    	this.checkProjectRoles(projectRoles);
	}
	
	
	protected void checkProjectRoles(Set projectRoles) throws QCentreException{
		
		// A list, not a set: if two configured roles share an ID, that ID is checked twice and can
		// produce two violations.
		List neededRoles = new ArrayList();
		
		neededRoles.add(configurationHelper.getDeveloperRole());
		neededRoles.add(configurationHelper.getCustomerRole());
		neededRoles.add(configurationHelper.getProjectManagerRole());
		
	    this.totalRequiredRoles = neededRoles.size();
		
		Iterator iter = neededRoles.iterator();
		
		while(iter.hasNext()){
		  String roleId = (String)iter.next();
		  if (!projectRoles.contains(roleId)){
			  createViolation(roleId);
		  }
		}
	}

    /**
     * Each role is checked independently, so several flags can be cleared in one call.
     */
    protected boolean checkCydeviaItemsExistence() throws QCentreException {

        boolean canExecute = true;
       
        if (!dataProvider.containProjectRole(configurationHelper.getDeveloperRole())){
        	canExecute = false;
        	isDeveloperRoleExist = false;
        }
        if (!dataProvider.containProjectRole(configurationHelper.getCustomerRole())){
        	canExecute = false;
        	isCustomerRoleExist = false;
        }
        
        if (!dataProvider.containProjectRole(configurationHelper.getProjectManagerRole())){
        	canExecute = false;
        	isProjectManagerRoleExist = false;
        }
        
    	return canExecute;
    }

	protected void createViolation(String missedRole){
		
		this.violationsCount++;
		
		// Every violation from this rule uses the bare rule ID, so the missing role is told apart
		// only by the missed-role property.
		final String id = this.ruleID;
		final String author = dataProvider.getProjectManager();
		final String strDate = Utils.getStrDate(Environment.getInstance().getCurrentDate());
		
		
		final IViolationFactElement factElement = 
   		 FactBaseFactory.getInstance().createViolationFactElement(id, 
   					  this.getProvider(),
                      this.getViolationType(),
                      strDate,
                      this.ruleFactbase.getRootElement());
		
		// building current violation fact
		BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);
		
		fact.setProperty(PROPERTY_MISSED_ROLE, missedRole );
	}

	    
	/**
	 * Both values are filled during doExecuteRule through checkProjectRoles and createViolation.
	 */
	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_TOTAL_REQUIRED_ROLES, String.valueOf(this.totalRequiredRoles));
		fact.setProperty(PROPERTY_VIOLATIONS_COUNT, String.valueOf(this.violationsCount));
	}
	
	protected void scoreExistenceData(IValueFactElement fact) {
        fact.setProperty("is-developer-role-exist", String.valueOf(this.isDeveloperRoleExist));
        fact.setProperty("is-customer-role-exist", String.valueOf(this.isCustomerRoleExist));
        fact.setProperty("is-project-manager-role-exist", String.valueOf(this.isProjectManagerRoleExist));
    }
	
}
