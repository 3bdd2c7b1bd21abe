// Stand-in for the SSRS ReportExecution2005 web-service client, which is generated from the
// report server's WSDL; SQL Server Reporting Services can't be had here. Only what ReportHelper calls.
package com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices;

import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfStringHolder;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfWarningHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.ByteArrayHolder;
import javax.xml.rpc.holders.StringHolder;

public interface ReportExecutionServiceSoap extends Remote {

	ExecutionInfo loadReport(String report, String historyID) throws RemoteException;

	ExecutionInfo setExecutionParameters(ParameterValue[] parameters, String parameterLanguage) throws RemoteException;

	void render(String format, String deviceInfo, ByteArrayHolder result, StringHolder extension, StringHolder mimeType,
			StringHolder encoding, ArrayOfWarningHolder warnings, ArrayOfStringHolder streamIds) throws RemoteException;
}
