/*
 * Reads file or folder paths from standard input until end of input or an empty line, and gives
 * files cleaned names: hyphens become underscores, and "@2x", "@3x" and spaces are removed. A
 * folder is mirrored into a sibling folder with an "_And" suffix, recursing through subfolders,
 * and each of its files is copied there, renamed where needed, while the originals stay in place.
 * A single file is renamed within its own folder by copying it and then deleting the original. One
 * JSON-style line reports success or the failure.
 */
package com.belroto.rename;

import com.belroto.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RenameRes {

	
	/**
	 * Without an exception, the message is success whatever isDir is; isDir only chooses the
	 * wording of the failure message.
	 */
	private static void result(boolean isDir, Exception e){
		
		String hint = "重命名成功";
		
		if(null != e){
			hint = isDir ? "重命名失败:" : "文件重命名失败:";
			hint = hint.concat( e.toString() );
		}
		
		System.out.println(resultFormat(hint));
		
	}
	
	private static String resultFormat(String content){
		return "{\"result\":\""+ content.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"}";
	}
	
	
	
	
	public static void main(String[] args) {
		
		readPaths();
	}
	
	
	/**
	 * Does the same work as readPaths over an array instead of standard input, without printing a
	 * result.
	 */
	private static void renameTest(String[] args){
		List<String> readedPaths = new ArrayList<String>();
		if(null != args){
			for (String path : args) {
				
				File file = new File(path);
				
				if(!file.exists()){
					continue;
				}
				
				if(!readedPaths.contains(path)){
					forEachPaths(file);
					readedPaths.add(path);
				}

			}
		}
		
	}
	
	
	private static void readPaths(){
		
		List<String> readedPaths = new ArrayList<String>();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line = "";
		
		// Becomes true once any existing input path is a folder, and stays true for the rest of
		// the run.
		boolean isDir = false;
		
		try {
			while((line = input.readLine()) != null && line.length() > 0){
				
				File file = new File(line);
				
				if(!file.exists()){
					continue;
				}
				
				if(file.isDirectory()){
					isDir = true;
				}
				
				if(!readedPaths.contains(line)){
					forEachPaths(file);
					readedPaths.add(line);
				}

			}
			
			result(isDir, null);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			result(isDir, e);
		}
		
	}
	
	
	
	private static void forEachPaths(File file){
		if(file.isDirectory()){
			
			File targetDir = new File( file .getParent() , file.getName().concat("_And") );
			if(!targetDir.exists()){
				targetDir.mkdirs(); 
			}
			
			renameDir( targetDir, file);
			
		} else {
			
			rename( file.getAbsoluteFile().getParentFile(), file);

		}
	}
	
	
	private static void renameDir(File targetDir, File dir){
		
		File[] fs = dir.listFiles();
		
		if(null != fs){
			for (File f : fs) {
				if(f.isDirectory()){
					File newDir = new File(targetDir, f.getName());
					if(!newDir.exists()){
						newDir.mkdirs();
					}
					renameDir(newDir, f);
					
				} else {
					rename(targetDir, f);
				}

			}
		}
	}
	
	private static void rename(File dir, File file){
		String name = file.getName();
		if(!isNameLegal(name)){
			name = name.replaceAll("-", "_").replaceAll("@2x", "").replaceAll("@3x", "").replaceAll(" ", "").trim();
		}
		// .DS_Store files are never copied, nor a file whose new name another file in its folder
		// already has.
		if(!".DS_Store".equalsIgnoreCase(name)
				&& (name.equals(file.getName()) || !new File(file.getParentFile(), name).exists())){
			
			File target = new File(dir, name);
			FileUtils.copyFile(file, target);
			
			// For a single file, forEachPaths passes the file's own parent, so this
			// case-insensitive comparison tells that case apart from a mirrored folder copy, whose
			// originals are kept.
			String dirAbsPath = dir.getAbsolutePath();
			String parentAbsPath = file.getAbsoluteFile().getParent();
			
			// the original is only removed when the copy landed under a different name
			if( dirAbsPath.equalsIgnoreCase(parentAbsPath)
					&& !target.getAbsolutePath().equals(file.getAbsolutePath()) ){
				file.delete();
			}
			

		}

	}
	
	
	private static boolean isNameLegal(String fileName){
		
		if(fileName.contains("-") || fileName.contains("@2x")
				|| fileName.contains("@3x") || fileName.contains(" ")){
			
			return false;
		}
		
		return true;
	}

}
