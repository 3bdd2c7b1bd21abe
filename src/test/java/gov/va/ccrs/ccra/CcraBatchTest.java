/*
 * Runs CcraBatch end to end and checks three effects: the referral numbers stored in the in-memory
 * H2 database, the timestamped lines in the dated error file, and where the uploaded files end up
 * on the SFTP server. One SftpTestServer and one CcraConfig are shared by all tests. Each test
 * drops gzipped JSON into the server's inbound folder through run, which also points the config at
 * fresh local folders, so assertReported reads only that run's error file. Each test uses its own
 * range of referral numbers, because the database is read without being cleared between tests.
 */
package gov.va.ccrs.ccra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gov.va.ccrs.examples.CcraConfig;
import gov.va.ccrs.helpers.SftpTestServer;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch as the host executor runs it: CcraBatch.run with the example's
 * config bean, an SFTP server in-process and the test database of
 * application-test.properties.
 */
public class CcraBatchTest {
	/**
	 * Created once for the class and deleted after its last test; it holds the server home, the
	 * host key, the fake user home and every run's local folders.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Shared and changed in place: the server writes its host and port into it, and run rewrites
	 * the target folder and the error file path before each batch.
	 */
	private static CcraConfig conf;
	private static SftpTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The config must exist before the server, whose constructor reads the SFTP user, password
		// and folders from it and then writes the real host and port back into it.
		conf = CcraConfig.load();
		server = new SftpTestServer(folder.getRoot(), conf);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void storesNewValidReferralsOnceAndReportsTheRest() throws Exception {
		// The first run stores 0101. The second file repeats 0101, adds 0102 and adds an
		// XX-prefixed number, so 0101 must stay stored once, 0102 must be added and the XX number
		// must be rejected.
		run("first.json.gz", exportObject(referral("VA0000000101")).toString());
		// The second export is a JSON array holding one export object, while the first is a bare
		// object, so this test feeds the batch both top-level shapes.
		JsonArray export = new JsonArray();
		export.add(exportObject(referral("VA0000000101"), referral("VA0000000102"), referral("XX0000000103")));
		run("second.json.gz", export.toString());

		List<String> stored = storedReferralNumbers();
		assertEquals(1, Collections.frequency(stored, "VA0000000101"));
		assertEquals(1, Collections.frequency(stored, "VA0000000102"));
		assertFalse(stored.contains("XX0000000103"));
		assertReported("Referral with number: VA0000000101 already exists");
		assertReported("Invalid referral number format for submitted referral XX0000000103");
		// After both runs each file is expected in the archive folder, and the inbound folder is
		// expected to be empty.
		Path inbound = server.home.resolve(conf.getSftpPath());
		Path archive = server.home.resolve(conf.getSftpArchiveFolderPath());
		assertTrue(Files.exists(archive.resolve("first.json.gz")) && Files.exists(archive.resolve("second.json.gz")));
		assertEquals(0, inbound.toFile().list().length);
	}

	@Test
	public void rejectsEachReferralThatBreaksARule() throws Exception {
		// Each referral breaks exactly one rule: no number, a wrong prefix, one digit too few (VA
		// plus nine digits instead of ten), or no payment authority, status, date, expiration
		// date, patient or patient ICN.
		JsonObject noIcn = referral("VA0000000209");
		noIcn.getAsJsonObject("Patient").remove("Icn");
		run("rules.json.gz", exportObject(without(referral("VA0000000201"), "ReferralNumber"), referral("XX0000000202"),
				referral("VA000000203"), without(referral("VA0000000204"), "PaymentAuthorityCode"),
				without(referral("VA0000000205"), "ReferralStatus"), without(referral("VA0000000206"), "ReferralDate"),
				without(referral("VA0000000207"), "ReferralExpirationDate"), without(referral("VA0000000208"), "Patient"),
				noIcn).toString());

		// The prefix VA00000002 matches only the well-formed numbers 0201 to 0209. XX0000000202
		// and VA000000203 never match it, so their rejection is checked only through the error
		// file.
		for (String number : storedReferralNumbers()) {
			assertFalse(number, number.startsWith("VA00000002"));
		}
		// With no number, the message holds the referral's text form, which starts with "Referral
		// [referralNumber=null".
		assertReported("Invalid referral number for submitted referral Referral [referralNumber=null");
		assertReported("Invalid referral number format for submitted referral XX0000000202");
		assertReported("Invalid referral number format for submitted referral VA000000203");
		assertReported("Payment Authority is REQUIRED for submitted referral Referral [referralNumber=VA0000000204");
		assertReported("Referral with number: VA0000000205, Status is a required field.");
		assertReported("Referral with number: VA0000000206 a referral date is required");
		assertReported("Referral with number: VA0000000207 a referral expiration date is required");
		assertReported("Referral with number: VA0000000208 a patient is not associated with this referral");
		assertReported("Referral with number: VA0000000209, the Patient ICN is required");
		// Because no referral in the file passes, the run also reports that nothing was imported;
		// the file name after the colon is not checked.
		assertReported("No new referrals imported from file: ");
	}

