/*
 * Base of the tracker rules. init stores the rule id, wraps the parameters in a
 * ConfigurationHelper, keeps the rule factbase and fetches the data provider from the factory.
 * execute asks the subclass whether the tracker holds what the rule needs. If it does, the rule
 * runs and its score is stored; if not, only existence data is stored. Both branches hand the
 * subclass a value element for the rule id under the factbase root. init must come before execute,
 * because execute and createValueElement read ruleID and ruleFactbase.
 */
package com.cydevia.qcentreinteraction.audit.model.impl;

import com.cydevia.provider.CydeviaDataProvider;
import com.cydevia.provider.FactoryProvider;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IUser;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A rule on the tracker's data. When the tracker holds the types and roles the rule needs, the
 * rule runs and stores its score; else only its existence data is stored.
 */
public abstract class AbstractTrackerRule implements IRule {

    /**
     * init does not set this field.
     */
    protected String instanceID;
    protected String ruleID;
    protected CydeviaDataProvider dataProvider;
    protected ConfigurationHelper configurationHelper;
    protected IFactBase ruleFactbase;

    public void init(String ruleID, Properties parameters, IFactBase ruleFactbase) {
        this.ruleID = ruleID;
        // The helper only stores the parameters, so a missing or bad parameter fails only when a
        // subclass reads it, during execute, not here.
        this.configurationHelper = new ConfigurationHelper(ruleID, parameters);
        this.ruleFactbase = ruleFactbase;
        this.dataProvider = FactoryProvider.getDataProviderFactory().getCydeviaDataProvider();
    }

    public void execute() throws QCentreException {
        if (checkCydeviaItemsExistence()) {
            doExecuteRule();
            // The value element is created only after doExecuteRule returns, so a rule that throws
            // reaches neither createValueElement nor doStoreScoreData.
            doStoreScoreData(createValueElement());
        } else {
            scoreExistenceData(createValueElement());
        }
    }

    protected IValueFactElement createValueElement() {
        return FactBaseFactory.getInstance().createValueFactElement(ruleID, ruleFactbase.getRootElement());
    }

    /**
     * The assignees' names joined with ", ".
     */
    protected String getAssigneesAsString(List assignees) {
        // With users named Dana and Lee the result is "Dana, Lee"; an empty list gives "". Every
        // element must be an IUser or the cast fails.
        StringBuffer res = new StringBuffer();
        Iterator iter = assignees.iterator();
        while (iter.hasNext()) {
            res.append(((IUser) iter.next()).getName());
            if (iter.hasNext()) {
                res.append(", ");
            }
        }
        return res.toString();
    }

    protected abstract void doExecuteRule() throws QCentreException;

    protected abstract void doStoreScoreData(IValueFactElement fact);

    protected abstract boolean checkCydeviaItemsExistence() throws QCentreException;

    protected abstract void scoreExistenceData(IValueFactElement fact);

    public abstract String getProvider();

    public abstract String getViolationType();
}
