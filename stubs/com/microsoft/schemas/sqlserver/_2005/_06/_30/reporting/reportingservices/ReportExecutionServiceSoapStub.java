// Stand-in for the SSRS ReportExecution2005 web-service client, which is generated from the
// report server's WSDL; SQL Server Reporting Services can't be had here. Only what ReportHelper calls.
// The port plays the report server: it keeps each loaded execution and renders it as plain text.
package com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices;

import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfStringHolder;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfWarningHolder;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.rpc.holders.ByteArrayHolder;
import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHeaderElement;

public class ReportExecutionServiceSoapStub extends Stub implements ReportExecutionServiceSoap {
	private static final String NAMESPACE = "http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices";
	private static final Map<String, Execution> EXECUTIONS = new ConcurrentHashMap<String, Execution>();

	private static class Execution {
		private final String reportPath;
		private ParameterValue[] parameters = new ParameterValue[0];

		Execution(String reportPath) {
			this.reportPath = reportPath;
		}
	}

	public ReportExecutionServiceSoapStub(URL endpoint) {
		cachedEndpoint = endpoint;
	}

	/**
	 * Any report path is accepted here and historyID is ignored, unlike Reporting Services, which
	 * returns a fault for an item that does not exist.
	 */
	@Override
	public ExecutionInfo loadReport(String report, String historyID) throws RemoteException {
		ExecutionInfo info = new ExecutionInfo();
		info.setExecutionID(UUID.randomUUID().toString());
		EXECUTIONS.put(info.getExecutionID(), new Execution(report));
		return info;
	}

	@Override
	public ExecutionInfo setExecutionParameters(ParameterValue[] parameters, String parameterLanguage) throws RemoteException {
		currentExecution().parameters = parameters;
		ExecutionInfo info = new ExecutionInfo();
		info.setExecutionID(currentExecutionId());
		return info;
	}

	/**
	 * Whatever the format, this stub returns a plain-text listing of the report path, the format
	 * and the parameters, and ignores deviceInfo, unlike Reporting Services, which renders the
	 * report in the requested format.
	 */
	@Override
	public void render(String format, String deviceInfo, ByteArrayHolder result, StringHolder extension, StringHolder mimeType,
			StringHolder encoding, ArrayOfWarningHolder warnings, ArrayOfStringHolder streamIds) throws RemoteException {
		Execution execution = currentExecution();
		StringBuilder text = new StringBuilder();
		text.append("Report: ").append(execution.reportPath).append("\n");
		text.append("Format: ").append(format).append("\n");
		for (ParameterValue parameter : execution.parameters) {
			text.append(parameter.getName()).append(" = ").append(parameter.getValue()).append("\n");
		}
		result.value = text.toString().getBytes(StandardCharsets.UTF_8);
		extension.value = "txt";
		mimeType.value = "text/plain";
		encoding.value = "UTF-8";
		warnings.value = new String[0];
		streamIds.value = new String[0];
	}

	/** The execution id of the ExecutionHeader set on this stub, as the server reads it. */
	private String currentExecutionId() throws RemoteException {
		SOAPHeaderElement header = getHeader(NAMESPACE, "ExecutionHeader");
		if (header != null) {
			for (Iterator<?> children = header.getChildElements(); children.hasNext();) {
				MessageElement child = (MessageElement) children.next();
				if ("ExecutionID".equals(child.getLocalName())) {
					return child.getValue();
				}
			}
		}
		throw new RemoteException("No ExecutionHeader with an ExecutionID was sent");
	}

	private Execution currentExecution() throws RemoteException {
		String executionId = currentExecutionId();
		Execution execution = EXECUTIONS.get(executionId);
		if (execution == null) {
			throw new RemoteException("Execution '" + executionId + "' cannot be found");
		}
		return execution;
	}
}
