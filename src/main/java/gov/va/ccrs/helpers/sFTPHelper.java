/*
 * Downloads files with the configured compressed extension from an SFTP server into a local target
 * folder, moving each one into a remote archive folder, and uploads local files to the server.
 * Settings load from config.properties when the class loads, and withConfigObject can replace
 * them. Connection state lives in static fields shared by every call. Each public operation opens
 * a session, an "sftp" channel and its ChannelSftp view in that order, closes them innermost
 * first, and has a finally block that ends the session if an error left it open.
 */
package gov.va.ccrs.helpers;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;

public class sFTPHelper {
	/**
	 * One JSch instance serves every session; known_hosts is added to it on each connect when that
	 * file exists.
	 */
	private static JSch _jsch = new JSch();
	private static String _sftpServer;
	private static String _sftpUser;
	private static String _sftpPassw;
	private static String _sftpPath;
	private static String _targetFolder;
	private static String _fileExt;
	private static String _sftpPort;
	private static String _sftpArchiveFolder;
	private static String _sourceFolder;
	private static String _sourceFileExtensionType;
	/**
	 * These stay null until the first openConnection and keep their last objects after closing,
	 * which is why closeConnection checks isConnected first.
	 */
	private static Session _session = null;
	private static Channel _channel = null;
	private static ChannelSftp _sftpChannel = null;
	private static String _filePath;
	private static CcrsConfigProperties confObject = null;

