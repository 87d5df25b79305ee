/*
 * Checks that UnzipUtil writes every entry of an archive under the destination folder, including a
 * file whose parent folder has no entry of its own. The archive is built in a temporary folder,
 * unpacked into a folder that does not exist yet, and each file is read back byte for byte.
 */
package GarleNo;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipUtilTest {
	/**
	 * TemporaryFolder removes the archive and everything unpacked after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsFilesIncludingOnesInUnlistedFolders() throws Exception {
		File zip = new File(tmp.getRoot(), "a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The file in a subfolder comes first and its folder has no entry of its own.
		out.putNextEntry(new ZipEntry("sub/inner.txt"));
		out.write("inner".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("top.txt"));
		out.write("top".getBytes("UTF-8"));
		out.close();

		File dest = new File(tmp.getRoot(), "out");
		// The destination is passed with a trailing separator and has not been created, so the
		// unzip has to create it as well as the sub folder.
		new UnzipUtil(zip.getPath(), dest.getPath() + File.separator).unzip();

		assertArrayEquals("inner".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "sub/inner.txt").toPath()));
		assertArrayEquals("top".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "top.txt").toPath()));
	}
}
