package com._1c.chassis.gears.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides some additional IO methods for streams.
 *
 */
public final class StreamUtil {

	/**
	 * Copies every byte of the input stream, up to its end, to the output stream. Neither stream is
	 * closed, so a caller can go on reading the input, for example the next entry of a ZIP archive.
	 *
	 * @param input
	 *            the stream to read from. Must not be {@code null}.
	 * @param output
	 *            the stream to write to. Must not be {@code null}.
	 *
	 * @throws IOException
	 *             if an error occurred reading or writing.
	 */
	public static void transfer(InputStream input, OutputStream output) throws IOException {
		input.transferTo(output);
	}

	private StreamUtil() {
		/* Cannot be instantiated */
	}
}