	static {

		Properties props = new Properties();

		InputStream input = null;

		// An IOException is only logged, so the class still loads and the fields stay null until
		// withConfigObject sets them.
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			String path = new sFTPHelper().getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();

			// Reduces a file URL to the code's folder, keeping the trailing slash:
			// "file:/opt/app/x.jar" skips 5 characters on Unix to give "/opt/app/", and
			// "file:/C:/app/x.jar" skips 6 on Windows to give "C:/app/".
			path = path.startsWith("file:/") ? path.substring(path.indexOf("file:/") + (File.separatorChar == '/' ? 5 : 6), path.lastIndexOf("/") + 1) : path;

			// load config.properties from the code source folder, otherwise from the class path
			if (new File(path + "config.properties").exists()) {
				input = new FileInputStream(path + "config.properties");
				// load a properties file
				props.load(input);

			} else {
				input = classLoader.getResourceAsStream("config.properties");
				if (input == null)
					throw new FileNotFoundException("config.properties");
				// load a properties file
				props.load(input);
			}

			_sftpServer = props.getProperty("sftpServer");
			_sftpUser = props.getProperty("sftpUser");
			_sftpPassw = props.getProperty("sftpPassword");
			_sftpPath = props.getProperty("sftpPath");
			_sftpPort = props.getProperty("sftpServerPort");
			_sftpArchiveFolder = props.getProperty("sftpArchiveFolderPath");
			_targetFolder = props.getProperty("targetFolder");
			_fileExt = props.getProperty("CompressfileExt");

			_filePath = props.getProperty("filePath");

			// optional source folder for uploads
			if (props.getProperty("sourceFolder") != null) {							
				_sourceFolder = props.getProperty("sourceFolder");
			}
			if (props.getProperty("sourceFileExtensionType") != null) {
				_sourceFileExtensionType = props.getProperty("sourceFileExtensionType");
				// Lower-cased once here so that getFilesInFolder can match file names without
				// regard to case.
				_sourceFileExtensionType=_sourceFileExtensionType.toLowerCase();
			}

		} catch (IOException ex) {
			LogHelper.Log(Level.ERROR, ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogHelper.Log(Level.ERROR, e);
				}
			}
		}
	}

	private static void closeSession() {
		_session.disconnect();
	}

	private static void openChannel() throws JSchException {
		_channel = _session.openChannel("sftp");
		_channel.connect();
	}

	private static void closeChannel() throws JSchException {
		_channel.disconnect();
	}

	/**
	 * Paths are built by joining the home folder, a folder value and the file name, so both folder
	 * values need a trailing "/": home "/home/u", sftpPath "in/", archive "old/" and "a.zip" give
	 * a rename from "/home/u/in/a.zip" to "/home/u/old/a.zip".
	 */
	private static void archiveFiles(String fileName) throws SftpException {

		// Skipped when no archive folder is set, when it equals the download folder, or when it is
		// the root.
		if (_sftpArchiveFolder.trim().length() > 0 && !_sftpArchiveFolder.equals(_sftpPath) && !_sftpArchiveFolder.equals("/")) {
			String remoteFolder = _sftpChannel.getHome();

			_sftpChannel.cd(remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpPath);

			// The stream from get serves only as a check that the file can be read before it is
			// renamed.
			if (_sftpChannel.get(fileName) != null) {
				_sftpChannel.rename(remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpPath + fileName,
						remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpArchiveFolder + fileName);
			}
		}

	}

	private static void opensFTPChannel() throws SftpException {
		_sftpChannel = (ChannelSftp) _channel;
	}

	private static void getAllsFTPFiles() throws SftpException, FileNotFoundException, Exception {

		// A root path leaves the session in the login directory; any other path is entered as
		// given.
		if (!_sftpPath.trim().equals("/")) {
			_sftpChannel.cd(_sftpPath);
		}

		// getsFTPFiles normally creates this folder beforehand; the log folder named by filePath
		// is created only on this branch.
		File files = new File(_targetFolder);
		if (!files.exists()) {
			if (files.mkdirs()) {
				LogHelper.Log(Level.INFO, "SFTP directories created: " + _targetFolder);

				Path path = Paths.get(_filePath);
				if (!Files.exists(path)) {
					Files.createDirectories(path);
				}
				LogHelper.Log(Level.INFO, "Log directories created: " + _filePath);
			} else {
				LogHelper.Log(Level.INFO, "Failed to create SFTP/Logs directories: " + _targetFolder + "," + _filePath);
				throw new SftpException(1, "Failed to create SFTP/Logs directories: " + _targetFolder + "," + _filePath);
			}
		}

		// With an extension of ".zip" the pattern is "*.zip"; only matching names in the current
		// remote folder are listed.
		Vector<ChannelSftp.LsEntry> list = _sftpChannel.ls("*" + _fileExt);

		for (ChannelSftp.LsEntry entry : list) {

			// The local name is targetFolder joined directly to the file name, so targetFolder
			// must end with a separator.
			_sftpChannel.get(entry.getFilename(), _targetFolder + entry.getFilename());
			archiveFiles(entry.getFilename());
		}

	}

	private static void exitsFTPChannel() {
		_sftpChannel.exit();
	}

	/**
	 * Files at every depth are deleted and subfolders are kept; a missing folder is created
	 * instead.
	 */
	private static void removeFilesFromLocalFolder() throws IOException {
		Path path = Paths.get(_targetFolder);

		if (Files.exists(path)) {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				// delete files
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}
			});
		} else {
			Files.createDirectories(path);
		}

	}

	private static void openSftpConnection() throws JSchException {

		// User, server and password must all be non-blank, or a JSchException is raised without
		// connecting.
		if (_sftpUser != null && _sftpServer != null && _sftpPassw != null && _sftpUser.trim().length() > 0 && _sftpServer.trim().length() > 0
				&& _sftpPassw.trim().length() > 0) {
			File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
			if (knownHosts.isFile()) {
				_jsch.setKnownHosts(knownHosts.getAbsolutePath());
			}
			_session = _jsch.getSession(_sftpUser, _sftpServer);
			_session.setPassword(_sftpPassw);
			Properties config = new Properties();
			config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
			_session.setConfig(config);

			// A blank port leaves the JSch default of 22; any other value must parse as an
			// integer.
			if (_sftpPort.trim().length() > 0)
				_session.setPort(Integer.parseInt(_sftpPort));

			_session.connect();
		} else {
			throw new JSchException("The sFTP User, Password or Server name can't be empty");
		}
	}

	private static List<String> getFilesInFolder(String folder) throws Exception {

		List<String> fileNameList = new ArrayList<String>();
		try {

			File directory = new File(folder);
			// listFiles returns null when the path is not a readable directory; that failure, like
			// any other here, is logged and rethrown as a plain Exception that keeps only the
			// message.
			File[] fileList = directory.listFiles();

			for (File file : fileList) {
				// Only direct children are checked, and their absolute paths are collected.
				if (file.getName().toLowerCase().endsWith(_sourceFileExtensionType)) {
					fileNameList.add(file.getAbsolutePath());
				}
			}
		} catch (Exception ex) {
			LogHelper.Log(Level.ERROR, ex);
			throw new Exception(ex.getMessage());
		}
		return fileNameList;
	}

	/**
	 * The session must connect before a channel opens, and the channel must exist before it is
	 * cast.
	 */
	private static void openConnection() throws JSchException, SftpException {
		openSftpConnection();
		openChannel();
		opensFTPChannel();
	}

	/**
	 * Only layers that are still connected get closed, so this can run after a partial open.
	 */
	private static void closeConnection() throws JSchException, SftpException {
		if (_sftpChannel != null && _sftpChannel.isConnected()) {
			exitsFTPChannel();
		}
		if (_channel != null && _channel.isConnected()) {
			closeChannel();
		}
		if (_session != null && _session.isConnected()) {
			closeSession();
		}

	}

	private static void uploadFile(String fileName) throws FileNotFoundException, SftpException {
		File file = new File(fileName);
		// The file is written into the current remote folder under its local name; put's default
		// mode overwrites any file already there.
		_sftpChannel.put(new FileInputStream(file), file.getName());

	}

	/**
	 * Empties the local target folder, then downloads and archives matching files over one
	 * connection.
	 */
	public static void getsFTPFiles() throws JSchException, SftpException, Exception {
		try {
			removeFilesFromLocalFolder();
			openConnection();
			getAllsFTPFiles();
			closeConnection();

		} catch (JSchException ex) {
			LogHelper.Log(Level.ERROR, ex);
			throw new JSchException(ex.getMessage());
		} catch (SftpException ex) {
			LogHelper.Log(Level.ERROR, ex);
			throw new SftpException(-1, ex.getMessage(), ex);
		} catch (Exception e) {
			LogHelper.Log(Level.ERROR, e);
			throw new Exception(e);
		} finally {
			if (_session != null && _session.isConnected()) {
				closeSession();
			}
		}

	}

	public static void uploadFiles(List<String> fileList) throws JSchException, SftpException, Exception {
		// A null or empty list returns without connecting.
		if (fileList != null && fileList.size() > 0) {

			try {

				openConnection();
				// Unlike the download path, this path is entered even when it is "/".
				_sftpChannel.cd(_sftpPath);

				for (String fileName : fileList) {
					uploadFile(fileName);
				}

				closeConnection();
			} catch (JSchException ex) {
				LogHelper.Log(Level.ERROR, ex);
				throw new JSchException(ex.getMessage());
			} catch (SftpException ex) {
				LogHelper.Log(Level.ERROR, ex);
				throw new SftpException(-1, ex.getMessage(), ex);
			} catch (Exception e) {
				LogHelper.Log(Level.ERROR, e);
				throw new Exception(e);
			} finally {
				if (_session != null && _session.isConnected()) {
					closeSession();
				}
			}
		}
	}
	
	// Upload the files in the given folder that match the configured extension
	public static void uploadFiles(String sourceFolder) throws JSchException, SftpException, Exception {

		List<String> fileList = getFilesInFolder(sourceFolder);
		uploadFiles(fileList);
	}
	
	// Upload the files in the configured source folder
	public static void uploadFiles() throws JSchException, SftpException, Exception {

		// An unset or empty sourceFolder raises an Exception instead of uploading.
		if (_sourceFolder != null && _sourceFolder.length() > 0) {
			uploadFiles(_sourceFolder);
		}
		else 
		{
			throw new Exception("Source Folder is empty in the config.properties file");
		}
	}
	
	/**
	 * Replaces the connection settings with conf's properties and hands conf to CompressionHelper.
	 * A null conf is stored without any other change. sftpServerPort must return an Integer.
	 * sourceFolder and sourceFileExtensionType keep their earlier values when their getters return
	 * null.
	 */
	public static void withConfigObject(CcrsConfigProperties conf) throws Exception {
		confObject = conf;
		if (confObject != null) {

			try {
				LogHelper.Log(Level.INFO, "Config object loaded in SftpHelper.");
				CompressionHelper.withConfigObject(confObject);
				_sftpServer = (String) confObject.getProperty("sftpServer");
				_sftpUser = (String) confObject.getProperty("sftpUser");
				_sftpPassw = (String) confObject.getProperty("sftpPassword");
				_sftpPath = (String) confObject.getProperty("sftpPath");
				_sftpPort = String.valueOf((int) confObject.getProperty("sftpServerPort"));
				_sftpArchiveFolder = (String) confObject.getProperty("sftpArchiveFolderPath");
				_targetFolder = (String) confObject.getProperty("targetFolder");
				_fileExt = (String) confObject.getProperty("CompressfileExt");

				_filePath = (String) confObject.getProperty("filePath");

				if (confObject.getProperty("sourceFolder") != null) {							
					_sourceFolder = (String) confObject.getProperty("sourceFolder");
				}
				if (confObject.getProperty("sourceFileExtensionType") != null) {
					_sourceFileExtensionType = (String) confObject.getProperty("sourceFileExtensionType");
					_sourceFileExtensionType=_sourceFileExtensionType.toLowerCase();
				}

			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | IntrospectionException e) {
				LogHelper.Log(Level.ERROR, e);
				throw new Exception("Failed to invoke getter method in CcrsConfigProperties."+e.getMessage());

			} catch (Exception ex) {
				LogHelper.Log(Level.ERROR, ex);
				throw new Exception(ex);
			}
		}

	}

	
	
}
