package com.cydevia.qcentreinteraction.audit.model;

import com.cydevia.provider.FactBaseRepositoryProvider;
import com.cydevia.provider.FactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

/**
 * Runs one audit on a Maven project: keeps the Maven data, sets up the providers and the
 * factbase repository, and takes them down again.
 */
public abstract class Executor {

    /** The general configuration's file, in the general configuration folder. */
    public static final String GENERAL_CONFIGURATION_FILE = "tracker-check.properties";
    public static final String PARAMETER_REPOSITORY = "factbase-repository";
    public static final String DEFAULT_REPOSITORY = "target/factbases";

    protected String generalConfigurationPath;
    /** False where the subclass keeps the rule configuration itself; the executor holds none. */
    protected boolean ruleConfigurationInExecutor;
    protected String sourceSettingsPath;
    protected String temporaryStoragePath;
    protected String cydeviaProviderMode;

    protected MavenProject project;
    protected MavenSession session;
    protected Log log;
    protected Date startTime;

    public Executor(String generalConfigurationPath, boolean ruleConfigurationInExecutor, String sourceSettingsPath,
                    String temporaryStoragePath, String cydeviaProviderMode) {
        this.generalConfigurationPath = generalConfigurationPath;
        this.ruleConfigurationInExecutor = ruleConfigurationInExecutor;
        this.sourceSettingsPath = sourceSettingsPath;
        this.temporaryStoragePath = temporaryStoragePath;
        this.cydeviaProviderMode = cydeviaProviderMode;
    }

    public void setMavenData(MavenProject project, MavenSession session, Log log, Date startTime) {
        this.project = project;
        this.session = session;
        this.log = log;
        this.startTime = startTime;
    }

    public File getProjectBaseDirectory() {
        return project.getBasedir();
    }

    /**
     * False, with one info line, when the project has no source settings file.
     */
    public boolean canExecute() {
        if (sourceSettingsPath == null || !resolve(sourceSettingsPath).isFile()) {
            log.info("No source settings file (sourceSettingsPath: " + sourceSettingsPath + "), tracker check skipped");
            return false;
        }
        return true;
    }

    /**
     * Reads the source settings and the general configuration, makes the temporary storage folder
     * and sets up the data provider for the mode and the factbase repository.
     */
    public void init() throws Exception {
        Properties general = new Properties();
        File generalFile = new File(resolve(generalConfigurationPath), GENERAL_CONFIGURATION_FILE);
        if (generalFile.isFile()) {
            load(general, generalFile);
        }
        RuleInitializer.setGeneralConfiguration(general);
        FactBaseRepositoryProvider.init(resolve(general.getProperty(PARAMETER_REPOSITORY, DEFAULT_REPOSITORY)));

        Properties sourceSettings = new Properties();
        load(sourceSettings, resolve(sourceSettingsPath));
        File temporaryStorage = resolve(temporaryStoragePath);
        temporaryStorage.mkdirs();
        FactoryProvider.init(cydeviaProviderMode, sourceSettings, getProjectBaseDirectory(), temporaryStorage);
    }

    public abstract void execute() throws Exception;

    /**
     * Takes down what init set up, so that the next project starts clean.
     */
    public void close() {
        FactoryProvider.close();
        FactBaseRepositoryProvider.close();
        RuleInitializer.setGeneralConfiguration(new Properties());
    }

    protected File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(getProjectBaseDirectory(), path);
    }

    protected static void load(Properties properties, File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }
}
