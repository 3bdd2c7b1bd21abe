package gov.va.ccrs.ccra;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.CcrsInterfaceExecutable;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

import org.apache.log4j.Level;

/**
 * This class represents the main calling function for CCRA.
 * <P>
 * Its purpose is to start a new process to process a Community Care Referrals
 * and Authorizations file.
 * </P>
 */
public class CcraBatch implements CcrsInterfaceExecutable {

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {

		try {

			// With no config object, getTargetFolder reads config.properties; with no db argument,
			// the database defaults to "ccrsdb".
			Ccra ccraProcess = new Ccra(null, null, null);
			ccraProcess.processCCRA();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.Log(Level.ERROR, ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.va.ccrs.interfaces.executor.CcrsInterfaceExecutable#run(java.lang.String[], gov.va.ccrs.interfaces.executor.CcrsConfigProperties)
	 */
	@Override
	public String run(String[] args, CcrsConfigProperties conf) throws CcrsInterfaceExecutionException {

		try {			
			// args must hold at least two elements: the environment and then the database name. A
			// shorter array throws, which is wrapped below with code -1.
			Ccra ccraProcess = new Ccra(args[0], args[1], conf);
			ccraProcess.processCCRA();
			// Returns null on success.
			return null;

		} catch (Exception ex) {			
			ex.printStackTrace();
			LogHelper.Log(Level.ERROR, ex);
			throw new CcrsInterfaceExecutionException(ex.getMessage(), ex, -1);
		}
	}


}
