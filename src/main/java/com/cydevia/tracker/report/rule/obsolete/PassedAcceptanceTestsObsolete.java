/*
 * Reads the "test-result" fact base of the current project and collects the names of suites that
 * have failures or errors. For each such name it finds the work items whose "testCustomField"
 * holds that name and raises a violation per item, tagged with the test name.
 * getNotPassedTestsInfo sets isTestsExist and totalTests, and doExecuteRule reads the flag before
 * iterating; wrapWorkitems counts the violations. The existence check always passes and no
 * existence data is stored.
 */
package com.cydevia.tracker.report.rule.obsolete;

import com.cydevia.provider.FactBaseRepositoryProvider;
import com.cydevia.provider.FactoryProvider;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.tracker.report.rule.BaseTrackerCheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PassedAcceptanceTestsObsolete extends BaseTrackerCheck {
	
	/**
	 * Id of the fact base that is looked up in the repository for the current project.
	 */
	protected static final String TEST_RESULT_FACTBASE_ID = "test-result"; //$NON-NLS-1$
	
	protected static final String PROPERTY_IS_TESTS_EXIST = "isTestsExist"; //$NON-NLS-1$
	
		
	/**
	 * Unlike the camel-case keys of the other rules, these keys contain spaces, so anything
	 * reading the stored data must use them exactly as written.
	 */
	protected static final String PROPERTY_TOTAL_TESTS_NUMBER = "total tests"; //$NON-NLS-1$
	
	protected static final String PROPERTY_VIOLATION_COUNT = "violation count"; //$NON-NLS-1$
	
	
	protected boolean isTestsExist;
	
	/**
	 * Counts suites, that is each structure child of the fact base root, and not individual test
	 * cases.
	 */
	protected int totalTests;
	
	protected int violationCount;


	public PassedAcceptanceTestsObsolete(String id) {		
		this.instanceID = id;
	}
	
	@SuppressWarnings("boxing")
	protected void doExecuteRule() throws QCentreException {
		try {
			List<String> notPassedTests = getNotPassedTestsInfo();
			// When the fact base is missing the list is empty anyway; the flag is what records
			// that absence for the stored data.
			if (this.isTestsExist) {
				Iterator<String> iter = notPassedTests.iterator();
				while (iter.hasNext()) {
					String test = iter.next();
					// Matches on the exact field value, so one failed suite can produce one
					// violation for every work item that names it.
					List<IWorkitem> cydeviaWI = this.dataProvider
							.getWorkitemsWithFieldValue("testCustomField", //$NON-NLS-1$									
									test);
					wrapWorkitems(cydeviaWI, test);
				}
			}
		} catch (CydeviaException e) {
			throw new QCentreException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void wrapWorkitems(List<IWorkitem> wis, String testName)
			throws CydeviaException {
		Iterator<IWorkitem> iter = wis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = iter.next();
			// Create fact base element.
			String id = new StringBuffer().append(this.ruleID).append(
					":").append(wi.getID()).toString(); //$NON-NLS-1$
			String author = wi.getAuthor().getName();
			// Violations here are dated with the work item's creation date, not with the current
			// date.
			Date date = wi.getCreationDate();

			IViolationFactElement factElement = FactBaseFactory.getInstance()
					.createViolationFactElement(id, getProvider(),
							getViolationType(), Utils.getStrDate(date),
							this.ruleFactbase.getRootElement());
			WorkitemViolationFact fact = new WorkitemViolationFact(
					factElement, wi, author, this.ruleID);
			fact.setProperty("test name", testName); //$NON-NLS-1$
			// Counted only after the fact is built, so a failure while building leaves the count
			// unchanged.
			this.violationCount++;
		}
	}
	
	/**
	 * Reads the test result fact base and returns the names of the suites
	 * that have failures or errors.
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getNotPassedTestsInfo() throws QCentreException {
		try {
			List<String> res = new ArrayList<String>();
			String projectId = FactoryProvider.getDataProviderFactory().getCydeviaDataProvider().getProjectId();
			// Checks that the fact base exists before loading it; if it does not, no suites are
			// read and totalTests stays 0.
			if (FactBaseRepositoryProvider.getFactBaseRepository(true).exists(
					TEST_RESULT_FACTBASE_ID, projectId, null, false)) {
				this.isTestsExist = true;
				IFactBase testFb = FactBaseRepositoryProvider.getFactBaseRepository(true)
						.loadFactBase(TEST_RESULT_FACTBASE_ID, projectId, null,false);
				IStructureElement[] suites = testFb.getRootElement()
						.listStrucureChildren();
				for (int i = 0; i < suites.length; i++) {
					IStructureElement suite = suites[i];
					this.totalTests++;
					String strFailures = (String) suite.getPropertyValue("failures"); //$NON-NLS-1$
					// A missing or non-numeric failures or errors value makes parseInt throw,
					// which is wrapped below and ends the run.
					int failures = Integer.parseInt(strFailures);
					String strErrors = (String) suite.getPropertyValue("errors"); //$NON-NLS-1$
					int errors = Integer.parseInt(strErrors);
					// Example: a suite with failures "0" and errors "2" is listed, while one with
					// "0" and "0" is not.
					if (failures > 0 || errors > 0) {
						String testName = (String) suite.getPropertyValue("name"); //$NON-NLS-1$
						res.add(testName);
					}
				}
			} else {
				this.isTestsExist = false;
			}
			return res;
		} catch (Exception e) {
			throw new QCentreException(e);
		}
	}
	
	@SuppressWarnings("boxing")
	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_IS_TESTS_EXIST, String
				.valueOf(this.isTestsExist));
		fact.setProperty(PROPERTY_TOTAL_TESTS_NUMBER, String.valueOf(this
				.totalTests));
		fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(this
				.violationCount));
	}
	
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		// Always true, so this rule never depends on configured types or relations being present.
		return true;
	}
	
	protected void scoreExistenceData(IValueFactElement fact) {
		return;
	}

}
