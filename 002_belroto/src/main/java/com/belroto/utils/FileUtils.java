package com.belroto.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	// Copies source over target; a copy onto itself leaves the file intact. An I/O failure is
	// thrown unchecked, for the callers' catch blocks to report.
	public static void copyFile(File source, File target){
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
