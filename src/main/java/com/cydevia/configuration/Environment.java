package com.cydevia.configuration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The running audit's project folder and start time: every rule judges against the start time.
 */
public class Environment {

    protected static Environment instance;

    protected File baseDirectory;
    protected Date currentDate;

    protected Environment(File baseDirectory, Date currentDate) {
        this.baseDirectory = baseDirectory;
        this.currentDate = currentDate;
    }

    public static void init(File baseDirectory, Date startTime) {
        instance = new Environment(baseDirectory, startTime);
    }

    public static Environment getInstance() {
        return instance;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * Names the run by its start time; such tags sort by time.
     */
    public String getTag() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(currentDate);
    }
}
