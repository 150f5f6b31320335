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
	        String filePattern = "%d [%t] %-5p %c %x - %m%n";
	        int maxBackupSize = 10;
	        long maxFileSize = 1024 * 1024;
	 
	        configure( fileName, filePattern, maxBackupSize, maxFileSize, level );
	        log = Logger.getLogger("EvronixTerminalConnector");
	    }
		
		public static void configureLog4j(Level level, String folder) { 
			
			try {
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
	        mLogConfigrator.setUseLogCatAppender(true);
	        
	        mLogConfigrator.setRootLevel( level );
	        
	            
	        mLogConfigrator.configure();
	 
	    
	    }

	public static Logger getLogger() 
	{
		return log;
	}
	
	public void debug(Object arg0) 
	{
		log.debug(arg0);
	}

	public void debug(Object arg0, Throwable arg1) 
	{
		log.debug(arg0, arg1);
	}

	
	public void info(Object arg0) 
	{
		log.info(arg0);
	}

	public void info(Object arg0, Throwable arg1) 
	{
		log.info(arg0, arg1);
	}




	public void warn(Object arg0) 
	{
		log.warn(arg0);
	}

	public void warn(Object arg0, Throwable arg1) 
	{
		log.warn(arg0, arg1);
	}


	public void error(Object arg0) 
	{
		log.error(arg0);
	}

	public void error(Object arg0, Throwable arg1) 
	{
		log.error(arg0, arg1);
	}


	public void fatal(Object arg0) 
	{
		log.fatal(arg0);
	}

	public void fatal(Object arg0, Throwable arg1) 
	{
		log.fatal(arg0, arg1);
	}
}
