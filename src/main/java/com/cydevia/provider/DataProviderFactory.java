/*
 * Chooses where the tracker data file comes from and hands it to a CydeviaDataProvider built once
 * in the constructor. In Mock mode the tracker-data setting is resolved against the project
 * folder. In Standard mode the tracker-url address is first downloaded into tracker-data.xml in
 * the temporary storage. Any other mode fails before anything is read.
 */
package com.cydevia.provider;

import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Reads the tracker project for the provider mode: in "Mock" mode from the data file that the
 * source settings name, in "Standard" mode from the tracker server at the address they give,
 * whose answer is kept in the temporary storage folder.
 */
public class DataProviderFactory {

    protected static final String SETTING_DATA_FILE = "tracker-data";
    protected static final String SETTING_URL = "tracker-url";

    protected CydeviaDataProvider cydeviaDataProvider;

    public DataProviderFactory(String mode, Properties sourceSettings, File projectBaseDirectory,
                               File temporaryStorage) throws CydeviaException {
        File dataFile;
        // Mode names are matched exactly and case-sensitively, so "mock" falls through to the
        // unknown-mode error.
        if ("Mock".equals(mode)) {
            dataFile = new File(projectBaseDirectory, getSetting(sourceSettings, SETTING_DATA_FILE));
        } else if ("Standard".equals(mode)) {
            dataFile = new File(temporaryStorage, "tracker-data.xml");
            // The download replaces any earlier copy of tracker-data.xml before the provider
            // parses it.
            download(getSetting(sourceSettings, SETTING_URL), dataFile);
        } else {
            throw new CydeviaException("Unknown provider mode: " + mode);
        }
        cydeviaDataProvider = new CydeviaDataProvider(dataFile);
    }

    protected String getSetting(Properties sourceSettings, String name) throws CydeviaException {
        String value = sourceSettings.getProperty(name);
        // A missing key is an error, but a present blank value passes and becomes an empty string
        // after trimming.
        if (value == null) {
            throw new CydeviaException("The source settings have no " + name);
        }
        return value.trim();
    }

    protected void download(String address, File target) throws CydeviaException {
        try {
            InputStream in = new URL(address).openStream();
            // The inner finally closes the stream whether or not the copy succeeds; failures in
            // opening or copying are wrapped together with the address.
            try {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new CydeviaException("Cannot read the tracker server at " + address + ": " + e, e);
        }
    }

    public CydeviaDataProvider getCydeviaDataProvider() {
        return cydeviaDataProvider;
    }
}
