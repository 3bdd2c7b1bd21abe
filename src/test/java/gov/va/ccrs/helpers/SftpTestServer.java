/*
 * The constructor creates the folders, starts the server, writes the real host and port into the
 * config, then writes a known_hosts line for the generated host key and points user.home at it.
 * Callers must call stop.
 */
package gov.va.ccrs.helpers;

import gov.va.ccrs.examples.CcraConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Apache MINA SSHD serving SFTP on a free port of localhost, for the user of
 * the given config, with the config's inbound and archive folders in its home.
 * Its host key goes into the known_hosts of a new user.home.
 */
public class SftpTestServer {
	public final Path home;
	private final SshServer sshd = SshServer.setUpDefaultServer();

	public SftpTestServer(File folder, CcraConfig conf) throws Exception {
		// The config's SFTP paths are resolved against the home folder, so they must be relative;
		// Path.resolve returns an absolute path unchanged.
		home = Files.createDirectories(folder.toPath().resolve("sftp-home"));
		Files.createDirectories(home.resolve(conf.getSftpPath()));
		Files.createDirectories(home.resolve(conf.getSftpArchiveFolderPath()));
		sshd.setHost("localhost");
		// Port 0 lets the system choose a free port; getPort after start returns the port actually
		// bound.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(folder.toPath().resolve("hostkey.ser")));
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals(conf.getSftpUser())
				&& password.equals(conf.getSftpPassword()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();
		conf.setSftpServer("localhost");
		conf.setSftpServerPort(sshd.getPort());

		// loadKeys(null) yields the generated host key pair, and the first one is written to
		// known_hosts.
		KeyPair hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
		Path userHome = folder.toPath().resolve("user-home");
		Files.createDirectories(userHome.resolve(".ssh"));
		// A port other than 22 is written in the "[host]:port" form.
		Files.write(userHome.resolve(".ssh/known_hosts"), ("[localhost]:" + sshd.getPort() + " "
				+ PublicKeyEntry.toString(hostKey.getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));
		// user.home is a JVM-wide system property and stays changed after the server stops.
		System.setProperty("user.home", userHome.toString());
	}

	public void stop() throws Exception {
		sshd.stop();
	}
}
