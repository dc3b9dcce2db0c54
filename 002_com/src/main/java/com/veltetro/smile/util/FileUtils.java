/*
 * Reads and writes whole text files: three public writers share one private helper that creates
 * missing parent folders and then overwrites or appends, while getContent reads a file back line
 * by line.
 */
package com.veltetro.smile.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

	public static void writeToFile(File file, String content) throws IOException {
		write(file, content, false);
	}

	public static void appendToFile(File file, String content) throws IOException {
		write(file, content, true);
	}
	
	public static void appendLine(File file, String content) throws IOException {
		// Uses "\n" on every platform, the same separator getContent adds after each line.
		write(file, content + "\n", true);
	}

	private static void write(File file, String content, boolean append) throws IOException {
		// create parent folder
		File dir = file.getParentFile();
		if(dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		
		BufferedWriter bw;
		bw = new BufferedWriter(new FileWriter(file, append));
		try {
			bw.write(content);
		} finally {
			bw.close();
		}
	}

	public static String getContent(File file) throws IOException {
		StringBuffer ret = new StringBuffer("");
		BufferedReader br;
	
		br = new BufferedReader(new FileReader(file));
		String sCurrentLine;
		try {
		while ((sCurrentLine = br.readLine()) != null) {
			// Every line, the last included, gets "\n", so "\r\n" endings come back as "\n" and a
			// missing final newline is added.
			ret.append(sCurrentLine + "\n");
		}
		} finally {
			br.close();
		}
	
		return ret.toString();
	}

}
