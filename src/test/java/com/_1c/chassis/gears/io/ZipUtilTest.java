/*
 * Checks ZipUtil on a small tree rebuilt before each test: the entry names made by zip and
 * zipDirectory, a round trip through unzip from a file and from a stream, and refusal of an entry
 * that would land outside the destination folder. Archive contents are read back with ZipFile
 * through the entries helper.
 */
package com._1c.chassis.gears.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

	@TempDir
	Path tmp;

	Path dir;

	@BeforeEach
	void makeTree() throws IOException {
		// The tree sits two levels deep, so zipDirectory can be seen to use only the last folder
		// name, dir3; empty holds no files and checks that bare folders are archived.
		dir = tmp.resolve("dir1/dir3");
		Files.createDirectories(dir.resolve("a"));
		Files.createDirectories(dir.resolve("empty"));
		Files.writeString(dir.resolve("a/b.txt"), "b");
		Files.writeString(dir.resolve("c.txt"), "c");
	}

	private static List<String> entries(Path zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			file.stream().forEach(e -> names.add(e.getName()));
		}
		// Natural ordering makes the comparison independent of the order in which entries were
		// written.
		names.sort(null);
		return names;
	}

	@Test
	void zipKeepsEntriesRelativeToFolder() throws IOException {
		Path zip = tmp.resolve("out.zip");
		ZipUtil.zip(dir.toFile(), zip.toFile());
		// Entries are relative to the zipped folder, folders end with a slash, and the empty
		// folder still gets an entry; a regular file as source is refused with
		// IllegalArgumentException.
		assertEquals(List.of("a/", "a/b.txt", "c.txt", "empty/"), entries(zip));
		assertThrows(IllegalArgumentException.class, () -> ZipUtil.zip(dir.resolve("c.txt"), zip));
	}

	@Test
	void zipDirectoryPutsEntriesUnderFolderName() throws IOException {
		Path zip = tmp.resolve("out.zip");
		ZipUtil.zipDirectory(dir, zip);
		assertEquals(List.of("dir3/a/", "dir3/a/b.txt", "dir3/c.txt", "dir3/empty/"), entries(zip));
	}

	@Test
	void unzipRestoresTreeUnderNewFolder() throws IOException {
		Path zip = tmp.resolve("out.zip");
		ZipUtil.zip(dir, zip);
		// x/y/out does not exist yet, so unzip must create the whole chain.
		Path out = tmp.resolve("x/y/out");
		ZipUtil.unzip(zip, out);
		assertEquals("b", Files.readString(out.resolve("a/b.txt")));
		assertEquals("c", Files.readString(out.resolve("c.txt")));
		assertTrue(Files.isDirectory(out.resolve("empty")));

		Path fromStream = tmp.resolve("stream");
		// The test opens and closes the stream itself; the stream form must restore the same files
		// as the file form.
		try (InputStream in = Files.newInputStream(zip)) {
			ZipUtil.unzip(in, fromStream.toFile());
		}
		assertEquals("b", Files.readString(fromStream.resolve("a/b.txt")));
		assertEquals("c", Files.readString(fromStream.resolve("c.txt")));
	}

	@Test
	void unzipRejectsEntryOutsideFolder() throws IOException {
		Path zip = tmp.resolve("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Resolved from tmp/dest, the raw name ../evil.txt points at tmp/evil.txt; unzip must
			// throw, and the last check confirms no such file was written.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write("evil".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		Path dest = tmp.resolve("dest");
		ZipException e = assertThrows(ZipException.class, () -> ZipUtil.unzip(zip.toFile(), dest.toFile()));
		assertEquals("Entry \"../evil.txt\" is outside of the destination directory.", e.getMessage());
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
	}
}