	@Test
	public void reportsAFileWithoutReferrals() throws Exception {
		// "{}" is valid JSON with no Referrals member, so it is reported and does not fail the
		// run.
		run("empty.json.gz", "{}");
		assertReported("No referrals found in file: ");
	}

	@Test
	public void failsOnAFileThatIsNotJson() throws Exception {
		// Text that is not JSON makes run throw, but the error line is expected to be written to
		// the error file before that.
		try {
			run("broken.json.gz", "this is not json");
			fail("the run should fail");
		} catch (CcrsInterfaceExecutionException ex) {
			assertReported("Invalid JSON format. File cannot be parsed.");
		}
	}

	/** Puts the gzipped content into the inbound folder and runs the batch into new local folders. */
	private static void run(String fileName, String content) throws Exception {
		File local = folder.newFolder();
		// A new folder per run gives each run its own error file, even though the file name
		// depends only on the day.
		conf.setTargetFolder(local + "/ccra/downloads/");
		conf.setFilePath(local + "/logs/");
		// The file name is appended directly to sftpPath, so that configured path must end with a
		// separator.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(server.home.resolve(conf.getSftpPath() + fileName)))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		// "test" selects application-test.properties and "ccrsdb" names the database, as in the
		// host example, where a null env means application.properties.
		new CcraBatch().run(new String[] { "test", "ccrsdb" }, conf);
	}

	/** Asserts that a timestamped line of the last run's dated error file holds the text. */
	private static void assertReported(String text) throws Exception {
		// The file name uses the date as year-month-day, while each line starts with a timestamp
		// of two digits, two digits, a four-digit year and the time, followed by ": ".
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<String> lines = Files.readAllLines(Paths.get(conf.getFilePath(), "CcraErrors_" + date + ".txt"));
		for (String line : lines) {
			if (line.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d: .*") && line.contains(text)) {
				return;
			}
		}
		fail("'" + text + "' is not reported in " + lines);
	}

	private static List<String> storedReferralNumbers() throws Exception {
		List<String> numbers = new ArrayList<String>();
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:ccrstest", "sa", "");
				ResultSet rows = db.createStatement().executeQuery("select referralNumber from Referral")) {
			while (rows.next()) {
				numbers.add(rows.getString(1));
			}
		}
		return numbers;
	}

	/**
	 * Builds a referral that passes every rule; the tests break one rule at a time by removing a
	 * member with without or removing Patient.Icn.
	 */
	private static JsonObject referral(String number) {
		JsonObject referral = new JsonObject();
		referral.addProperty("ReferralNumber", number);
		referral.addProperty("PaymentAuthorityCode", "PA01");
		referral.addProperty("ReferralStatus", "Approved");
		referral.addProperty("ReferralDate", "2026-11-02");
		referral.addProperty("ReferralExpirationDate", "2027-05-02");
		JsonObject patient = new JsonObject();
		patient.addProperty("Icn", "1012345678V123456");
		referral.add("Patient", patient);
		return referral;
	}

	/**
	 * Removes the member from the given object itself and returns that same object.
	 */
	private static JsonObject without(JsonObject referral, String member) {
		referral.remove(member);
		return referral;
	}

	/**
	 * Wraps the referrals as {"Referrals": [...]}.
	 */
	private static JsonObject exportObject(JsonObject... referrals) {
		JsonArray array = new JsonArray();
		for (JsonObject referral : referrals) {
			array.add(referral);
		}
		JsonObject export = new JsonObject();
		export.add("Referrals", array);
		return export;
	}
}
