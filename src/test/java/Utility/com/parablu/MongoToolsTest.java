/*
 * Runs the two Mongo update tools against an in-memory server that MongoStandIn starts once for
 * the class, and checks the database and console output afterwards. Each tool gets the path of a
 * properties file that config writes to a temporary folder. The static db handle is shared by all
 * tests, so each test starts by dropping the database and capturing System.out, which is restored
 * after the test.
 */
package Utility.com.parablu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

public class MongoToolsTest {
	private static MongoServer server;
	private static int port;
	private static MongoDatabase db;
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the next line reads back the port actually
		// bound so configs can point at it.
		server = MongoStandIn.start(0, "<username>", "<password>");
		port = server.getLocalAddress().getPort();
		db = new MongoClient(new MongoClientURI("mongodb://<username>:<password>@127.0.0.1:" + port + "/parablu001"))
				.getDatabase("parablu001");
	}

	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}

	@Before
	public void captureOutput() {
		// Data inserted by one test would otherwise still be there for the next test, because db
		// is shared.
		db.drop();
		// Autoflush makes each println reach the buffer immediately, so assertions see all output
		// once main returns.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	/**
	 * An empty portValue or inputFile still writes the key, giving a line such as "mongoPort="
	 * that the tools must reject.
	 */
	private String config(String portValue, String inputFile) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), ("mongoIP=127.0.0.1\nmongoPort=" + portValue + "\ninputFile=" + inputFile + "\n").getBytes());
		return file.getPath();
	}

	private Document user(String name) {
		// first() yields null when no document matches, which the lookups in the assertions rely
		// on.
		return db.getCollection("USER").find(new Document("userName", name)).first();
	}

	private Document overview(String device) {
		return db.getCollection("DEVICE_BACKUP_OVERVIEW").find(new Document("deviceName", device)).first();
	}

	@Test
	public void switchesListedUsersToExternalLogin() throws Exception {
		for (String name : new String[] { "ann", "ben", "carol" }) {
			db.getCollection("USER").insertOne(new Document("userName", name).append("localUser", true).append("passwdHash", "h"));
		}
		File workbook = folder.newFile("users.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream file = new FileOutputStream(workbook)) {
			Sheet sheet = wb.createSheet();
			// The header row is followed by two users who exist, "nobody" who has no USER
			// document, and a carol row with no loginId cell.
			String[][] rows = { { "userName", "loginId" }, { "ann", "ann@corp.example" }, { "ben", "ben@corp.example" },
					{ "nobody", "nobody@corp.example" }, { "carol" } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					row.createCell(j).setCellValue(rows[i][j]);
				}
			}
			wb.write(file);
		}

		UpdateOktaOrAADLoginId.main(new String[] { config("" + port, workbook.getPath()) });

		assertTrue(out.toString().contains("Done successfully....."));
		for (String name : new String[] { "ann", "ben" }) {
			assertEquals(name + "@corp.example", user(name).getString("aadLoginId"));
			assertEquals(false, user(name).getBoolean("localUser"));
			// Switching a user to external login is expected to blank the password hash, not
			// remove it.
			assertEquals("", user(name).getString("passwdHash"));
		}
		// Carol's row has only one cell, so her document must stay untouched.
		assertNull(user("carol").get("aadLoginId"));
		assertEquals("h", user("carol").getString("passwdHash"));
	}

	@Test
	public void copiesUserActiveWhereItDiffers() throws Exception {
		db.getCollection("USER").insertOne(new Document("userName", "ann").append("active", true));
		db.getCollection("USER").insertOne(new Document("userName", "ben").append("active", false));
		db.getCollection("USER").insertOne(new Document("userName", "cat").append("active", true));
		// Ann's overview differs from her USER flag and must be updated; ben's already matches and
		// must stay out of the printed output.
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("userName", "ann").append("deviceName", "pc1").append("isUserActive", false));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("userName", "ben").append("deviceName", "pc2").append("isUserActive", false));
		// Cat's overview has no flag, so it must be added, while zed has no USER document and must
		// stay without one.
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("userName", "cat").append("deviceName", "pc3"));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("userName", "zed").append("deviceName", "pc4"));

		UpdateBackupOverviewReport.main(new String[] { config("" + port, "") });

		String printed = out.toString();
		assertTrue(printed.contains(".........END..............."));
		assertEquals(true, overview("pc1").getBoolean("isUserActive"));
		assertEquals(false, overview("pc2").getBoolean("isUserActive"));
		assertFalse(printed.contains("pc2"));
		assertEquals(true, overview("pc3").getBoolean("isUserActive"));
		assertFalse(overview("pc4").containsKey("isUserActive"));
	}

	@Test
	public void emptySettingStopsBeforeConnecting() throws Exception {
		String noInputFile = config("" + port, "");
		String noPort = config("", "users.xlsx");
		// Both tools are expected to print "cannot be empty" and then throw this exception before
		// printing the connection details.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> UpdateOktaOrAADLoginId.main(new String[] { noInputFile }));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> UpdateBackupOverviewReport.main(new String[] { noPort }));
		assertTrue(out.toString().contains("cannot be empty"));
		assertFalse(out.toString().contains("mongo IP:"));
	}
}
