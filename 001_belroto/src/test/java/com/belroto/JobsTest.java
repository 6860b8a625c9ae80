/*
 * End-to-end tests of the compress and rename programs, each run through ProgramsTestBase.run,
 * which feeds the given paths as standard-input lines and returns all printed output. The
 * assertions check the resulting file trees, image dimensions and sizes, the printed text, and
 * which inputs remain.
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
    public void compressesFolderIntoOptimizedCopyUnderCorrectNames() throws Exception {
        File res = imageFolder();
        // A relative path, so the image lands in the working directory, and the test deletes its
        // renamed result itself.
        File bare = image(new File("One-Pic.png"), "png");

        String out = run(CompressEngine::main, res.getPath(), bare.getPath());

        File optimized = new File(tmp.getRoot(), "res_optimized");
        assertEquals(Arrays.asList("btn_ok.png", "sub/photo.jpg"), tree(optimized));
        assertCompressedCopy(new File(res, "Btn-OK@2x.png"), new File(optimized, "btn_ok.png"));
        assertCompressedCopy(new File(res, "sub/photo.jpg"), new File(optimized, "sub/photo.jpg"));
        // Three images were sent: two from the folder plus the bare file.
        assertEquals("KEY:******\n" + summary(3), out);
        assertFalse(bare.exists());
        assertTrue(new File("one_pic.png").delete());
    }

    @Test
    public void renamesFolderIntoAndCopyAndSingleFileInPlace() throws Exception {
        File res = namesFolder();
        File single = tmp.newFile("Btn-Back.png");
        // A-b.png cleans to a_b.png, which already holds other content, so neither file may be
        // removed or overwritten.
        File taken = tmp.newFile("A-b.png");
        File other = tmp.newFile("a_b.png");
        Files.write(other.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        File bare = new File("Bare-Name.png");
        bare.createNewFile();

        String out = run(RenameRes::main, res.getPath(), single.getPath(), taken.getPath(), bare.getPath());

        assertEquals("{\"result\":\"重命名成功\"}\n", out);
        assertEquals(Arrays.asList("icon_home.png", "sub/mypic.png"), tree(new File(tmp.getRoot(), "res_And")));
        // The source folder is left as it was, and ok.png and .DS_Store are not copied.
        assertEquals(Arrays.asList(".DS_Store", "Icon-Home@2x.png", "ok.png", "sub/My Pic.PNG"), tree(res));
        assertFalse(single.exists());
        assertTrue(new File(tmp.getRoot(), "btn_back.png").isFile());
        assertTrue(taken.exists());
        assertArrayEquals("other".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(other.toPath()));
        assertFalse(bare.exists());
        assertTrue(new File("bare_name.png").delete());
    }

    @Test
    public void correctNameIsLowerCaseWithoutSpecialCharacters() {
        assertEquals("_a.png", RenameRes.getCorrectName("__a.png"));
        assertEquals("icon_home.png", RenameRes.getCorrectName("_Icon-Home@2x.png"));
        assertEquals("mypic.jpg", RenameRes.getCorrectName("My Pic@3x.jpg"));
        assertEquals("a1b.png", RenameRes.getCorrectName("a[1]!(b)#.png"));
        assertEquals("ab.png", RenameRes.getCorrectName("a（b）【】.png"));
    }
}
