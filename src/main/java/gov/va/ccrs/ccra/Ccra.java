package gov.va.ccrs.ccra;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import gov.va.ccrs.entities.ccra.Referral;
import gov.va.ccrs.entities.custom.CCRAJSon;
import gov.va.ccrs.helpers.CompressionHelper;
import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.TextFileHelper;
import gov.va.ccrs.helpers.sFTPHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.typeAdapters.CCRAJSonTypeAdapter;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.log4j.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * This class is responsible for batching a processing CCRA JSON files that has
 * been exported.
 */
public class Ccra {

    private String _targetFolder;
    private String _fileExt;
    private SessionFactory _sessionFactory;
    private Session _session = null;
    private Gson _gson = null;
    private static final String DB_PROP_NAME = "application.properties";
    /** The configuration. */
    private CcrsConfigProperties conf = null;

    /**
     * Instantiates a new ccra.
     *
     * @param env            the env
     * @param argDb the db
     * @param conf the conf
     * @throws FileNotFoundException the file not found exception
     * @throws Exception             the exception
     */
    public Ccra(String env, String argDb, CcrsConfigProperties conf) throws FileNotFoundException, Exception {

	// The helpers receive the config object first, so that they use it instead of their own
	// property files. Without a config object they keep whatever they already had.
	if (conf != null) {
	    LogHelper.Log(Level.INFO, "Injecting config object to CCRA batch.");
	    this.conf = conf;
	    TextFileHelper.withConfigObject(conf);
	    sFTPHelper.withConfigObject(conf);
	    LogHelper.Log(Level.INFO, "Config object injected.");
	}

	String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();
	// Keeps only the directory holding the jar or class folder, with a trailing slash and without
	// the "file:/" prefix. For example, "file:/opt/app/ccra.jar" becomes "opt/app/".
	path = path.startsWith("file:/") ? path.substring(path.indexOf("file:/") + 6, path.lastIndexOf("/") + 1) : path;

	Properties dbConnectionProperties = new Properties();
	File file = new File(path + "application.properties");
	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	try {

	    // Lookup order: an application.properties beside the code wins; otherwise the env-specific
	    // classpath resource is used when env is given; otherwise the packaged
	    // application.properties is used.
	    if (!file.exists() && env != null) {
		dbConnectionProperties.load(classLoader
			.getResourceAsStream("application-" + env + ".properties"));
		LogHelper.Log(Level.INFO, "CCRA-Parent project's properties loaded.");
	    } else if (file.exists()) {
		FileInputStream input = new FileInputStream(file);
		dbConnectionProperties.load(input);
		LogHelper.Log(Level.INFO, "CCRA-External properties loaded.");
	    } else {
		InputStream input = classLoader.getResourceAsStream(DB_PROP_NAME);
		if (input == null)
		    throw new FileNotFoundException();
		dbConnectionProperties.load(input);
		LogHelper.Log(Level.INFO, "CCRA-Packaged properties loaded.");
	    }

	    if (!dbConnectionProperties.isEmpty()) {
		LogHelper.Log(Level.INFO, "Db connection properties file loaded successfully.");
		//NOTE: change connection string:
		//   from: jdbc:sqlserver://YOURCOMPUTER\SQLEXPRESS:1433
		//   to:  ****jdbc:sqlserver://YOURCOMPUTER\SQLEXPRESS:1433;databaseName=YOUR_DATABASE_NAME
		String workingDb = dbConnectionProperties.getProperty("hibernate.connection.url") + ";databaseName=" + ((argDb != null && !argDb.equals("")) ? argDb : "ccrsdb");
		dbConnectionProperties.setProperty("hibernate.connection.url", workingDb);
		_sessionFactory = new Configuration().mergeProperties(dbConnectionProperties)
			.configure("hibernate-ccra.cfg.xml").buildSessionFactory();
	    }

	    _session = _sessionFactory.openSession();
	    LogHelper.Log(Level.INFO, "Hibernate session opened.");

	    // UPPER_CAMEL_CASE maps JSON keys such as "ReferralNumber" onto camel-case fields.
	    // setVersion(1.0) drops fields marked @Since with a higher version.
	    _gson = new GsonBuilder()
		    .registerTypeAdapter(CCRAJSon.class, new CCRAJSonTypeAdapter())
		    .setPrettyPrinting().setVersion(1.0).enableComplexMapKeySerialization().serializeNulls()
		    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	} catch (FileNotFoundException e) {

	    // This catch must stay before the generic one, because FileNotFoundException is also an
	    // Exception and would otherwise be wrapped there.
	    LogHelper.Log(Level.ERROR, "No database config found for database properties file.");
	    LogHelper.Log(Level.ERROR, e);
	    throw new FileNotFoundException("No database config found for database properties file.");

	} catch (Exception e) {

	    LogHelper.Log(Level.ERROR, "Exception occured while opening hibernate session in CCRA.");
	    LogHelper.Log(Level.ERROR, e);
	    throw new Exception(e);
	}

    }

