/*
 * Asks the user to confirm shutting a product down and, on Yes, shows a small dialog whose
 * progress bar moves until the product's URL stops answering. canExecute loads the system resource
 * bundle when its system property is set and builds localized title, message and button texts. It
 * clears the tray-icon shutdown flag while the prompt is open and then sets it again. On Yes it
 * builds the status dialog; that dialog finds the product's URL by name and starts a thread that
 * calls terminated() every 200 ms until the URL stops answering. The static bundle rb is shared
 * with initComponents, whose labels fall back to English when rb is null.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.startup.process.ExecutionDecider;
import com.calvodex.ads.startup.trayicon.TrayIconHandler;
import com.calvodex.ads.startup.util.ServerHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerShutdown extends javax.swing.JDialog implements ExecutionDecider
{

	/**
	 * Set by terminated() and read by the status thread to end its loop.
	 */
	private boolean isTerminated;
	protected static Logger logger = Logger.getLogger( "TrayIcon" );
	
	
	
	/**
	 * Stays null when no tray-icon product matches the name, and then terminated() never ends the
	 * loop.
	 */
	private String currentProductURL = null;
	
    /** Creates new form ServerShutdown */
    public ServerShutdown()
	{
	    try
		{
		    UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch ( Exception e )
		{
		    throw new RuntimeException( "Exception occured while trying to show shutdown status", e );
		}
    }
    
    /** Creates new form ServerShutdown */
    public ServerShutdown( java.awt.Frame parent, boolean modal, final Properties additionalParams )
	{
        super( parent, modal );
		
	    try
		{
		    UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch ( Exception e )
		{
		    throw new RuntimeException( "Exception occured while trying to show shutdown status", e );
		}
		
		initComponents();
        // With modal true, setVisible blocks here until the dialog closes, so canExecute passes
        // false to let the lookup and the polling thread run.
        setVisible( true );
		
		try
		{
			String productName = (String)additionalParams.getProperty( "ProductName" );
			JSONArray productsRunning = TrayIconHandler.getTrayIconProducts();
			// Linear search in which the first case-insensitive name match wins.
			for ( int i = 0; i < productsRunning.length(); i++ )
			{
				JSONObject jsonProduct = (JSONObject) productsRunning.getJSONObject( i );
				String product = (String) jsonProduct.getString( "PRODUCT_NAME" );
				if ( product.equalsIgnoreCase( productName ) )
				{
					currentProductURL = (String) jsonProduct.getString( "PRODUCT_URL" );
					break;
				}
			}

			Thread showShutDownStatusThread = new Thread( "ShowShutDownStatusThread" )
			{
				public void run()
				{
					try
					{
						// Each pass checks the server, sleeps 200 ms, adds a dot to the label and
						// adds 3 to the bar. The default maximum of 100 is reached after 34
						// passes, about 7 s, and later values are clamped.
						while ( !isTerminated )
						{
							terminated();
							Thread.sleep( 200 );

							jLabel1.setText( jLabel1.getText() + "." );

							jProgressBar1.setValue( jProgressBar1.getValue() + 3 );

						}
					}
					catch ( Exception e )
					{
						logger.log( Level.SEVERE, "Thread Message " + e.getMessage(), e );
						e.printStackTrace();
					}
				}
			};
			showShutDownStatusThread.start();
		}
		catch( Exception e )
		{
			// A failure during the lookup, such as null parameters or a missing JSON key, closes
			// the dialog without polling.
			logger.log( Level.SEVERE, e.getMessage(), e );
			dispose();
		}
    }

	/**
	 * Process output and errors are ignored; each callback returns false.
	 */
	public boolean processOutput( String op ) {return false;}
	public boolean processError( String op ) {return false;}
	public void endStringReached() {}
	
	/**
	 * Called by the status thread; it disposes the dialog once a known product URL no longer
	 * answers.
	 */
	public void terminated()
	{
		if( currentProductURL != null && !ServerHandler.isServerAlreadyRunning( currentProductURL ) )
		{
			isTerminated = true;
			this.dispose();
		}
	}

	/**
	 * Set only by canExecute, and only when the system bundle property is present.
	 */
	private static ADSResourceBundle rb = null;
    private void initComponents() {
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		
        setTitle( rb != null && rb.containsKey( "ads.system.trayicon.shutting_down" ) ? rb.getString( "ads.system.trayicon.shutting_down" ) : "Shutting down.." );
        getContentPane().add(jProgressBar1,  java.awt.BorderLayout.CENTER);

        jLabel1.setText( rb != null && rb.containsKey( "ads.system.trayicon.shutting_down" ) ? rb.getString( "ads.system.trayicon.shutting_down" ) : "Shutting down.." );
        jLabel1.setPreferredSize(new Dimension(34, 25));
        getContentPane().add(jLabel1, java.awt.BorderLayout.NORTH);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the fixed 300 by 80 dialog on the screen.
        setBounds((screenSize.width-300)/2, (screenSize.height-80)/2, 300, 80);
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main( String args[] )
	{
        java.awt.EventQueue.invokeLater( new Runnable()
		{
            public void run()
			{
                new ServerShutdown( new javax.swing.JFrame(), true, null ).setVisible( true );
            }
        } );
    }

	public boolean canExecute( Properties additionalParams )
	{
		boolean check = false;
		try
		{
			if( System.getProperty( "java.i18n.resource.system_baseName" ) != null )
			{
				rb = I18N.getSystemInstance().getSystemBundle();
			}
			String shutdownTitle = additionalParams.getProperty( "shutdownTitle" );
			String shutdownMessage = additionalParams.getProperty( "shutdownConfirmationMessage" );
			String productName = additionalParams.getProperty( "ProductName" );

			logger.log( Level.INFO, "Prompt for shutDown of product " + productName );

		    TrayIconHandler.setIsShutdown( false );

			// Example: with no bundle key, a title of "Stop Product" and product "ADS" becomes
			// "Stop ADS"; with a key, the bundle text gets the name through MessageFormat. A
			// missing title or message property throws here, and the catch leaves check false.
			shutdownTitle = ( ( rb != null ) && ( rb.containsKey( shutdownTitle ) ) ) ? MessageFormat.format( rb.getString( shutdownTitle ), productName ) : shutdownTitle.replace( "Product", productName );
			shutdownMessage = ( ( rb != null ) && ( rb.containsKey( shutdownMessage ) ) ) ? MessageFormat.format( rb.getString( shutdownMessage ), productName ) : shutdownMessage.replace( "Product", productName );

			String yes = (  rb != null && rb.containsKey( "ads.system.trayicon.confirm_shutdown" ) ) ? rb.getString( "ads.system.trayicon.confirm_shutdown" ) : "Yes";
			String no = (  rb != null && rb.containsKey( "ads.system.trayicon.cancel_shutdown" ) ) ? rb.getString( "ads.system.trayicon.cancel_shutdown" ) : "No";

			JOptionPane pane = new JOptionPane( shutdownMessage );

			// Yes is index 0, which equals YES_OPTION; No gives 1 and closing the prompt gives -1,
			// and both count as cancel.
			int i = JOptionPane.showOptionDialog( new JFrame(), shutdownMessage,
			shutdownTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{yes, no}, yes);


			if (i != JOptionPane.YES_OPTION)
			{
				logger.log( Level.INFO, "ShutDown cancelled for product " + productName );
				check = false;
			}
			else
			{
				logger.log( Level.INFO, "Shutting Down product " + productName );
				check = true;
			}
		
			// Set again whatever the user answered.
			TrayIconHandler.setIsShutdown( true );

			logger.log( Level.INFO, "Returning value " + check);

			if( check )
			{
				// Non-modal, so the constructor shows the dialog, starts polling and returns at
				// once.
				new ServerShutdown(new JFrame(), false, additionalParams );
			}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, e.getMessage(), e );
		}
		
	
		return check;
	}

	/**
	 * A Yes/No dialog whose status becomes true only through the Yes button; No and closing the
	 * window both give false.
	 */
	class NewOkCancelDialog extends JDialog
	{

		/** Creates new form OkCancelDialog */
		public NewOkCancelDialog(Frame parent, boolean modal)
		{
			super(parent, modal);
			initComponents();
		}

		/** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
		public boolean getReturnStatus() {
			return returnStatus;
		}

		/** This method is called from within the constructor to
		* initialize the form.
		*/
		private void initComponents()
		{
			buttonPanel = new JPanel();
			okButton = new JButton();
			cancelButton = new JButton();
			jLabel1 = new JLabel();

			addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent evt) {
					closeDialog(evt);
				}
			});

			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

			okButton.setText("Yes");
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					okButtonActionPerformed(evt);
				}
			});

			buttonPanel.add(okButton);

			cancelButton.setText("No");
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					cancelButtonActionPerformed(evt);
				}
			});

			buttonPanel.add(cancelButton);

			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			jLabel1.setText("Do you really want to shutdown ADSM?");
			getContentPane().add(jLabel1, BorderLayout.CENTER);

			pack();
		}

		private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
		{
			doClose(true);
		}

		private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
		{
			doClose(false);
		}

		/** Closes the dialog */
		private void closeDialog(java.awt.event.WindowEvent evt)
		{
			doClose(false);
		}

		/**
		 * Records the status before hiding and disposing, so getReturnStatus reflects the button
		 * that closed the dialog.
		 */
		private void doClose(boolean retStatus)
		{
			returnStatus = retStatus;
			setVisible(false);
			dispose();
		}

		public static final boolean RET_CANCEL = false;
		public static final boolean RET_OK = true;
		private JPanel buttonPanel;
		private JButton cancelButton;
		private JButton okButton;
		private JLabel jLabel1;
		
		private boolean returnStatus = false;
	}

	
    private JLabel jLabel1;
    private JProgressBar jProgressBar1;
}
