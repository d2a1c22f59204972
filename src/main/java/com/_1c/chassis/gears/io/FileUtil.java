package com._1c.chassis.gears.io;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Provides some additional IO methods for files.
 *
 */
public final class FileUtil {

	/**
	 * Copies a directory from one location to another location. If the source directory is a file then it will be
	 * copied to the destination. If the source directory does not exist then a {@link FileNotFoundException}
	 * will be thrown. The destination directory and its parents will be created if they do not exist.
	 *
	 * @param source
	 *            the {@link Path} to the directory to be copied. Must not be {@code null}.
	 * @param destination
	 *            the {@link Path} to the directory where the source directory will be copied to. Must not
	 *            be {@code null}.
	 *
	 * @throws FileNotFoundException
	 *             if the source directory does not exist in the file system.
	 * @throws IOException
	 *             if the destination directory is a file or an error occurred during directory creation or file
	 *             transferring.
	 */
	public static void copy(Path source, Path destination) throws FileNotFoundException, IOException {
		// Delegates to the File overload, so File semantics apply, including listing via
		// listFiles.
		copy(source.toFile(), destination.toFile());
	}

	/**
	 * Copies a directory from one location to another location. If the source directory is a file then it will be
	 * copied to the destination. If the source directory does not exist then a {@link FileNotFoundException}
	 * will be thrown. The destination directory and its parents will be created if they do not exist.
	 *
	 * @param source
	 *            the {@link File} to the directory to be copied. Must not be {@code null}.
	 * @param destination
	 *            the {@link File} to the directory where the source directory will be copied to. Must not
	 *            be {@code null}.
	 *
	 * @throws FileNotFoundException
	 *             if the source directory does not exist in the file system.
	 * @throws IOException
	 *             if the destination directory is a file or an error occurred during directory creation or file
	 *             transferring.
	 */
	public static void copy(File source, File destination) throws FileNotFoundException, IOException {
		// This check comes first so that a missing source is reported as FileNotFoundException
		// before any destination checks.
		if (!source.exists()) {
			throw new FileNotFoundException(IMessagesList.Messages.source__0__not_found(source.getAbsolutePath()));
		}

		// A source file is copied to the destination path itself, never into a directory at that
		// path.
		if (source.isFile()) {
			if (destination.isDirectory()) {
				throw new IOException(IMessagesList.Messages.destination_is_a_folder(destination.getAbsolutePath()));
			}
			// Ensure parent hierarchy is created
			mkdirs(destination.getAbsoluteFile().getParentFile());
			// An existing destination file is overwritten.
			transfer(source, destination);
		} else {
			if (destination.isFile()) {
				throw new IOException(IMessagesList.Messages.destination_is_a_file(destination.getAbsolutePath()));
			}
			// Ensure directory is created
			mkdirs(destination);
			// listFiles gives null on an I/O error. An empty source directory gives an empty array
			// and just an empty destination directory.
			File[] files = source.listFiles();
			if (files == null) {
				throw new IOException(IMessagesList.Messages.cannot_list_files_in_0(source.getPath()));
			}
			// Copying merges into an existing destination, so files already there but absent from
			// the source are kept. Directory links are followed, so their content is copied.
			for (File src : files) {
				copy(src, new File(destination, src.getName()));
			}
		}
	}

	/**
	 * Just a wrapper for {@link java.io.File#createTempFile(String, String, File)} which converts given
	 * {@code nameWithExtension} to prefix and optional suffix. If the prefix is shorter than 3 chars
	 * then underscores are appended to it.
	 *
	 * @param location
	 *            Existing folder where temporary file will be created.
	 * @param nameWithExtension
	 *            Name and optional extension(separated by '.') for temporary file to create
	 *
	 * @return created temporary file
	 * @throws IOException
	 *             if temporary file can not be created
	 * @see java.io.File#createTempFile(String, String, File)
	 */
	public static File createTempFile(File location, String nameWithExtension) throws IOException {
		// A null suffix makes File.createTempFile use ".tmp". A random part is inserted between
		// prefix and suffix, so "a.txt" gives a name like "a__<digits>.txt".
		String[] nameExtensionPair = extractTempFilePrefixAndSuffix(nameWithExtension);
		File tempFile = File.createTempFile(nameExtensionPair[0], nameExtensionPair[1], location);
		// The returned path is canonical, so links and relative parts of the temp location are
		// resolved.
		return tempFile.getCanonicalFile();
	}

