/*
 * Maps a file name to a MIME type by its extension, for use as a request or part content type.
 */
package z.http;

public class ZContentType {
	private ZContentType(){}

	/**
	 * Returns the text after the last dot, or "" when there is no dot or the dot is last:
	 * "a.tar.gz" gives "gz" and "file." gives "".
	 */
	static public String getFileExtensionName(String filename){
		if (filename != null && filename.length() > 0) { 
			int dot = filename.lastIndexOf('.'); 
			if (dot >-1 && dot < (filename.length() - 1))  
				return filename.substring(dot + 1);  
        }   
        return "";
	}
	/**
	 * Only three-letter extensions are matched, ignoring case, so "HTML", "jpeg" or "" fall
	 * through to the generic binary type; a null argument throws NullPointerException.
	 */
	static public String extension2ContentType( String extName){
		if (extName.length() != 3)
			;
		else if ((0 == extName.compareToIgnoreCase("bmp")))
			return "application/x-bmp"; 
		else if ((0 == extName.compareToIgnoreCase("avi")))
			return "video/avi";
		else if ((0 == extName.compareToIgnoreCase("doc")) || (0 == extName.compareToIgnoreCase("dot")))
			return "application/msword";
		else if ((0 == extName.compareToIgnoreCase("exe")))
			return "application/x-msdownload";
		else if ((0 == extName.compareToIgnoreCase("xml")))
			return "text/xml";
		else if ((0 == extName.compareToIgnoreCase("gif")))
			return "image/gif";
		else if ((0 == extName.compareToIgnoreCase("htm")))
			return "text/html";
		else if ((0 == extName.compareToIgnoreCase("ico")))
			return "image/x-icon";
		else if ((0 == extName.compareToIgnoreCase("jpe")) || (0 == extName.compareToIgnoreCase("jpg")))
			return "image/jpeg";
		else if ((0 == extName.compareToIgnoreCase("mp3")))
			return "audio/mp3";
		else if ((0 == extName.compareToIgnoreCase("mp4")))
			return "video/mp4";
		else if ((0 == extName.compareToIgnoreCase("pdf")))
			return "application/pdf";
		else if ((0 == extName.compareToIgnoreCase("png")))
			return "image/png";
		else if ((0 == extName.compareToIgnoreCase("ppt")))
			return "application/vnd.ms-powerpoint";
		else if ((0 == extName.compareToIgnoreCase("txt")))
			return "text/plain";
		else if ((0 == extName.compareToIgnoreCase("wav")))
			return "audio/wav";
		else if ((0 == extName.compareToIgnoreCase("wma")))
			return "audio/x-ms-wma";
		else if ((0 == extName.compareToIgnoreCase("wmv")))
			return "video/x-ms-wmv";
		else if ((0 == extName.compareToIgnoreCase("xls")))
			return "application/vnd.ms-excel";
		else if ((0 == extName.compareToIgnoreCase("xml")))
			return "text/xml";
		else if ((0 == extName.compareToIgnoreCase("apk")))
			return "application/vnd.android.package-archive";
		// Any extension not listed, including every length other than three, maps to the generic
		// binary type.
		return "application/octet-stream";
	}
	/**
	 * A null or extensionless name gives "" and therefore "application/octet-stream".
	 */
	static public String matchContentType4File(String fileName){
		return extension2ContentType(getFileExtensionName(fileName));
	}
}
