/*
 * Sets up log4j file logging through a shared LogConfigurator. The result is exposed both as a
 * static Logger and as an ILogger instance for the ECR library. One of the configureLog4j
 * overloads has to run first, because every instance method writes to the static log, which starts
 * out null. Each configure call replaces the earlier setup, so the overload called last decides
 * the file and the logger name.
 */
package at.rentatra.wbvmobile.Utils;

import android.os.Environment;
import android.util.Log;

import at.evronix.pos.logger.ILogger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FileLogger implements ILogger
{

    private static LogConfigurator mLogConfigrator = new LogConfigurator();
    private static Logger log = null;

	  public static void configureLog4j() {
		    
		   configureLog4j(Level.DEBUG);
	  }
	  
		public static void configureLog4j(Level level) { 
			
			String fileName = Environment.getExternalStorageDirectory() + "/evronix_tc.log";
	        // Each entry shows the date, the thread, the level padded to five characters, the
	        // logger name, the nested context and the message, followed by a newline.
	        String filePattern = "%d [%t] %-5p %c %x - %m%n";
	        // The file rolls over at 1 MiB (1024 * 1024 bytes), and up to 10 old files are kept.
	        int maxBackupSize = 10;
	        long maxFileSize = 1024 * 1024;
	 
	        configure( fileName, filePattern, maxBackupSize, maxFileSize, level );
	        log = Logger.getLogger("EvronixTerminalConnector");
	    }
		
		public static void configureLog4j(Level level, String folder) { 
			
			try {
				// folder is a file name under logs on external storage; for example,
				// configureLog4j(Level.INFO, "app.log") writes to logs/app.log there.
				String fileName = Environment.getExternalStorageDirectory() + "/logs/"+folder;
		        String filePattern = "%d [%t] %-5p %c %x - %m%n";
		        int maxBackupSize = 10;
		        long maxFileSize = 1024 * 1024;

		        configure( fileName, filePattern, maxBackupSize, maxFileSize, level );		       
		        log = Logger.getLogger("WbvMobile");

			} catch (Exception e) {
				// Without its file the logger still takes every call.
				Log.e("FileLogger", String.valueOf(e.getMessage()));
				log = Logger.getLogger("WbvMobile");
			}

	    }

	    private static void configure( String fileName, String filePattern, int maxBackupSize, long maxFileSize, Level level ) {
	                        
	        mLogConfigrator.setFileName( fileName );
	        mLogConfigrator.setMaxFileSize( maxFileSize );
	        mLogConfigrator.setFilePattern( filePattern );
	        mLogConfigrator.setMaxBackupSize( maxBackupSize );
	        // Entries go to logcat as well as to the file.
	        mLogConfigrator.setUseLogCatAppender(true);
	        
	        mLogConfigrator.setRootLevel( level );
	        
	            
	        mLogConfigrator.configure();
	 
	    
	    }

	/**
	 * Null until a configureLog4j overload has run.
	 */
	public static Logger getLogger() 
	{
		return log;
	}
	
	public void debug(Object message) 
	{
		log.debug(message);
	}

	public void debug(Object message, Throwable throwable) 
	{
		log.debug(message, throwable);
	}

	
	public void info(Object message) 
	{
		log.info(message);
	}

	public void info(Object message, Throwable throwable) 
	{
		log.info(message, throwable);
	}




	public void warn(Object message) 
	{
		log.warn(message);
	}

	public void warn(Object message, Throwable throwable) 
	{
		log.warn(message, throwable);
	}


	public void error(Object message) 
	{
		log.error(message);
	}

	public void error(Object message, Throwable throwable) 
	{
		log.error(message, throwable);
	}


	public void fatal(Object message) 
	{
		log.fatal(message);
	}

	public void fatal(Object message, Throwable throwable) 
	{
		log.fatal(message, throwable);
	}
}
