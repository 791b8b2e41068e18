/*
 * Checks that siritest prints each comma-separated value of the key test on its own line, reading
 * a properties file placed under a temporary home folder.
 */
package Utility.com.parablu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiritestTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void printsEachCommaSeparatedItem() throws Exception {
		// commons-configuration looks in the home directory for the fixed path, a relative name here
		File file = new File(home.getRoot(), "C:\\Users\\sampleuser\\OneDrive - Sample Org\\Desktop\\bbbb.txt");
		Files.write(file.toPath(), "test=alpha,beta,gamma\n".getBytes());
		String userHome = System.getProperty("user.home");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both settings are saved before they are changed and restored in the finally block, so a
		// failure does not leave other tests with a redirected console or home directory.
		System.setProperty("user.home", home.getRoot().getPath());
		System.setOut(new PrintStream(out, true));
		try {
			siritest.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.setProperty("user.home", userHome);
		}
		// %n matches the platform line separator that println writes.
		assertEquals(String.format("alpha%nbeta%ngamma%n"), out.toString());
	}
}
