/*
 * Reads file or folder paths from standard input, one per line until end of input or an empty
 * line, and compresses PNG and JPEG images through the Tinify client. main resets the shared
 * COUNT, sets the API key from the environment and then reads the paths. A folder is mirrored into
 * a sibling folder with a "_compress" suffix, subfolders included, while a single image is written
 * back to its own path. At the end, one JSON-style line reports COUNT and the monthly compression
 * count, or a stack trace.
 */
package com.belroto.compress;

import com.tinify.Source;
import com.tinify.Tinify;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class CompressEngine {

	/**
	 * Paths are deduplicated by their exact text, and missing paths are skipped. Image failures
	 * are caught inside compressImgFile, so this catch handles errors raised outside it, such as
	 * reading standard input.
	 */
	private static void readArgs() {
		List<String> readedPaths = new ArrayList<String>();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line ;

			while((line = input.readLine()) != null && line.length() > 0){
				File file = new File(line);

				if(!file.exists()){
					continue;
				}

				if(!readedPaths.contains(line)){
					forEachDir(file, line);
					readedPaths.add(line);
				}


			}


			printNotification(false, null);

		} catch (Exception e) {

			e.printStackTrace();
			printNotification(true, e);

		}
	}

	private static void forEachDir(File file , String line){

		if(file.isDirectory()){

			// For /a/pics the copies go to /a/pics_compress, which is created if it is absent.
			File targetDir = new File( file .getParent() , file.getName().concat("_compress") );
			if(!targetDir.exists()){
				targetDir.mkdirs(); 
			}

			visitDir( targetDir, file);

		} else if(isImg(line)){

			// The target is the image's own folder under the same name, so the compressed result
			// replaces the original file.
			compressImgFile( file.getParentFile(), file);

		}
	}

	private static int COUNT = 0;


	public static void main(String[] args) {

		COUNT = 0;

		setKey();

		readArgs();
	}



	private static void setKey(){
		String key = System.getenv("Tiny_Key");
		System.out.println("KEY:" + (null != key ? "******" : null));
		if(null != key && !key.equals("") && key.length() != 0){
			Tinify.setKey(key);
		}
	}


	private static void visitDir(File targetDir, File dir){

		File[] fs = dir.listFiles();

		if(null != fs){
			for (File f : fs) {
				if(f.isDirectory()){
					File newDir = new File(targetDir, f.getName());
					if(!newDir.exists()){
						newDir.mkdirs();
					}
					visitDir(newDir, f);

				}

				if(isImg(f)){
					compressImgFile(targetDir, f);
				}

			}
		}
	}

	private static void compressImgFile(File targetDir, File img){


		try {

			// COUNT rises before the request is made, so failed attempts are included in the
			// reported total.
			COUNT ++;

			File target = new File(targetDir, img.getName());
			target.createNewFile();

			Source source = Tinify.fromFile(img.getAbsolutePath());
			source.toFile(target.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void printNotification(boolean isError, Exception e){
		if(!isError){
			System.out.println(resultFormat("本次压缩数量:"+ COUNT + " 本月已压缩:"+ Tinify.compressionCount()  ) );
		}else{

			StringWriter result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);

			System.out.println(resultFormat("压缩异常!!\n" + result.toString()) );
		}
	}

	/**
	 * Backslashes are escaped first so that the escapes added afterwards are not doubled; for
	 * example a"b becomes {"result":"a\"b"}.
	 */
	private static String resultFormat(String content){
		return "{\"result\":\""+ content.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"}";
	}


	private static boolean isImg(File file){
		if(null == file){
			return false;
		}

		return isImg(file.getAbsolutePath());
	}

	private static boolean isImg(String path){



		if( null == path || path.equals("") || path.length() == 0 ){

			return false;
		}

		// Matching is by plain suffix and is case-sensitive to these spellings, so a.Png is not
		// treated as an image.
		String[] suffix = {"png","PNG","jpg","JPG", "jpeg", "JPEG"};

		for (String str : suffix) {
			if(path.endsWith(str)){
				return true;
			}
		}

		return false;
	}

}
