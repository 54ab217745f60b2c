/*
 * Test state lives in public fields: project attributes, tracker data, general configuration, mode
 * and source settings. Tests change these fields between runs, and mojo() writes them all to disk
 * on each call, so each change made before mojo() or run() takes effect. All dates are offsets
 * from one now fixed at construction, which is also the session start time, so day offsets agree
 * with the audit time. The static helpers read only the top-level elements of a factbase.
 */
package com.cydevia.tracker.maven;

import com.cydevia.qcentre.factbase.FactElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.qcentreinteraction.audit.model.RuleInitializer;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.tracker.report.TrackerCheck;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystemSession;

/**
 * A project folder with its source settings, general configuration, rule files and tracker data,
 * audited through the mojo or a TrackerCheck as the mojo drives it. Iteration it1 holds now,
 * iteration it0 ended before it, release r1 holds both.
 */
public class TrackerTestProject {

    /**
     * Fixed once, so day(-1) stays one day before the start time the mojo is given, however long a
     * test runs.
     */
    public final Date now = new Date();
    public final File dir;
    /**
     * Declares the ids the data uses: manager pm, the work item types, the roles, the link roles
     * and the risk field risk.
     */
    public String projectAttributes = "id=\"p1\" description=\"A market stall\" manager=\"pm\" hours-in-working-day=\"8\""
            + " workitem-types=\"userstory, task, acceptancetest\" roles=\"developer, customer, project_manager\""
            + " link-roles=\"implements, verifies\" risk-fields=\"risk\"";
    public StringBuffer data = new StringBuffer();
    /**
     * Written into tracker-check.properties. The keys match ConfigurationHelper's getters;
     * release-pattern makes "Release 1" a release, and initial-estimate is the change name that
     * estimate() writes.
     */
    public String general = "work-item-resolved=false\nwork-item-type-user-story=userstory\nwork-item-type-task=task\n"
            + "developer-role=developer\ncustomer-role=customer\nproject-manager-role=project_manager\n"
            + "release-pattern=Release.*\ninitial-estimate=initialEstimate\n";
    public String mode = "Mock";
    public String sourceSettings = "tracker-data=tracker-data.xml\n";

    public TrackerTestProject(File dir) {
        this.dir = dir;
        // r1 spans −30 to 30 days and holds both it0 (−20 to −6) and it1 (−5 to 5); only it1 holds
        // now.
        data.append("<user id=\"pm\" name=\"Pat\" roles=\"project_manager\"/>")
            .append("<user id=\"cust\" name=\"Chris\" roles=\"customer\"/>")
            .append("<user id=\"dev1\" name=\"Dana\" roles=\"developer\"/>")
            .append("<user id=\"dev2\" name=\"Lee\" roles=\"developer\"/>")
            .append("<timepoint id=\"r1\" name=\"Release 1\" start=\"" + day(-30) + "\" end=\"" + day(30) + "\"/>")
            .append("<timepoint id=\"it0\" name=\"Iteration 0\" start=\"" + day(-20) + "\" end=\"" + day(-6) + "\"/>")
            .append("<timepoint id=\"it1\" name=\"Iteration 1\" start=\"" + day(-5) + "\" end=\"" + day(5) + "\"/>");
    }

    /** The date the given number of days from now, as the data file writes it. */
    public String day(int days) {
        // The int offset times a long gives a long, so large offsets do not overflow. The format
        // drops seconds, so day(0) is now truncated to the minute.
        return Utils.getStrDate(new Date(now.getTime() + days * Utils.MILLIS_IN_DAY));
    }

    public TrackerTestProject add(String xml) {
        // The XML is appended as given and must be well formed inside the project element.
        data.append(xml);
        return this;
    }

    /** Adds a work item created a day ago unless the attributes say when. */
    public TrackerTestProject item(String attributes, String children) {
        // The check is textual, so any "created=" in the attributes suppresses the default.
        String created = attributes.indexOf("created=") < 0 ? " created=\"" + day(-1) + "\"" : "";
        return add("<workitem " + attributes + created + ">" + children + "</workitem>");
    }

    /** A history entry of the given day that changes the estimate; a null value is left out. */
    public String estimate(String author, int days, String added, String removed) {
        // estimate("dev1", -2, "8", null) gives a history entry by dev1 dated two days ago with
        // one change named initialEstimate that has added="8" and no removed attribute.
        return "<history author=\"" + author + "\" date=\"" + day(days) + "\"><change name=\"initialEstimate\""
                + (added == null ? "" : " added=\"" + added + "\"") + (removed == null ? "" : " removed=\"" + removed + "\"")
                + "/></history>";
    }

