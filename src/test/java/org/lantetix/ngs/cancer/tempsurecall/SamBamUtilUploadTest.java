/*
 * Starts an S3-compatible server from stubs/s3rver.sh on a free loopback port before the class
 * runs, points the AWS SDK at it through the aws.* system properties, and stops it and clears
 * those properties afterwards. One test uploads a file with SamBamUtil.main and reads it back by
 * bucket and key. The other calls uploadFileS3 on a missing path and expects the exception name on
 * stderr and a 404 for the key.
 */
package org.lantetix.ngs.cancer.tempsurecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Exception;

/** Uploads through the S3 stand-in stubs/s3rver.sh (needs node and npm), started and stopped here. */
public class SamBamUtilUploadTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Process s3rver;
	private static final String[] SETTINGS = {"aws.endpointUrl", "aws.region", "aws.accessKeyId", "aws.secretAccessKey"};

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		int port;
		// Binding port 0 picks a free port; the socket is closed so the script can bind that port
		// itself.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
		File log = tmp.newFile("s3rver.log");
		s3rver = new ProcessBuilder("bash", "stubs/s3rver.sh", "" + port, tmp.newFolder("s3").getPath(), "test-bucket")
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 200 ms for up to 180 s, and fails early with the server log if the process
		// has already exited.
		long end = System.currentTimeMillis() + 180000;
		while (true)
		{
			// A successful connect means the server is listening.
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; }
			catch (IOException e)
			{
				assertTrue("S3 stand-in did not start: " + Files.readString(log.toPath()), s3rver.isAlive() && System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
		// The values pair index by index with SETTINGS: endpoint, region, access key id and
		// secret.
		String[] values = {"http://127.0.0.1:" + port, "us-east-1", "S3RVER", "S3RVER"};
		for (int i = 0; i < SETTINGS.length; i++)
			System.setProperty(SETTINGS[i], values[i]);
	}

	@AfterClass
	public static void stopStandIn()
	{
		// s3rver stays null if startup failed before the process was created.
		if (s3rver != null)
			s3rver.destroy();
		for (String setting : SETTINGS)
			System.clearProperty(setting);
	}

	private static byte[] read(String key)
	{
		// Path-style addressing puts the bucket in the path rather than the host name, which a
		// plain loopback endpoint needs.
		try (S3Client s3 = S3Client.builder().forcePathStyle(true).build())
		{
			return s3.getObjectAsBytes(b -> b.bucket("test-bucket").key(key)).asByteArray();
		}
	}

	@Test
	public void mainUploadsTheFileUnderTheKey() throws Exception
	{
		byte[] data = new byte[3000];
		// i * 7 wraps as a byte, giving varied content across all 3000 bytes.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		File file = tmp.newFile("sample.bam");
		Files.write(file.toPath(), data);

		// The arguments are bucket, key and local file.
		SamBamUtil.main(new String[] {"test-bucket", "runs/sample.bam", file.getPath()});

		assertArrayEquals(data, read("runs/sample.bam"));
	}

	@Test
	public void missingFileIsReportedAndNothingUploaded()
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try
		{
			SamBamUtil.uploadFileS3("test-bucket", "runs/missing.bam", new File(tmp.getRoot(), "missing.bam").getPath());
		}
		finally
		{
			System.setErr(old);
		}
		// The missing file shows up only as text on stderr, not as a thrown exception.
		assertTrue(err.toString(), err.toString().contains("NoSuchFileException"));
		try
		{
			read("runs/missing.bam");
			fail("object was uploaded");
		}
		catch (S3Exception e)
		{
			// A 404 from getObject means nothing was stored under the key.
			assertEquals(404, e.statusCode());
		}
	}
}
