/*
 * Tests the packaged sdktools jar end to end by starting it in a new JVM and checking its exit
 * code and its merged output. run builds the command from the sdktools.jar system property, gives
 * the child an empty PATH folder and ANDROID_SDK_ROOT only when a folder is passed, writes any
 * stdin, then reads all output before waiting. commandsFromTheSdk first builds a small SDK on
 * disk: a tools jar holding this test's own Main class and three build-tools folders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs sdktools from its packaged jar, in a process of its own, as `java -jar <jar> <command>`. */
public class SdkToolsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void commandsWithoutAnSdk() throws Exception {
		Result version = run(null, null, "javaversion");
		assertEquals(0, version.code);
		assertEquals(System.getProperty("java.version"), version.output.trim());
		// The command "-" reads its command from stdin, so feeding the same command there must
		// print the same output.
		assertEquals(version.output, run(null, "javaversion\n", "-").output);

		Result licence = run(null, null, "org.bouncycastle.LICENSE");
		assertEquals(0, licence.code);
		// With no SDK set, the licence is still printed, after an info line and a warning.
		assertTrue(licence.output.contains("Info: ANDROID_SDK_ROOT not set."));
		assertTrue(licence.output.contains("Warning: missing resource - unitysdktools.jar"));
		assertTrue(licence.output.contains("The Legion Of The Bouncy Castle"));
	}

	@Test
	public void commandsFromTheSdk() throws Exception {
		File sdk = temp.newFolder("sdk");
		File tool = new File(sdk, "tools/lib/tool.jar");
		tool.getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(tool));
				InputStream main = com.android.sdkmanager.Main.class.getResourceAsStream("Main.class")) {
			jar.putNextEntry(new JarEntry("com/android/sdkmanager/Main.class"));
			// Copies the compiled Main.class into tool.jar, so the tool can load it from the SDK
			// rather than from the test classpath.
			main.transferTo(jar);
		}
		// As strings "9.0.0" would sort highest, but the expected answer is 19.1.0, so revisions
		// must be compared as numbers.
		for (String revision : new String[] { "9.0.0", "19.1.0", "8.0.0" }) {
			File buildTools = new File(sdk, "build-tools/" + revision);
			buildTools.mkdirs();
			Files.write(new File(buildTools, "source.properties").toPath(), ("Pkg.Revision=" + revision).getBytes());
		}

		assertEquals(new File(sdk, "build-tools/19.1.0").getPath(), run(sdk, null, "build-tool-dir").output.trim());
		// Main prints the jar it was loaded from, which shows the command ran from tool.jar.
		assertTrue(run(sdk, null, "com.android.sdkmanager.Main", "list", "targets").output
				.contains("Main list targets from " + tool.toURI().toURL()));

		Result update = run(sdk, null, "android", "update", "sdk");
		assertEquals(0, update.code);
		// Run from a temporary copy of the SDK's jars, so that the update can replace them.
		assertTrue(update.output.contains("Main update sdk from file:"));
		// The tool jar's own path must not appear, since the update runs from a copy.
		assertFalse(update.output.contains(tool.getPath()));
		// With no adb on PATH, killing the adb server fails with a warning, yet the exit code
		// stays 0.
		assertTrue(update.output.contains("Warning: unable to kill adb server"));
	}

	@Test
	public void usageErrorsExit64() throws Exception {
		Result noCommand = run(null, null);
		assertEquals(64, noCommand.code);
		assertTrue(noCommand.output.contains("Error:Usage: sdktools <command>"));

		Result unknown = run(null, null, "nosuchcommand");
		assertEquals(64, unknown.code);
		assertTrue(unknown.output.contains("Error:Invalid command nosuchcommand"));

		// A regular file named sdk, so ANDROID_SDK_ROOT points at something that is not a
		// directory.
		Result fileRoot = run(temp.newFile("sdk"), null, "build-tool-dir");
		assertEquals(64, fileRoot.code);
		assertTrue(fileRoot.output.contains("is not a directory. calculated from environment variable ANDROID_SDK_ROOT"));
	}

	private static class Result {
		int code;
		String output;
	}

	/** Runs the jar with ANDROID_SDK_ROOT at sdk (or unset), and with no adb on the PATH. */
	private Result run(File sdk, String stdin, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", System.getProperty("sdktools.jar")));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// Drops any inherited value so the host's own SDK never leaks into a test.
		builder.environment().remove("ANDROID_SDK_ROOT");
		if (sdk != null) {
			builder.environment().put("ANDROID_SDK_ROOT", sdk.getPath());
		}
		builder.environment().put("PATH", temp.newFolder().getPath());
		Process process = builder.start();
		// Stdin is closed even when nothing is written, so a command reading it sees end of input
		// instead of waiting.
		try (OutputStream in = process.getOutputStream()) {
			if (stdin != null) {
				in.write(stdin.getBytes(StandardCharsets.UTF_8));
			}
		}
		Result result = new Result();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		result.code = process.waitFor();
		return result;
	}
}
