/*
 * Static helpers for byte-level file work: copying between files, paths or streams, unpacking a
 * zip stream into a directory, reading a whole stream into a byte array, and deleting recursively.
 * Each copy overload ends in the stream-to-stream copy, which closes both streams when it
 * finishes, so callers give up any stream they pass in. The close helpers accept null and swallow
 * failures, so finally blocks can call them unconditionally.
 */
package ch.ethz.dcg.plugin.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils
{
	/**
	 * Buffer size in bytes used by the copy overloads that take no size.
	 */
	private static final int	DEFAULT_BUFFERSIZE	= 1024;

	public static boolean copy(final File source, final File dest)
	{
		return copy(source, dest, DEFAULT_BUFFERSIZE);
	}

	/**
	 * Reports failure to open either file as false rather than an exception; once both streams are
	 * open, the stream copy is responsible for closing them.
	 */
	public static boolean copy(final File source, final File dest, int nBufferSize)
	{
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try
		{
			inStream = new FileInputStream(source);
			outStream = new FileOutputStream(dest);
			return copy(inStream, outStream, nBufferSize);
		}
		catch (final FileNotFoundException e)
		{
			// the destination could not be opened, so the source is closed here
			close(inStream);
			return false;
		}
	}

	public static boolean copy(String sourceFile, String destFile)
	{
		return copy(sourceFile, destFile, DEFAULT_BUFFERSIZE);
	}

	public static boolean copy(String sourceFile, String destFile, int nBufferSize)
	{
		FileInputStream srcFile = null;
		try
		{
			srcFile = new FileInputStream(sourceFile);
			final FileOutputStream dstFile = new FileOutputStream(destFile);
			return copy(srcFile, dstFile, nBufferSize);
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
			close(srcFile);
			return false;
		}
	}

	public static boolean copy(final InputStream source, final OutputStream dest)
	{
		return copy(source, dest, DEFAULT_BUFFERSIZE);
	}

	/**
	 * Copies until read returns -1; a read of zero bytes writes nothing and the loop continues.
	 * The result is true only when flush also succeeded, and an IOException is printed and turned
	 * into false.
	 */
	public static boolean copy(final InputStream source, final OutputStream dest, int nBufferSize)
	{
		boolean successful = false;
		byte[] transferBuffer = new byte[nBufferSize];
		try
		{
			boolean done = false;
			while (!done)
			{
				int bytesRead = source.read(transferBuffer);

				if (bytesRead > -1)
				{
					dest.write(transferBuffer, 0, bytesRead);
				}
				else
				{
					done = true;
				}
			}
			dest.flush();
			successful = true;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike, so the caller's streams are always closed here.
			close(dest);
			close(source);
		}
		return successful;
	}

	/**
	 * Extract a given zip file to the given directory.
	 * <p>
	 * If file already exists, it is overwritten. If not corresponding
	 * directory exists, an empty one is created.
	 * 
	 * @param in
	 * @param dest
	 *            destination directory
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public static void extract(InputStream in, File dest) throws IOException
	{
		FileOutputStream out = null;
		ZipInputStream zipStream = null;
		// One buffer is reused for every entry in the archive.
		byte[] byteBuffer = new byte[100000];
		try
		{
			zipStream = new ZipInputStream(in);
			// Created once for the whole archive; the copy loop still stops at each entry's end
			// because ZipInputStream reports end of stream at every entry boundary.
			BufferedInputStream entryStream = new BufferedInputStream(zipStream);
			// The trailing separator keeps a sibling such as /tmp/outer from passing the prefix
			// check for /tmp/out; an entry named ../x becomes /tmp/x, does not start with
			// /tmp/out/, and is skipped.
			String destPath = dest.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null)
			{
				File file = new File(dest.getAbsolutePath() + File.separator + entry.getName());
				// skip entries that would end up outside the destination directory
				if (!file.getCanonicalPath().startsWith(destPath))
				{
					continue;
				}
				if (entry.isDirectory())
				{
					file.mkdir();
				}
				else
				{
					// File entries may arrive without a preceding directory entry, so the missing
					// parent directories are created here.
					file.getParentFile().mkdirs();
					out = new FileOutputStream(file);
					int length;
					while ((length = entryStream.read(byteBuffer)) > 0)
					{
						out.write(byteBuffer, 0, length);
					}
					out.flush();
					out.close();
				}
			}
		}
		finally
		{
			close(out);
			close(in);
			close(zipStream);
		}
	}

	public static void close(InputStream in)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	public static void close(OutputStream out)
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
		}
		catch (Exception e)
			{}
	}

	/**
	 * Shared by all callers, which is why the method below is synchronized.
	 */
	private static final byte[]	buffer	= new byte[10000];

	public synchronized static byte[] readBytesFromStream(InputStream in) throws IOException
	{
		int read = 0;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// reads up to the end of the stream, however the data arrives
			while (true)
			{
				read = in.read(buffer, 0, buffer.length);
				if (read < 0)
				{
					break;
				}
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
		finally
		{
			// The caller's stream is closed even when reading fails.
			close(in);
			close(out);
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a directory that still has children; any
	 * failure is raised as a RuntimeException naming the path.
	 */
	public static void delete(File file)
	{
		if (!file.exists())
			return;
		if (file.isDirectory())
		{
			final File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				delete(files[i]);
			}
		}
		final boolean ok = file.delete();
		if (!ok)
			throw new RuntimeException("Unable to delete " + file.getAbsolutePath());
	}
	
}
