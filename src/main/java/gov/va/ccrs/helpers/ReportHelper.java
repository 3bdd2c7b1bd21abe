/*
 * Renders one Reporting Services report through its SOAP execution endpoint and writes the
 * rendered bytes to a stream the caller supplies. The constructor reads the server URL, report
 * path, credentials and export format from application.properties. addParameter queues report
 * parameters. GenerateReport loads the report, binds the session with an execution header, applies
 * the queued parameters and renders.
 */
package gov.va.ccrs.helpers;

import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ExecutionInfo;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ParameterValue;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ReportExecutionServiceLocator;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ReportExecutionServiceSoap;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfStringHolder;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfWarningHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.ByteArrayHolder;
import javax.xml.rpc.holders.StringHolder;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

public class ReportHelper {
	/**
	 * Defaults kept when a property is absent; the export format falls back to PDF.
	 */
	private String _url = "", _ssrsReportName = "", _ssrsUser = "", _ssrsPassword = "";
	private OutputStream _output = null;
	private List<ParameterValue> paramList;
	private String _exportType = "PDF";

	public ReportHelper(OutputStream output) {
		_output = output;
		paramList = new ArrayList<ParameterValue>();

		Properties prop = new Properties();
		String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		// Trims the code-location URL to its directory with a trailing slash, so
		// application.properties is looked for beside the code first.
		path = path.startsWith("file:/") ? path.substring(path.indexOf("file:/")+(File.separatorChar == '/' ? 5 : 6), path.lastIndexOf("/")+1) : path;

		InputStream input = null;
		try {
			File file = new File(path+"application.properties");
			if(file.exists())
			{
				input = new FileInputStream(path+"application.properties");
			}
			else
			{
				// If the classpath resource is also missing, load receives null and throws; the
				// catch below prints the error and every field keeps its default.
				input = getClass().getResourceAsStream("/application.properties");
			}

			// load a properties file
			prop.load(input);

			// get the property values that are set
			if (prop.getProperty("SSRSUrl") != null)
				_url = prop.getProperty("SSRSUrl");
			if (prop.getProperty("ReportPathAndName") != null)
				_ssrsReportName = prop.getProperty("ReportPathAndName");
			if (prop.getProperty("SSRSUSer") != null)
				_ssrsUser = prop.getProperty("SSRSUSer");
			if (prop.getProperty("SSRSPassword") != null)
				_ssrsPassword = prop.getProperty("SSRSPassword");
			if (prop.getProperty("SSRSExportFormat") != null)
				_exportType = prop.getProperty("SSRSExportFormat");
		} catch (Exception ex) {
			System.out.println(ex);
		}

	}

	/**
	 * Parameters build up across calls and are never cleared, so each GenerateReport sends every
	 * parameter added so far; value must be non-null because its toString() is what gets stored.
	 */
	public <T> void addParameter(String parameterName, T value) {
		ParameterValue param = new ParameterValue();
		param.setName(parameterName);
		param.setValue(value.toString());
		paramList.add(param);
	}

	public void GenerateReport() throws ServiceException, SOAPException, IOException {
		ReportExecutionServiceLocator locator = new ReportExecutionServiceLocator();
		// The endpoint name is appended directly, so SSRSUrl must end with a slash.
		ReportExecutionServiceSoap port = locator.getReportExecutionServiceSoap(new URL(_url + "reportexecution2005.asmx"));
		Stub clientStub = (Stub) port;
		clientStub.setUsername(_ssrsUser);
		clientStub.setPassword(_ssrsPassword);
		ExecutionInfo execInfo = port.loadReport(_ssrsReportName, null);
		// The ExecutionHeader carries the ID returned by loadReport, which ties the following
		// setExecutionParameters and render calls to that same loaded report.
		SOAPHeaderElement header = new SOAPHeaderElement("http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices",
				"ExecutionHeader");
		SOAPElement executionIdElement = header.addChildElement("ExecutionID");
		executionIdElement.addTextNode(execInfo.getExecutionID());
		clientStub.setHeader(header);
		String devInfo = "<DeviceInfo><Toolbar>False</Toolbar></DeviceInfo>";
		ByteArrayHolder result = new ByteArrayHolder();
		StringHolder extension = new StringHolder();
		StringHolder mimeType = new StringHolder();
		StringHolder encoding = new StringHolder();
		ArrayOfWarningHolder warnings = new ArrayOfWarningHolder();
		ArrayOfStringHolder streamIDs = new ArrayOfStringHolder();
		ParameterValue[] paramArray = new ParameterValue[paramList.size()];
		paramList.toArray(paramArray);

		port.setExecutionParameters(paramArray, "en-us");
		port.render(_exportType, devInfo, result, extension, mimeType, encoding, warnings, streamIDs);
		// The stream is neither flushed nor closed here; the caller that supplied it remains its
		// owner.
		_output.write(result.value); 
	}
}
