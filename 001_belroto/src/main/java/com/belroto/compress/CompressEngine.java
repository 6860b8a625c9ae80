/*
 * Reads paths from standard input, one per line, and compresses each PNG or JPEG image it finds
 * through the Tinify service. A directory is mirrored into a sibling folder named with an
 * "_optimized" suffix, its subfolders are recreated there, and each image is compressed into the
 * matching place. A single image path is compressed into its own folder. Each output file is then
 * passed to RenameRes.rename to normalize its name. The static COUNT is shared by compressImgFile
 * and printNotification, and main sets the Tinify key before any path is read.
 */
package com.belroto.compress;

import com.tinify.Source;
import com.tinify.Tinify;
import com.belroto.rename.RenameRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 可以通过stdio输入路径， 可以是文件夹， 也可以是图片
 * 自动在原路径下生成一个压缩后的文件夹， 并输出本次压缩数量和本月压缩次数
 * 自动跳过不合法路径
 */

public class CompressEngine {
    /**
     * 读取所有stdio输入
     */
    private static void readArgs() {
        // 记录已经读取到的路径
        List<String> readedPaths = new ArrayList<>();
        BufferedReader stdBr = new BufferedReader(new InputStreamReader(System.in));
        String path = "";
        try {
            // Reading stops at end of input or at the first empty line, so lines after a blank
            // line are never processed. Paths that don't exist are skipped, and so are exact
            // string repeats of an earlier line, which means "a/b" and "a/b/" are both handled.
            while ((path = stdBr.readLine()) != null && path.length() > 0) {
                // 检查是否是正确有效的路径， 如不正确就跳过
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                // 如果路径已经读取
                if (readedPaths.contains(path)) {
                    continue;
                }
                forEachDir(file, path);
                // 结束一次读取后， 记录该路径
                readedPaths.add(path);
            }
            // The summary is printed once, after every path, and only when no exception reached
            // this loop; exceptions thrown while compressing an image are caught inside
            // compressImgFile.
            printNotification(false, null);
        } catch (Exception e) {
            e.printStackTrace();
            // 输出异常
            printNotification(true, e);
        }
    }

    /**
     * 遍历路径， 如果是文件夹就遍历文件夹下所有子文件
     * 如果是图片直接压缩
     */
    private static void forEachDir(File file, String path) {
        // 如果是文件夹， 递归遍历压缩
        if (file.isDirectory()) {
            // For "/pics/icons" the output root is "/pics/icons_optimized", created together with
            // any missing parents.
            File targetDir = new File(file.getParent(), file.getName().concat("_optimized"));
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            visitDir(targetDir, file);
        } else if (isImg(path)) { // 如果是图片直接压缩
            // The target folder is the image's own parent, so the output has the same name and
            // folder as the input.
            compressImgFile(file.getParentFile(), file);
        }
    }

    // 统计压缩个数
    private static int COUNT = 0;

    public static void main(String[] args) {
        COUNT = 0;
        // 初始化压缩key
        setKey();
        // 读取stdio参数， 以文件路径形式迭代图片资源
        readArgs();
    }

    /**
     * 设置密钥
     */
    private static void setKey() {
        // 密钥从环境变量 Tiny_Key 读取
        String key = System.getenv("Tiny_Key");
        // Only whether the key is set is printed, never its value.
        System.out.println("KEY:" + (null != key ? "******" : null));
        // An unset or empty variable leaves Tinify.setKey uncalled.
        if (null != key && !key.equals("") && key.length() != 0) {
            Tinify.setKey(key);
        }
    }

    private static void visitDir(File targetDir, File file) {
        File[] files = file.listFiles();
        File newDir;
        if (null != files) {
            for (File mFile : files) {
                // Each subfolder is recreated under targetDir before recursing, so
                // icons/home/a.png ends up at icons_optimized/home/a.png.
                if (mFile.isDirectory()) {
                    newDir = new File(targetDir, mFile.getName());
                    if (!newDir.exists()) {
                        newDir.mkdirs();
                    }
                    visitDir(newDir, mFile);
                }
                // 如果是图片
                if (isImg(mFile)) {
                    compressImgFile(targetDir, mFile);
                }
            }
        }
    }

    /**
     * 压缩到目标文件夹
     */
    private static void compressImgFile(File targetDir, File img) {
        try {
            // COUNT is incremented before the upload, so it counts attempts, and a failed
            // compression still counts.
            COUNT++;
            File target = new File(targetDir, img.getName());
            // This only makes sure the target file exists; source.toFile then writes the
            // compressed bytes into it.
            target.createNewFile();

            Source source = Tinify.fromFile(img.getAbsolutePath());
            source.toFile(target.getAbsolutePath());
            // Passing the target's own folder makes rename replace the file in place whenever its
            // corrected name differs.
            RenameRes.rename(target.getAbsoluteFile().getParentFile(), target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 输出压缩信息
     *
     * @param isError 是否有异常
     */
    private static void printNotification(boolean isError, Exception e) {
        if (!isError) {
            System.out.println(resultFormat("本次压缩数量:" + COUNT + " 本月已压缩:" + Tinify.compressionCount()));
        } else {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            System.out.println(resultFormat("压缩异常!!\n" + sw.toString()));
        }
    }

    /**
     * 将结果包装成JSON格式
     */
    private static String resultFormat(String content) {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled again; for example, C:\x" becomes C:\\x\".
        return "{\"result\":\"" + content.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"}";
    }

    /**
     * file是否是图片
     */
    private static boolean isImg(File file) {
        if (null == file) {
            return false;
        }
        return isImg(file.getAbsolutePath());
    }

    private static boolean isImg(String path) {
        if (null == path || path.equals("") || path.length() == 0) {
            return false;
        }
        // The match is case-sensitive, limited to these six suffixes and needs no dot, so
        // "photo.Png" is rejected and "xpng" is accepted.
        String[] suffix = {"png", "PNG", "jpg", "JPG", "jpeg", "JPEG"};
        for (int i = 0; i < suffix.length; i++) {
            if (path.endsWith(suffix[i])) {
                return true;
            }
        }
        return false;
    }
}
