package gov.va.ccrs.examples;

import gov.va.ccrs.helpers.ReportHelper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Renders the report of application.properties into a file.
 * Arguments: the output file, then the report's parameters as name=value.
 */
public class ReportExample {

	public static void main(String[] args) throws Exception {
		try (OutputStream out = new FileOutputStream(args[0])) {
			ReportHelper report = new ReportHelper(out);
			for (int i = 1; i < args.length; i++) {
				String[] parameter = args[i].split("=", 2);
				report.addParameter(parameter[0], parameter[1]);
			}
			report.GenerateReport();
		}
	}
}