    /**
     * Check the database for duplicate check.
     *
     * @param referralNumber the referral number
     * @return true, if successful
     */
    private boolean isDuplicate(String referralNumber) {
	boolean isDuplicate = false;
	// Any stored Referral with the same referralNumber counts as a duplicate, whatever its other
	// fields hold.
	CriteriaBuilder builder = _session.getCriteriaBuilder();
	CriteriaQuery<Referral> criteria = builder.createQuery(Referral.class);
	Root<Referral> referral = criteria.from(Referral.class);
	criteria.where(builder.equal(referral.get("referralNumber"), referralNumber));

	@SuppressWarnings("deprecation")
	List<Referral> referralList = _session.createQuery(criteria).getResultList();

	if (referralList != null && referralList.size() > 0) {
	    isDuplicate = true;
	}
	return isDuplicate;
    }

    /**
     * Loads the target directory to where the JSON is downloaded.
     * 
     * The injected configuration object is used when present. Otherwise
     * config.properties in the packaged jar is looked for first, with a
     * fallback to a config file in the working directory; an exception is
     * thrown if neither is found.
     */
    private void getTargetFolder() throws Exception {
	String logsPath = null;

	// Sets _targetFolder and _fileExt, which the file filters and the unzip and processing steps
	// depend on. This must run before any of them.
	if (conf != null) {
	    LogHelper.Log(Level.INFO, "CcrsConfigProperties captured in CCRA.");
	    try {
		this._targetFolder = (String) conf.getProperty("targetFolder");
		logsPath = (String) conf.getProperty("filePath");
		_fileExt = (String) conf.getProperty("CompressfileExt");
	    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
		    | IntrospectionException e) {
		LogHelper.Log(Level.ERROR, e);
		throw new Exception("Failed to invoke getter method in CcrsConfigProperties." + e.getMessage());
	    } catch (Exception ex) {
		LogHelper.Log(Level.ERROR, ex);
		throw new Exception(ex);
	    }
	} else {
	    Properties prop = new Properties();
	    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	    LogHelper.Log(Level.INFO, "Loading config.properties");
	    InputStream input = classLoader.getResourceAsStream("config.properties");
	    File file = new File("config.properties");
	    try {
		if (null != input) {
		    prop.load(input);
		    LogHelper.Log(Level.INFO, "config.properties loaded from classpath.");
		} else if (file.exists()) {
		    FileInputStream inputExt = new FileInputStream(file);
		    prop.load(inputExt);
		    LogHelper.Log(Level.INFO, "config.properties loaded externally.");
		} else
		    // It means the file does not exists
		    throw new Exception();

		// Get the target folder for the files
		this._targetFolder = prop.getProperty("targetFolder");
		logsPath = prop.getProperty("filePath");
		_fileExt = prop.getProperty("CompressfileExt");

	    } catch (IOException ex) {
		LogHelper.Log(Level.ERROR, ex);
		throw new IOException(ex);
	    } catch (Exception ex) {
		LogHelper.Log(Level.ERROR, ex);
		throw new Exception(ex);
	    }
	}

	/* Create the directories -- if they do not exist */
	File files = new File(_targetFolder);
	// The logs directory is only checked and created when the target folder itself had to be
	// created. An existing target folder skips this step.
	if (!files.exists()) {
	    // If the directory did not exist, attempt create all the necessary
	    // folders within the same directory
	    if (files.mkdirs() == false) {
		LogHelper.Log(Level.INFO, "Failed to create SFTP/Logs directories: " + _targetFolder);
		throw new IOException("Failed to create SFTP/Logs directories: " + _targetFolder);
	    } else {
		LogHelper.Log(Level.INFO, "SFTP directories created: " + _targetFolder);

		Path path = Paths.get(logsPath);
		if (!Files.exists(path)) {
		    LogHelper.Log(Level.INFO, "SFTP log directories created: " + _targetFolder);
		    Files.createDirectories(path);
		}
	    }
	}

    }

