/*
 * Runs each rule registered by ViolationFactory through the goal by rule ID alone, against a fresh
 * TrackerTestProject in a temporary folder. Each test edits the project attributes or adds work
 * items and builds, and sets the rule's newline-separated key=value configuration. It then
 * compares the resulting violation IDs, violation properties and score data. Violation IDs join
 * the rule ID, an optional violation kind and the work item or date with colons. The last tests
 * cover a rule whose configured types the tracker lacks, and a run that fails on an author who is
 * no user.
 */
package com.cydevia.tracker.report.rule;

import static com.cydevia.tracker.maven.TrackerTestProject.ids;
import static com.cydevia.tracker.maven.TrackerTestProject.properties;
import static com.cydevia.tracker.maven.TrackerTestProject.score;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.tracker.maven.TrackerTestProject;

import java.util.Arrays;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each rule that ViolationFactory registers, run by its ID through the goal.
 */
public class RulesTest {

    /**
     * A new folder per test keeps each run's generated fact bases apart.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected TrackerTestProject project;

    @Before
    public void setUp() {
        project = new TrackerTestProject(folder.getRoot());
    }

    @Test
    public void systemMetaphorFlagsABlankDescription() throws Exception {
        // Replacing the description with two spaces shows that a whitespace-only description
        // counts as missing.
        project.projectAttributes = project.projectAttributes.replace("A market stall", "  ");
        IFactBase factBase = project.rule("SystemMetaphor", "").run();
        // The full property set of a violation not tied to a work item: provider, type, run date,
        // rule and the project author pm.
        assertEquals("{provider=Tracker, type=TrackerViolation, date=" + project.day(0) + ", rule=SystemMetaphor, author=pm}",
                properties(factBase, "violation", "SystemMetaphor"));
        assertEquals("{isMetaphorExist=false}", score(factBase, "SystemMetaphor"));
    }

    @Test
    public void regularBuildsFlagsNoBuildInThePeriod() throws Exception {
        // The only build is 10 days old, outside the 7-day period.
        project.add("<build date=\"" + project.day(-10) + "\"/>");
        IFactBase factBase = project.rule("RegularBuilds", "period-in-days=7").run();
        // The violation is keyed by the start of the period, day(-7), not by the date of the last
        // build.
        assertEquals(Arrays.asList("RegularBuilds:date:" + project.day(-7)), ids(factBase, "violation"));
        assertEquals("{isFreshBuilds=false}", score(factBase, "RegularBuilds"));
    }

    @Test
    public void projectTeamFlagsARoleNobodyHolds() throws Exception {
        // Appending tester to the attribute that ends in project_manager adds a role, and
        // customer-role=tester selects it; no user holds it, so one of the three required roles is
        // reported missing.
        project.projectAttributes = project.projectAttributes.replace("project_manager\"", "project_manager, tester\"");
        IFactBase factBase = project.rule("ProjectTeam", "customer-role=tester").run();
        assertEquals(Arrays.asList("ProjectTeam"), ids(factBase, "violation"));
        assertTrue(properties(factBase, "violation", "ProjectTeam").endsWith("author=pm, missed-role=tester}"));
        assertEquals("{totalRequiredRoles=3, violationsCount=1}", score(factBase, "ProjectTeam"));
    }

    @Test
    public void workitemExistenceFlagsAMissingType() throws Exception {
        // The only acceptance test is resolved, yet the rule reports the type as missing, so
        // resolved items do not count toward existence.
        project.item("id=\"AT-1\" type=\"acceptancetest\" author=\"cust\" resolved=\"true\"", "");
        IFactBase factBase = project.rule("WorkitemExistence", "work-item-type=acceptancetest").run();
        assertEquals(Arrays.asList("WorkitemExistence:acceptancetest"), ids(factBase, "violation"));
        assertEquals("{isWorkitemsExist=false}", score(factBase, "WorkitemExistence"));
    }

    @Test
    public void correctUserStoriesFlagsAuthorsAndDescriptions() throws Exception {
        // Worked case with bounds 10 and 40: US-1's description has 24 characters and a customer
        // author, so it passes. US-2 has the same text but a developer author, US-3 has only 5
        // characters, and US-4 is resolved and left out.
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\" description=\"As a buyer I pay by card\"", "")
               .item("id=\"US-2\" type=\"userstory\" author=\"dev1\" description=\"As a buyer I pay by card\"", "")
               .item("id=\"US-3\" type=\"userstory\" author=\"cust\" description=\"Short\"", "")
               .item("id=\"US-4\" type=\"userstory\" author=\"dev1\" resolved=\"true\"", "");
        IFactBase factBase = project.rule("CorrectUserStories", "minimal-characters=10\nmaximal-characters=40").run();
        assertEquals(Arrays.asList("CorrectUserStories:author violation:US-2", "CorrectUserStories:description violation:US-3"),
                ids(factBase, "violation"));
        assertTrue(properties(factBase, "violation", "CorrectUserStories:author violation:US-2")
                .endsWith("workitem-author=Dana, author-roles=developer, violation type=author violation}"));
        assertTrue(properties(factBase, "violation", "CorrectUserStories:description violation:US-3")
                .endsWith("characters count=5, violation type=description violation}"));
        // Two violations among three open stories; the resolved US-4 is not in the total.
        assertEquals("{violationsCount=2, totalUserStoryCount=3}", score(factBase, "CorrectUserStories"));
    }

    @Test
    public void userStoriesCorrectEsimationFlagsEstimatesEstimatorsAndRisks() throws Exception {
        // Risk entries match risk-type=risk; only US-3 lacks one, so it alone gets a risk
        // violation.
        String risk = "<risk field=\"risk\" value=\"high\"/>";
        // US-1 is the passing case: estimated, with a risk, and dev1 is both its assignee and the
        // user on its estimate entry.
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\" estimate=\"16\" assignees=\"dev1\"",
                        risk + project.estimate("dev1", -1, "16", null))
               .item("id=\"US-2\" type=\"userstory\" author=\"cust\" assignees=\"dev1\"", risk)
               .item("id=\"US-3\" type=\"userstory\" author=\"dev1\" estimate=\"4\" assignees=\"dev2\"",
                        project.estimate("cust", -1, "4", null))
               .item("id=\"US-4\" type=\"userstory\" author=\"cust\" estimate=\"8\"", risk);
        // An estimate of 4 is flagged and 16 is not, though 4 lies between 1 and 5 and 16 does
        // not, so the estimate is converted before it is compared with the day bounds.
        IFactBase factBase = project.rule("UserStoriesCorrectEsimation",
                "work-item-type=userstory\nrisk-type=risk\nminimum-days=1\nmaximum-days=5").run();
        String id = "UserStoriesCorrectEsimation:";
        // IDs are grouped by violation kind. US-3 alone gets three kinds: an estimate outside the
        // bounds, an estimate entered by cust rather than its assignee dev2, and no risk.
        assertEquals(Arrays.asList(id + "estimation existence violation:US-2", id + "correct estimation violation:US-3",
                id + "estimator violation:US-3", id + "estimator violation:US-4", id + "risk violation:US-3"),
                ids(factBase, "violation"));
        assertTrue(properties(factBase, "violation", id + "correct estimation violation:US-3").contains("author=Lee,"));
        assertTrue(properties(factBase, "violation", id + "estimator violation:US-3")
                .contains("author=pm, workitem-id=US-3, workitem-type=userstory, estimator=cust, author-roles=customer"));
        // US-4 has no estimate entry, and its estimator is reported as a resolved name, unlike
        // US-3, whose entry records the user id cust.
        assertTrue(properties(factBase, "violation", id + "estimator violation:US-4").contains("estimator=Chris"));
        // violationsCount counts stories, not violations: five violation facts fall on three
        // stories, US-2, US-3 and US-4.
        assertEquals("{violationsCount=3, totalUserStoriesCount=4}", score(factBase, "UserStoriesCorrectEsimation"));
    }

    @Test
    public void taskCorrectEsimationChecksTheCurrentIterationsTasks() throws Exception {
        // Only items with timepoint it1 are checked; T-4 in it0 is left out, giving totalTasks=4.
        project.item("id=\"T-1\" type=\"task\" author=\"dev1\" timepoint=\"it1\" estimate=\"8\" assignees=\"dev1\"",
                        project.estimate("dev1", -1, "8", null))
               .item("id=\"T-2\" type=\"task\" author=\"dev1\" timepoint=\"it1\" assignees=\"dev1\"", "")
               .item("id=\"T-3\" type=\"task\" author=\"pm\" timepoint=\"it1\" estimate=\"40\" assignees=\"dev2\"",
                        project.estimate("pm", -1, "40", null))
               .item("id=\"T-4\" type=\"task\" author=\"pm\" timepoint=\"it0\" estimate=\"40\"", "")
               .item("id=\"T-5\" type=\"task\" author=\"dev2\" timepoint=\"it1\" estimate=\"8\" assignees=\"dev1\"", "");
        // Hour bounds 2 to 16: T-1's 8 passes and T-3's 40 is too high, while T-2 has no estimate
        // at all.
        IFactBase factBase = project.rule("TaskCorrectEsimation", "minimum-hours=2\nmaximum-hours=16").run();
        // Unlike the user-story rule, estimator violations are listed before correct-estimation
        // ones. T-3's estimate was entered by pm rather than its assignee dev2; T-5 has no entry,
        // and its estimator is reported by name.
        assertEquals(Arrays.asList("TaskCorrectEsimation:estimation existence violation:T-2",
                "TaskCorrectEsimation:estimator violation:T-3", "TaskCorrectEsimation:estimator violation:T-5",
                "TaskCorrectEsimation:correct estimation violation:T-3"), ids(factBase, "violation"));
        assertTrue(properties(factBase, "violation", "TaskCorrectEsimation:estimator violation:T-5").contains("estimator=Lee"));
        // The estimate is reported as a decimal, 40.0, from the attribute value 40.
        assertTrue(properties(factBase, "violation", "TaskCorrectEsimation:correct estimation violation:T-3")
                .contains("estimation=40.0"));
        // Three tasks, T-2, T-3 and T-5, hold the four violations.
        assertEquals("{violationsCount=3, totalTasks=4}", score(factBase, "TaskCorrectEsimation"));
    }

    @Test
    public void unmodifiedEstimatesFlagsReestimationsInTheIteration() throws Exception {
        // T-1 has two estimate entries, four and two days back; US-1 has one eight days back, and
        // AT-1 one two days back.
        project.item("id=\"T-1\" type=\"task\" author=\"dev1\" timepoint=\"it1\" estimate=\"8\"",
                        project.estimate("dev1", -4, "4", null) + project.estimate("dev1", -2, "8", "4"))
               .item("id=\"US-1\" type=\"userstory\" author=\"cust\" timepoint=\"it1\" estimate=\"8\"",
                        project.estimate("dev1", -8, "8", "4"))
               .item("id=\"AT-1\" type=\"acceptancetest\" author=\"cust\" timepoint=\"it1\"",
                        project.estimate("dev1", -2, "8", "4"));
        IFactBase factBase = project.rule("UnmodifiedTaskUserStoryEstimates", "").run();
        // Only T-1 is flagged. US-1's entry is eight days old, and AT-1 is an acceptance test,
        // outside the task and user-story types counted in totalWorkitems=2.
        assertEquals(Arrays.asList("UnmodifiedTaskUserStoryEstimates:T-1"), ids(factBase, "violation"));
        // The violation is attributed to pm rather than to dev1, the item's author.
        assertTrue(properties(factBase, "violation", "UnmodifiedTaskUserStoryEstimates:T-1")
                .endsWith("author=pm, workitem-id=T-1, workitem-type=task, violation type=task violation}"));
        assertEquals("{violationCount=1, totalWorkitems=2}", score(factBase, "UnmodifiedTaskUserStoryEstimates"));
    }

    @Test
    public void userStoryToTaskRelationNeedsATaskOfTheSameIteration() throws Exception {
        // A story needs an implementing task in iteration it1: US-1 has one, US-2's task T-2 is in
        // it0, and US-3 has none.
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\" timepoint=\"it1\"", "")
               .item("id=\"US-2\" type=\"userstory\" author=\"cust\" timepoint=\"it1\"", "")
               .item("id=\"US-3\" type=\"userstory\" author=\"cust\" timepoint=\"it1\"", "")
               .item("id=\"T-1\" type=\"task\" author=\"dev1\" timepoint=\"it1\"", "<link role=\"implements\" to=\"US-1\"/>")
               .item("id=\"T-2\" type=\"task\" author=\"dev1\" timepoint=\"it0\"", "<link role=\"implements\" to=\"US-2\"/>");
        IFactBase factBase = project.rule("UserStoryToTaskRelation",
                "work-item-from=task\nwork-item-to=userstory\nrelation=implements").run();
        assertEquals(Arrays.asList("UserStoryToTaskRelation:US-2", "UserStoryToTaskRelation:US-3"), ids(factBase, "violation"));
        assertEquals("{violationsCount=2, totalUserStories=3, isIterationExist=true}", score(factBase, "UserStoryToTaskRelation"));
    }

    @Test
    public void userStoryToAcceptanceTestRelationChecksTheCurrentRelease() throws Exception {
        // US-3 has no timepoint and is left out of the total of 2; US-1 in it0 and US-2 in r1 are
        // both counted.
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\" timepoint=\"it0\"", "")
               .item("id=\"US-2\" type=\"userstory\" author=\"cust\" timepoint=\"r1\"", "")
               .item("id=\"US-3\" type=\"userstory\" author=\"cust\"", "")
               .item("id=\"AT-1\" type=\"acceptancetest\" author=\"cust\"", "<link role=\"verifies\" to=\"US-1\"/>")
               .item("id=\"AT-2\" type=\"acceptancetest\" author=\"cust\"", "<link role=\"implements\" to=\"US-2\"/>");
        IFactBase factBase = project.rule("UserStoryToAcceptanceTestRelation",
                "work-item-from=acceptancetest\nwork-item-to=userstory\nrelation=verifies").run();
        // AT-2 links US-2 with implements rather than the configured verifies, so only US-2 is
        // flagged.
        assertEquals(Arrays.asList("UserStoryToAcceptanceTestRelation:US-2"), ids(factBase, "violation"));
        assertEquals("{violationsCount=1, totalUserStories=2, isReleaseExist=true}",
                score(factBase, "UserStoryToAcceptanceTestRelation"));
    }

    @Test
    public void workitemTraceabilityFlagsItemsLongWithoutLinks() throws Exception {
        // T-1 is 10 days old and implements a user story; T-2 is as old but implements a task,
        // which is not the configured target type.
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\"", "")
               .item("id=\"T-1\" type=\"task\" author=\"dev1\" created=\"" + project.day(-10) + "\"",
                        "<link role=\"implements\" to=\"US-1\"/>")
               .item("id=\"T-2\" type=\"task\" author=\"dev1\" created=\"" + project.day(-10) + "\"",
                        "<link role=\"implements\" to=\"T-1\"/>")
               .item("id=\"T-3\" type=\"task\" author=\"dev1\"", "")
               .item("id=\"T-4\" type=\"task\" author=\"dev1\" resolved=\"true\" created=\"" + project.day(-10) + "\"", "");
        // With maximum-not-traceable-time=3, T-3, given no created date and no link, is not
        // flagged. The resolved T-4 is left out, giving a total of 3.
        IFactBase factBase = project.rule("WorkitemTraceability", "work-item-from=task\nwork-item-to=userstory\n"
                + "relation=implements\nmaximum-not-traceable-time=3").run();
        assertEquals(Arrays.asList("WorkitemTraceability:T-2"), ids(factBase, "violation"));
        assertTrue(properties(factBase, "violation", "WorkitemTraceability:T-2")
                .endsWith("author=Dana, workitem-id=T-2, workitem-type=task, workitem-to=userstory, relation=implements}"));
        assertEquals("{violation count=1, total workitems count=3}", score(factBase, "WorkitemTraceability"));
    }

    @Test
    public void ruleStoresOnlyExistenceDataWhenTheTrackerLacksItsTypes() throws Exception {
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\" timepoint=\"it1\"", "");
        // Neither bug items nor blocks links exist in the tracker, so the rule records no
        // violations, and its score holds only which configured type and relation are missing.
        IFactBase factBase = project.rule("UserStoryToTaskRelation",
                "work-item-from=bug\nwork-item-to=userstory\nrelation=blocks").run();
        assertEquals(Arrays.asList(), ids(factBase, "violation"));
        assertEquals("{is-work-item-type-exist=false, work-item-type=bug, is-work-item-relation-exist=false,"
                + " work-item-relation-type=blocks}", score(factBase, "UserStoryToTaskRelation"));
    }

    @Test
    public void ruleFailsOnAnAuthorWhoIsNoUser() throws Exception {
        // ghost is not among the project's users.
        project.item("id=\"US-1\" type=\"userstory\" author=\"ghost\"", "");
        project.rule("CorrectUserStories", "minimal-characters=10\nmaximal-characters=40");
        try {
            // The goal must fail with a MojoExecutionException naming both the unknown author and
            // the work item; fail catches a run that completes.
            project.run();
            fail("no error");
        } catch (MojoExecutionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown author 'ghost' of work item US-1"));
        }
    }
}
