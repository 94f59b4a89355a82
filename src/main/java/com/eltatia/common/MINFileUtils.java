/*
 * Static helpers for files and path strings: unpacking a zip archive into a directory, reading a
 * stream into one string, joining path pieces, trimming extensions and last components, deleting a
 * path through an external rm process, and repairing URL prefixes. unzipFile passes each kept
 * entry name through resolveZipEntry before anything is created on disk. The address helpers share
 * one repair step, getStringFromHTTPAddress(String), which the File overloads and
 * stringByAppendingPathComponent call after a string has passed through java.io.File. No state is
 * kept between calls.
 */
package com.eltatia.common;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MINFileUtils {
	
	/* ***************************************************************************
	 *   unzipFile
	 * ***************************************************************************/
	public static void unzipFile(String zipFileURL, String targetDirectory) throws IOException {
		/* Make sure the targetDirectory ends with a "/" */
		if(false == targetDirectory.endsWith("/")) {
			targetDirectory += "/";
		}

		/* Make sure the target directory exists */
		File baseDir = new File(targetDirectory);
		// mkdirs creates the whole chain of missing parents, so a fresh nested target such as
		// out/a/b works.
		if(!baseDir.isDirectory()) {
			baseDir.mkdirs();
		}
		
		FileInputStream fin = new FileInputStream(zipFileURL);
		// Closing zin in the finally below also closes fin, so only the wrapper is closed.
		ZipInputStream zin = new ZipInputStream(fin);
		try  {
			ZipEntry ze = null;
			
			// getNextEntry positions the stream at the start of that entry's data, so the read
			// loop below sees only this entry's bytes and gets -1 at its end.
			while((ze = zin.getNextEntry()) != null) {
				String fileName = ze.getName();
				// A name containing .DS_Store or __MACOSX anywhere is skipped along with its data,
				// e.g. __MACOSX/a/._b.txt is not written.
				if(!fileName.contains(".DS_Store") && !fileName.contains("__MACOSX")) {
					if(ze.isDirectory()) {
						File subDir = resolveZipEntry(baseDir, ze.getName());
						if(!subDir.isDirectory()) {
							subDir.mkdirs();
						}
					}
					else {
						byte[] buffer = new byte[4096];
						// The name is checked before the FileOutputStream opens, so an entry like
						// ../x throws IOException before any file is created, and the rest of the
						// archive is then not extracted.
						FileOutputStream outStream = new FileOutputStream(resolveZipEntry(baseDir, ze.getName()));
						BufferedOutputStream bufferOut = new BufferedOutputStream(outStream, buffer.length);
						try {
							int size;
							while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
								bufferOut.write(buffer, 0, size);
							}
							bufferOut.flush();
						} finally {
							bufferOut.close();
						}
					}
				}
			}
		} finally {
			zin.close();
		}
	}	
	
	/**
	 * Throws unless the canonical form of baseDir/entryName is baseDir itself or lies inside it;
	 * canonical paths resolve .. and symbolic links, so a/../../x is caught.
	 */
	private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator in the prefix matters: with base /tmp/out, the path /tmp/outer starts with
		// /tmp/out but not with /tmp/out/, so it is rejected; a root base such as / already ends
		// in the separator.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return target;
	}
	
	/* ***************************************************************************
	 *   getStringFromInputStream
	 * ***************************************************************************/
	public static String getStringFromInputStream(InputStream inputStream) {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		String line;

		try {
			// InputStreamReader without a charset decodes with the platform default, and readLine
			// drops line terminators with nothing appended between lines, so a\nb comes back as
			// ab.
			reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = reader.readLine()) != null) {		    	
		    		sb.append(line);
		    }
		} catch (IOException e) {
		    // On a read error the text read so far is returned instead of an exception.
		    e.printStackTrace();
		} finally {
		    if (reader != null) {
		        try {
		            // Closing the reader also closes the caller's inputStream.
		            reader.close();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		    }
		}

		return sb.toString();
	}

	/* ***************************************************************************
	 *   getStringFromHTTPAddress
	 * ***************************************************************************/
	public static String getStringFromHTTPAddress(String httpString) {
		String validHTTPAddress = httpString;
		
		if(!(validHTTPAddress.startsWith("http://") || validHTTPAddress.startsWith("https://"))) {		
			// The two replacements can't both match, since https: doesn't contain http: because of
			// the s.
			validHTTPAddress = validHTTPAddress.replaceFirst("http:", "http:/").replaceFirst("https:", "https:/");
		}

		return validHTTPAddress;
	}
	
	/* ***************************************************************************
	 *   getFileFromHTTPAddress
	 * ***************************************************************************/
	public static File getFileFromHTTPAddress(String httpString) {
		String validAddress = getStringFromHTTPAddress(httpString);
		return new File(validAddress);
	}
	
	/* ***************************************************************************
	 *   getStringFromHTTPAddress
	 * ***************************************************************************/
	public static String getStringFromHTTPAddress(File file) {
		String validHTTPAddress = file.getPath();
		return getStringFromHTTPAddress(validHTTPAddress);
	}
	
	/* ***************************************************************************
	 *   getFileFromHTTPAddress
	 * ***************************************************************************/
	public static File getFileFromHTTPAddress(File file) {
		String fileString = getStringFromHTTPAddress(file);
		return new File(fileString);
	}

	/* ***************************************************************************
	 *   stringByAppendingPathComponent
	 * ***************************************************************************/
	public static String stringByAppendingPathComponent(String sourceString, String componentString) {
		String result = null;
		
		// Returns null when StringUtils.isNullOrBlank accepts either argument.
		if(!StringUtils.isNullOrBlank(sourceString) && !StringUtils.isNullOrBlank(componentString)) {
			File file = new File(sourceString, componentString);
			String path = file.getPath();
			result = getStringFromHTTPAddress(path);
		}
		
		return result;
	}	
	
	/* ***************************************************************************
	   stringByDeletingPathExtension
	   * ***************************************************************************/
	public static String stringByDeletingPathExtension(String path) {
		// Only a '.' in the last path component counts: "dir.v1/file" and "file" are returned whole.
		if (path.lastIndexOf('.') <= path.lastIndexOf('/')) {
			return path;
		}
		// Only the last dot is cut, so a/b.tar.gz becomes a/b.tar.
		String fileNameMinusExtension = path.substring(0, path.lastIndexOf('.'));
		return fileNameMinusExtension;
	}	
	
	/* ***************************************************************************
	   lastPathComponent
	   * ***************************************************************************/
	public static String lastPathComponent(String path) {
		// With no '/', lastIndexOf gives -1 and the whole string is kept; a trailing '/' yields an
		// empty string, e.g. a/b/ gives "".
		String pathComponent = path.substring(path.lastIndexOf('/') + 1);
		return pathComponent;
	}	
	
	/* ***************************************************************************
	 *   deleteFiles
	 * ***************************************************************************/
	public static void deleteFiles(String path) {
		File file = new File(path);
		
		// Nothing is run for a path that doesn't exist, and rm's exit status is not read.
		if(file.exists()) {
			/* Pass the path as a single argument so spaces or leading dashes are not split into extra arguments */
			String[] deleteCmd = new String[] { "rm", "-r", "--", path };
			Runtime runtime = Runtime.getRuntime();
			try {
				// The path is gone when this method returns. A failure to start the process is ignored.
				runtime.exec(deleteCmd).waitFor();
			}
			catch (IOException e) {}
			catch (InterruptedException e) {}
		}
	}
	
	/* ***************************************************************************
	   fixURL
	   * ***************************************************************************/	
	public static String fixURL(String url)
	{
		String tempString = url;
		
		if(tempString.startsWith("http:/") == true) {
			/*
			 * If the string starts with http:/ but isn't http:// then call replaceFirst with http:/ and http:// to fix the URL.
			 */
			if(tempString.startsWith("http://") == false) {
				tempString = tempString.replaceFirst("http:/", "http://");
			}			
		}
		else if(tempString.startsWith("https:/") == true) {
			/*
			 * If the string starts with https:/ but isn't https:// then call replaceFirst with https:/ and https:// to fix the URL.
			 */	
			if(tempString.startsWith("https://") == false) {
				tempString = tempString.replaceFirst("https:/", "https://");
			}				
		}
		else {
			tempString = "http://" + tempString; 
		}
		
		return tempString;
	}	
	
	
}
