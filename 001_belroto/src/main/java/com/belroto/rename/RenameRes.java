/*
 * Normalizes file names to lowercase letters, digits and underscores, and reads paths from
 * standard input in the same way as CompressEngine. For a directory, it builds a sibling tree with
 * an "_And" suffix and copies each file whose name needs changing into it under the corrected
 * name. For a single file, the file is renamed in its own folder. getCorrectName is a pure string
 * transform that rename relies on. rename is also called from outside this class after
 * compression. One JSON result line is printed when reading ends.
 */
package com.belroto.rename;

import com.belroto.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameRes {

    /**
     * 重命名相关提示
     *
     * @param isDir 是目录？
     */
    private static void result(boolean isDir, Exception e) {
        // The success text is the same for files and folders; isDir only chooses the failure
        // prefix.
        String result = "重命名成功";
        if (null != e) {
            result = isDir ? "重命名失败:" : "文件重命名失败:";
            result += e.toString();
        }
        System.out.println(resultFormat(result));
    }

    private static String resultFormat(String content) {
        // Uses the same JSON escaping as CompressEngine: backslash first, then quotes and control
        // characters.
        return "{\"result\":\"" + content.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"}";
    }

    public static void main(String[] args) {
        readPaths();
    }

    /**
     * 用于本地传參测试
     */
    private static void renameTest(String[] args) {
        List<String> readedPaths = new ArrayList<>();
        if (null != args) {
            for (int i = 0; i < args.length; i++) {
                String path = args[i];
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                // 如果路径已经读取
                if (readedPaths.contains(path)) {
                    continue;
                }
                forEachPaths(file);
                // 结束一次读取后， 记录该路径
                readedPaths.add(path);
            }
        }
    }

    /**
     * 用于从标准输入传参
     */
    private static void readPaths() {
        // 记录已经读取到的路径
        List<String> readedPaths = new ArrayList<>();
        BufferedReader stdBr = new BufferedReader(new InputStreamReader(System.in));
        String path = "";
        // isDir becomes true once any existing input path is a directory and then stays true for
        // the rest of the run.
        boolean isDir = false;
        try {
            // Reading stops at end of input or at the first blank line, and missing paths and
            // repeated lines are skipped.
            while ((path = stdBr.readLine()) != null && path.length() > 0) {
                // 检查是否是正确有效的路径， 如不正确就跳过
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                if (file.isDirectory()) {
                    isDir = true;
                }
                // 如果路径已经读取
                if (readedPaths.contains(path)) {
                    continue;
                }
                forEachPaths(file);
                // 结束一次读取后， 记录该路径
                readedPaths.add(path);
            }
            result(isDir, null);
        } catch (Exception e) {
            e.printStackTrace();
            result(isDir, e);
        }
    }

    /**
     * 遍历路径， 如果是文件夹就遍历文件夹下所有子文件
     * 如果是文件直接重命名
     */
    private static void forEachPaths(File file) {
        // 如果是文件夹， 递归遍历重命名
        if (file.isDirectory()) {
            File targetDir = new File(file.getParent(), file.getName().concat("_And"));
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            renameDir(targetDir, file);
        } else { // 如果是文件直接重命名
            // For a single file the target is its own folder, so rename replaces it in place. A file
            // whose corrected name another file there already has is left as it is.
            File dir = file.getAbsoluteFile().getParentFile();
            if (!new File(dir, getCorrectName(file.getName())).exists()) {
                rename(dir, file);
            }
        }
    }

    private static void renameDir(File targetDir, File file) {
        File[] files = file.listFiles();
        File newDir;
        if (null != files) {
            for (File mFile : files) {
                if (mFile.isDirectory()) {
                    // Each subfolder is mirrored under targetDir before recursing, so a file keeps
                    // its relative position in the "_And" tree.
                    newDir = new File(targetDir, mFile.getName());
                    if (!newDir.exists()) {
                        newDir.mkdirs();
                    }
                    renameDir(newDir, mFile);
                } else {
                    /** 执行重命名操作 */
                    rename(targetDir, mFile);
                }
            }
        }
    }

    /**
     * 以修正后的名字将file复制到targetDir， 若targetDir即原目录则删除原文件
     */
    public static void rename(File targetDir, File file) {
        String oldName = file.getName();
        String newName = getCorrectName(oldName);
        // ".DS_Store" and names that are already correct are skipped, so in a directory run the
        // "_And" tree contains only files that were renamed.
        if (!".DS_Store".equalsIgnoreCase(oldName) && !oldName.equals(newName)) {
            File target = new File(targetDir, newName);
            // The copy is made before any deletion, so the original is removed only after the new
            // name has been written.
            FileUtils.copyFile(file, target);
            String targetPath = targetDir.getAbsolutePath();
            String parentPath = file.getAbsoluteFile().getParent();
            // The original is deleted only when the copy landed in its own folder as another file;
            // on a case-insensitive file system a name that differs only in case is the same file.
            // The comparison ignores case.
            if (targetPath.equalsIgnoreCase(parentPath) && !FileUtils.isSameFile(file, target)) {
                file.delete();
            }
        }
    }

    /**
     * 是否合法的命名格式
     * 不能有-、@2x、@3x或者空格
     */
    private static boolean isNameLegal(String fileName) {
        if (fileName.contains("-") || fileName.contains("@2x") || fileName.contains("@3x") || fileName.contains(" ")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取修改后的名字
     */
    public static String getCorrectName(String unknowName) {
        // Only one leading underscore is removed, so "__a" becomes "_a".
        if (unknowName.startsWith("_")) {
            unknowName = unknowName.substring(1);
        }
        // 全小写和数字检查
        String regEx = "^[a-z0-9_]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(unknowName);
        // Only names made entirely of lowercase letters, digits and underscores skip the
        // replacements. Any name with an extension contains a dot and never matches, so such names
        // always go through the replacements.
        boolean isLegal = matcher.matches();
        if (!isLegal) {
            unknowName = unknowName.replaceAll("-", "_").replaceAll("@2x", "").replaceAll("@3x", "").replaceAll(" ", "").toLowerCase().trim();
        }
        // 特殊字符检查
        String regEx2 = "[`~!@#$%^&*()\\\\+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        pattern = Pattern.compile(regEx2);
        matcher = pattern.matcher(unknowName);
        unknowName = matcher.replaceAll("").trim();
        return unknowName;
    }

}
