package com.cydevia.qcentreinteraction.audit.model;

import com.cydevia.qcentre.factbase.IFactBase;

import java.util.Properties;

/**
 * One audit rule, set up by RuleInitializer and run by the executor.
 */
public interface IRule {

    /**
     * Hands the rule its ID, its parameters and the factbase it writes into.
     */
    void init(String ruleID, Properties parameters, IFactBase ruleFactbase);

    void execute() throws QCentreException;
}
