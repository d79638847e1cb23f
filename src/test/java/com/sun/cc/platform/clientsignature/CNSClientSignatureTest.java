/*
 * Runs CNSClientSignature through its command line, one-shot and incremental APIs. Tests check
 * that the one-shot byte result is a plain SHA-256 digest, and that the string form is the same
 * bytes read as ISO-8859-1. They also check that a finished incremental signer refuses more
 * updates, and that creating many unfinished signers fails with one exact message.
 */
package com.sun.cc.platform.clientsignature;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CNSClientSignatureTest {
	@Test
	void commandLineSignsFileInChunks(@TempDir Path dir) throws Exception {
		byte[] data = new byte[5000];
		// Seed 1 keeps the 5000-byte input the same on every run.
		new Random(1).nextBytes(data);
		Path in = Files.write(dir.resolve("data"), data);
		Path out = dir.resolve("data.signature");
		CNSClientSignature.main(new String[] {in.toString(), out.toString()});
		assertArrayEquals(CNSClientSignature.genSigBytes(data), Files.readAllBytes(out));

		// A separate JVM with the same library path and classpath lets a failing run's exit status
		// be read without ending this test JVM; a missing input file must give status 1.
		Process failed = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), CNSClientSignature.class.getName(),
				dir.resolve("missing").toString(), out.toString()).start();
		assertEquals(1, failed.waitFor());
	}

	@Test
	void oneShotCallsGiveSha256() throws Exception {
		byte[] data = "abc".getBytes(StandardCharsets.ISO_8859_1);
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(data);
		assertArrayEquals(expected, CNSClientSignature.genSigBytes(data));
		assertEquals(new String(expected, StandardCharsets.ISO_8859_1), CNSClientSignature.genSigString(data));
	}

	@Test
	void incrementalSigningAndNoReuse() throws Exception {
		// The chunks join to 1..6, so the incremental result must equal the one-shot signature of
		// those six bytes.
		byte[][] chunks = {{1, 2, 3}, {4, 5}, {6}};
		CNSClientSignature sig = new CNSClientSignature();
		CNSClientSignature sigString = new CNSClientSignature();
		for (byte[] chunk : chunks) {
			sig.update(chunk);
			sigString.update(chunk);
		}
		byte[] expected = CNSClientSignature.genSigBytes(new byte[] {1, 2, 3, 4, 5, 6});
		assertArrayEquals(expected, sig.genSigBytesFromUpdate());
		assertEquals(new String(expected, StandardCharsets.ISO_8859_1), sigString.genSigStringFromUpdate());
		// Once genSigBytesFromUpdate has run, the signer is finished, and another update is
		// rejected.
		CNSSignException e = assertThrows(CNSSignException.class, () -> sig.update(chunks[0]));
		assertTrue(e.getMessage().contains("Invalid State"));
	}

	@Test
	void initFailureGivesTrimmedNativeMessage() throws Exception {
		List<CNSClientSignature> held = new ArrayList<>();
		CNSSignException error = null;
		try {
			// The first constructor failure ends the loop; 1000 is only an upper bound on
			// attempts.
			for (int i = 0; i < 1000; i++) {
				held.add(new CNSClientSignature());
			}
		}
		catch (CNSSignException e) {
			error = e;
		}
		// Held signers are finished before the asserts, so this happens even when an assertion
		// fails.
		for (CNSClientSignature sig : held) {
			sig.genSigBytesFromUpdate();
		}
		assertNotNull(error);
		assertEquals("cnsClientSignInit: all signature contexts are in use", error.getMessage());
	}
}
