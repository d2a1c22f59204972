/*
 * Checks FileUtil against real files in a JUnit temporary folder: copying files and folders, the
 * messages of copy errors, the names given to temporary files and folders, deleting trees with and
 * without repeated attempts, turning file URLs into files, and writing a stream to a file. Most
 * tests build their input with the file helper, then assert on the resulting contents, names or
 * exception messages. Files made in the working directory or in java.io.tmpdir fall outside the
 * JUnit folder, so the tests that make them delete them in finally blocks.
 */
package com._1c.chassis.gears.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	/**
	 * JUnit injects a fresh folder before each test and removes it with its contents afterwards.
	 */
	@TempDir
	Path tmp;

	/**
	 * Creates any missing parent folders, then writes content; file("out/x/a.txt", "old") gives
	 * tmp/out/x/a.txt holding old.
	 */
	private Path file(String name, String content) throws IOException {
		Path path = tmp.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, content);
	}

	@Test
	void copyFileCreatesParentsAndOverwrites() throws IOException {
		Path source = file("a.txt", "new");
		// The destination already holds old, so copy must overwrite it; the second copy targets
		// p/q, which does not exist yet, so copy must create the parents.
		Path destination = file("out/x/a.txt", "old");
		FileUtil.copy(source, destination);
		assertEquals("new", Files.readString(destination));
		FileUtil.copy(source.toFile(), tmp.resolve("p/q/b.txt").toFile());
		assertEquals("new", Files.readString(tmp.resolve("p/q/b.txt")));

		// a destination with no parent in its name lands in the working directory
		File relative = new File("copy-test-" + System.nanoTime() + ".txt");
		try {
			FileUtil.copy(source.toFile(), relative);
			assertEquals("new", Files.readString(relative.toPath()));
		} finally {
			// The working directory is not cleaned by JUnit, so the file is removed here even when
			// the assertion fails.
			Files.deleteIfExists(relative.toPath());
		}

		// a file larger than one channel transfer moves (2 GB) is copied whole
		File large = tmp.resolve("large.bin").toFile();
		// setLength reaches 2,200,000,000 bytes without the test writing them, and a single 7 at
		// offset 2,199,999,999 marks the end, so a copy that stops early fails either the length
		// check or the read of that last byte.
		try (RandomAccessFile raf = new RandomAccessFile(large, "rw")) {
			raf.setLength(2_200_000_000L);
			raf.seek(large.length() - 1);
			raf.write(7);
		}
		File largeCopy = tmp.resolve("large-copy.bin").toFile();
		FileUtil.copy(large, largeCopy);
		assertEquals(large.length(), largeCopy.length());
		try (RandomAccessFile raf = new RandomAccessFile(largeCopy, "r")) {
			raf.seek(large.length() - 1);
			assertEquals(7, raf.read());
		}
	}

	@Test
	void copyDirectoryMergesIntoDestination() throws IOException {
		file("src/a.txt", "a");
		file("src/sub/b.txt", "b");
		Files.createDirectories(tmp.resolve("src/empty"));
		file("dst/kept.txt", "kept");
		// src and dst are merged: kept.txt exists only in dst and must survive, and the file-less
		// src/empty folder must still appear in dst.
		FileUtil.copy(tmp.resolve("src").toFile(), tmp.resolve("dst").toFile());
		assertEquals("a", Files.readString(tmp.resolve("dst/a.txt")));
		assertEquals("b", Files.readString(tmp.resolve("dst/sub/b.txt")));
		assertTrue(Files.isDirectory(tmp.resolve("dst/empty")));
		assertEquals("kept", Files.readString(tmp.resolve("dst/kept.txt")));
	}

	@Test
	void copyErrorsNameThePath() throws IOException {
		File missing = tmp.resolve("missing").toFile();
		File aFile = file("f.txt", "f").toFile();
		File aDir = tmp.resolve("d").toFile();
		aDir.mkdir();
		// Each message names the path in absolute form; a missing source must raise
		// FileNotFoundException, while the two mismatches of file and folder only need to be some
		// IOException.
		assertEquals("Source \"" + missing.getAbsolutePath() + "\" not found.",
				assertThrows(FileNotFoundException.class, () -> FileUtil.copy(missing, aDir)).getMessage());
		assertEquals("Destination \"" + aDir.getAbsolutePath() + "\" is a directory.",
				assertThrows(IOException.class, () -> FileUtil.copy(aFile, aDir)).getMessage());
		assertEquals("Destination \"" + aFile.getAbsolutePath() + "\" is a file.",
				assertThrows(IOException.class, () -> FileUtil.copy(aDir, aFile)).getMessage());
	}

	@Test
	void createTempFileSplitsNameAtLastDot() throws IOException {
		// The name splits at its last dot, so a.b is the prefix and .txt the suffix, with digits
		// between them, as in a.b123.txt.
		File withExtension = FileUtil.createTempFile(tmp.toFile(), "a.b.txt");
		assertTrue(withExtension.isFile());
		assertTrue(withExtension.getName().matches("a\\.b\\d+\\.txt"), withExtension.getName());
		// The returned parent is expected in canonical form, so it is compared with tmp made
		// canonical rather than with tmp itself.
		assertEquals(tmp.toFile().getCanonicalFile(), withExtension.getParentFile());

		File noDot = FileUtil.createTempFile(tmp.toFile(), "x");
		// With no dot the suffix is .tmp; one-letter prefixes such as x here and a below come back
		// padded with two underscores, while the three-character a.b above was kept as is.
		assertTrue(noDot.getName().matches("x__\\d+\\.tmp"), noDot.getName());

		File inTmpDir = FileUtil.createTempFile("a.txt");
		try {
			assertTrue(inTmpDir.getName().matches("a__\\d+\\.txt"), inTmpDir.getName());
			assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), inTmpDir.getParentFile());
		} finally {
			inTmpDir.delete();
		}
	}

	@Test
	void createTempFolderGivesEmptyDirectory() throws IOException {
		File folder = FileUtil.createTempFolder(tmp.toFile(), "dir.d");
		assertTrue(folder.isDirectory());
		assertEquals(0, folder.list().length);
		// dir.d splits like a file name: dir, then digits, then .d.
		assertTrue(folder.getName().matches("dir\\d+\\.d"), folder.getName());

		File inTmpDir = FileUtil.createTempFolder("dir");
		try {
			assertTrue(inTmpDir.isDirectory());
			assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), inTmpDir.getParentFile());
		} finally {
			// File.delete removes only an empty folder, which holds here because nothing is
			// written into it.
			inTmpDir.delete();
		}
	}

	@Test
	void deleteRemovesTreeButNotLinkTarget() throws IOException {
		Path target = file("target/t.txt", "t");
		file("tree/a/b.txt", "b");
		// The link points at a folder outside the tree; deleting the tree must remove the link
		// itself without emptying its target, so t.txt stays.
		Files.createSymbolicLink(tmp.resolve("tree/link"), target.getParent());
		FileUtil.delete(tmp.resolve("tree").toFile());
		assertFalse(Files.exists(tmp.resolve("tree"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
		assertTrue(Files.exists(target));

		// A missing path raises nothing, but a null File or Path is rejected with
		// IllegalArgumentException.
		FileUtil.delete(tmp.resolve("missing"));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete((File) null));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete((Path) null));
	}

	@Test
	void deleteWithRepetitionsRemovesTreeAndChecksArguments() throws IOException {
		file("tree/a/b.txt", "b");
		// The repeated forms take a repetition count and a pause, given as an amount with a
		// TimeUnit or as a Duration; one repetition with a zero pause is accepted, and a missing
		// path again raises nothing.
		FileUtil.delete(tmp.resolve("tree"), 3, 10, TimeUnit.MILLISECONDS);
		assertFalse(Files.exists(tmp.resolve("tree")));
		file("tree2/c.txt", "c");
		FileUtil.delete(tmp.resolve("tree2"), 1, Duration.ZERO);
		assertFalse(Files.exists(tmp.resolve("tree2")));
		FileUtil.delete(tmp.resolve("missing"), 2, Duration.ofMillis(1));

		Path p = tmp.resolve("x");
		// x does not exist, yet each bad argument must still raise IllegalArgumentException: a
		// count of zero, a negative or null Duration, a negative amount or a null TimeUnit.
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete(p, 0, Duration.ZERO));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete(p, 1, Duration.ofMillis(-1)));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete(p, 1, null));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete(p, 1, -1, TimeUnit.SECONDS));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.delete(p, 1, 1, null));
	}

	@Test
	void fromUrlDecodesFileUrisAndRejectsOthers() throws IOException {
		File expected = tmp.resolve("a b").toFile().getCanonicalFile();
		// toURI encodes the space in a b as %20, and fromUrl must decode it back to the same file.
		assertEquals(expected, FileUtil.fromUrl(expected.toURI().toString()));
		// not a valid URI because of the space: the file part is taken as is
		assertEquals(expected, FileUtil.fromUrl(new URL("file:" + expected.getPath())));

		// A jar URL is refused even though it wraps a file URI, and the message echoes the whole
		// string.
		String jar = "jar:" + expected.toURI() + "!/x";
		assertEquals("URI \"" + jar + "\" has invalid schema.",
				assertThrows(IOException.class, () -> FileUtil.fromUrl(jar)).getMessage());
	}

	@Test
	void writeCopiesAllBytesAndLeavesStreamOpen() throws IOException {
		byte[] data = new byte[100_000];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps i into -128..127, so the 100,000 bytes cycle through all 256 values.
			data[i] = (byte) i;
		}
		// A one-element array lets the anonymous subclass record a close call, since a captured
		// local cannot be reassigned.
		boolean[] closed = { false };
		ByteArrayInputStream in = new ByteArrayInputStream(data) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		File out = tmp.resolve("out.bin").toFile();
		FileUtil.write(out, in);
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		// write must leave the stream open for the caller to close.
		assertFalse(closed[0]);

		// Five bytes written over the 100,000-byte file must leave exactly short, so the old
		// contents must be truncated, not overlaid.
		FileUtil.write(out, new ByteArrayInputStream("short".getBytes(StandardCharsets.UTF_8)));
		assertEquals("short", Files.readString(out.toPath()));
	}
}
