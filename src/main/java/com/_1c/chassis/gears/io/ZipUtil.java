package com._1c.chassis.gears.io;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provides some additional IO methods for ZIP archive processing.
 *
 */
public final class ZipUtil {
	/**
	 * Expands the given ZIP archive into the specified location. If the destination folder does not exist
	 * it will be created along with parent folders.
	 *
	 * @param archive
	 *             the ZIP archive to be exploded. Must not be {@code null}and must denote a valid ZIP archive.
	 * @param folder
	 *             the destination to which the archive must be exploded. If not {@code null}, the destination
	 *             directory and parent directories will be created if it does not exist in the file system.
	 *
	 * @throws ZipException
	 *             if an error occurs during explosion of the archive.
	 * @throws FileNotFoundException
	 *             if the archive file cannot be opened.
	 * @throws IOException
	 *             if an error occurs while creating parent folders.
	 */
	public static void unzip(File archive, File folder) throws ZipException, FileNotFoundException, IOException {
		// Closing the ZipInputStream also closes the underlying file stream.
		try (ZipInputStream stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
			doUnzip(stream, folder);
		}
	}

	/**
	 * Expands the given ZIP archive into the specified location. If the destination folder does not exist
	 * it will be created along with parent folders.
	 *
	 * @param archive
	 *             the ZIP archive to be exploded. Must not be {@code null}and must denote a valid ZIP archive.
	 * @param folder
	 *             the destination to which the archive must be exploded. If not {@code null}, the destination
	 *             directory and parent directories will be created if it does not exist in the file system.
	 *
	 * @throws ZipException
	 *             if an error occurs during explosion of the archive.
	 * @throws FileNotFoundException
	 *             if the archive file cannot be opened.
	 * @throws IOException
	 *             if an error occurs while creating parent folders.
	 */
	public static void unzip(Path archive, Path folder) throws ZipException, FileNotFoundException, IOException {
		unzip(archive.toFile(), folder.toFile());
	}

	/**
	 * Expands the given ZIP archive into the specified location. If the destination folder does not exist
	 * it will be created along with parent folders. Note that passed {@code archive} is wrapped with
	 * {@link ZipInputStream}.
	 *
	 * @param archive
	 *             the ZIP archive to be exploded. Must not be {@code null}and must denote a valid ZIP archive.
	 * @param folder
	 *             the destination to which the archive must be exploded. If not {@code null}, the destination
	 *             directory and parent directories will be created if it does not exist in the file system.
	 *
	 * @throws ZipException
	 *             if an error occurs during explosion of the archive.
	 * @throws IOException
	 *             if an error occurs while creating parent folders.
	 */
	public static void unzip(InputStream archive, File folder) throws ZipException, IOException {
		// The ZipInputStream wrapper is not closed here, so the caller keeps ownership of archive
		// and must close it.
		doUnzip(new ZipInputStream(archive), folder);
	}

	/**
	 * Archives the content of the source directory into zip. Unlike {@link #zipDirectory(Path, Path)},
	 * the source directory itself is not included as the root directory of the archive.
	 *
	 * @param sourceDir must exists
	 * @param zipFile new zip - its file ending in {@code *.zip} does not really matter
	 * @throws IOException if any situation happen during zip operation
	 */
	public static void zip(@Nonnull File sourceDir, @Nonnull File zipFile) throws IOException {
		Preconditions.checkArgument(sourceDir != null, "sourceDir must be not null");
		Preconditions.checkArgument(zipFile != null, "zipFile must be not null");

		zip(sourceDir.toPath(), zipFile.toPath());
	}

	/**
	 * Archives the content of the source directory into zip. Unlike {@link #zipDirectory(Path, Path)},
	 * the source directory itself is not included as the root directory of the archive.
	 *
	 * @param sourceDirPath must exists
	 * @param zipFilePath new zip - its file ending in {@code *.zip} does not really matter
	 * @throws IOException if any situation happen during zip operation
	 */
	public static void zip(@Nonnull Path sourceDirPath, @Nonnull Path zipFilePath) throws IOException {
		// Null and directory checks happen in doZip.
		doZip(sourceDirPath, zipFilePath, false);
	}

	/**
	 * Archives source directory into zip. Complete archived directory structure will have only one root directory -
	 * that source directory as was passed. So, if {@code sourceDirPath} was {@code dir1/dir2/dir3} - then zip file
	 * structure will be only {@code dir3}.
	 *
	 * @param sourceDirPath must exists
	 * @param zipFilePath new zip - its file ending in {@code *.zip} does not really matter
	 * @throws IOException if any situation happen during zip operation
	 */
	public static void zipDirectory(@Nonnull Path sourceDirPath, @Nonnull Path zipFilePath) throws IOException {
		Preconditions.checkArgument(sourceDirPath != null, "sourceDirPath must be not null");
		Preconditions.checkArgument(zipFilePath != null, "zipFilePath must be not null");

		doZip(sourceDirPath, zipFilePath, true);
	}

