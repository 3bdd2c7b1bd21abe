// Stand-in for the SSRS ReportExecution2005 web-service client, which is generated from the
// report server's WSDL; SQL Server Reporting Services can't be had here. Only what ReportHelper calls.
package com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices;

public class ExecutionInfo {
	private String executionID;

	public String getExecutionID() {
		return executionID;
	}

	public void setExecutionID(String executionID) {
		this.executionID = executionID;
	}
}
