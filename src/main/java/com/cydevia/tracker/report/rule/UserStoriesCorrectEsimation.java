/*
 * Checks the initial estimates of work items of a configured type and resolution state, and
 * records a violation fact for each problem it finds. doExecuteRule first reads the thresholds and
 * field names into a RuleElement, then splits the items into those with and without an estimate.
 * Only estimated items go on to the range, estimator-role and risk checks, in that order. Every
 * violation adds the item ID to a shared set, so doStoreScoreData reports how many distinct items
 * failed against the total fetched. checkCydeviaItemsExistence records which of the configured
 * type, risk field and developer role exist, and scoreExistenceData reports those flags.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IChangedElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IEnumOption;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IHistoryElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IUser;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Check estimations of user stories
 */
public class UserStoriesCorrectEsimation extends BaseTrackerCheck {
	// rule parameters
	protected static final String PARAMETER_MINIMUM_DAYS = "minimum-days";
	protected static final String PARAMETER_MAXIMUM_DAYS = "maximum-days";

	// violation properties
	protected static final String PROPERTY_ESTIMATOR = "estimator";
	protected static final String PROPERTY_AUTHOR_ROLES = "author-roles";

	// score properties
	protected static final String PROPERTY_VIOLATION_COUNT = "violationsCount";
	protected static final String PROPERTY_TOTAL = "totalUserStoriesCount";

	// violation types
	protected static final String ESTIMATOR_VIOLATION_TYPE = "estimator violation";
	protected static final String CORRECT_ESTIMATION_VIOLATION_TYPE = "correct estimation violation";
	protected static final String ESTIMATION_EXISTENCE_VIOLATION_TYPE = "estimation existence violation";
	protected static final String RISK_VIOLATION_TYPE = "risk violation";

	/**
	 * Built by initConfig at the start of each run; checkCorrectEstimation and checkRisk read it,
	 * so they must not run before initConfig.
	 */
	protected RuleElement rule;
	/**
	 * Count of all fetched items, with or without an estimate; it is the total reported under
	 * totalUserStoriesCount.
	 */
	protected int totalWorkitems;
	/**
	 * IDs of items with at least one violation of any type; because it is a set, an item that
	 * fails three checks still counts once.
	 */
	protected Set violatedWis = new HashSet();

	// exist check
	protected boolean isUserStoryTypeExist = true;
	/**
	 * These flags, like the user story type flag above, start true, and only
	 * checkCydeviaItemsExistence sets them to false.
	 */
	protected boolean isRiskFieldExist = true;
	protected boolean isDeveloperRoleExist = true;

	/**
	 * Snapshot of the configuration taken by initConfig; the checks here read only the thresholds
	 * and the risk type from it.
	 */
	protected class RuleElement {
		protected String wiType;
		protected int minimumThreshold;
		protected int maximumthreshold;
		protected String riskType;
		protected boolean isResolved;

		public RuleElement(String wiType, int minimumThreshold, int maximumthreshold, String riskType, boolean isResolved) {
			this.wiType = wiType;
			this.riskType = riskType;
			this.isResolved = isResolved;
			this.minimumThreshold = minimumThreshold;
			this.maximumthreshold = maximumthreshold;
		}

		public boolean isWiResolved() {
			return isResolved;
		}

		public String getType() {
			return wiType;
		}

		public int getMaximumthreshold() {
			return maximumthreshold;
		}

		public int getMinimumThreshold() {
			return minimumThreshold;
		}

		public String getRiskType() {
			return riskType;
		}
	}

	public UserStoriesCorrectEsimation(String id) {
		super();
		this.instanceID = id;
	}

	/**
	 * Any exception from the steps, checked or unchecked, is rethrown wrapped in QCentreException.
	 */
	protected void doExecuteRule() throws QCentreException {
		try {
			initConfig();
			// get items of type
			List wis = dataProvider.getTypeWorkitemsByResolution(configurationHelper.getWorkItemType(), configurationHelper
					.isWorkItemResolved());
			// Set before the existence split, so items that lack an estimate still count toward
			// the total.
			totalWorkitems = wis.size();
			// check estimation existence
			List estimatedWis = checkEstimationExistence(wis);

			// When no item has an estimate, the range, estimator and risk checks are skipped; the
			// existence violations already created stay recorded.
			if (estimatedWis == null || estimatedWis.isEmpty()) {
				// no work items with existed estimations
				return;
			}

			checkCorrectEstimation(estimatedWis);

			// check if estimator is authorized
			checkEstimator(estimatedWis);

			// check risk
			checkRisk(estimatedWis);
		} catch (Exception pe) {
			throw new QCentreException(pe);
		}
	}

