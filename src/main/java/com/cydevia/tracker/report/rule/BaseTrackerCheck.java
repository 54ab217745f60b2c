/*
 * Shared base for tracker rules: it fixes the provider name and violation type that rules pass
 * when creating violation fact elements.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.qcentreinteraction.audit.model.impl.AbstractTrackerRule;

public abstract class BaseTrackerCheck extends AbstractTrackerRule {
	
	private static final String TRACKER_PROVIDER = "Tracker";
      
	public static final String  TRACKER_VIOLATION_FACT_TYPE = "TrackerViolation";
	
	public String getProvider(){
		return TRACKER_PROVIDER;
	}
	
	public String getViolationType(){
		return TRACKER_VIOLATION_FACT_TYPE;
	}
}
