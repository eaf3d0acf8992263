/*
 * Opens input named by a string as an InputStream or BufferedReader, trying URI, URL, file and
 * custom-handler routes in turn. It also uploads a local file to S3-compatible storage. The static
 * streamHandler is shared state: whatever setStreamHandler stored is used only by the last
 * fallback in getStreamReader.
 */
package org.lantetix.ngs.cancer.tempsurecall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

public class SamBamUtil 
{
	private static URLStreamHandler streamHandler;
	
	public static URLStreamHandler getStreamHandler()
	{
		return streamHandler;
	}
	
	public static void setStreamHandler(URLStreamHandler streamHandler1)
	{
		streamHandler = streamHandler1;
	}
	
	/**
	 * Wraps the stream in a reader using the platform default charset, and returns null whenever
	 * getStreamReader returned null.
	 */
	public static BufferedReader getReader(String input)
	{
		BufferedReader reader=null;
		
		InputStream stream = getStreamReader(input);
		
		if(stream != null)
			reader = new BufferedReader((new InputStreamReader(stream)));
		
		return reader;
	}

	public static InputStream getStreamReader(String input)
	{
		InputStream stream = null;
		
		try
		{
			// A relative path such as "data/x.bam" parses as a URI, but toURL rejects a
			// non-absolute URI with IllegalArgumentException, which sends it to the File branch
			// below.
			stream = (new URI(input).toURL()).openStream();
		}
		catch(IllegalArgumentException e)
		{
			try 
			{
				stream = (new File(input)).toURI().toURL().openStream();
			}
			catch (MalformedURLException e1) 
			{
				e1.printStackTrace();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		}
		catch (URISyntaxException e) 
		{
	    	// Input that does not parse as a URI, for example a path with spaces, is opened
	    	// directly as a local file.
	    	try 
	    	{
				stream = (new FileInputStream(new File(input)));
			} 
	    	catch (FileNotFoundException e1)
	    	{
				e1.printStackTrace();
			}
		} 
	    catch (IOException e) 
	    {
	    	// A scheme with no built-in handler makes toURL throw MalformedURLException, an
	    	// IOException, and a failed openStream also lands here. The retry resolves the string
	    	// against the stored streamHandler. Each failed branch prints its stack trace and
	    	// leaves stream null.
	    	try 
	    	{
				stream = (new URL(null,input,streamHandler)).openConnection().getInputStream();
			} 
	    	catch (IOException e1) 
	    	{
				e1.printStackTrace();
			}
	    }
		    
		
		
		return stream;
	}

	
	/**
	 * Sets JVM-wide proxy properties for HTTP and HTTPS and installs a default Authenticator.
	 * These affect every later connection in the process, not just calls from this class.
	 */
	private static void setProxy()
	{
		String domain = "CORPDOMAIN";
		String proxyUser = "PROXY_USER";
		String proxyPassword = "PROXY_PASSWORD";
		
		System.setProperty("proxySet", Boolean.TRUE.toString() );
		System.setProperty("http.proxySet", Boolean.TRUE.toString() );
		System.setProperty("https.proxySet", Boolean.TRUE.toString() );
		System.setProperty("http.proxyHost", "proxy.example" );
		System.setProperty("https.proxyHost", "proxy.example" );
		System.setProperty("http.proxyPort", "8080" );
		System.setProperty("https.proxyPort", "8080" );
		System.setProperty("http.proxyUser", proxyUser.trim() );
		System.setProperty("https.proxyUser", proxyUser.trim() );
		System.setProperty("http.proxyPassword", proxyPassword );
		System.setProperty("https.proxyPassword", proxyPassword );
		
				if ( domain != null && proxyUser != null && proxyPassword != null )
					{
						final String trimmedDomain = domain.trim();
						final String trimmedUser = proxyUser.trim();
						final String trimmedPassword = proxyPassword.trim();
						Authenticator.setDefault(
							new Authenticator()
								{
									@Override
									protected PasswordAuthentication getPasswordAuthentication()
										{
											return new PasswordAuthentication(trimmedDomain + "\\" + trimmedUser, trimmedPassword.toCharArray());
										}
								}
							);
					}
	}
	
	/**
	 * Endpoint, region and credentials come from the AWS SDK's settings (AWS_ENDPOINT_URL, AWS_REGION,
	 * AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY). Path-style addressing and a plain (not aws-chunked)
	 * body let S3-compatible servers such as stubs/s3rver.sh store the file as sent; errors are only printed.
	 */
	public static void uploadFileS3(final String bucketName, final String keyName, String filePath)
	{
		// A new client is built for each upload and closed by try-with-resources when putObject
		// returns or throws.
		try (S3Client s3 = S3Client.builder().serviceConfiguration(S3Configuration.builder()
				.pathStyleAccessEnabled(true).chunkedEncodingEnabled(false).build()).build())
		{
			s3.putObject(PutObjectRequest.builder().bucket(bucketName).key(keyName).build(), RequestBody.fromFile(new File(filePath)));
		}
		catch (SdkException | UncheckedIOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects the bucket, key and local file path in that order, and fewer than three arguments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String arg[])
	{
		uploadFileS3(arg[0], arg[1], arg[2]);
	}

}