	/**
	 * An item is flagged when it has no option set for the configured risk field, that is, when
	 * getRisk returns null.
	 */
	protected void checkRisk(List wis) throws QCentreException {
		Iterator iter = wis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			IEnumOption riskOption = wi.getRisk(rule.getRiskType());
			if (riskOption == null) {
				// create risk violation
				createRiskViolation(wi);
			}
		}
	}

	protected void checkEstimator(List wis) throws QCentreException {
		Iterator iter = wis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			// check estimation authorization
			checkWiEstimator(wi);
		}
	}

	/**
	 * Decides who set the estimate. If there is at least one assignee, it looks through the
	 * history for the first entry that has any changes and inspects only that entry's first
	 * change. If that change adds a value for the configured initial-estimate field where none was
	 * before, the change author's roles are checked. Either way the method then returns, so the
	 * item author is not checked. It falls back to the item author and creation date only when
	 * there are no assignees or no history entry has changes.
	 */
	protected void checkWiEstimator(IWorkitem wi) throws QCentreException {
		// try to get who set estimation first
		List assignees = wi.getAssignees();

		if (assignees != null && !assignees.isEmpty() && wi.getInitialEstimate() != null) {
			// iterate through wi history
			Iterator historyIter = wi.getHistory().iterator();
			while (historyIter.hasNext()) {
				IHistoryElement historyElem = (IHistoryElement) historyIter.next();
				// iterate through changed elements
				Iterator changeIter = historyElem.getChangedElements().iterator();
				if (changeIter.hasNext()) {
					// check only the first history element with changes
					IChangedElement changeElement = (IChangedElement) changeIter.next();
					// try to get initial estimate
					if (configurationHelper.getInitialEstimate().equals(changeElement.getName()) && changeElement.getAddedValue() != null
							&& changeElement.getRemovedValue() == null) {
						String changeAuthor = historyElem.getAuthor();
						Collection roleIds = dataProvider.getProjectUserRoles(changeAuthor);
						if (!hasDeveloperRole(roleIds)) {
							createEstimatorViolation(wi, historyElem.getDate(), changeAuthor, roleIds);
						}
					}
					// Reached for the first non-empty history entry whatever it held, so later
					// entries are never examined.
					return;
				}
			}
		}
		// get wi author
		try {
			// Fallback: the work item author stands in as the estimator, and the creation date
			// becomes the violation date.
			IUser author = wi.getAuthor();
			// check if the item author is developer
			Collection roleIds = dataProvider.getProjectUserRoles(author.getId());

			if (!hasDeveloperRole(roleIds)) {
				createEstimatorViolation(wi, wi.getCreationDate(), author.getName(), roleIds);
			}
		} catch (CydeviaException pe) {
			throw new QCentreException(pe);
		}
	}

	/**
	 * A null collection, or one without the configured developer role, yields false, so a user
	 * with no roles is treated as not a developer.
	 */
	protected boolean hasDeveloperRole(Collection roleIds) throws QCentreException {
		boolean isDeveloper = false;
		String developerRole = configurationHelper.getDeveloperRole();
		if (roleIds != null && roleIds.contains(developerRole)) {
			isDeveloper = true;
		}
		return isDeveloper;
	}

	protected void checkCorrectEstimation(List wis) throws QCentreException {
		Iterator iter = wis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			// get estimation in days
			double estim = getEstimationInDays(wi);
			// Both bounds are inclusive: with minimum 1 and maximum 5, estimates of 1.0 and 5.0
			// pass, while 0.5 and 5.25 are flagged.
			if (estim < rule.getMinimumThreshold() || estim > rule.getMaximumthreshold()) {
				// create violation
				createCorrectEstimationViolation(wi, estim);
			}
		}
	}

	/**
	 * Divides the estimate time by the working-day length and rounds the result with
	 * Utils.roundToHundreds; for example, 24 with getHoursInWorkingDay of 8 gives 3.
	 */
	protected double getEstimationInDays(IWorkitem wi) {
		double days = wi.getInitialEstimateAsTime() / dataProvider.getHoursInWorkingDay();
		return Utils.roundToHundreds(days);
	}

	/**
	 * Creates an existence violation for each item whose initial estimate is null and returns the
	 * rest in their original order; empty input gives an empty list.
	 */
	protected List checkEstimationExistence(List wis) throws QCentreException {
		List estimatedWis = new ArrayList();
		Iterator iter = wis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			if (wi.getInitialEstimate() == null) {
				// no estimate defined -> create violation
				createEstimationExistenceViolation(wi);
			} else {
				// estimate is set -> add to list
				estimatedWis.add(wi);
			}
		}

		return estimatedWis;
	}

	/**
	 * Both thresholds are read as integers, so the allowed day range has whole-day ends even
	 * though estimates can be fractional.
	 */
	protected void initConfig() throws QCentreException {
		int minimumThreshold = configurationHelper.getIntConfigurationParameterValue(PARAMETER_MINIMUM_DAYS);
		int maximumthreshold = configurationHelper.getIntConfigurationParameterValue(PARAMETER_MAXIMUM_DAYS);
		String wiType = configurationHelper.getWorkItemType();
		String riskType = configurationHelper.getRiskType();
		boolean isResolved = configurationHelper.isWorkItemResolved();
		rule = new RuleElement(wiType, minimumThreshold, maximumthreshold, riskType, isResolved);
	}

	/**
	 * All three checks run even after one fails, so every missing item gets its flag set to false
	 * before the method returns false.
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		boolean canExecute = true;
		// check user story type
		if (!dataProvider.containWorkitemType(configurationHelper.getWorkItemType())) {
			isUserStoryTypeExist = false;
			canExecute = false;
		}
		// check risk field
		if (!dataProvider.containRiskField(configurationHelper.getRiskType())) {
			isRiskFieldExist = false;
			canExecute = false;
		}
		// check developer role
		if (!dataProvider.containProjectRole(configurationHelper.getDeveloperRole())) {
			isDeveloperRoleExist = false;
			canExecute = false;
		}

		return canExecute;
	}

	/**
	 * Joins the role IDs with a comma and a space in the collection's iteration order, so dev and
	 * qa give "dev, qa"; null or empty input gives "No roles".
	 */
	protected String getStrAuthorRoles(Collection roleIds) {
		StringBuffer res = new StringBuffer();
		if (roleIds == null || roleIds.isEmpty()) {
			res.append("No roles");
		} else {
			Iterator iter = roleIds.iterator();
			while (iter.hasNext()) {
				String roleId = (String) iter.next();
				res.append(roleId);
				if (iter.hasNext()) {
					res.append(", ");
				}
			}
		}
		return res.toString();
	}

	/**
	 * Unlike the other violations, this one names the project manager as responsible, and it uses
	 * the date passed in, which is either the estimate change date or the creation date.
	 */
	protected void createEstimatorViolation(IWorkitem wi, Date date, String estimator, Collection roleIds) {
		violatedWis.add(wi.getID());
		// IDs have the form ruleID:type:itemID, so one item can hold one violation of each type
		// without the IDs clashing.
		String id = new StringBuffer().append(ruleID).append(":").append(ESTIMATOR_VIOLATION_TYPE).append(":").append(wi.getID())
				.toString();

		String author = dataProvider.getProjectManager();
		String strAuthorRoles = getStrAuthorRoles(roleIds);

		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
				getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());
		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);
		fact.setProperty(PROPERTY_ESTIMATOR, estimator);
		fact.setProperty(PROPERTY_AUTHOR_ROLES, strAuthorRoles);
		fact.setProperty("violation type", ESTIMATOR_VIOLATION_TYPE);
	}

	protected void createRiskViolation(IWorkitem wi) throws QCentreException {
		violatedWis.add(wi.getID());
		String id = new StringBuffer().append(ruleID).append(":").append(RISK_VIOLATION_TYPE).append(":").append(wi.getID()).toString();
		// The assignees, joined by getAssigneesAsString, are named as responsible, and the
		// creation date is used as the violation date.
		String author = getAssigneesAsString(wi.getAssignees());

		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
				getViolationType(), Utils.getStrDate(wi.getCreationDate()), ruleFactbase.getRootElement());
		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);
		fact.setProperty("violation type", RISK_VIOLATION_TYPE);
	}

	protected void createCorrectEstimationViolation(IWorkitem wi, double estim) throws QCentreException {
		violatedWis.add(wi.getID());
		String id = new StringBuffer().append(ruleID).append(":").append(CORRECT_ESTIMATION_VIOLATION_TYPE).append(":").append(
				wi.getID()).toString();
		String author = getAssigneesAsString(wi.getAssignees());

		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
				getViolationType(), Utils.getStrDate(wi.getCreationDate()), ruleFactbase.getRootElement());
		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);
		// Stores the rounded day value, for example "3.0".
		fact.setProperty("estimation", String.valueOf(estim));
		fact.setProperty("violation type", CORRECT_ESTIMATION_VIOLATION_TYPE);
	}

	protected void createEstimationExistenceViolation(IWorkitem wi) throws QCentreException {
		violatedWis.add(wi.getID());
		// get author
		String author = getAssigneesAsString(wi.getAssignees());
		String id = new StringBuffer().append(ruleID).append(":").append(ESTIMATION_EXISTENCE_VIOLATION_TYPE).append(":").append(
				wi.getID()).toString();

		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
				getViolationType(), Utils.getStrDate(wi.getCreationDate()), ruleFactbase.getRootElement());
		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);
		fact.setProperty("violation type", ESTIMATION_EXISTENCE_VIOLATION_TYPE);
	}

	/**
	 * The violation count is a count of distinct item IDs, so it never exceeds the number of items
	 * that failed at least one check.
	 */
	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(violatedWis.size()));
		fact.setProperty(PROPERTY_TOTAL, String.valueOf(totalWorkitems));
	}

	/**
	 * Reports the flags set by checkCydeviaItemsExistence; they stay true if that check has not
	 * run.
	 */
	protected void scoreExistenceData(IValueFactElement fact) {
		fact.setProperty("is-user-story-type-exist", String.valueOf(isUserStoryTypeExist));
		fact.setProperty("is-developer-role-exist", String.valueOf(isDeveloperRoleExist));
		fact.setProperty("is-risk-field-exist", String.valueOf(isRiskFieldExist));
	}
}
