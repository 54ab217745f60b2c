package com.cydevia.tracker.report;

import com.cydevia.configuration.Environment;
import com.cydevia.provider.FactBaseRepositoryProvider;
import com.cydevia.provider.FactoryProvider;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.Executor;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.model.RuleInitializer;

import java.util.Iterator;
import java.util.List;

/**
 * This is an Executor class respomsible for tracker audit model execution.
 * 
 * Headers of rules are collected from project configuration file. Each rule is executed as constructed
 * and violations are recorded into factbase (including all detailed information).
 * All exceptions during execution process are wrapped into TrackerException.
 * 
 *
 */
public class TrackerCheck extends Executor {

	protected String configurationPath;
	protected IFactBase ruleFactbase;
    
	/**
	 * Passes false as the second executor argument. The rule configuration path is kept here for
	 * getRules rather than in the executor.
	 */
	public TrackerCheck(String temporaryStoragePath, String configurationPath,
						String generalConfigurationPath, String sourceSettingsPath,
						String cydeviaProviderMode){
                            super(generalConfigurationPath, false, sourceSettingsPath,
                                  temporaryStoragePath, cydeviaProviderMode);
                            this.configurationPath = configurationPath;

	}
	
	/**
	 * Every failure, checked or not, leaves as a TrackerException.
	 */
	public void execute() throws TrackerException {
        
    	try{
    	    // Environment must be initialised before getInstance below, which supplies the tag.
    	    Environment.init(this.getProjectBaseDirectory(), super.startTime);
            final String tag = Environment.getInstance().getTag();
            final String projectId = FactoryProvider.getDataProviderFactory().getCydeviaDataProvider().getProjectId();

            // The factbase has to exist before getRules, because RuleInitializer receives it and
            // rules write their violations into it.
            ruleFactbase = FactBaseFactory.getInstance().createFactBase("tracker-check", projectId, tag);

            List rules = getRules();
            this.executePhase(rules);
            
    	} catch(Exception e){
            throw new TrackerException(e);
        }
    }

    /*
     * Builds the rule instances listed in the configuration file;
     * subclasses may override this to construct other IRule instances.
     * */
    protected List getRules() throws Exception{

        // Each rule ID read from the configuration is resolved through ViolationFactory. An
        // unknown ID yields null from createRule.
        RuleInitializer ruleInitializer = new RuleInitializer(configurationPath, ruleFactbase){

        	protected IRule createRule(String instanceID){
                return ViolationFactory.getRule(instanceID);
        	}

        };

        ruleInitializer.execute();
        return ruleInitializer.getRules();
    }

    /**
     * Null until execute has reached factbase creation.
     */
    public IFactBase getFactBase(){
       return ruleFactbase;
    }

    /**
     * Rules run in list order. The first QCentreException stops the rest, and violations already
     * recorded stay in the factbase.
     */
    protected void executePhase(List rules) throws TrackerException{

        try {
            // execute rules
            Iterator executeIter = rules.iterator();

            while (executeIter.hasNext()) {
            	IRule rule = (IRule) executeIter.next();
                rule.execute();
            }
        } catch (QCentreException e) {            
                throw new TrackerException(e);
        }
    }

    /**
     * Stores whatever getFactBase returns, so execute must have run first.
     */
    public void storeFactbase() throws Exception{

			    FactBaseRepositoryProvider.getFactBaseRepository(false)
			                                  .storeFactBase(this.getFactBase(), false, false);

    }

}
