package com.cydevia.provider;

import com.cydevia.qcentre.factbase.FactBaseRepository;

import java.io.File;

/**
 * Holds the factbase repository of the running audit, set up by the executor.
 */
public class FactBaseRepositoryProvider {

    protected static FactBaseRepository factBaseRepository;

    public static void init(File folder) {
        factBaseRepository = new FactBaseRepository(folder);
    }

    /**
     * One repository serves every caller: reading another checker's factbase (true) and storing
     * this one's (false) go to the same folder.
     */
    public static FactBaseRepository getFactBaseRepository(boolean otherChecker) {
        return factBaseRepository;
    }

    public static void close() {
        factBaseRepository = null;
    }
}
