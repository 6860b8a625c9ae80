/*
 * Thin wrappers over java.nio.file.Files that take File arguments, copy with replacement or test
 * whether two paths reach one file, and rethrow any IOException unchecked so callers need no
 * throws clause.
 */
package com.belroto.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * 将source的内容复制到target， target已存在则覆盖
     * 复制到自身时文件保持不变； IO异常以UncheckedIOException抛给调用者
     */
    public static void copyFile(File source, File target) {
        try {
            // Without REPLACE_EXISTING, an existing target would make the copy fail instead.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * a与b是否是同一个文件， 如大小写不敏感的文件系统上只差大小写的两个名字
     * IO异常以UncheckedIOException抛给调用者
     */
    public static boolean isSameFile(File a, File b) {
        try {
            return Files.isSameFile(a.toPath(), b.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
