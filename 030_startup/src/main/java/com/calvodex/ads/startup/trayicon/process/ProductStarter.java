/*
 * Starts the product server on its own thread, then either shows a splash window whose progress
 * bar runs until the server answers, or blocks with no window until it does. executeProgram reads
 * the product name, port and context path and starts the server thread. It takes the splash path
 * when a splash image and a client-settings file are both given, and the other path otherwise.
 * Both paths build urlStr and start a poller thread that sets isServerAlreadyRunning, while the
 * calling thread sleeps until that flag is true. The poller may switch urlStr once to a
 * default-product URL through checkForDefaultProduct.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class ProductStarter implements InvokeClass
{
	private JProgressBar progressBar;
	/**
	 * Built with the object; showProgress sets it to null at the end, so an instance can show the
	 * splash only once.
	 */
	private JWindow jw = new JWindow();
	protected static Logger logger = Logger.getLogger("StartLog");
	/**
	 * Static, so shared by every instance; null means the default-product redirect has not been
	 * tried, and afterwards it holds the URL that was in use before the redirect.
	 */
	protected static String backupUrlStr = null;
	/**
	 * The poller thread reads this; checkServerStartup appends the port straight onto this prefix,
	 * while showSplashScreen replaces it whole.
	 */
	String urlStr = "http://localhost:";
	
	String productName = null;
	
	public ProductStarter()
	{
	}
	
	/**
	 * Lays out the window, works out the server URL, then calls showProgress, which blocks until
	 * the server answers.
	 */
	public void showSplashScreen( Properties addionalParams, int webPort, String contextPathName )
	{
		jw.getContentPane( ).setLayout( new BorderLayout( ) );

		JLabel imageLabel = new JLabel();
		
		ImageIcon splashIcon = new ImageIcon( addionalParams.getProperty( "SplashImageFileName" ) );
		
		Image spImg = splashIcon.getImage();
		int width = spImg.getWidth( splashIcon.getImageObserver() );
		int height = spImg.getHeight( splashIcon.getImageObserver() );
		
		imageLabel.setIcon( splashIcon );
		imageLabel.setSize( width, height );
		
		progressBar = new JProgressBar();

		progressBar.setStringPainted( true );
		
		progressBar.setBackground( getColor( addionalParams.getProperty( "BackgroundColor" ) ) );
		progressBar.setForeground( getColor( addionalParams.getProperty( "ForegroundColor" ) ) );

		// The 15 extra pixels of height make room for the progress bar placed at SOUTH under the
		// image.
		jw.setSize( width, height + 15 );
		
		jw.getContentPane( ).add( imageLabel, BorderLayout.CENTER );
		jw.getContentPane( ).add( progressBar, BorderLayout.SOUTH );
		StartupUtil.centerWindow( jw );
		jw.setVisible( true );
		
		logger.log( Level.INFO, "The webPort is :::" + webPort );
		String url1 = ServerHandler.getWebServerAddress( addionalParams.getProperty( "WebServerPortFileName" ) );
		if ( url1 == null || url1.isEmpty() )
		{
			url1 = "localhost";
		}
		// With HA enabled the public IP replaces any address read from the file.
		if ( StartupUtil.isHAEnabled() )
		{
			url1 = StartupUtil.getPublicIp();
		}

		urlStr = "http://" + url1 + ":" + webPort;
		if ( ( contextPathName != null ) && ( !contextPathName.equals( "" ) ) )
		{
			if ( !contextPathName.startsWith( "/" ) )
			{
				urlStr = urlStr.concat( "/" );
			}
			urlStr = urlStr.concat( contextPathName );
		}
		logger.log( Level.INFO, "The urlStr is ::: " + urlStr );
		showProgress( getMessageVector( addionalParams.getProperty( "StartupMsgsFileName" ) ) );
	}

	/**
	 * Parses "r-g-b", so "255-128-0" gives Color(255,128,0) and null gives white; fewer than three
	 * tokens, a non-number or a value outside 0-255 throws.
	 */
	private Color getColor( String colorString )
	{
		if ( colorString == null )
			return Color.white;

		StringTokenizer rgbTokens = new StringTokenizer( colorString, "-" );
		int r = Integer.parseInt( rgbTokens.nextToken() );
		int g = Integer.parseInt( rgbTokens.nextToken() );
		int b = Integer.parseInt( rgbTokens.nextToken() );
		return new Color( r, g, b );
	}

	/**
	 * Keeps the first comma-separated field of each line, and blank lines add nothing; on a read
	 * error it prints the trace and returns what it has collected so far, possibly an empty list.
	 */
	private ArrayList getMessageVector( String fileName )
	{
		ArrayList al = new ArrayList( );
		try
		{
			RandomAccessFile ram = new RandomAccessFile( fileName, "r" );
			String line = null;
			while ( ( line = ram.readLine( ) ) != null )
			{
				// RandomAccessFile.readLine turns each byte into one char, so this step recovers
				// the raw bytes and decodes them as UTF-8.
				line = new String( line.getBytes( "ISO-8859-1" ), "UTF-8" );
				StringTokenizer str = new StringTokenizer( line, "," );
				if ( str.hasMoreTokens( ) )
				{
					String msg = str.nextToken( );
					al.add( msg );
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return al;
	}
	
	/**
	 * Moves the bar one percent every 900 ms up to 89, which is about 81 s at most, and shows a
	 * new message every fifth step because count cycles 0 to 4. For example, steps 0, 5 and 10
	 * show messages 1, 2 and 3, and the last message stays once the list runs out.
	 */
	public void showProgress( ArrayList msgs )
	{
		Iterator msgIte = msgs.iterator();
		int percentage = 0;
		int count = 0;
		
		// The poller must be started before the loop, because the loop reads its flag.
		startIsServerAlreadyRunningCheck();
		
		for( ;percentage<90; percentage++ )
		{
			if (isServerAlreadyRunning)
				percentage = 90;
			
			if( (count == 0) && msgIte.hasNext() )
			{
				progressBar.setString( msgIte.next()+"" );
			}
			
			progressBar.setValue(percentage);
			
			try
			{
				Thread.sleep(900);
				
				if( count < 4 )
				{
					count++;
				}
				else
				{
					count = 0;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		progressBar.setString( progressBar.getString()+" ..." );
		
		// Past 90 percent the thread only waits, in 500 ms steps, for the poller's flag.
		while( !isServerAlreadyRunning )
		{
			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		progressBar.setString( productName+" Started"+"." );
		
		percentage = 100;
		progressBar.setValue( percentage );
		progressBar.setString( productName+" Started"+"." );
		jw.setVisible(false);
		
		progressBar = null;
		jw = null;
	}
	/**
	 * Runs its switch only once because of the static backupUrlStr. It saves the current URL and
	 * asks for the default-product URL, and if that differs it switches urlStr and returns whether
	 * the new URL answers. In every other case it returns true.
	 */
	private boolean checkForDefaultProduct()
	{
		if(backupUrlStr == null)
		{
			backupUrlStr = urlStr;
			urlStr = StartupUtil.getDefaultProductURL(urlStr);

			if(!backupUrlStr.equalsIgnoreCase( urlStr))
			{
				logger.log(Level.INFO, "[ProductStarter] default product url : " + urlStr);
				return ServerHandler.isServerAlreadyRunning(urlStr);
			} 
		}

		return true;

	}

	/**
	 * Written by the poller thread and read by the waiting thread; once true it is never reset.
	 */
	private boolean isServerAlreadyRunning = false;

	private void startIsServerAlreadyRunningCheck()
	{
		Thread serverRunningCheckThread = new Thread("ServerRunningCheckThread")
		{
			public void run()
			{
				// Because of the short-circuit below, count goes down only after a redirect, so
				// giving up takes 60 polls of 2 s, about 120 s.
				int count = 60;
				do
				{
					try{Thread.sleep(2000);}catch(Exception e){e.printStackTrace();}
					
					// checkForDefaultProduct runs only after the current URL has answered.
					if( ( ServerHandler.isServerAlreadyRunning(urlStr) ) && checkForDefaultProduct())
					{	
						isServerAlreadyRunning = true;
					}
					
					// Once redirected to a default product URL, give up after 60 polls and drop that configuration
					if(backupUrlStr != null && !backupUrlStr.equalsIgnoreCase(urlStr) && --count == 0)
					{
						isServerAlreadyRunning = true;
						StartupUtil.deleteDefaultProductConf();
						return;
					}
				}while( !isServerAlreadyRunning );
			}
		};
		serverRunningCheckThread.start();
	}
	
	public void checkServerStartup( final Properties addionalParams, String contextPathName )
	{
		int webPort = ServerHandler.getWebServerPort( addionalParams.getProperty( "WebServerPortFileName" ) );
		urlStr = urlStr + webPort;
		if ( ( contextPathName != null ) && ( !contextPathName.equals( "" ) ) )
		{
			urlStr = urlStr + ( contextPathName.startsWith( "/" ) ? "" : "/" ) + contextPathName;
		}
		
		startIsServerAlreadyRunningCheck();
		
		while( !isServerAlreadyRunning )
		{
			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void startDBServer( Properties addionalParams )
	{
		String dbcommand = (String) addionalParams.get( "DBCommand" );
		
		try
		{
			logger.log( Level.INFO, "STARTING DB SERVER: : " + dbcommand );
			// exec starts the command and returns without waiting; any failure is rethrown as an
			// unchecked exception.
			Runtime.getRuntime().exec( dbcommand );		
		}
		catch ( Exception e )
		{
			throw new RuntimeException( "Error occured while starting DB Server", e );
		}
	}
	
	public void executeProgram( final Properties addionalParams, String[] args)
	{
		String argStr = (String) ( addionalParams.get( "ARGS" ) );
		final String[] params = new String[1];
			
			// The whole ARGS value goes to Starter.main as its single argument.
			params[0] = argStr;

		int webPort = 0;
		String contextPathName = null;

		productName = (String)addionalParams.getProperty( "ProductName" );

		logger.log( Level.INFO, "===================================================" );
		logger.log( Level.INFO, "===================================================" );
		logger.log( Level.INFO, "===================================================" );
		logger.log( Level.INFO, "Starting the " + productName + " Server..." );
		logger.log( Level.INFO, "===================================================" );
		logger.log( Level.INFO, "===================================================" );

		webPort = ServerHandler.getWebServerPort( addionalParams.getProperty( "WebServerPortFileName" ) );
		contextPathName = ServerHandler.getContextPathName( addionalParams.getProperty( "WebServerPortFileName" ) );

		// The server runs on a separate thread so that this thread can drive the splash or the
		// wait; exceptions from Starter.main are only printed.
		Thread mainThread = new Thread( "MainThread" )
		{
			public void run()
			{
				try
				{
					logger.log( Level.INFO, "Invoking the main class: " + "com.adventnet.mfw.Starter.main(): : "  );
					Starter.main( params );
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		mainThread.start();

		final String splashImageName = addionalParams.getProperty( "SplashImageFileName" );
		String confFileName = (String) addionalParams.get( "client_startup_settings_filename" );

		if ( confFileName != null && splashImageName != null )
		{
			try {
				Properties props = StartupUtil.getProperties(confFileName);
				String launchClient = props.getProperty("LAUNCH_BROWSER_CLIENT");
				// A LAUNCH_BROWSER_CLIENT of "false", in any case, skips both the splash and the
				// wait, so this method returns at once; a failure reading the settings is logged
				// and also returns without waiting.
				if (launchClient == null || !launchClient.equalsIgnoreCase("false"))
				showSplashScreen( addionalParams, webPort, contextPathName );

			}catch(Exception ex ) {
				logger.log( Level.INFO, "Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT." + ex);
			}
		}
		else
		{
			checkServerStartup( addionalParams, contextPathName );
		}
	}
}
