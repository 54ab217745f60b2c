/*
 * Violation fact that stores a start date, an end date and a workitem type as string properties
 * through the inherited setProperty. Dates are first turned into strings by Utils.getStrDate.
 */
package com.cydevia.tracker.report.fact;

import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.util.Utils;

import java.util.Date;

public class WorkitemExistenceByFrequencyFact extends BaseViolationFact {
	 protected static final String PROPERTY_START_DATE ="start-date";
	 protected static final String PROPERTY_END_DATE ="end-date";
	 protected static final String PROPERTY_WORKITEM_TYPE ="workitem-type";
	 
	 public WorkitemExistenceByFrequencyFact(IViolationFactElement violation, final String rule,
	            final String author) {
	        super(violation, rule, author);
	    }
	 
	
	 /**
	  * Each setter overwrites the single property under its key, so calling one twice keeps only
	  * the last value.
	  */
	 public void setStartDate(Date startDate){
	        final String strDate = Utils.getStrDate(startDate);
	        setProperty(PROPERTY_START_DATE, strDate);
	  }
	
	 public void setEndDate(Date endDate){
	        final String strDate = Utils.getStrDate(endDate);
	        setProperty(PROPERTY_END_DATE, strDate);
	  }
	 
	 public void setWorkitemType(String wiType){
		 setProperty(PROPERTY_WORKITEM_TYPE, wiType);
  }
}
