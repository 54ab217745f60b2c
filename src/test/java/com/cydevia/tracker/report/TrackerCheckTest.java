/*
 * Runs tracker checks whose rules are built by the check itself rather than looked up by ID, each
 * against a fresh TrackerTestProject in a temporary folder. Each test declares work items and a
 * rule configuration on the project. It then runs the project with a factory that turns the rule
 * ID into a check, and reads back violation IDs, violation properties and score data from the
 * resulting fact base. The helpers testResult and suite build the test-result fact bases that the
 * acceptance-test check reads from disk.
 */
package com.cydevia.tracker.report;

import static com.cydevia.tracker.maven.TrackerTestProject.ids;
import static com.cydevia.tracker.maven.TrackerTestProject.properties;
import static com.cydevia.tracker.maven.TrackerTestProject.score;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.FactBaseRepository;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.tracker.maven.TrackerTestProject;
import com.cydevia.tracker.report.fact.WorkitemExistenceByFrequencyFact;
import com.cydevia.tracker.report.rule.BaseTrackerCheck;
import com.cydevia.tracker.report.rule.obsolete.PassedAcceptanceTestsObsolete;
import com.cydevia.tracker.report.rule.obsolete.WorkitemAcceptanceTestsObsolete;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules that ViolationFactory leaves out, built by a TrackerCheck's own getRules.
 */
public class TrackerCheckTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so projects never
     * share files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected TrackerTestProject project;

    @Before
    public void setUp() {
        // Rebuilt before every test, so item and rule settings made by one test cannot leak into
        // another.
        project = new TrackerTestProject(folder.getRoot());
    }

    @Test
    public void passedAcceptanceTestsReadsTheNewestTestResults() throws Exception {
        project.item("id=\"AT-1\" type=\"acceptancetest\" author=\"cust\"", "<field name=\"testCustomField\" value=\"Login\"/>")
               .item("id=\"AT-2\" type=\"acceptancetest\" author=\"cust\"", "<field name=\"testCustomField\" value=\"Pay\"/>")
               .item("id=\"AT-3\" type=\"acceptancetest\" author=\"dev1\"", "<field name=\"testCustomField\" value=\"Cart\"/>")
               .rule("PassedAcceptanceTests", "");
        IFactBase factBase = project.run(id -> new PassedAcceptanceTestsObsolete(id));
        // No test-result fact base is on disk yet, so the check reports that no tests exist and
        // counts nothing, rather than flagging every acceptance test.
        assertEquals("{isTestsExist=false, total tests=0, violation count=0}", score(factBase, "PassedAcceptanceTests"));

        // Two results for project p1, named by timestamp: the older one has no failures, so any
        // violation below can only come from the newer one.
        project.write("target/factbases/p1/test-result/20250101000000.xml", testResult("0", "0", "0"));
        project.write("target/factbases/p1/test-result/20260101000000.xml", testResult("1", "0", "2"));
        factBase = project.run(id -> new PassedAcceptanceTestsObsolete(id));
        // In the newer result Login has 1 failure, Pay none and Cart 2 errors, so AT-1 and AT-3
        // are flagged; a failure and an error both count.
        assertEquals(Arrays.asList("PassedAcceptanceTests:AT-1", "PassedAcceptanceTests:AT-3"), ids(factBase, "violation"));
        // The author is reported as a name resolved from the user id dev1, not as the id itself.
        assertTrue(properties(factBase, "violation", "PassedAcceptanceTests:AT-3")
                .endsWith("author=Dana, workitem-id=AT-3, workitem-type=acceptancetest, test name=Cart}"));
        assertEquals("{isTestsExist=true, total tests=3, violation count=2}", score(factBase, "PassedAcceptanceTests"));
    }

    /**
     * Builds a test-result fact base for project p1 with one structure per suite; Login and Pay
     * are the only suites given failures, and Cart is the only one given errors.
     */
    protected String testResult(String loginFailures, String payFailures, String cartErrors) {
        return "<factbase id=\"test-result\" project=\"p1\" tag=\"t\"><structure id=\"root\">"
                + suite("Login", loginFailures, "0") + suite("Pay", payFailures, "0") + suite("Cart", "0", cartErrors)
                + "</structure></factbase>";
    }

    /**
     * One suite structure, whose name property is what an acceptance test's testCustomField value
     * refers to, as AT-1's Login does.
     */
    protected String suite(String name, String failures, String errors) {
        return "<structure id=\"" + name + "\"><property name=\"name\" value=\"" + name + "\"/>"
                + "<property name=\"failures\" value=\"" + failures + "\"/><property name=\"errors\" value=\"" + errors
                + "\"/></structure>";
    }

    @Test
    public void workitemAcceptanceTestsFlagsItemsWithoutTest() throws Exception {
        project.item("id=\"US-1\" type=\"userstory\" author=\"cust\"", "<field name=\"testCustomField\" value=\"Login\"/>")
               .item("id=\"US-2\" type=\"userstory\" author=\"cust\"", "<field name=\"testCustomField\" value=\"\"/>")
               .item("id=\"US-3\" type=\"userstory\" author=\"cust\"", "")
               .item("id=\"US-4\" type=\"userstory\" author=\"cust\" resolved=\"true\"", "")
               .rule("WorkitemAcceptanceTests", "work-item-type=userstory");
        IFactBase factBase = project.run(id -> new WorkitemAcceptanceTestsObsolete(id));
        // US-2's field is present but empty and US-3 has none, so both count as lacking a test;
        // US-4 is resolved and left out, giving a total of 3.
        assertEquals(Arrays.asList("WorkitemAcceptanceTests:US-2", "WorkitemAcceptanceTests:US-3"), ids(factBase, "violation"));
        assertEquals("{violation count=2, total=3}", score(factBase, "WorkitemAcceptanceTests"));
    }

    @Test
    public void frequencyFactStoresItsTypeAndDates() throws Exception {
        project.rule("Frequency", "");
        // An anonymous check whose doExecuteRule builds one frequency fact directly; the other
        // hooks are stubbed, so existence is reported as present and nothing is scored.
        IRule rule = new BaseTrackerCheck() {
            protected void doExecuteRule() {
                WorkitemExistenceByFrequencyFact fact = new WorkitemExistenceByFrequencyFact(FactBaseFactory.getInstance()
                        .createViolationFactElement(ruleID, getProvider(), getViolationType(), "-", ruleFactbase.getRootElement()),
                        ruleID, "pm");
                // The start and end dates come from two clocks, project.now and Environment's
                // current date; the assertion expects both to fall on day(0).
                fact.setStartDate(project.now);
                fact.setEndDate(Environment.getInstance().getCurrentDate());
                fact.setWorkitemType("task");
            }

            protected void doStoreScoreData(IValueFactElement fact) {
            }

            protected boolean checkCydeviaItemsExistence() {
                return true;
            }

            protected void scoreExistenceData(IValueFactElement fact) {
            }
        };
        project.run(id -> rule);
        // Reloads the stored tracker-check fact base for p1 from target/factbases, so the
        // assertion checks what was written to disk rather than the in-memory result.
        IFactBase stored = new FactBaseRepository(new File(folder.getRoot(), "target/factbases"))
                .loadFactBase("tracker-check", "p1", null, false);
        assertTrue(properties(stored, "violation", "Frequency").endsWith("start-date=" + project.day(0)
                + ", end-date=" + project.day(0) + ", workitem-type=task}"));
    }
}
