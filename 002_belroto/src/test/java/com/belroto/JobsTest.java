/*
 * End-to-end tests of the compress and rename programs through ProgramsTestBase.run. They cover
 * compression into a res_compress copy under unchanged names, and a failing upload that is logged
 * and counted while the next file is still compressed in place. They also cover renaming that
 * keeps case, cleans names and leaves legal or clashing files alone.
 */
package com.belroto;

import com.belroto.compress.CompressEngine;
import com.belroto.rename.RenameRes;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JobsTest extends ProgramsTestBase {

	@Test
	public void compressesFolderIntoCompressCopyWithNamesKept() throws Exception {
		File res = imageFolder();

		String out = run(CompressEngine::main, res.getPath());

		File compressed = new File(tmp.getRoot(), "res_compress");
		// notes.txt is not copied, and the names keep their case and their @2x suffix.
		assertEquals(Arrays.asList("Btn-OK@2x.png", "sub/photo.jpg"), tree(compressed));
		assertCompressedCopy(new File(res, "Btn-OK@2x.png"), new File(compressed, "Btn-OK@2x.png"));
		assertCompressedCopy(new File(res, "sub/photo.jpg"), new File(compressed, "sub/photo.jpg"));
		assertEquals("KEY:******\n" + summary(2), out);
	}

	@Test
	public void failedCompressionIsLoggedAndCountedAndTheRestIsDone() throws Exception {
		File broken = tmp.newFile("broken.png");
		// Text under a .png name: the server rejects it, and the client raises
		// com.tinify.ClientException.
		Files.write(broken.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		File png = image(tmp.newFile("pic.png"), "png");
		// Drawn the same way as pic.png, so it serves as an untouched reference for the in-place
		// compression.
		File source = image(tmp.newFile("source.png"), "png");
		int before = standIn.compressionCount(System.getenv("Tiny_Key"));

		String out = run(CompressEngine::main, broken.getPath(), png.getPath());

		assertTrue(out.contains("com.tinify.ClientException"));
		assertEquals(before + 1, standIn.compressionCount(System.getenv("Tiny_Key")));
		// Both inputs count as tried, though only one was compressed.
		assertTrue(out.endsWith(summary(2)));
		assertCompressedCopy(source, png);
	}

	@Test
	public void renamesFolderIntoAndCopyWithCleanedNamesAndSingleFilesInPlace() throws Exception {
		File res = namesFolder();
		File single = tmp.newFile("Btn-Back.png");
		File legal = tmp.newFile("ok.png");
		Files.write(legal.toPath(), "legal".getBytes(StandardCharsets.UTF_8));
		// A-b.png would become A_b.png, which already exists and is empty, so both must stay as
		// they are.
		File taken = tmp.newFile("A-b.png");
		Files.write(taken.toPath(), "dash".getBytes(StandardCharsets.UTF_8));
		File other = tmp.newFile("A_b.png");
		File bare = new File("Bare-Name.png");
		bare.createNewFile();

		String out = run(RenameRes::main, res.getPath(), single.getPath(), legal.getPath(), taken.getPath(), bare.getPath());

		assertEquals("{\"result\":\"重命名成功\"}\n", out);
		// Case is kept, dashes become underscores, and spaces and @2x are dropped; ok.png is
		// copied, while .DS_Store is not.
		assertEquals(Arrays.asList("Icon_Home.png", "ok.png", "sub/MyPic.PNG"), tree(new File(tmp.getRoot(), "res_And")));
		assertFalse(single.exists());
		assertTrue(new File(tmp.getRoot(), "Btn_Back.png").isFile());
		assertArrayEquals("legal".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(legal.toPath()));
		assertTrue(taken.exists());
		assertEquals(0, other.length());
		assertFalse(bare.exists());
		assertTrue(new File("Bare_Name.png").delete());
	}
}
