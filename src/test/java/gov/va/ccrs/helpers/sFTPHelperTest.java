/*
 * Uploads through sFTPHelper to an in-process server. Only files whose extension matches
 * sourceFileExtensionType are sent, and the match ignores case, so ".TXT" picks errors.txt and
 * skips report.pdf. An empty sourceFolder must then be refused with its message. The server is
 * stopped in finally.
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import gov.va.ccrs.examples.CcraConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class sFTPHelperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void uploadsTheFilesOfTheSourceFolderWithTheSourceExtension() throws Exception {
		CcraConfig conf = CcraConfig.load();
		// The server is started before withConfigObject, because it writes the host and port into
		// conf.
		SftpTestServer server = new SftpTestServer(folder.getRoot(), conf);
		try {
			File source = folder.newFolder("outbound");
			Files.write(source.toPath().resolve("errors.txt"), "first line".getBytes(StandardCharsets.UTF_8));
			Files.write(source.toPath().resolve("report.pdf"), "not uploaded".getBytes(StandardCharsets.UTF_8));
			conf.setSourceFolder(source.getPath());
			conf.setSourceFileExtensionType(".TXT");
			sFTPHelper.withConfigObject(conf);

			sFTPHelper.uploadFiles();

			Path inbound = server.home.resolve(conf.getSftpPath());
			// The file is expected under the server's sftpPath with its own name and content.
			assertEquals("first line", new String(Files.readAllBytes(inbound.resolve("errors.txt")), StandardCharsets.UTF_8));
			assertFalse(Files.exists(inbound.resolve("report.pdf")));

			conf.setSourceFolder("");
			// withConfigObject is called again after the change, so the helper receives the empty
			// source folder.
			sFTPHelper.withConfigObject(conf);
			try {
				sFTPHelper.uploadFiles();
				fail("an empty source folder should be refused");
			} catch (Exception ex) {
				assertEquals("Source Folder is empty in the config.properties file", ex.getMessage());
			}
		} finally {
			server.stop();
		}
	}
}
