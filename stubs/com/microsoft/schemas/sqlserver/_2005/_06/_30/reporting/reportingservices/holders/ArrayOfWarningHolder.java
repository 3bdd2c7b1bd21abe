// Stand-in for the SSRS ReportExecution2005 web-service client, which is generated from the
// report server's WSDL; SQL Server Reporting Services can't be had here. Only what ReportHelper calls.
package com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders;

import javax.xml.rpc.holders.Holder;

public class ArrayOfWarningHolder implements Holder {
	public String[] value;
}
