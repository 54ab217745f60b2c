/*
 * Keeps one DataProviderFactory in a static field shared by all callers: init builds it and
 * replaces any earlier one, and close clears it.
 */
package com.cydevia.provider;

import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;

import java.io.File;
import java.util.Properties;

/**
 * Holds the data provider factory of the running audit, set up by the executor.
 */
public class FactoryProvider {

    /**
     * Null before init and after close.
     */
    protected static DataProviderFactory dataProviderFactory;

    public static void init(String mode, Properties sourceSettings, File projectBaseDirectory,
                            File temporaryStorage) throws CydeviaException {
        dataProviderFactory = new DataProviderFactory(mode, sourceSettings, projectBaseDirectory,
                temporaryStorage);
    }

    public static DataProviderFactory getDataProviderFactory() {
        return dataProviderFactory;
    }

    public static void close() {
        dataProviderFactory = null;
    }
}
