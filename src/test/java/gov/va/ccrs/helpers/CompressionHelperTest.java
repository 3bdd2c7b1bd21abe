/*
 * Checks CompressionHelper's two decompressors: gzUnzip on a .gz file and unZip on a .zip file
 * each write export.json into the folder of the input, and both throw IOException when the input
 * is cut in half. The helper receives its config through the static withConfigObject, so each case
 * calls it before decompressing, with compressfileExt set to the extension of the file under test.
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gov.va.ccrs.examples.CcraConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressionHelperTest {
	private static final String CONTENT = "{\"Referrals\": []}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void gzUnzipWritesTheContentBesideTheFile() throws Exception {
		// The extension here stays as it is loaded from config.properties, unlike the zip case,
		// which sets ".zip".
		CompressionHelper.withConfigObject(CcraConfig.load());
		File gz = folder.newFile("export.json.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(CONTENT.getBytes(StandardCharsets.UTF_8));
		}

		CompressionHelper.gzUnzip(gz.getPath());

		assertEquals(CONTENT, read(new File(folder.getRoot(), "export.json")));
	}

	@Test
	public void unZipWritesTheEntryBesideTheFile() throws Exception {
		CcraConfig conf = CcraConfig.load();
		// The extension is set before withConfigObject hands the config to the helper.
		conf.setCompressfileExt(".zip");
		CompressionHelper.withConfigObject(conf);
		File zip = folder.newFile("export.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("export.json"));
			out.write(CONTENT.getBytes(StandardCharsets.UTF_8));
		}

		CompressionHelper.unZip(zip.getPath());

		assertEquals(CONTENT, read(new File(folder.getRoot(), "export.json")));
	}

	@Test
	public void failsOnATruncatedFile() throws Exception {
		CcraConfig conf = CcraConfig.load();
		StringBuilder content = new StringBuilder();
		// The numbers i * 7919 make the 500 entries differ from each other, so the data compresses
		// less and the half that is kept still ends inside the compressed content.
		for (int i = 0; i < 500; i++) {
			content.append("{\"ReferralNumber\": \"VA").append(i * 7919).append("\"}, ");
		}
		File gz = folder.newFile("export.json.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(content.toString().getBytes(StandardCharsets.UTF_8));
		}
		File zip = folder.newFile("export.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("export.json"));
			out.write(content.toString().getBytes(StandardCharsets.UTF_8));
		}

		for (File file : new File[] { gz, zip }) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// Keeps the first half of the bytes; for example, a 3000-byte file is cut to 1500
			// bytes.
			Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
			// The extension is taken from the last dot, so "export.json.gz" gives ".gz" and
			// "export.zip" gives ".zip".
			conf.setCompressfileExt(file.getName().substring(file.getName().lastIndexOf('.')));
			CompressionHelper.withConfigObject(conf);
			try {
				if (file == gz) {
					CompressionHelper.gzUnzip(file.getPath());
				} else {
					CompressionHelper.unZip(file.getPath());
				}
				fail(file.getName() + " should not decompress");
			} catch (IOException ex) {
				// the caller learns that the output is incomplete
			}
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
