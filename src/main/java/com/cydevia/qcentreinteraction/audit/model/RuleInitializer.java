package com.cydevia.qcentreinteraction.audit.model;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IFactBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Builds the selected rules from the rule configuration folder, one properties file per rule
 * named after its ID (e.g. RegularBuilds.properties), in name order. A rule's parameters fall back
 * on the general configuration.
 */
public abstract class RuleInitializer {

    protected static final String RULE_FILE_SUFFIX = ".properties";

    protected static Properties generalConfiguration = new Properties();

    protected String configurationPath;
    protected IFactBase ruleFactbase;
    protected List rules = new ArrayList();

    public RuleInitializer(String configurationPath, IFactBase ruleFactbase) {
        this.configurationPath = configurationPath;
        this.ruleFactbase = ruleFactbase;
    }

    public static void setGeneralConfiguration(Properties general) {
        generalConfiguration = general;
    }

    /**
     * The rule for the ID, or null for an ID that names no rule.
     */
    protected abstract IRule createRule(String instanceID);

    public void execute() throws Exception {
        File folder = new File(configurationPath);
        if (!folder.isAbsolute()) {
            folder = new File(Environment.getInstance().getBaseDirectory(), configurationPath);
        }
        File[] files = folder.listFiles();
        if (files == null) {
            throw new QCentreException("Cannot read the rule configuration folder " + folder);
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (!name.endsWith(RULE_FILE_SUFFIX)) {
                continue;
            }
            String ruleID = name.substring(0, name.length() - RULE_FILE_SUFFIX.length());
            IRule rule = createRule(ruleID);
            if (rule != null) {
                Properties parameters = new Properties(generalConfiguration);
                Executor.load(parameters, files[i]);
                rule.init(ruleID, parameters, ruleFactbase);
                rules.add(rule);
            }
        }
    }

    public List getRules() {
        return rules;
    }
}
