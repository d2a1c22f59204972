import com._1c.chassis.gears.io.FileUtil;
import com._1c.chassis.gears.io.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Example: zips the folder named on the command line, unzips the archive into a temporary folder,
 * prints the files that came back and removes the temporary folder.
 */
public final class ZipRoundTrip {

	public static void main(String[] args) throws IOException {
		File temp = FileUtil.createTempFolder("roundtrip");
		try {
			Path archive = temp.toPath().resolve("archive.zip");
			ZipUtil.zipDirectory(Paths.get(args[0]).toAbsolutePath().normalize(), archive);
			Path unzipped = temp.toPath().resolve("unzipped");
			ZipUtil.unzip(archive, unzipped);
			try (Stream<Path> files = Files.walk(unzipped)) {
				files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println(unzipped.relativize(f)));
			}
		} finally {
			FileUtil.delete(temp);
		}
	}
}