	/**
	 * Just a wrapper for {@link java.io.File#createTempFile(String, String)} which converts given
	 * {@code nameWithExtension} to prefix and optional suffix. If the prefix is shorter than 3 chars
	 * then underscores are appended to it.
	 *
	 * @param nameWithExtension
	 *            Name and optional extension(separated by '.') for temporary file to create
	 *
	 * @return created temporary file
	 * @throws IOException
	 *             if temporary file can not be created
	 * @see java.io.File#createTempFile(String, String)
	 */
	public static File createTempFile(String nameWithExtension) throws IOException {
		String[] nameExtensionPair = extractTempFilePrefixAndSuffix(nameWithExtension);
		// The file is created in the directory given by the java.io.tmpdir system property.
		File tempFile = File.createTempFile(nameExtensionPair[0], nameExtensionPair[1]);
		return tempFile.getCanonicalFile();
	}

	/**
	 * Analog of {@link com._1c.chassis.gears.io.FileUtil#createTempFile(File, String)}
	 * but instead of temporary file it creates temporary folder
	 *
	 * @param location
	 *            Existing folder where temporary folder will be created.
	 * @param nameWithExtension
	 *            Name for temporary folder to create
	 * @return create temporary folder
	 * @throws IOException
	 *             if temporary folder can not be created
	 * @see com._1c.chassis.gears.io.FileUtil#createTempFile(File, String)
	 */
	public static File createTempFolder(File location, String nameWithExtension) throws IOException {
		// The temporary file only reserves a unique name. It is deleted so that a directory can be
		// created under that same name. createDirectory fails if anything stands under the name
		// again by then, so nothing put there meanwhile is returned as the folder.
		File tempFolder = createTempFile(location, nameWithExtension);
		delete(tempFolder);
		Files.createDirectory(tempFolder.toPath());
		return tempFolder;
	}

	/**
	 * Analog of {@link com._1c.chassis.gears.io.FileUtil#createTempFile(String)}
	 * but instead of temporary file it creates temporary folder
	 *
	 * @param nameWithExtension
	 *            Name for temporary folder to create
	 * @return create temporary folder
	 * @throws IOException
	 *             if temporary folder can not be created
	 * @see com._1c.chassis.gears.io.FileUtil#createTempFile(String)
	 */
	public static File createTempFolder(String nameWithExtension) throws IOException {
		File tempFolder = createTempFile(nameWithExtension);
		delete(tempFolder);
		Files.createDirectory(tempFolder.toPath());
		return tempFolder;
	}

	/**
	 * Analog of {@link #delete(Path, FileVisitOption...)}.
	 *
	 * @param file
	 *            file or directory to delete. Must not be {@code null}.
	 * @param options
	 *            optional array of {@link FileVisitOption}.
	 *
	 * @throws IOException
	 *             if an error occurred during deletion.
	 * @see #delete(Path, FileVisitOption...)
	 */
	public static void delete(File file, FileVisitOption... options) throws IOException {
		// Checking here gives IllegalArgumentException instead of a NullPointerException from
		// toPath.
		Preconditions.checkArgument(file != null, "file must not be null");
		delete(file.toPath(), options);
	}

