/*
 * Raises one violation when the project description is null or holds only whitespace. The
 * violation is attributed to the project manager and dated with the current environment date.
 * doExecuteRule records the result in isMetaphorExist, which doStoreScoreData afterwards writes
 * out as a string property.
 */
package com.cydevia.tracker.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;

import java.util.Date;

/**
 * <p> Raise violation if project has no metaphor. The metaphor is taken from the project description.
 */
public class SystemMetaphor extends BaseTrackerCheck {

    protected static final String PROPERTY_IS_METAPHOR_EXIST = "isMetaphorExist";
    protected boolean isMetaphorExist;

    public SystemMetaphor(final String id) {
        this.instanceID = id;
    }

    public void doExecuteRule() throws QCentreException {
        String authorId = dataProvider.getProjectManager();
        String metaphor = dataProvider.getProjectDescription();

        // trim() makes a description of only spaces count as missing, e.g. "   " trims to "" and
        // raises the violation.
        if (metaphor == null || "".equals(metaphor.trim())) {
            isMetaphorExist = false;
            // The bare ruleID serves as the violation id, since one execution raises at most one
            // such violation.
            String id = this.ruleID;
            Date date = Environment.getInstance().getCurrentDate();
            IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
                    id, getProvider(), getViolationType(), Utils.getStrDate(date),
                    ruleFactbase.getRootElement());
            new BaseViolationFact(factElement, ruleID, authorId);
        } else {
            isMetaphorExist = true;
        }
    }

    @Override
    protected void doStoreScoreData(IValueFactElement fact) {
        fact.setProperty(PROPERTY_IS_METAPHOR_EXIST, String.valueOf(isMetaphorExist));
    }

    /**
     * Always returns true, so no item type check precedes this rule.
     */
    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        return true;
    }

    protected void scoreExistenceData(IValueFactElement fact) {
        // nothing to do
    }

}
