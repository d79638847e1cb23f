package com.sun.cc.platform.clientsignature;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CNSClientSignatureTest {
	@Test
	void commandLineSignsFileInChunks(@TempDir Path dir) throws Exception {
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		Path in = Files.write(dir.resolve("data"), data);
		Path out = dir.resolve("data.signature");
		CNSClientSignature.main(new String[] {in.toString(), out.toString()});
		assertArrayEquals(CNSClientSignature.genSigBytes(data), Files.readAllBytes(out));
	}

	@Test
	void oneShotCallsGiveSha256() throws Exception {
		byte[] data = "abc".getBytes(StandardCharsets.ISO_8859_1);
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(data);
		assertArrayEquals(expected, CNSClientSignature.genSigBytes(data));
		assertEquals(new String(expected, StandardCharsets.ISO_8859_1), CNSClientSignature.genSigString(data));
	}
}
