/*
 * Wraps one rule's Properties. getConfigurationParameterValue looks up a name, trims the value,
 * and fails with a QCentreException that names both rule and parameter when the name is absent.
 * getIntConfigurationParameterValue parses that trimmed text, and each named getter reads one
 * fixed key through the same path. Nothing is cached, so each call reads the properties again, and
 * a missing key fails at the call that needs it rather than at construction.
 */
package com.cydevia.qcentreinteraction.audit.model.impl;

import com.cydevia.qcentreinteraction.audit.model.QCentreException;

import java.util.Properties;

/**
 * Reads one rule's parameters by name; a missing parameter or a bad number is an error that
 * names it.
 */
public class ConfigurationHelper {

    protected String ruleID;
    protected Properties parameters;

    public ConfigurationHelper(String ruleID, Properties parameters) {
        this.ruleID = ruleID;
        this.parameters = parameters;
    }

    public String getConfigurationParameterValue(String name) throws QCentreException {
        // getProperty also consults the Properties defaults and returns null only when neither
        // holds the name. A line such as "key=" yields "" here, not an error.
        String value = parameters.getProperty(name);
        if (value == null) {
            throw new QCentreException("Rule " + ruleID + " has no parameter " + name);
        }
        // " 7 " becomes "7", so the integer parse below accepts surrounding spaces.
        return value.trim();
    }

    public int getIntConfigurationParameterValue(String name) throws QCentreException {
        String value = getConfigurationParameterValue(name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // For period-in-days=abc in rule RegularBuilds the message is "Parameter
            // period-in-days of rule RegularBuilds is not a whole number: abc". Values beyond int
            // range, such as 3000000000, also end here.
            throw new QCentreException("Parameter " + name + " of rule " + ruleID + " is not a whole number: " + value);
        }
    }

    public boolean isWorkItemResolved() throws QCentreException {
        // Boolean.valueOf is true only for "true" in any letter case, so text such as "yes" gives
        // false rather than an error; only a missing key throws.
        return Boolean.valueOf(getConfigurationParameterValue("work-item-resolved")).booleanValue();
    }

    public String getWorkItemType() throws QCentreException {
        return getConfigurationParameterValue("work-item-type");
    }

    public String getWorkItemFrom() throws QCentreException {
        return getConfigurationParameterValue("work-item-from");
    }

    public String getWorkItemTo() throws QCentreException {
        return getConfigurationParameterValue("work-item-to");
    }

    public String getRelation() throws QCentreException {
        return getConfigurationParameterValue("relation");
    }

    public String getRiskType() throws QCentreException {
        return getConfigurationParameterValue("risk-type");
    }

    public String getReleasePattern() throws QCentreException {
        return getConfigurationParameterValue("release-pattern");
    }

    /**
     * The name of the estimate field, as the work item history names it.
     */
    public String getInitialEstimate() throws QCentreException {
        return getConfigurationParameterValue("initial-estimate");
    }

    public String getWorkitemTypeUserStory() throws QCentreException {
        return getConfigurationParameterValue("work-item-type-user-story");
    }

    public String getWorkitemTypeTask() throws QCentreException {
        return getConfigurationParameterValue("work-item-type-task");
    }

    public String getDeveloperRole() throws QCentreException {
        return getConfigurationParameterValue("developer-role");
    }

    public String getCustomerRole() throws QCentreException {
        return getConfigurationParameterValue("customer-role");
    }

    public String getProjectManagerRole() throws QCentreException {
        return getConfigurationParameterValue("project-manager-role");
    }
}
