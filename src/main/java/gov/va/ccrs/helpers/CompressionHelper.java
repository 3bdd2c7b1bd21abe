/*
 * Decompresses a single gzip or zip file into a file beside it, whose name comes from two
 * configured extensions. The static initializer reads those extensions from config.properties,
 * either beside the code location or on the context classpath, and withConfigObject can later
 * replace them from a config object. Both gzUnzip and unZip pass the input name through
 * formatOutputFileName, then copy the decompressed data into the output file in 1 KB chunks,
 * logging and rethrowing any IOException.
 */
package gov.va.ccrs.helpers;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Level;

public class CompressionHelper 
{    
    /**
     * Compressed and uncompressed extensions, shared by every caller; they stay null if loading
     * fails and withConfigObject is never given a config.
     */
    private static String _fileExt, _unzipFileExt;  
    private static CcrsConfigProperties confObject = null;
    
    //
    //Static constructor.
    //
	static
	{
		Properties prop = new Properties();
		InputStream input = null;
        
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try 
        {   
            String path = new sFTPHelper().getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();
            // Reduces the code-location URL to its directory, keeping the trailing slash: on Unix
            // "file:/opt/app/lib.jar" skips 5 characters to give "/opt/app/", and on Windows
            // "file:/C:/app/lib.jar" skips 6 to give "C:/app/".
            path = path.startsWith("file:/") ? path.substring(path.indexOf("file:/")+(File.separatorChar == '/' ? 5 : 6),path.lastIndexOf("/")+1) : path;
            // A config.properties next to the code takes priority over the classpath one; if
            // neither exists, the FileNotFoundException is logged and the extensions remain unset.
            if((new File(path+"config.properties")).exists()){
                input = new FileInputStream(path+"config.properties");
                prop.load(input);
            }else{   
                // load a properties file
                input = classLoader.getResourceAsStream("config.properties");
                if (input == null)
                    throw new FileNotFoundException("config.properties");
                prop.load(input);
            }            
            _fileExt = prop.getProperty("CompressfileExt");     
            _unzipFileExt = prop.getProperty("UncompressfileExt");         
        } 
        catch (IOException ex) 
        {
        	LogHelper.Log(Level.ERROR, ex);
        }finally{
            if (input != null) 
            {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * 
	 * @param fileName - formats input name to appropriate new name
	 * @return String
	 */
	private static String formatOutputFileName(String fileName){
	    // Drops the last _fileExt.length() characters without checking that they match, so
	    // fileName must be at least that long; with ".gz" and ".txt", "data.txt.gz" becomes
	    // "data.txt" and "data.gz" becomes "data".
	    String outputFileName = fileName.substring(0, fileName.length() - _fileExt.length());
	    // The uncompressed extension is added only when it is missing, so "data" becomes
	    // "data.txt" while "data.txt" stays as it is.
	    if(!outputFileName.endsWith(_unzipFileExt)){
	        outputFileName = outputFileName.concat(_unzipFileExt);
	    }
	    return outputFileName;
	}
	
	/**
	 * 
	 * @param fileName - given file name to file to be unzip
	 * @throws IOException if the file can't be decompressed
	 */	
    public static void gzUnzip(String fileName) throws IOException{	    
	    byte[] buffer = new byte[1024];
	    String outputFileName = formatOutputFileName(fileName);   
	    
	    try{
	       GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(fileName));
	       FileOutputStream out = new FileOutputStream(outputFileName);
	       int len;
	       
	       // Writes only the bytes read in each pass, because the last chunk usually fills just
	       // part of the 1024-byte buffer.
	       while ((len = gzip.read(buffer)) > 0) {
	       	  out.write(buffer, 0, len);
	       }

	       gzip.close();
	       out.close();
	    }catch(IOException ex){
            // Logs and then rethrows the same exception, so callers still see the failure.
            LogHelper.Log(Level.ERROR, ex);
            throw ex;
	    }
	}
    
    /**
     * 
     * @param fileName - given file name to file to be unzip
     * @throws IOException if the file can't be decompressed
     */ 
    public static void unZip(String fileName) throws IOException{      
        byte[] buffer = new byte[1024];
        String outputFileName = formatOutputFileName(fileName);   
        
        try{
           ZipInputStream zip = new ZipInputStream(new FileInputStream(fileName));
           FileOutputStream out = new FileOutputStream(outputFileName);
           int len;
           // Moves the stream to the first entry; reads then return data only from that entry and
           // stop at its end, so later entries are not extracted.
           zip.getNextEntry();
           while ((len = zip.read(buffer)) > 0) {
                out.write(buffer, 0, len);
           }

           zip.close();
           out.close();
        }catch(IOException ex){
            LogHelper.Log(Level.ERROR, ex);
            throw ex;
        }
    }
    
    /**
     * takes the file extension settings from the given config object
     * @param conf - config object to read the extensions from
     * @throws Exception if a property can't be read
     */
    public static void withConfigObject(CcrsConfigProperties conf) throws Exception
    {
        // A null config is stored but leaves the extensions from the static initializer in place;
        // a non-null one overrides them for every later call.
        confObject = conf;
        if(confObject != null) {
            try {
                LogHelper.Log(Level.INFO, "Config object loaded in Compression Helper.");
                _fileExt = (String)confObject.getProperty("CompressfileExt");     
                _unzipFileExt = (String)confObject.getProperty("UncompressfileExt");
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | IntrospectionException e) {
               LogHelper.Log(Level.ERROR,e);
               throw new Exception("Failed to invoke getter method in CcrsConfigProperties."+e.getMessage());
            } catch (Exception ex) {
                LogHelper.Log(Level.ERROR,ex);  
                throw new Exception(ex);
            }
        }
    }
}
