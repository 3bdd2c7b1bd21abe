package gov.va.ccrs.interfaces.executor;

import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

/**
 * An interface job that the host executor runs with its config object.
 */
public interface CcrsInterfaceExecutable {

	/**
	 * Runs the job.
	 *
	 * @param args the arguments
	 * @param conf the config object
	 * @return the result, if any
	 * @throws CcrsInterfaceExecutionException when the job fails
	 */
	String run(String[] args, CcrsConfigProperties conf) throws CcrsInterfaceExecutionException;
}
