/*
 * Renders a report into memory through ReportHelper and checks that the output holds the
 * ReportPathAndName value from application.properties and lists each added parameter as "name =
 * value"; the integer 500 must appear as "Station = 500".
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class ReportHelperTest {

	@Test
	public void writesTheRenderedReportWithItsParameters() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ReportHelper report = new ReportHelper(out);
		report.addParameter("StartDate", "2026-11-01");
		report.addParameter("Station", 500);

		report.GenerateReport();

		Properties application = new Properties();
		try (InputStream input = getClass().getResourceAsStream("/application.properties")) {
			application.load(input);
		}
		String rendered = out.toString("UTF-8");
		assertTrue(rendered, rendered.contains(application.getProperty("ReportPathAndName")));
		assertTrue(rendered, rendered.contains("StartDate = 2026-11-01"));
		assertTrue(rendered, rendered.contains("Station = 500"));
	}
}