    /**
     * Filters files ending with the configured compressed file extension.
     *
     * @return the filename filter
     */
    private FilenameFilter createFileNameFilter() {
	FilenameFilter filter = new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
		// Reads _fileExt when called, not when the filter is built, so getTargetFolder must
		// already have run.
		return name.endsWith(_fileExt);
	    }
	};

	return filter;
    }

    /**
     * Returns a filter for JSON files.
     *
     * @return the JSON filename filter
     */
    private FilenameFilter createJsonFileNameFilter() {
	FilenameFilter filter = new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
		// Matches any name ending in "json", with or without a dot. For example, both "a.json" and
		// "ajson" pass.
		return name.endsWith("json");
	    }
	};

	return filter;
    }

    /**
     * Save new referral.
     *
     * @param referral            the referral
     * @throws Exception the exception
     */
    private void saveReferral(Referral referral) throws Exception {	

	// Each referral gets its own transaction, so referrals saved earlier stay committed if a later
	// save fails.
	Transaction tx = _session.beginTransaction();

	try {
	    _session.save(referral);
	    tx.commit();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    tx.rollback();
	    throw new Exception(ex);
	}
    }

    /**
     * Gets the JSON array from a JSON constructed file
     * 
     * @param fileNameNPath the file name n path
     * @return the j son array
     * @throws JsonIOException the json IO exception
     * @throws JsonSyntaxException the json syntax exception
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */	
    private CCRAJSon[] GetJsonArray(String fileNameNPath) throws JsonIOException,
	    JsonSyntaxException, IOException, Exception {

	// Stays null when the file is empty or Gson is not set up; processFile then skips the file.
	CCRAJSon[] jsonArr = null;
	BufferedReader reader = null;
	try {
	    reader = new BufferedReader(new FileReader(fileNameNPath));

	    if (reader.ready() && this._gson != null) {
		jsonArr = this._gson.fromJson(reader, CCRAJSon[].class);
	    }
	} catch (JsonSyntaxException e) {
	    /* Try again, reading the file as a single object */
	    try {
		if (reader != null) {
		    reader.close();
		}
		reader = new BufferedReader(new FileReader(fileNameNPath));
		if (reader.ready() && this._gson != null) {
		    CCRAJSon jsonObj = this._gson.fromJson(reader, CCRAJSon.class);
		    jsonArr = new CCRAJSon[1];
		    jsonArr[0] = jsonObj;
		}
	    }
	    catch (JsonSyntaxException je) {
		LogHelper.Log(Level.ERROR, je);
		TextFileHelper.WriteText("Invalid JSON format. File cannot be parsed." + fileNameNPath);
		e.printStackTrace();
		// Rethrown only after both the array and the single-object forms have failed.
		throw new JsonSyntaxException(je);				
	    }
	}
	catch (JsonIOException e) {			
	    LogHelper.Log(Level.ERROR, e);
	    TextFileHelper.WriteText("Json file cannot be parsed." + fileNameNPath);
	    e.printStackTrace();
	    throw new JsonIOException(e);
	}
	catch (IOException e) {			
	    LogHelper.Log(Level.ERROR, e);
	    TextFileHelper.WriteText("Error accessing JSON file." + fileNameNPath);
	    e.printStackTrace();
	    throw new IOException(e);
	}
	catch (NoSuchMethodError nsmf) {
	    LogHelper.Log(Level.ERROR, nsmf.getMessage());
	    TextFileHelper.WriteText("Error locating ORM method." + nsmf);
	    nsmf.printStackTrace();
	    throw new Exception("Error locating ORM method: " + nsmf);
	}
	finally {			
	    if (reader != null) {
		reader.close();
	    }
	}
	return jsonArr;
    }

    /**
     * Check to make sure the referral has necessary information required for
     * persist.
     *
     * @param referral the referral
     * @return true, if is valid referral
     * @throws IOException Signals that an I/O exception has occurred.
     */

    private boolean isValidReferral(Referral referral) throws IOException {
	boolean isValid = true;
	short referralNumberSize = 12;

	if (referral.getReferralNumber() == null || referral.getReferralNumber().length() == 0) {
	    isValid = false;
	    TextFileHelper.WriteText("Invalid referral number for submitted referral " + referral.toString());
	} else if (!referral.getReferralNumber().startsWith("VA") || referral.getReferralNumber().length() != referralNumberSize) {
	    isValid = false;
	    TextFileHelper.WriteText("Invalid referral number format for submitted referral " + referral.getReferralNumber());
	} else {
	    // Payment authority gates the remaining checks. Once it is present, every later check
	    // runs, so each missing field gets its own log line.
	    if (referral.getPaymentAuthorityCode() == null || referral.getPaymentAuthorityCode().length() == 0) {
		isValid = false;
		TextFileHelper.WriteText("Payment Authority is REQUIRED for submitted referral " + referral.toString());
	    } else {

		if (referral.getReferralStatus() == null || referral.getReferralStatus().length() == 0) {
		    isValid = false;
		    TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + ", Status is a required field.");
		}

		if (referral.getReferralDate() == null) {
		    isValid = false;
		    TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + " a referral date is required");
		}

		if (referral.getReferralExpirationDate() == null) {
		    isValid = false;
		    TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber()
			    + " a referral expiration date is required");
		}

		if (referral.getPatient() == null) {
		    isValid = false;
		    TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber()
			    + " a patient is not associated with this referral");
		} else if (referral.getPatient().getIcn() == null || referral.getPatient().getIcn().length() == 0) {
		    isValid = false;
		    TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + ", the Patient ICN is required");
		}
	    }
	}

	return isValid;
    }

    /**
     * The main logic for processing the data after it has been unzipped.
     * 
     * @param fileName the file name
     * @throws Exception the exception
     */    
    private void processFile(final String fileName) throws Exception {
	if (fileName.length() > 0) {
	    /* Process the JSON file and perform a data import */
	    CCRAJSon[] ccra = GetJsonArray(fileName);
	    if (ccra != null) {
		Set<Referral> referrals;

		for (int i = 0; i < ccra.length; i++) {
		    referrals = ccra[i].getReferrals();

		    /* No referrals from the file processed */
		    if (referrals == null || referrals.isEmpty()) {
			TextFileHelper.WriteText("No referrals found in file: " + fileName);
			LogHelper.Log(Level.WARN, "No referrals found in file: " + fileName);
			continue;
		    }

		    short referralCount = 0;

		    /* Loop through all the referrals for this source file */
		    for (Referral referral : referrals) {
			// Invalid referrals are skipped before the duplicate query, so they never reach the
			// database.
			if (!isValidReferral(referral)) {
			    continue;
			}
			if (isDuplicate(referral.getReferralNumber())) {
			    TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + " already exists");
			    continue;
			}
			
			// A failed save throws out of this loop, which stops the current file and all
			// remaining files.
			saveReferral(referral);		
			referralCount++;
			LogHelper.Log(Level.INFO, "Saved referral with number:" + referral.getReferralNumber());				

		    }

		    /* Indicate when no new referral was imported from this source */
		    if (referralCount == 0) {
			TextFileHelper.WriteText("No new referrals imported from file: " + fileName);
			LogHelper.Log(Level.WARN, "No new referrals imported from file: " + fileName);
			System.out.println("No new referrals added imported file: " + fileName);
		    }
		}
	    }
	}
    }

    /**
     * Unzips the files for the given folder.
     *
     * @return true, if successful
     * @throws IOException if a file can't be unzipped
     */
    private boolean unZipFiles() throws IOException {
	boolean success = false;
	File dir = new File(_targetFolder);
	FilenameFilter filter = createFileNameFilter();
	// Each matching file is handed to the gz helper. Its output is picked up by processFiles only
	// when the name ends in "json".
	for (File file : dir.listFiles(filter)) {
	    CompressionHelper.gzUnzip(file.getPath());
	}

	return success;
    }

    /**
     * Process the JSON files that has been unzipped.
     * @throws Exception the exception
     */
    private void processFiles() throws Exception {
	File dir = new File(_targetFolder);
	FilenameFilter filter = createJsonFileNameFilter();
	// Every name ending in "json" in the target folder is imported, including files left from
	// earlier runs. Duplicate referrals are then skipped by the number check.
	for (File file : dir.listFiles(filter)) {
	    processFile(file.getPath());
	}
    }

    /**
     * Unzips all SFTP files and processes the JSON data.
     * @throws Exception the exception
     */
    private void unZipNProcessFiles() throws Exception {
	
	// Need to read the properties to get the targetFolder
	LogHelper.Log(Level.INFO, "CCRA-Getting target folder");
	// Must come first, because it sets the folder and extension used by both steps after it.
	getTargetFolder();
	
	LogHelper.Log(Level.INFO, "CCRA-Unzipping files");
	unZipFiles();
	LogHelper.Log(Level.INFO, "CCRA-Processing downloaded files");
	processFiles();
	LogHelper.Log(Level.INFO, "CCRA-Processed");
    }

    /**
     * Retrieves the SFTP files
     * @throws JSchException the JSch exception
     * @throws SftpException the SFTP exception
     * @throws Exception the exception
     */
    private void getSFtpFiles() throws JSchException, SftpException, Exception {
	try {	   
	    sFTPHelper.getsFTPFiles();
	} catch (Exception ex) {
	    throw new Exception(ex);
	}
    }

    /**
     * Processes CCRA-related files
     * @throws Exception the exception
     */
    public void processCCRA() throws Exception {
	try {
	    LogHelper.Log(Level.INFO, "Processing CCRA batch...");
	    // Downloading comes before unzipping, so files fetched by this run are included.
	    getSFtpFiles();
	    LogHelper.Log(Level.INFO, "Files downloaded successfully.");
	    unZipNProcessFiles();

	} catch (Exception ex) {
	    LogHelper.Log(Level.ERROR, ex);
	    ex.printStackTrace();
	    throw new Exception(ex);
	} finally {
	    // The session and factory are always closed, whether processing succeeds or fails. After
	    // this an instance cannot run processCCRA again.
	    if (_session != null) {
		_session.close();
		// The factory is only closed along with a session that is still open.
		_sessionFactory.close();
		_session = null;
		_sessionFactory = null;
	    }
	}
    }
}
