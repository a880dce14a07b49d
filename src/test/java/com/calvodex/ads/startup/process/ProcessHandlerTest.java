package com.calvodex.ads.startup.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ProcessHandler reads conf/ProcessInfo.xml under product.home and runs the commands of a named
 * process.
 */
class ProcessHandlerTest {

	/**
	 * Static, because the handler creates the Recorder itself from its class name.
	 */
	static final List<String> INVOKED = new CopyOnWriteArrayList<>();

	public static class Recorder implements InvokeClass {
		public void executeProgram(Properties additionalParams, String[] args) {
			// Records "Step:ProductName", e.g. "one:ADSM".
			INVOKED.add(additionalParams.getProperty("Step") + ":" + additionalParams.getProperty("ProductName"));
		}
	}

	public static class Allow implements ExecutionDecider {
		public boolean canExecute(Properties additionalParams) {
			return true;
		}
	}

	public static class Refuse implements ExecutionDecider {
		public boolean canExecute(Properties additionalParams) {
			return false;
		}
	}

	@TempDir
	Path home;
	private String oldHome;

	@BeforeEach
	void writeProcessInfo() throws Exception {
		// product.home is saved here and restored after each test.
		oldHome = System.getProperty("product.home");
		System.setProperty("product.home", home.toString());
		INVOKED.clear();
		Path marker = home.resolve("ran");
		String recorder = Recorder.class.getName();
		Files.createDirectories(home.resolve("conf"));
		// Job runs a shell touch allowed by Allow, then Recorder with Step one, then a Recorder
		// refused by Refuse. The refused command names the alternate process Other.
		Files.writeString(home.resolve("conf/ProcessInfo.xml"), "<PROCESS-INFO><PROCESS-PROPS ProductName=\"P\"/>"
				+ "<PROCESS Name=\"Job\">"
				+ "<COMMAND ExecutionDecider=\"" + Allow.class.getName() + "\"><![CDATA[touch " + marker + "]]></COMMAND>"
				+ "<COMMAND Type=\"InvokeClass\"><![CDATA[" + recorder + "]]><ADDITIONALPARAMS ParamName=\"Step\" ParamValue=\"one\"/></COMMAND>"
				+ "<COMMAND Type=\"InvokeClass\" ExecutionDecider=\"" + Refuse.class.getName() + "\" AlternateProcess=\"Other\"><![CDATA[" + recorder
				+ "]]><ADDITIONALPARAMS ParamName=\"Step\" ParamValue=\"refused\"/></COMMAND>"
				+ "</PROCESS>"
				+ "<PROCESS Name=\"Other\"><COMMAND Type=\"InvokeClass\"><![CDATA[" + recorder
				+ "]]><ADDITIONALPARAMS ParamName=\"Step\" ParamValue=\"alternate\"/></COMMAND></PROCESS>"
				+ "</PROCESS-INFO>");
	}

	@AfterEach
	void restoreHome() {
		if (oldHome == null) {
			System.clearProperty("product.home");
		} else {
			System.setProperty("product.home", oldHome);
		}
	}

	@Test
	void runsTheCommandsOfTheNamedProcess() {
		ProcessHandler handler = new ProcessHandler("conf/ProcessInfo.xml");
		assertEquals("P", handler.getProcessProperties().getProperty("ProductName"));

		// ADSM is the product name given to the commands of Job. The alternate process Other is
		// run without it, so it records null.
		handler.executeProcess("Job", "ADSM", home.toString());

		// The touch must have finished before executeProcess returns.
		assertTrue(Files.exists(home.resolve("ran")), "the decided command was not waited for");
		assertEquals(List.of("one:ADSM", "alternate:null"), INVOKED);
	}

	@Test
	void wrongFileFallsBackAndMissingProcessFails() {
		// Even with a file that does not exist, the process Other is still found and run.
		ProcessHandler handler = new ProcessHandler("conf/Absent.xml");
		handler.executeProcess("Other");
		assertEquals(List.of("alternate:null"), INVOKED);

		// A process name that is not found throws NullPointerException.
		assertThrows(NullPointerException.class, () -> handler.executeProcess("NoSuchProcess"));
	}
}