    public TrackerTestProject rule(String id, String parameters) throws IOException {
        // Writing the same id again replaces that rule's parameters, which the tests rely on.
        write("etc/" + id + ".properties", parameters);
        return this;
    }

    public void write(String path, String text) throws IOException {
        File file = new File(dir, path);
        // For a top-level path the parent is dir itself.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    public TrackerCheckMojo mojo() throws IOException {
        // Rewritten on every call, so items added after an earlier mojo() call still reach the
        // next run.
        write("tracker-data.xml", "<project " + projectAttributes + ">" + data + "</project>");
        write("tracker-check.properties", "factbase-repository=target/factbases\n" + general);
        write("source-settings.properties", sourceSettings);
        // The rule folder is created even when no rule file exists.
        new File(dir, "etc").mkdirs();
        TrackerCheckMojo mojo = new TrackerCheckMojo();
        mojo.project = new MavenProject();
        mojo.project.setFile(new File(dir, "pom.xml"));
        // Only the start time is set in the request, so the goal sees now as the run time.
        mojo.session = new MavenSession(null, (RepositorySystemSession) null,
                new DefaultMavenExecutionRequest().setStartTime(now), new DefaultMavenExecutionResult());
        mojo.setLog(new SystemStreamLog());
        mojo.configurationPath = "./etc/";
        mojo.generalConfigurationPath = ".";
        mojo.buildFailureIgnore = false;
        mojo.temporaryStoragePath = new File(dir, "target/tracker-check-temp").getPath();
        mojo.sourceSettingsPath = "source-settings.properties";
        mojo.cydeviaProviderMode = mode;
        return mojo;
    }

    /** Runs the goal, failing on any error, and answers the factbase it stored. */
    public IFactBase run() throws Exception {
        TrackerCheckMojo mojo = mojo();
        // getFactbase returns null when the goal ends without a factbase, as the tests with
        // missing settings or ignored failures expect.
        mojo.execute();
        return mojo.getFactbase();
    }

    /** Drives a TrackerCheck whose getRules builds the rules that the function makes, as the mojo does. */
    public IFactBase run(final Function<String, IRule> ruleMaker) throws Exception {
        TrackerCheckMojo mojo = mojo();
        // The anonymous subclass replaces getRules: RuleInitializer still reads the configuration
        // path, but each instance id gets the rule that ruleMaker returns.
        TrackerCheck check = new TrackerCheck(mojo.temporaryStoragePath, mojo.configurationPath,
                mojo.generalConfigurationPath, mojo.sourceSettingsPath, mode) {
            protected List getRules() throws Exception {
                RuleInitializer initializer = new RuleInitializer(configurationPath, ruleFactbase) {
                    protected IRule createRule(String instanceID) {
                        return ruleMaker.apply(instanceID);
                    }
                };
                initializer.execute();
                return initializer.getRules();
            }
        };
        // The calls run in the order the mojo uses: Maven data, init, execute, then storeFactbase.
        // close runs in finally, even when a step throws.
        check.setMavenData(mojo.project, mojo.session, mojo.getLog(), now);
        try {
            check.init();
            check.execute();
            check.storeFactbase();
            return check.getFactBase();
        } finally {
            check.close();
        }
    }

    /** The ids of the factbase's elements of the kind, in order. */
    public static List ids(IFactBase factBase, String kind) {
        List res = new ArrayList();
        // Only direct children of the root are scanned; nested elements are not.
        Iterator iter = ((FactElement) factBase.getRootElement()).getChildren().iterator();
        while (iter.hasNext()) {
            FactElement element = (FactElement) iter.next();
            if (element.getKind().equals(kind)) {
                res.add(element.getId());
            }
        }
        return res;
    }

    /** The properties of the first element of the kind and id, as "{name=value, ...}". */
    public static String properties(IFactBase factBase, String kind, String id) {
        Iterator iter = ((FactElement) factBase.getRootElement()).getChildren().iterator();
        while (iter.hasNext()) {
            FactElement element = (FactElement) iter.next();
            if (element.getKind().equals(kind) && element.getId().equals(id)) {
                // The text comes from the properties' toString, for example "{isFreshBuilds=true}"
                // in the tests.
                return element.getProperties().toString();
            }
        }
        return null;
    }

    public static String score(IFactBase factBase, String ruleID) {
        // A rule's score is the VALUE element whose id is the rule id.
        return properties(factBase, FactElement.VALUE, ruleID);
    }
}