	private ZipUtil() {
		/* Cannot be instantiated */
	}

	private static void doUnzip(ZipInputStream stream, File folder) throws ZipException, IOException {
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException(IMessagesList.Messages.failed_to_create_folder__0(folder.getAbsolutePath()));
		}

		// Entry paths are compared against this absolute, normalized form.
		Path folderPath = folder.toPath().toAbsolutePath().normalize();
		ZipEntry entry;
		while ((entry = stream.getNextEntry()) != null) {
			// Entry names come from the archive and may contain "..". For example, "../x" resolves
			// to the destination's parent and is rejected below. Path.startsWith compares whole
			// name elements, so "/dest2" does not count as inside "/dest".
			File entryFile = new File(folder, entry.getName());
			// reject entries that would be extracted outside of the destination folder
			if (!entryFile.toPath().toAbsolutePath().normalize().startsWith(folderPath)) {
				// Extraction stops at the first such entry. Entries already written stay on disk.
				throw new ZipException(IMessagesList.Messages.entry__0__is_outside_of_folder(entry.getName()));
			}
			if (entry.isDirectory()) {
				entryFile.mkdirs();
				// The result of mkdirs is not used. The existence check accepts a directory that
				// was already there, for example one created as a file entry's parent.
				if (!entryFile.exists()) {
					throw new IOException(IMessagesList.Messages.failed_to_create_folder__0(entryFile.getAbsolutePath()));
				}
			} else {
				// make sure that the parent directory exists
				entryFile.getParentFile().mkdirs();
				// The ZipInputStream reports end of stream at the end of the current entry, so
				// only that entry is written. The stream stays open for the next entry.
				FileUtil.write(entryFile, stream);
			}
			stream.closeEntry();
		}
	}

	private static void doZip(@Nonnull Path sourceDirPath, @Nonnull Path zipFilePath,
			boolean includeDirectoryName) throws IOException {
		Preconditions.checkArgument(sourceDirPath != null, "sourceDirPath must be not null");
		Preconditions.checkArgument(zipFilePath != null, "zipFilePath must be not null");
		// This check runs before the output file is opened, so a bad source leaves no empty
		// archive behind.
		Preconditions.checkArgument(Files.isDirectory(sourceDirPath), "sourceDirPath must be a directory");

		try (FileOutputStream fos = new FileOutputStream(zipFilePath.toFile())) {
			// Closing zos first writes the archive's central directory, before the file stream is
			// closed.
			try (ZipOutputStream zos = new ZipOutputStream(fos)) {
				// No walk options are given, so links are not followed.
				Files.walkFileTree(sourceDirPath, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						// For example, with source dir1/dir2/dir3 and file dir1/dir2/dir3/a/b.txt,
						// the entry is "dir3/a/b.txt" with the directory name and "a/b.txt"
						// without it.
						Path zipPath = includeDirectoryName
								? sourceDirPath.getFileName().resolve(sourceDirPath.relativize(file))
								: sourceDirPath.relativize(file);
						// ZIP entry names use "/" separators, while Path.toString uses "\" on
						// Windows.
						zos.putNextEntry(new ZipEntry(zipPath.toString().replace("\\", "/")));
						Files.copy(file, zos);
						zos.closeEntry();
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
							throws IOException {
						// The walk passes the start path itself for the root, so the root gets no
						// entry of its own. Even with includeDirectoryName, an empty source gives
						// an archive without entries.
						if (dir == sourceDirPath) {
							return FileVisitResult.CONTINUE;
						}

						Path zipPath = includeDirectoryName
								? sourceDirPath.getFileName().resolve(sourceDirPath.relativize(dir))
								: sourceDirPath.relativize(dir);
						// A trailing "/" marks a directory entry, which keeps empty directories in
						// the archive.
						zos.putNextEntry(new ZipEntry(zipPath.toString().replace("\\", "/") + "/"));
						zos.closeEntry();
						return FileVisitResult.CONTINUE;
					}
				});
			}
		}
	}

	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		/**
		 * Returns message "Failed to create destination directory \"{0}\".".
		 *
		 * @param path the path that was not created; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Failed to create destination directory \"{0}\".")
		String failed_to_create_folder__0(String path);

		/**
		 * Returns message "Entry \"{0}\" is outside of the destination directory.".
		 *
		 * @param name the name of the archive entry; the {0} parameter.
		 *
		 * @return localized message.
		 */
		@DefaultString("Entry \"{0}\" is outside of the destination directory.")
		String entry__0__is_outside_of_folder(String name);
	}
}
