/*
 * Runs the tracker-check goal end to end on a temporary project built by TrackerTestProject. Each
 * test starts with a build dated a day ago and rule files for SystemMetaphor and RegularBuilds,
 * then checks either the stored factbase or an error text. assertFails expects a
 * MojoExecutionException whose message contains a given fragment. The server test serves the data
 * file from a local HTTP server so that Standard mode reads it by URL.
 */
package com.cydevia.tracker.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.FactBaseRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackerCheckMojoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected TrackerTestProject project;

    @Before
    public void setUp() throws Exception {
        project = new TrackerTestProject(folder.getRoot());
        project.add("<build date=\"" + project.day(-1) + "\"/>");
        // RegularBuilds gets a seven-day period, and the build one day old falls within it; the
        // tests expect isFreshBuilds=true.
        project.rule("SystemMetaphor", "").rule("RegularBuilds", "period-in-days=7");
    }

    @Test
    public void goalRunsTheConfiguredRulesInOrderAndStoresTheFactbase() throws Exception {
        // A rule file with an unknown id; the expected id list shows it adds no value element and
        // does not stop the run.
        project.rule("NoSuchRule", "");
        IFactBase factBase = project.run();

        // The expected order is alphabetical by id, not the order in which the rule files were
        // written.
        assertEquals(Arrays.asList("RegularBuilds", "SystemMetaphor"), TrackerTestProject.ids(factBase, "value"));
        // The repository folder matches factbase-repository in tracker-check.properties, and equal
        // tags show the stored factbase is the one the run returned.
        IFactBase stored = new FactBaseRepository(new File(folder.getRoot(), "target/factbases"))
                .loadFactBase("tracker-check", "p1", null, false);
        assertEquals(factBase.getTag(), stored.getTag());
        assertEquals("{isFreshBuilds=true}", TrackerTestProject.score(stored, "RegularBuilds"));
        assertEquals("{isMetaphorExist=true}", TrackerTestProject.score(stored, "SystemMetaphor"));
    }

    @Test
    public void goalWithoutSourceSettingsEndsWithoutFactbase() throws Exception {
        TrackerCheckMojo mojo = project.mojo();
        // mojo() has already written the files, so only this path is missing when the goal runs.
        mojo.sourceSettingsPath = null;
        mojo.execute();
        assertNull(mojo.getFactbase());
        assertTrue(!new File(folder.getRoot(), "target/factbases").exists());
    }

    @Test
    public void badRuleParameterFailsTheBuildOnlyWhenNotIgnored() throws Exception {
        project.rule("RegularBuilds", "period-in-days=abc");
        TrackerCheckMojo mojo = project.mojo();
        // When failures are ignored, the bad value ends the goal without a factbase and without an
        // exception.
        mojo.buildFailureIgnore = true;
        mojo.execute();
        assertNull(mojo.getFactbase());

        // assertFails builds a fresh mojo with buildFailureIgnore false, so the same bad value now
        // throws.
        assertFails("period-in-days");
        // An empty rule file drops the parameter, so the missing-parameter message appears
        // instead.
        project.rule("RegularBuilds", "");
        assertFails("Rule RegularBuilds has no parameter period-in-days");
    }

    @Test
    public void providerErrorsNameTheirCause() throws Exception {
        // mojo() reads mode and sourceSettings on each run, so changing them before assertFails
        // takes effect.
        project.mode = "Remote";
        assertFails("Unknown provider mode: Remote");
        project.mode = "Mock";
        project.sourceSettings = "tracker-data=missing.xml\n";
        assertFails("missing.xml");
        // With empty source settings the error names the missing tracker-data key.
        project.sourceSettings = "";
        assertFails("no tracker-data");
        project.sourceSettings = "tracker-data=tracker-data.xml\n";
        // The Workitem constructor rejects this item because its assignee is not a known user.
        project.add("<workitem id=\"US-1\" type=\"userstory\" author=\"cust\" created=\"" + project.day(-1)
                + "\" assignees=\"nobody\"/>");
        assertFails("Unknown assignee 'nobody' of work item US-1");
    }

    @Test
    public void standardModeReadsTheTrackerServer() throws Exception {
        final File data = new File(folder.getRoot(), "server-data.xml");
        // Called here only to write tracker-data.xml, so that the server can send a copy of it.
        project.mojo();
        Files.copy(new File(folder.getRoot(), "tracker-data.xml").toPath(), data.toPath());
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/project", exchange -> {
            byte[] body = Files.readAllBytes(data.toPath());
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String address = "http://localhost:" + server.getAddress().getPort() + "/project";
        project.mode = "Standard";
        // The test expects the data to come from the URL, downloaded into the temp folder as
        // tracker-data.xml, not from the file named here.
        project.sourceSettings = "tracker-data=unused.xml\ntracker-url=" + address + "\n";
        try {
            IFactBase factBase = project.run();
            assertEquals("{isFreshBuilds=true}", TrackerTestProject.score(factBase, "RegularBuilds"));
            assertTrue(new File(folder.getRoot(), "target/tracker-check-temp/tracker-data.xml").isFile());
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the same settings must fail with the address in the
        // message.
        assertFails("Cannot read the tracker server at " + address);
    }

    protected void assertFails(String message) throws Exception {
        try {
            project.run();
            fail("no error");
        } catch (MojoExecutionException e) {
            // The actual message is the assertion text, so a mismatch shows what was thrown.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