	/**
	 * Recursively deletes a file or directory. If there is no file or directory at the specified
	 * path then this method does nothing. If the given path denotes a directory then all its children
	 * (files and directories) will be recursively deleted too.
	 *
	 * @param file
	 *            file or directory to delete. Must not be {@code null}.
	 * @param options
	 *            optional array of {@link FileVisitOption}.
	 *
	 * @throws IOException
	 *             if an error occurred during deletion.
	 * @see Files#walkFileTree(Path, Set, int, java.nio.file.FileVisitor)
	 * @see #delete(File, FileVisitOption...)
	 * @see FileVisitOption
	 * @see #delete(Path, int, long, TimeUnit, FileVisitOption...)
	 */
	public static void delete(Path file, FileVisitOption... options) throws IOException {
		Preconditions.checkArgument(file != null, "file must not be null");
		// A missing root reaches the catch below as NoSuchFileException, rethrown by the default
		// visitFileFailed.
		try {
			// With no options, symbolic links are not followed: a link is deleted as an entry
			// itself and its target is left in place.
			Set<FileVisitOption> opts = convertToSet(options);
			// A depth of Integer.MAX_VALUE places no depth limit on the walk.
			Files.walkFileTree(file, opts, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.deleteIfExists(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					Files.deleteIfExists(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (NoSuchFileException ignore) {
			// Nothing to delete
		}
	}

	/**
	 * Recursively deletes a file or directory. If there is no file or directory at the specified
	 * path then this method does nothing. If the given path denotes a directory then all its children
	 * (files and directories) will be recursively deleted too.
	 * <p>
	 * If some file or directory could not be deleted then deletion attempt will be repeated
	 * {@code maxRepetitionsCount - 1} times. First deletion attempt will be done anyway,
	 * other attempts will be done only if {@code maxRepetitionsCount > 1}. Also before other deletion attempts
	 * waiting for {@code interRepetitionTimeout} will be done. If after all deletion attempts some
	 * file or directory still not deleted then exception will be thrown. An {@link AccessDeniedException}
	 * raised while deleting an entry is thrown immediately.
	 *
	 * @param file
	 *            file or directory to delete. Must not be {@code null}.
	 * @param maxRepetitionsCount
	 *            number of repetition attempts. Must be {@code > 0}.
	 * @param interRepetitionTimeout
	 *            timeout on which {@link Thread#sleep(long)}  should be called before each repetition
	 *            attempt. Must be {@code >= 0}.
	 * @param timeoutUnit
	 *            time unit of {@code interRepetitionTimeout}. Must not be {@code null}.
	 * @param options
	 *            optional array of {@link FileVisitOption}.
	 *
	 * @throws IOException
	 *             if an error occurred during deletion.
	 * @see #delete(File, FileVisitOption...)
	 * @see #delete(Path, FileVisitOption...)
	 * @see FileVisitOption
	 */
	public static void delete(Path file, int maxRepetitionsCount, long interRepetitionTimeout, TimeUnit timeoutUnit,
			FileVisitOption... options) throws IOException {
		// For example, 2 seconds becomes 2000 ms. TimeUnit.toMillis saturates at Long.MAX_VALUE
		// instead of overflowing.
		Preconditions.checkArgument(interRepetitionTimeout >= 0, "interRepetitionTimeout must be >= 0");
		Preconditions.checkArgument(timeoutUnit != null, "timeoutUnit must not be null");
		delete(file, maxRepetitionsCount, timeoutUnit.toMillis(interRepetitionTimeout), options);
	}

	/**
	 * Recursively deletes a file or directory. If there is no file or directory at the specified
	 * path then this method does nothing. If the given path denotes a directory then all its children
	 * (files and directories) will be recursively deleted too.
	 * <p>
	 * If some file or directory could not be deleted then deletion attempt will be repeated
	 * {@code maxRepetitionsCount - 1} times. First deletion attempt will be done anyway,
	 * other attempts will be done only if {@code maxRepetitionsCount > 1}. Also before other deletion attempts
	 * waiting for {@code interRepetitionTimeout} will be done. If after all deletion attempts some
	 * file or directory still not deleted then exception will be thrown. An {@link AccessDeniedException}
	 * raised while deleting an entry is thrown immediately.
	 *
	 * @param file
	 *            file or directory to delete. Must not be {@code null}.
	 * @param maxRepetitionsCount
	 *            number of repetition attempts. Must be {@code > 0}.
	 * @param interRepetitionTimeout
	 *            timeout on which {@link Thread#sleep(long)} should be called before each repetition
	 *            attempt. Must not be {@code null} and must not be negative.
	 * @param options
	 *            optional array of {@link FileVisitOption}.
	 *
	 * @throws IOException
	 *             if an error occurred during deletion.
	 * @see #delete(File, FileVisitOption...)
	 * @see #delete(Path, FileVisitOption...)
	 * @see FileVisitOption
	 */
	public static void delete(Path file, int maxRepetitionsCount, Duration interRepetitionTimeout,
			FileVisitOption... options) throws IOException {
		// Duration.toMillis throws ArithmeticException on overflow. A negative Duration yields
		// negative millis, which the private overload rejects.
		Preconditions.checkArgument(interRepetitionTimeout != null, "interRepetitionTimeout must not be null");
		delete(file, maxRepetitionsCount, interRepetitionTimeout.toMillis(), options);
	}

	/**
	 * Converts the given {@link URL} to its corresponding {@link File} object.
	 *
	 * @param url
	 *            the url to be converted. Must be a valid URL object.
	 *
	 * @return a file object corresponding to the given URL.
	 *
	 * @throws IOException
	 *             if the given URL is not valid.
	 */
	public static File fromUrl(String url) throws IOException {
		// A malformed string fails with MalformedURLException, which is an IOException.
		return fromUrl(new URL(url));
	}

	/**
	 * Converts the given {@link URL} to its corresponding {@link File} object.
	 *
	 * @param url
	 *            the url to be converted. Must be a valid URL object.
	 *
	 * @return a file object corresponding to the given URL.
	 *
	 * @throws IOException
	 *             if the given URL is not valid.
	 */
	public static File fromUrl(URL url) throws IOException {
		try {
			// File(URI) decodes percent escapes, so "file:/a%20b" becomes "/a b". The fallback
			// below uses the URL's file part without decoding.
			URI uri = url.toURI();
			try {
				// File(URI) accepts only absolute, hierarchical "file" URIs without authority,
				// query or fragment.
				return new File(uri).getCanonicalFile();
			} catch (IllegalArgumentException ee) {
				// The URI does not denote a file in the file system (e.g. "jar:file:" URI).
				throw new IOException(IMessagesList.Messages.uri__0__has_invalid_schema(uri.toString()), ee);
			}
		} catch (URISyntaxException e) {
			// The URL is not a valid URI (e.g. it contains spaces), so its file part is used as is.
			return new File(url.getFile()).getCanonicalFile();
		}
	}

	/**
	 * Writes the given InputStream into a file.
	 *
	 * @param file
	 *            file to write the InputStream to.
	 * @param content
	 *            to be written to the file.
	 *
	 * @throws IOException
	 *             if an error occurred reading the InputStream or writing to the file.
	 */
	public static void write(File file, InputStream content) throws IOException {
		// FileOutputStream creates the file or truncates an existing one, and the parent directory
		// must already exist. This method does not close content, which lets ZipUtil pass an
		// archive stream that must stay open for later entries.
		try (OutputStream stream = new FileOutputStream(file)) {
			StreamUtil.transfer(content, stream);
		}
	}

	private FileUtil() {
		/* Cannot be instantiated */
	}

	private static void delete(Path file, int maxRepetitionsCount, long interRepetitionTimeoutMillis,
			FileVisitOption... options) throws IOException {
		Preconditions.checkArgument(file != null, "file must not be null");
		Preconditions.checkArgument(maxRepetitionsCount > 0, "maxRepetitionsCount must be > 0");
		Preconditions.checkArgument(interRepetitionTimeoutMillis >= 0, "interRepetitionTimeoutMillis must be >= 0");

		Set<FileVisitOption> opts = convertToSet(options);

		int attempt = 1;
		// The walk uses an absolute, normalized path, while the loop condition tests the path as
		// given.
		Path f = file.toAbsolutePath().normalize();
		// The loop runs while the root still exists, not a fixed number of times. A pass that
		// records no error neither checks the limit nor sleeps. So entries that reappear can cause
		// more passes than maxRepetitionsCount.
		do {
			// A fresh holder per pass means only failures of the current pass decide whether to
			// retry.
			LastExceptionHolder lastException = new LastExceptionHolder();
			Files.walkFileTree(f, opts, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					try {
						Files.deleteIfExists(file);
					} catch (AccessDeniedException ex) {
						throw ex;
					} catch (IOException ex) {
						lastException.set(ex);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					try {
						Files.deleteIfExists(dir);
					} catch (AccessDeniedException ex) {
						throw ex;
					} catch (DirectoryNotEmptyException ex) {
						// Some children were not deleted, so an exception recorded for them is preferred
						lastException.setIfFirst(ex);
					} catch (IOException ex) {
						lastException.set(ex);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					if (exc instanceof AccessDeniedException) {
						lastException.setIfFirst(exc);
						return FileVisitResult.CONTINUE;
					}
					if (exc instanceof NoSuchFileException) {
						return FileVisitResult.CONTINUE;
					}
					throw exc;
				}
			});

			// For example, with maxRepetitionsCount 3 and steady failures there are three passes
			// with two sleeps between them, and then the last recorded exception is thrown.
			IOException le = lastException.get();
			if (le != null) {
				if (attempt >= maxRepetitionsCount) {
					throw le;
				}
				sleepBeforeNewDeletionAttempt(interRepetitionTimeoutMillis, le);
			}
			++attempt;
		} while (Files.exists(file));
	}

	private static void sleepBeforeNewDeletionAttempt(long interRepetitionTimeoutMillis,
			IOException e) throws IOException {
		try {
			// A timeout of 0 retries without waiting.
			Thread.sleep(interRepetitionTimeoutMillis);
		} catch (InterruptedException ie) {
			// The interrupt flag is restored so callers can still see it. The pending deletion
			// error is thrown instead, because only IOException may leave this method.
			Thread.currentThread().interrupt();
			throw e;
		}
	}

	/**
	 * The array is null only when a caller passes null explicitly. Duplicates collapse into one
	 * set element, and an empty set means default walk behaviour.
	 */
	private static Set<FileVisitOption> convertToSet(FileVisitOption[] options) {
		return (options == null || options.length == 0)
				? EnumSet.noneOf(FileVisitOption.class)
				: ImmutableSet.copyOf(options);
	}

	/**
	 * Splits at the last dot, and the suffix keeps the dot. For example, "report.txt" gives
	 * "report" and ".txt", "x.y.z" gives "x.y" and ".z", "a" gives "a__" and null, and ".txt"
	 * gives "___" and ".txt".
	 */
	private static String[] extractTempFilePrefixAndSuffix(String nameWithExtension) {
		StringBuilder prefix = new StringBuilder();
		String suffix = null;
		int index = nameWithExtension.lastIndexOf('.');
		if (index > -1) {
			prefix.append(nameWithExtension.substring(0, index));
			suffix = nameWithExtension.substring(index);
		} else {
			prefix.append(nameWithExtension);
		}
		// File.createTempFile rejects prefixes shorter than three characters.
		while (prefix.length() < 3) {
			prefix.append('_');
		}
		return new String[] {
				prefix.toString(),
				suffix
		};
	}

	private static void mkdirs(File folder) throws IOException {
		// The exists check is needed because mkdirs returns false when the path already exists.
		// Any existing path, even a file, is accepted.
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException(IMessagesList.Messages.failed_to_create_folder__0(folder.getAbsolutePath()));
		}
	}

	@SuppressWarnings("PMD.CloseResource") // channels are closed together with their streams
	private static void transfer(File source, File destination) throws IOException {
		try (FileInputStream sourceStream = new FileInputStream(source)) {
			try (FileOutputStream destinationStream = new FileOutputStream(destination)) {
				FileChannel sourceChannel = sourceStream.getChannel();
				FileChannel destinationChannel = destinationStream.getChannel();

				// The size the source has at this moment is copied. A transferTo call may move fewer
				// bytes than asked (at most 2 GB), so it is repeated until all is copied or a call
				// moves none.
				long size = sourceChannel.size();
				long position = 0;
				long transferred = 1;
				while (position < size && transferred > 0) {
					transferred = sourceChannel.transferTo(position, size - position, destinationChannel);
					position += transferred;
				}
			}
		}
	}

	/**
	 * These are the message texts for exceptions thrown here; {0} is replaced by the method
	 * argument.
	 */
	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		/**
		 * Returns message "Source \"{0}\" not found.".
		 *
		 * @param path the path of the source that was not found; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Source \"{0}\" not found.")
		String source__0__not_found(String path);

		/**
		 * Returns message "Destination \"{0}\" is a directory.".
		 *
		 * @param path the path of found directory; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Destination \"{0}\" is a directory.")
		String destination_is_a_folder(String path);

		/**
		 * Returns message "Destination \"{0}\" is a file.".
		 *
		 * @param path the path of found file; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Destination \"{0}\" is a file.")
		String destination_is_a_file(String path);

		/**
		 * Returns message "Cannot list files in \"{0}\".".
		 *
		 * @param path the path; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Cannot list files in \"{0}\".")
		String cannot_list_files_in_0(String path);

		/**
		 * Returns message "Failed to create directory \"{0}\".".
		 *
		 * @param path the path that was not created; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Failed to create directory \"{0}\".")
		String failed_to_create_folder__0(String path);

		/**
		 * Returns message "URI \"{0}\" has invalid schema.".
		 *
		 * @param path string representing the URI; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("URI \"{0}\" has invalid schema.")
		String uri__0__has_invalid_schema(String path);
	}

	/**
	 * This is a mutable holder because the anonymous visitors can only capture effectively final
	 * locals. set keeps the latest exception, while setIfFirst fills only an empty slot.
	 */
	private static class LastExceptionHolder {

		private IOException last;

		void set(IOException ex) {
			last = ex;
		}

		void setIfFirst(IOException ex) {
			if (last == null) {
				last = ex;
			}
		}

		IOException get() {
			return last;
		}
	}
}
