/*
 * Checks SamBamUtil.getReader on a plain path, on a file: URI, and on a scheme served by a handler
 * registered with setStreamHandler. The handler is static state, so the second test clears it in
 * finally.
 */
package org.lantetix.ngs.cancer.tempsurecall;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamBamUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readerOpensAPathAndAUrl() throws Exception {
		File f = tmp.newFile("design.bed");
		Files.write(f.toPath(), Arrays.asList("line one", "line two"));
		// Both readers open the same two-line file, and try-with-resources closes them even if an
		// assert fails.
		try (BufferedReader byPath = SamBamUtil.getReader(f.getPath());
				BufferedReader byUrl = SamBamUtil.getReader(f.toURI().toString())) {
			assertEquals("line one", byPath.readLine());
			assertEquals("line one", byUrl.readLine());
		}
	}

	@Test
	public void readerUsesTheStreamHandlerForASchemeTheJvmLacks() throws Exception {
		// The connection's stream yields "from " plus the URL, so the first line proves this
		// handler served the request.
		SamBamUtil.setStreamHandler(new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(("from " + u).getBytes());
					}
				};
			}
		});
		try (BufferedReader reader = SamBamUtil.getReader("demo://host/design.bed")) {
			assertEquals("from demo://host/design.bed", reader.readLine());
		} finally {
			// Clearing with null keeps the handler from reaching other tests.
			SamBamUtil.setStreamHandler(null);
		}
	}
}
