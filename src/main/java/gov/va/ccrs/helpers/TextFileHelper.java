/*
 * Appends timestamped entries to a daily text file. Its folder and base name come from
 * config.properties, read in the static initializer, or from a config object passed to
 * withConfigObject. WriteText is the single public writer: it stamps today's date into the file
 * name, creates the folder and file when missing, then appends one entry. All state is static, so
 * every caller shares the same path, name and current file.
 */
package gov.va.ccrs.helpers;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Level;

public class TextFileHelper 
{
    /**
     * Points at the folder after createFolderIfDoesntExist and at the target file after
     * createFile; writeText relies on the second.
     */
    private static File _file;
    private static String _fileName = "", _filePath = "";
    /**
     * Set by createFile so that writeText knows whether a newline must separate the new entry from
     * earlier content.
     */
    private static boolean _isNew = false;
    private static CcrsConfigProperties _confObject = null;
    
    static
    {
        if(_confObject != null) {
            try {
                _filePath = (String)_confObject.getProperty("filePath");
                _fileName = (String)_confObject.getProperty("fileName");
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | IntrospectionException e) {
                e.printStackTrace();
            }
        }else{
            Properties prop = new Properties();
            InputStream input = null;
            
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            try 
            {   
                String path = new sFTPHelper().getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();
                // Trims the code-location URL to its directory, skipping 5 characters on Unix and
                // 6 on Windows so that the path starts at "/" or at the drive letter.
                path = path.startsWith("file:/") ? path.substring(path.indexOf("file:/")+(File.separatorChar == '/' ? 5 : 6),path.lastIndexOf("/")+1) : path;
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
                _filePath = prop.getProperty("filePath");
                _fileName = prop.getProperty("fileName");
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
    }
    /**
     * appends date to fileName to differentiate daily files
     */
    private static void formatFileName()
    {
        String dateFormatted = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The check looks only for today's date, so repeated writes on the same day leave the name
        // unchanged after the first stamping.
        if(!_fileName.contains(dateFormatted)) 
        {
            // Treats the last four characters as the extension, so the name must be at least four
            // characters long; "audit.txt" becomes "audit", then "_", then the yyyy-MM-dd date,
            // then ".txt".
            String fileName = _fileName.substring(0, _fileName.length()-4);
            String fileExt = _fileName.substring(_fileName.length()-4);
            fileName = fileName.concat("_").concat(dateFormatted).concat(fileExt);
            _fileName = fileName;
        }      
    }
    
    /**
     * if folder doesn't exist then create a new folder
     * @throws IOException
     */
    private static void createFolderIfDoesntExist() throws IOException
    {
        _file = new File(_filePath);
            if(!_file.exists()) 
            {
                // mkdirs also creates any missing parent folders.
                _file.mkdirs();
            }
    }
    
    /**
     * creates the file if it doesn't exist yet
     * @throws IOException
     */
    private static void createFile() throws IOException
    {
        _file = new File(_filePath, _fileName);
        if (!_file.exists()) 
        {
            _file.createNewFile();
            _isNew = true;
        } 
        else
        {
            _isNew = false;
        }
    }
    
    /**
     * writes and appends text to file
     * @param text - string to append to text file
     * @throws IOException
     */
    private static void writeText(String text) throws IOException
    {
        // Opens the file in append mode so earlier entries are kept; both try-with-resources
        // blocks close their writers, which flushes the buffered text.
        try(FileWriter fileWriter = new FileWriter(_file.getAbsoluteFile(), true);) 
        {
            try(BufferedWriter buffWriter = new BufferedWriter(fileWriter);)
            {
                if(!_isNew) 
                {
                    // Skipped for a newly created file so that it does not start with an empty
                    // line; each entry reads "MM-dd-yyyy HH:mm:ss: text".
                    buffWriter.newLine();
                }
                buffWriter.write(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date()).concat(": ")
                        .concat(text));
            }
            catch(IOException ex) 
            {
                throw ex;
            }    
        }
        catch(IOException ex) 
        {
            throw ex;
        }
    }
    
    /**
     * intializes the filename and write text to file
     * @param text - text to be written to file
     * @throws IOException
     */
    public static void WriteText(String text) throws IOException
    {
        try 
        {
            // The date must be in _fileName before createFile builds the path, and createFile must
            // set _file and _isNew before writeText uses them.
            formatFileName();   
            createFolderIfDoesntExist();
            createFile();
            writeText(text);
        } 
        catch (IOException ex) 
        {
            LogHelper.Log(Level.ERROR, ex);
            // Wraps the logged exception in a new IOException, so callers see the original as its
            // cause.
            throw new IOException(ex);
        }
    }

    public static void withConfigObject(CcrsConfigProperties conf) throws Exception {
        _confObject = conf;
        // Replaces the stored name with the undated configured one, and the next WriteText stamps
        // the date again; a null conf throws a NullPointerException here.
        _filePath = (String)_confObject.getProperty("filePath");
        _fileName = (String)_confObject.getProperty("fileName");
    }
}
