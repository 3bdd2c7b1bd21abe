// Stand-in for the SSRS ReportExecution2005 web-service client, which is generated from the
// report server's WSDL; SQL Server Reporting Services can't be had here. Only what ReportHelper calls.
package com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices;

public class ParameterValue {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
