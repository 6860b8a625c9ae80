package com.belroto;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import stubs.tinify.TinifyStandIn;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Shared by the tests of both parts: runs a program with paths on standard input, as it is
 * started, with the Tinify stand-in behind the real client, and builds the sample folders.
 */
public abstract class ProgramsTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected static TinifyStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new TinifyStandIn(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
    }

    @AfterClass
    public static void stopStandIn() throws IOException {
        standIn.stop();
    }

    /** The summary line the compress programs print, with the stand-in's count for the key. */
    protected static String summary(int tried) {
        return "{\"result\":\"本次压缩数量:" + tried + " 本月已压缩:" + standIn.compressionCount(System.getenv("Tiny_Key")) + "\"}\n";
    }

    /** Runs a program with the lines on standard input; returns what it printed on both outputs. */
    protected static String run(Consumer<String[]> program, String... lines) throws IOException {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        System.setErr(System.out);
        try {
            program.accept(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString("UTF-8");
    }

    /** res holding Btn-OK@2x.png, sub/photo.jpg and notes.txt. */
    protected File imageFolder() throws IOException {
        File res = tmp.newFolder("res");
        image(new File(res, "Btn-OK@2x.png"), "png");
        new File(res, "sub").mkdir();
        image(new File(res, "sub/photo.jpg"), "jpg");
        Files.write(new File(res, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        return res;
    }

    /** res holding Icon-Home@2x.png, sub/My Pic.PNG, ok.png and .DS_Store, each holding its name. */
    protected File namesFolder() throws IOException {
        File res = tmp.newFolder("res");
        new File(res, "sub").mkdir();
        for (String name : new String[]{"Icon-Home@2x.png", "sub/My Pic.PNG", "ok.png", ".DS_Store"}) {
            Files.write(new File(res, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        return res;
    }

    protected static File image(File file, String format) throws IOException {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, x * 4 << 16 | y * 6 << 8 | (x ^ y));
            }
        }
        ImageIO.write(image, format, file);
        return file;
    }

    /** copy is a readable image of the source's width and height, and no larger. */
    protected static void assertCompressedCopy(File source, File copy) throws IOException {
        BufferedImage before = ImageIO.read(source);
        BufferedImage after = ImageIO.read(copy);
        assertEquals(before.getWidth(), after.getWidth());
        assertEquals(before.getHeight(), after.getHeight());
        assertTrue(copy.length() <= source.length());
    }

    /** The files under dir, as sorted relative paths. */
    protected static List<String> tree(File dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(Files::isRegularFile).map(f -> dir.toPath().relativize(f).toString())
                    .sorted().collect(Collectors.toList());
        }
    }
}
