package gov.va.ccrs.examples;

import gov.va.ccrs.ccra.CcraBatch;

/**
 * Does the host executor's part: hands CcraBatch a config object filled from
 * config.properties and runs it on the ccrsdb database (a null env means
 * application.properties).
 */
public class CcraHostExample {

	public static void main(String[] args) throws Exception {
		String result = new CcraBatch().run(new String[] { null, "ccrsdb" }, CcraConfig.load());
		System.out.println("CcraBatch.run returned: " + result);
	}
}
