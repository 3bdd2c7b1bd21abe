/*
 * Holds the batch settings as a JavaBean and fills it from config.properties. load reads the file,
 * then for each key finds the bean property of that name by introspection and calls its setter,
 * turning text into an int for the port only. A setting missing from the file leaves its field
 * null, or 0 for the port.
 */
package gov.va.ccrs.examples;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.util.Properties;

/**
 * The config bean that a host executor hands to CcraBatch.run, with a getter
 * and a setter for each setting of config.properties.
 */
public class CcraConfig implements CcrsConfigProperties {
	/**
	 * Keys follow the getters and setters, not these field names: CompressfileExt and
	 * UncompressfileExt are set through the keys compressfileExt and uncompressfileExt.
	 */
	private String targetFolder, filePath, fileName, CompressfileExt, UncompressfileExt;
	private String sftpServer, sftpUser, sftpPassword, sftpPath, sftpArchiveFolderPath;
	private String sourceFolder, sourceFileExtensionType;
	private int sftpServerPort;

	/**
	 * Fills a config bean from config.properties on the class path.
	 *
	 * @return the config bean
	 * @throws Exception when the file or a setter can't be read
	 */
	public static CcraConfig load() throws Exception {
		Properties props = new Properties();
		// If the resource is absent, input is null and props.load throws NullPointerException out
		// of load.
		try (InputStream input = CcraConfig.class.getResourceAsStream("/config.properties")) {
			props.load(input);
		}
		CcraConfig conf = new CcraConfig();
		for (String name : props.stringPropertyNames()) {
			// PropertyDescriptor needs both a getter and a setter for the key, so a key that
			// matches no property here throws IntrospectionException and stops the whole load; the
			// key is case-sensitive except for its first letter.
			PropertyDescriptor pd = new PropertyDescriptor(name, CcraConfig.class);
			String value = props.getProperty(name);
			// Only int properties are converted: sftpServerPort=2222 becomes Integer 2222, which
			// invoke unboxes for setSftpServerPort(int), and a non-numeric port throws
			// NumberFormatException; every other value goes in as the raw string.
			pd.getWriteMethod().invoke(conf, pd.getPropertyType() == int.class ? Integer.valueOf(value) : value);
		}
		return conf;
	}

	public String getTargetFolder() {
		return targetFolder;
	}

	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCompressfileExt() {
		return CompressfileExt;
	}

	public void setCompressfileExt(String compressfileExt) {
		CompressfileExt = compressfileExt;
	}

	public String getUncompressfileExt() {
		return UncompressfileExt;
	}

	public void setUncompressfileExt(String uncompressfileExt) {
		UncompressfileExt = uncompressfileExt;
	}

	public String getSftpServer() {
		return sftpServer;
	}

	public void setSftpServer(String sftpServer) {
		this.sftpServer = sftpServer;
	}

	public int getSftpServerPort() {
		return sftpServerPort;
	}

	public void setSftpServerPort(int sftpServerPort) {
		this.sftpServerPort = sftpServerPort;
	}

	public String getSftpUser() {
		return sftpUser;
	}

	public void setSftpUser(String sftpUser) {
		this.sftpUser = sftpUser;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}

	public String getSftpPath() {
		return sftpPath;
	}

	public void setSftpPath(String sftpPath) {
		this.sftpPath = sftpPath;
	}

	public String getSftpArchiveFolderPath() {
		return sftpArchiveFolderPath;
	}

	public void setSftpArchiveFolderPath(String sftpArchiveFolderPath) {
		this.sftpArchiveFolderPath = sftpArchiveFolderPath;
	}

	public String getSourceFolder() {
		return sourceFolder;
	}

	public void setSourceFolder(String sourceFolder) {
		this.sourceFolder = sourceFolder;
	}

	public String getSourceFileExtensionType() {
		return sourceFileExtensionType;
	}

	public void setSourceFileExtensionType(String sourceFileExtensionType) {
		this.sourceFileExtensionType = sourceFileExtensionType;
	}
}
