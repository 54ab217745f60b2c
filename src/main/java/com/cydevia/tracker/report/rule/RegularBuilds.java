/*
 * Raises a single violation when the data provider reports no builds between the current
 * environment date and a start point set by the configured number of days before it. doExecuteRule
 * records the outcome in isFreshBuilds. doStoreScoreData later writes that flag out as a score
 * property, so the score reflects the last execution.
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
import java.util.List;

/**
 * If no build was created within the configured number of days before the
 * current date, a violation is raised.
 *
 */
public class RegularBuilds extends BaseTrackerCheck {

    protected static final String PARAMETER_PERIOD_IN_DAYS = "period-in-days";
    protected static final String PROPERTY_IS_FRESH_BUILDS = "isFreshBuilds";
    /**
     * Stays false until doExecuteRule runs, so storing score data before an execution reports no
     * fresh builds.
     */
    protected boolean isFreshBuilds;

    public RegularBuilds(final String id) {
        this.instanceID = id;
    }

    @Override
    protected void doExecuteRule() throws QCentreException {

        int periodInDays = configurationHelper.getIntConfigurationParameterValue(PARAMETER_PERIOD_IN_DAYS);
        Date endDate = Environment.getInstance().getCurrentDate();
        // MILLIS_IN_DAY is a long, so this is long arithmetic. In int arithmetic, 30 days would be
        // 30 * 86,400,000 = 2,592,000,000 ms, which exceeds Integer.MAX_VALUE (2,147,483,647)
        // and overflows.
        Date startDate = new Date(endDate.getTime() - Utils.MILLIS_IN_DAY * periodInDays);

        // Only an empty result decides the violation; the number and content of the builds found
        // are not examined.
        List builds = dataProvider.getBuilds(startDate, endDate);
        if (builds.isEmpty()) {
            isFreshBuilds = false;
            createViolation(startDate, endDate);
        } else {
            isFreshBuilds = true;
        }

    }

    protected void createViolation(final Date startDate, final Date currentDate) {
        String author = dataProvider.getProjectManager();
        String strDate = Utils.getStrDate(startDate);
        // The id joins ruleID, the literal ":date:" and the formatted start date, and the same
        // start date becomes the violation's date.
        String id = new StringBuffer().append(ruleID).append(":date:").append(strDate).toString();
        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
                id, getProvider(), getViolationType(), strDate, ruleFactbase.getRootElement());
        new BaseViolationFact(factElement, ruleID, author);
    }

    @Override
    protected void doStoreScoreData(final IValueFactElement fact) {
        fact.setProperty(PROPERTY_IS_FRESH_BUILDS, String.valueOf(isFreshBuilds));
    }

    /**
     * Always returns true: no tracker item types are checked before this rule runs.
     */
    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        return true;
    }

    @Override
    protected void scoreExistenceData(final IValueFactElement fact) {

    }

}
