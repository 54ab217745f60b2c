/*
 * Maps a rule ID to a new IRule instance and passes the same ID to the rule's constructor.
 * Matching is exact and case-sensitive, using a chain of equals comparisons. An ID outside the
 * list yields null. TrackerCheck.getRules calls this from its RuleInitializer.createRule override,
 * so each ID listed in the configuration file is turned into a rule here.
 */
package com.cydevia.tracker.report;

import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.tracker.report.rule.CorrectUserStories;
import com.cydevia.tracker.report.rule.ProjectTeam;
import com.cydevia.tracker.report.rule.RegularBuilds;
import com.cydevia.tracker.report.rule.SystemMetaphor;
import com.cydevia.tracker.report.rule.TaskCorrectEsimation;
import com.cydevia.tracker.report.rule.UnmodifiedTaskUserStoryEstimates;
import com.cydevia.tracker.report.rule.UserStoriesCorrectEsimation;
import com.cydevia.tracker.report.rule.UserStoryToAcceptanceTestRelation;
import com.cydevia.tracker.report.rule.UserStoryToTaskRelation;
import com.cydevia.tracker.report.rule.WorkitemExistence;
import com.cydevia.tracker.report.rule.obsolete.WorkitemTraceabilityObsolete;

/**
 * Return rulw instance for given rule ID.
 * 
 *
 */
public class ViolationFactory {

    /**
     * Hidden constructor
     */
    protected ViolationFactory() {
        // Protected, so code outside the package cannot create instances, but subclasses still
        // can; all real use goes through the static getRule.
        super();

    }

    /**
     * Get rule
     */
    public static IRule getRule(String ruleID) {

        // Stays null unless one of the branches below matches.
        IRule res = null;

        // The call is made on ruleID itself, so a null ID throws a NullPointerException here
        // instead of returning null.
        if (ruleID.equals("WorkitemTraceability")) {
            // The ID "WorkitemTraceability" is served by the class in the obsolete package, not by
            // one in the rule package.
            res = new WorkitemTraceabilityObsolete(ruleID);
        } else if (ruleID.equals("SystemMetaphor")) {
            res = new SystemMetaphor(ruleID);
        } else if (ruleID.equals("UnmodifiedTaskUserStoryEstimates")) {
            res = new UnmodifiedTaskUserStoryEstimates(ruleID);
        } else if (ruleID.equals("CorrectUserStories")) {
            res = new CorrectUserStories(ruleID);
        } else if (ruleID.equals("UserStoriesCorrectEsimation")) {
            res = new UserStoriesCorrectEsimation(ruleID);
        } else if (ruleID.equals("TaskCorrectEsimation")) {
            res = new TaskCorrectEsimation(ruleID);
        } else if (ruleID.equals("RegularBuilds")) {
            res = new RegularBuilds(ruleID);
        }  else if (ruleID.equals("WorkitemExistence")) {
            res = new WorkitemExistence (ruleID);
        }  else if (ruleID.equals("ProjectTeam")) {
            res = new ProjectTeam(ruleID);
        }  else if (ruleID.equals("UserStoryToTaskRelation")) {
            res = new UserStoryToTaskRelation(ruleID);
        }  else if (ruleID.equals("UserStoryToAcceptanceTestRelation")) {
            res = new UserStoryToAcceptanceTestRelation(ruleID);
        }

        // Null for any unlisted ID, for example "projectteam" in lower case, so callers must
        // expect a null rule.
        return res;
    }
}
