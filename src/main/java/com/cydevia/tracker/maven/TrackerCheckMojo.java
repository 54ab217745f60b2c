package com.cydevia.tracker.maven;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.tracker.report.TrackerCheck;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * Goal which executes Trackercheck and produce QCentre components
 *
 * @goal execute
 *
 * @phase site
 * 
 */
public class TrackerCheckMojo extends AbstractMojo {
	
	  /**
	     * Maven project
	     * 
	     * @parameter default-value="${project}"
	     */
	    protected MavenProject project;

	    /**
	     * Maven session
	     * 
	     * @parameter default-value="${session}"
	     */
	    protected MavenSession session;

	    /**
	     * String representing path to configuration file of selected rule
	     * 
	     * @parameter expression="${configurationPath}" default-value="./etc/"
	     */
	    protected String configurationPath;

	    /**
	     * String representing path to configuration file of general parameters for application
	     * 
	     * @parameter expression="${generalConfigurationPath}" default-value="."
	     */
	    protected String generalConfigurationPath;

	    /**
	     * Boolean specifying if build should fail on an error outcome
	     * 
	     * @parameter expression="${buildFailureIgnore}" default-value="true"
	     */
	    protected boolean buildFailureIgnore;

	    /**
	     * Temporary directory to work in
	     * 
	     * @parameter expression="${temporaryStoragePath}" default-value="${project.build.directory}/tracker-check-temp"
	     */
	    protected String temporaryStoragePath;
	    
	    /**
	     * Relative path from project base dir to source settings
	     * 
	     * @parameter expression="${sourceSettingsPath}" default-value=""
	     */
	    protected String sourceSettingsPath;


	    /**
	     * Cydevia provider mode "Mock" or "Standard"
	     * 
	     * @parameter expression="${cydeviaProviderMode}" default-value="Mock"
	     */
	    protected String cydeviaProviderMode;
	    
	    protected IFactBase factbase;
	    
	    /**
	     * Maven builds the mojo and then injects the annotated parameters into its fields, so the
	     * constructor must not read them.
	     */
	    public TrackerCheckMojo(){
	    	super();
	    }
	    
	       /**
	        * Runs the tracker audit and keeps the resulting factbase. The factbase stays null when
	        * the audit cannot execute or fails.
	        */
	       public void execute() throws MojoExecutionException, MojoFailureException {
         // Declared outside the try so the finally block can close it. It stays null if the
         // constructor throws.
         TrackerCheck main = null; 	       
           try{
           main = new TrackerCheck(temporaryStoragePath, configurationPath, 
                                     generalConfigurationPath, sourceSettingsPath,cydeviaProviderMode); 
           // Passes Maven context to the checker before any of its own steps. The session start
           // time becomes the checker's start time.
           main.setMavenData(project, session, getLog(), session.getStartTime());
           // When nothing can run, the mojo ends quietly without storing a factbase.
           if (main.canExecute()){
           	main.init();
           	 main.execute();
           	 // store report obtained
           	 main.storeFactbase();
               // Read only after storeFactbase succeeds, so a store failure leaves this field
               // null.
               factbase = main.getFactBase();
           }  
       } catch (Exception pe){
           // buildFailureIgnore defaults to true, so by default any failure is only logged and the
           // build goes on.
           if (buildFailureIgnore){
               getLog().error(pe);
           }
           else{
               throw new MojoExecutionException(pe.getMessage(), pe);
           }
       } finally {
           // Close runs on success, on failure and on skip, but only when construction itself
           // succeeded.
           if (main != null){
               main.close();
           }
       }
   }

	/**
	 * Null until execute has completed a run that stored its factbase.
	 */
	public IFactBase getFactbase() {
		return factbase;
	}     
}
