/*
 * Hands TextFileHelper a config whose filePath is a folder that does not exist yet, writes two
 * messages and checks that both are appended, in call order, to CcraErrors_ followed by the
 * year-month-day date and .txt in that folder. Each line must be a timestamp followed by ": " and
 * the message, so the helper also has to create the folder.
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.va.ccrs.examples.CcraConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFileHelperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void appendsTimestampedLinesToTheDatedFile() throws Exception {
		CcraConfig conf = CcraConfig.load();
		conf.setFilePath(folder.getRoot() + "/logs/ccra/");
		TextFileHelper.withConfigObject(conf);

		TextFileHelper.WriteText("first rejection");
		TextFileHelper.WriteText("second rejection");

		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<String> lines = Files.readAllLines(Paths.get(conf.getFilePath(), "CcraErrors_" + date + ".txt"));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d: first rejection"));
		assertTrue(lines.get(1), lines.get(1).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d: second rejection"));
	}
}
