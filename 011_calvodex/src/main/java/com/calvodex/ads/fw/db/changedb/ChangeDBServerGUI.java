/*
 * Runs a Swing window that collects target database server settings and one database name per
 * product. It then either tests the connection or configures the product to use that server,
 * optionally migrating data. main checks the environment, assigns the resource bundle, starts the
 * stand-alone persistence server by reflection and builds the frame, whose widgets sit at absolute
 * bounds on a layered pane. The server-type combo dispatches to callMYSQLUI and its siblings,
 * which toggle, prefill and move fields and set isBundled. Test and Configure run DBOperation on a
 * new thread, which calls doCheckDBOperation or doSaveDBOperation between showing the loading
 * screen and re-enabling the window.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.mfw.logging.LoggerUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;
import com.zoho.net.handshake.HandShakeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Frame holding every widget as an instance field declared at the end of the class. The static rb
 * must already be assigned, as main does, because the constructor and initComponents read it
 * immediately.
 */
public class ChangeDBServerGUI extends JFrame {

	private String alertTitle = null;
	/**
	 * Details of the currently active database, loaded in the constructor. The call...UI methods
	 * read HOST, PORT, USERNAME and SERVERINSTANCE from it, and doSaveDBOperation reads
	 * DB_SERVER_NAME. initComponents replaces SERVERINSTANCE with a port-ordered instance list
	 * when MSSQL is active.
	 */
	private HashMap dbDetMap = null;
	/**
	 * Size of the fixed thread pool in doSaveDBOperation. That pool runs one MyRunnable REST call
	 * for each checked product other than the running one.
	 */
	private static final int MYTHREADS = 10;
	/**
	 * Starts true, follows the migrate checkbox, and is forced to false when existing databases
	 * may be configured. It decides whether data is copied, whether the lock file is written, and
	 * whether the migration loading window is launched after success.
	 */
	private static boolean migrateData = true;
	/**
	 * Follows the SSL checkbox. Both operations copy it into the isMSSQLSSLConnection system
	 * property before they contact any server.
	 */
	private static boolean isMSSQLSSLConnection = false;
	/**
	 * When true, the product combo lists only integrated products, and each checked product other
	 * than the running one is checked and configured through its own REST API. main assigns false
	 * when the .lock file is absent or the product is not a parent product.
	 */
	private static boolean showDropdown = false;
	private static Logger log = Logger.getLogger("ADSLogger");
	private static ADSResourceBundle rb = null;
	/**
	 * Instance created by reflection in the static block. startServer and stopDB are looked up by
	 * name and invoked on it. If creation fails it stays null, the invocations throw, and every
	 * call site catches and prints that exception.
	 */
	private static Object standAlonePersObj = null;
	/**
	 * Set to true only by callBUNDLEDPGSQLUI and back to false by callPGSQLUI and callMSSQLUI. It
	 * switches both operations onto the bundled path, which starts the bundled server script and
	 * authenticates with the super user password.
	 */
	public static boolean isBundled = false;
	public static boolean loading = false;
	private static boolean isWindows = CommonUtil.isWindows();
	/**
	 * Recomputed each time the host field loses focus. When true, MSSQL instance lookup, the
	 * database-existence check and server validation are skipped. An availability check replaces
	 * database creation.
	 */
	private static boolean isAzureInstance = false;

	/**
	 * Loaded once per frame. Its length sizes dblabel, database and dbProdLabel, so index i in
	 * those arrays always describes product i. ChangeDBHandler.getProductIndex maps a display name
	 * back to that index.
	 */
	JSONArray productsList = ChangeDBHandler.getChangeDBProducts();
	
	static {
		// Loading the class by name keeps this frame free of a compile-time dependency. A failure
		// is only printed.
		try
        {
			standAlonePersObj = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
	}
		
	/**
	 * Order matters: dbDetMap and alertTitle must exist before initComponents, because its
	 * listeners and the call...UI methods read them. Any exception is printed and the constructor
	 * still returns the frame.
	 */
	public ChangeDBServerGUI() throws Exception {
		try
		{
		this.jPanel1 = new JPanel();
		dbDetMap =ChangeDBServer.getDBDetails( ChangeDBServer.getActiveDB());
		alertTitle= CommonUtil.getProductDisplayName()+" - "+rb.getString("ads.system.changedb.changedb_error");
		initComponents();
		// Set after the components are built, so it is already in place when either operation
		// later runs.
		System.setProperty("concurrent.tablecreation", "false");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds every widget and lays them out in this order: product selector, server type, host,
	 * port, MSSQL instance, per-product database panel, credentials panel, buttons. The final
	 * frame height follows from the position of the credentials panel. Selecting the active server
	 * type here already runs one of the call...UI methods, so later code partly overrides that
	 * method's layout.
	 */
	private void initComponents() throws Exception {
        
		serverTypeLabel = new JLabel();
		serverType = new JComboBox();
		productLabel = new JLabel();
		sqlinstance = new JComboBox();
		sqlinstancelabel = new JLabel();
		addressLabel = new JLabel();
		serverAddress = new JTextField();
		port = new JTextField();
		authtypelabel = new JLabel();
        // One label, one field and one tag label per product, all indexed like productsList.
        dblabel = new JLabel[productsList.length()];
		domainlabel = new JLabel();
		portlabel = new JLabel();
		winauthtype = new JRadioButton();
		sqlauthtype = new JRadioButton();
		database = new JTextField[productsList.length()];
		domainName = new JTextField();
		userLabel = new JLabel();
		userName = new JTextField();
		pwdlabel = new JLabel();
		superPwdlabel = new JLabel();
		password = new JPasswordField();
		superPassword = new JPasswordField();
		loadingScreen = new JWindow(this);
		// Paints a two-part vertical gradient: background to white over the top third, then white
		// back to background below it. For a 26-pixel button the split falls at y = 26 / 3 = 8.
		cancelButton = new JButton() {
	        @Override
	        protected void paintComponent(Graphics g) {
	            Graphics2D g2 = (Graphics2D) g.create();
	            // Draw the upper third
	            g2.setPaint(new GradientPaint(new Point(0, 0), getBackground(), new Point(0, getHeight() / 3), Color.WHITE));
	            g2.fillRect(0, 0, getWidth(), getHeight() / 3);
	            // Draw the rest below it
	            g2.setPaint(new GradientPaint(new Point(0, getHeight() / 3), Color.WHITE, new Point(0, getHeight()), getBackground()));
	            g2.fillRect(0, getHeight() / 3, getWidth(), getHeight());
	            g2.dispose();
	            super.paintComponent(g);
	        }
	    };
		// Without this, the button's own background fill would cover the gradient drawn before
		// super.paintComponent.
		cancelButton.setContentAreaFilled(false);
		cancelButton.setBackground(new Color(192, 192, 192));
		testButton = new JButton();
		saveButton = new JButton();
		openButton = new JButton();
		openButton1 = new JButton();
		dummyField = new JLabel();
		migrate = new JCheckBox();
		migrate.setSelected(true);
		migrateLabel = new JLabel();
		sslconnection = new JCheckBox();
		dbProdLabel = new JLabel[productsList.length()];
		panel1 = new JPanel();
		jpanel = new JPanel();
		pwdEmptyLabel = new JLabel();
		radioPanel = new JPanel();

        // Every slot is filled before any listener or layout code indexes these arrays.
        for(int i=0;i<productsList.length();i++)
        {
            dblabel[i] = new JLabel();
            database[i] = new JTextField();
            dbProdLabel[i] = new JLabel(); 
        }

		// The window listener added in main still runs stopDB before this exit takes effect.
		setDefaultCloseOperation( javax.swing.WindowConstants.EXIT_ON_CLOSE);
                
        // A JLayeredPane has no layout manager, so every component added below needs explicit
        // bounds and stays where it is placed until code moves it.
        JLayeredPane jlayeredpane = new JLayeredPane();
		setContentPane(jlayeredpane);

		serverTypeLabel.setText(rb.getString("ads.system.changedb.server_type"));
		jlayeredpane.add(serverTypeLabel, 0);
		serverTypeLabel.setBounds(40, 50, 100, 20);
		// dummyField is a label laid over the product combo. It shows the comma-separated names of
		// the checked products in place of the combo's own text.
		dummyField.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0) );
		
		productLabel.setText(rb.getString("ads.system.changedb.select_product"));
		jlayeredpane.add(productLabel, 0);
		productLabel.setBounds(40, 20, 100, 20);

		// First pass: counts the running product and each integrated product, and marks them
		// IS_INTEGRATED. The second pass sizes stores to that count and copies only the marked
		// products. For example, three products of which two qualify give stores a length of 2.
		int count = 0;
		if (showDropdown)
		{
			for(int i=0;i<productsList.length();i++)
			{
				JSONObject currentProduct = productsList.getJSONObject(i);
				Long prodId = currentProduct.getLong("PRODUCT_ID");
				String productName = currentProduct.optString("PRODUCT_NAME",null);
				log.info("product id : "+prodId);

				if (productName.equalsIgnoreCase(CommonUtil.getProductName()) || ChangeDBHandler.isProductIntegrated(prodId,currentProduct.optString("DATABASE_NAME",null)))
				{
					count++;
					currentProduct.put("IS_INTEGRATED", true);
				}
			}
			stores = new CheckComboStore[count];

			count = 0;
			for(int j=0;j<productsList.length();j++)
			{
				JSONObject currentProduct = productsList.getJSONObject(j);
				boolean isIntegrated = currentProduct.getBoolean("IS_INTEGRATED");
				if (isIntegrated)
				{
					stores[count] = new CheckComboStore(currentProduct.optString("DISPLAY_NAME",null), currentProduct.getBoolean("IS_ENABLED"));
					count++;
				}
			}
		}

		// This branch replaces any filtered list with every product in productsList order.
		// stores[j] then matches productsList index j.
		if (!CommonUtil.isParentProduct() || !showDropdown)
		{
			stores = new CheckComboStore[productsList.length()];
			for(int j=0;j<productsList.length();j++)
			{
				JSONObject currentProduct = productsList.getJSONObject(j);
				stores[j] = new CheckComboStore(currentProduct.optString("DISPLAY_NAME",null), currentProduct.getBoolean("IS_ENABLED"));
			}
		}
		JComboBox jcombobox = new JComboBox(stores);
		jcombobox.setRenderer(new CheckComboRenderer());
		// Clicking an entry flips its checked state instead of selecting it. The listener shows or
		// hides that product's database field, rewrites the names in dummyField, then moves the
		// credentials panel and buttons by however much the product panel's height changed.
		jcombobox.addActionListener(new ActionListener()
			{
				@SuppressWarnings({ "unchecked", "rawtypes" })
	        	public void actionPerformed(ActionEvent actionevent)
	        	{
	        		JComboBox combo = (JComboBox)actionevent.getSource();
	        		// The height is captured before any visibility change so the height difference
	        		// can be computed afterwards.
	        		Dimension prevSize= panel1.getPreferredSize();
	        		int prevHeight = prevSize.height;
	        		if(combo.getSelectedItem() != null){
						CheckComboStore checkcombostore = (CheckComboStore)combo.getSelectedItem();
						CheckComboRenderer checkcomborenderer =(CheckComboRenderer)combo.getRenderer();
						// The flipped state is stored in the item and copied to the shared
						// renderer checkbox, so the list repaints with the new mark.
						checkcomborenderer.checkBox.setSelected((checkcombostore.state = !checkcombostore.state));
						int productIndex = ChangeDBHandler.getProductIndex(productsList, checkcombostore.id);
						if(checkcombostore.state){
							dummyField.setText(dummyField.getText()+ ", " + checkcombostore.id.toString());
							database[productIndex].setVisible(true);
							dbProdLabel[productIndex].setVisible(true);
						}
						else{
							// Removing a name leaves stray separators, which the next two lines
							// clean up. From "A, B, C", removing B gives "A, , C", which becomes
							// "A, C". Removing C from "A, C" gives "A, ", and the trailing
							// separator is stripped to "A".
							dummyField.setText(dummyField.getText().replace(checkcombostore.id,""));
							database[productIndex].setVisible(false);
							dbProdLabel[productIndex].setVisible(false);
						}
						dummyField.setText(dummyField.getText().replaceAll("^, |, $", ""));
						dummyField.setText(dummyField.getText().replace(", , ", ", "));
						// When the last checked product is removed, the first entry is selected
						// again and its state flipped. Its field, label and tag are shown again so
						// the panel is not left empty.
						if(dummyField.getText().equalsIgnoreCase("")){
							combo.setSelectedIndex(0);
							CheckComboStore checkcombostore1 = (CheckComboStore)combo.getSelectedItem();
							dummyField.setText(checkcombostore1.id);
							CheckComboRenderer checkcomborenderer1 =(CheckComboRenderer)combo.getRenderer();
							checkcomborenderer1.checkBox.setSelected((checkcombostore1.state = !checkcombostore1.state));
							database[0].setVisible(true);
							dblabel[0].setVisible(true);
							dbProdLabel[0].setVisible(true);
						}
	        		}
	        		else{
	        			CheckComboStore checkcombostore1 = ((CheckComboStore)combo.getItemAt(0));
						CheckComboRenderer checkcomborenderer1 =(CheckComboRenderer)combo.getRenderer();
						checkcomborenderer1.checkBox.setSelected((checkcombostore1.state = !checkcombostore1.state));
						
	        		}
					// Relayout shared by several listeners. The credentials panel moves down by
					// newHeight - prevHeight. The buttons go 20 pixels below its bottom at x = 70,
					// 80 + save width and 90 + save width + test width. The frame becomes 120
					// pixels taller than that bottom. Example: a panel at y 250 with height 150
					// puts the buttons at y 420 and makes the frame 520 tall.
					prevSize = panel1.getPreferredSize();
		    		int newHeight = prevSize.height;
		    		panel1.setSize(new Dimension(280,newHeight));
		    		jpanel.setLocation((int)jpanel.getLocation().getX(), (int)jpanel.getLocation().getY() + (newHeight - prevHeight));
		    		saveButton.setLocation(70, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height+ 20);
		            testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
		            cancelButton.setLocation(90 +saveButton.getPreferredSize().width + testButton.getPreferredSize().width, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
		            jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40));
		    		setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
	        	}
            });
		jlayeredpane.add(jcombobox, 0);
		jcombobox.setBounds(180, 20, 180, 24);
		// Initial text names only the running product, and the selection below marks that product
		// checked.
		dummyField.setText(CommonUtil.getProductDisplayName());
		// An Integer object, rather than an int index, makes this a layer constraint, so the label
		// sits on layer 1 above the combo on layer 0.
		jlayeredpane.add(dummyField,new Integer(1));
		dummyField.setBounds(182, 22, 157, 20);
		dummyField.setOpaque(true);			
		
		//Set the selected product.
		if (!CommonUtil.isParentProduct() || !showDropdown)
		{
			int i = 0;
			for (i=0; i<productsList.length(); i++)
			{
				JSONObject currentProduct = productsList.getJSONObject(i);
				String productName = currentProduct.optString("PRODUCT_NAME",null);
				if (CommonUtil.getProductName().equalsIgnoreCase(productName))
				{
					break;
				}
			}
			jcombobox.setSelectedIndex(-1);
			jcombobox.setSelectedIndex(i);
			productLabel.setVisible(false);
			dummyField.setVisible(false);
			jcombobox.setVisible(false);
		}
		
		
		// The available server types depend on the environment. MySQL is offered only when MySQL
		// is active, PostgreSQL is always offered, and MSSQL only on Windows. The bundled option
		// needs MySQL active or a non-built-in database, the bundled migration flag on, and
		// existing-database mode off. Later code compares these exact labels.
		ArrayList arraylist = new ArrayList();
		if("mysql".equals( ChangeDBServer.getActiveDB()))
		{
			arraylist.add("MySQL Server");
		}
		arraylist.add("PostgreSQL Server");
		if(isWindows)
		{
		arraylist.add("MSSQL Server");
		}
		if(("mysql".equals(ChangeDBServer.getActiveDB()) || !DBUtil.isBuiltInDB()) 
		&& CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),"IS_BUNDLED_MIGRATION_ENABLED") && !ChangeDBServerConsoleGUI.isAllowToConfigureExistingDB())
		{
			arraylist.add("Bundled PostgresSQL Server");
		}
		
		String stype = null;
		
		int nameIndex = 0;
		// Copies the list into a String array for the DefaultComboBoxModel constructor.
		String[] name = new String[arraylist.size()];
		for(Object e: arraylist) {
			name[nameIndex] = (String) e;
			nameIndex++;
		}
		serverType.setModel((new DefaultComboBoxModel(name)));
		jlayeredpane.add(serverType, 0);
		serverType.setBounds(180, 50, 180, 24);
		
		// Switching the server type clears host, port, user and password, then lays the form out
		// for the new type. Choosing MSSQL first runs the BCP file check. On failure a warning is
		// shown and the selection is forced back to PostgreSQL, which fires this listener again
		// and lays out the PostgreSQL form.
		serverType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
              JComboBox comboBox = (JComboBox)event.getSource();
              Object item = event.getItem();
              String stype = item.toString();

              try {
            	  // A selection change fires DESELECTED for the old item and SELECTED for the new
            	  // one. Only the second is handled, so the form is rebuilt once per change.
            	  if (event.getStateChange() == ItemEvent.SELECTED)
            	  {
            		  serverAddress.setText("");
	            	  port.setText("");
	            	  userName.setText("");
	            	  password.setText("");
	            	  if("MSSQL Server".equals(stype))
						{
	            		  String alertMsg = ChangeDBHandler.checkBCPFiles();
	                 	  if(!"BCP OK".equals(alertMsg))
	                  	  {
	                 	  	log.info(alertMsg);
	                  		javax.swing.JOptionPane.showMessageDialog(null, alertMsg, alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE );
	                  		toFront();
	                  		// Opens the help link through the Windows URL handler. This branch is
	                  		// reached only on Windows, because MSSQL is offered only there.
	                  		if(alertMsg.indexOf("SQL Native Client") != -1)
	                      	{
	            				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
	            				serverType.setSelectedItem("PostgreSQL Server");
	                      	}
	                  		else{
	                  			serverType.setSelectedItem("PostgreSQL Server");
	                  		}
	                  	  }
	                  	  else
	                  	  {
	      					callMSSQLUI();
	                  	  }
						}	                  	 
	            	 else
	            	 {
	            		 if (stype.equalsIgnoreCase("Mysql Server")){
	            			 callMYSQLUI();
	            		 }else if(stype.equalsIgnoreCase("Bundled PostgresSQL Server")){
	            			 callBUNDLEDPGSQLUI();
	            		 }else if(stype.equalsIgnoreCase("PostgreSQL Server")){
	            			 callPGSQLUI();
	            		 }
	            	 }
            	  }	            	  
                      
				} catch (Exception e) {
					e.printStackTrace();
				}
            }

        });		

		// Maps the active database to its combo label and calls the matching layout method
		// directly. With MySQL active, the first entry is already selected, so no item event
		// fires, and only this direct call applies the layout. Any other active value leaves stype
		// holding the raw database name.
		HashMap hash=null;
		stype = "mssql";
		try
		{
			stype = ChangeDBServer.getActiveDB();
			if ("mysql".equals(stype)){
				stype = "Mysql Server";
				sqlinstance.setVisible(false);
				sqlinstancelabel.setVisible(false);
				serverType.setSelectedItem(stype);
				callMYSQLUI();
			} else if ("mssql".equals(stype)){
				stype = "MSSQL Server";
				sqlinstance.setVisible(true);
				sqlinstancelabel.setVisible(true);
				serverType.setSelectedItem(stype);
				callMSSQLUI();
			}else if (stype.equals("postgres")){
				stype = "PostgreSQL Server";
				sqlinstance.setVisible(false);
				sqlinstancelabel.setVisible(false);
				serverType.setSelectedItem(stype);
				callPGSQLUI();
			}
	    	serverType.setEditable(false);
			
		}	
		catch (Exception e)
		{
			e.printStackTrace();
		}

		addressLabel.setText(rb.getString("ads.system.changedb.host_name"));
		jlayeredpane.add(addressLabel, 0);
		addressLabel.setBounds(40, 90, 110, 15);
		
		if(serverAddress.getText().equals("")){
			serverAddress.setText("");
		}
		jlayeredpane.add(serverAddress, 0);
		serverAddress.setBounds(180, 90, 180, 19);
		// Losing focus on the host field refreshes the MSSQL instance list for that host, unless
		// focus moved to a button labelled Change or Test Connection. An Azure SQL host is
		// detected here and skips the lookup. The first instance entry then overwrites host and
		// port: an entry a;b;1433 sets host a and port 1433.
		serverAddress.addFocusListener(new FocusAdapter() { 
			public void focusLost(FocusEvent evt) { 
				 JButton sourceButton = null;
				 String source = evt.getOppositeComponent().toString();
				 if(source.contains("JButton")){
					 sourceButton = (JButton)evt.getOppositeComponent();
				 }
				 if(sourceButton==null||(!sourceButton.getText().equalsIgnoreCase("Change")&&!sourceButton.getText().equalsIgnoreCase("Test Connection"))){
					 String stype = serverType.getSelectedItem().toString();
					isAzureInstance = serverAddress.getText().contains("database.windows.net");
					if("MSSQL Server".equals(stype) && !isAzureInstance){
						sqlinstance.setModel((new DefaultComboBoxModel(getNamedInstance(serverAddress.getText()))));
						if(sqlinstance.getSelectedItem()!=null){
							String instance_details = sqlinstance.getSelectedItem().toString();
							String values[] = instance_details.split(";");
							serverAddress.setText(values[0]);
							if(values.length >2){port.setText(values[2]);}
			               
						}
					}
				 }
	        } 
	      }); 
		
		jlayeredpane.add(portlabel, 0);
		portlabel.setText(rb.getString("ads.system.changedb.port"));
		portlabel.setBounds(40, 120, 110, 15);
		
		jlayeredpane.add(port, 0);
		port.setBounds(180, 120, 180, 19);
		
		
		jlayeredpane.add(sqlinstancelabel, 0);
		sqlinstancelabel.setText(rb.getString("ads.system.changedb.select_server_instances"));
		sqlinstancelabel.setBounds(40, 150, 420, 24);
		
		jlayeredpane.add(sqlinstance, 0);
		sqlinstance.setBounds(180, 150, 260, 24);
		
		// When MSSQL is active, instances on the configured port are listed first and the others
		// keep their order. Example: port 1433 with entries h;x;1500 and h;y;1433 gives y then x.
		// The ordered list is also stored in dbDetMap so callMSSQLUI can reuse it.
		if("MSSQL Server".equals(stype) && serverAddress.getText()!=null)
		{ 
			Object serverName[] = getNamedInstance(serverAddress.getText());
			if(!"".equals(port.getText()))
			{
				// Instances listening on the configured port come first
				ArrayList<Object> serverNameList = new ArrayList<Object>();
				ArrayList<Object> tempList = new ArrayList<Object>();
				for(int i=0;i<serverName.length;i++)
				{
					String serverNameValues[] = String.valueOf(serverName[i]).split(";");
					
					if(serverNameValues.length>2 && Integer.parseInt(serverNameValues[2])==Integer.parseInt(port.getText()))
					{
						serverNameList.add(serverName[i]);
					}
					else
					{
						tempList.add(serverName[i]);
					}
				}
				serverNameList.addAll(tempList);
				sqlinstance.setModel((new DefaultComboBoxModel(serverNameList.toArray())));
				dbDetMap.put("SERVERINSTANCE",serverNameList);
			}
			else
			{
				sqlinstance.setModel((new DefaultComboBoxModel(serverName)));
			}
		}
		
		// Choosing an instance copies its first field into the host. When the entry has a third
		// field, that field goes into the port.
		sqlinstance.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	
            	String instance_details = sqlinstance.getSelectedItem().toString();
            	String values[] = instance_details.split(";");
            	serverAddress.setText(values[0]);
            	if(values.length >2){port.setText(values[2]);}

            }
          });
		
		// MSSQL needs 50 extra pixels for the instance row, so every later element moves down by
		// inc. Both outcomes of the BCP check set the same value.
		int inc=0;
		if("MSSQL Server".equals(stype))
		{
			String alertMsg;
			try {
				alertMsg = ChangeDBHandler.checkBCPFiles();
			
             	  if(!"BCP OK".equals(alertMsg))
          	  	  {
          		    inc=50;
                  }
                else{
						inc=50;
        	  	  }
			}catch (Exception e) {
				e.printStackTrace();
			}
            
		}
		
		// Only the first database label is placed. The product panel to its right holds one field
		// per product.
		dblabel[0].setText(rb.getString("ads.system.changedb.database_name"));
		dblabel[0].setBounds(40, 160+inc, 110, 15);
		jlayeredpane.add(dblabel[0], 0);			
		
		panel1.setLayout(new GridBagLayout());
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
        // 21 is GridBagConstraints.LINE_START, which aligns cells to the leading edge. These
        // constraints are reused for the credentials panel further down.
        gridbagconstraints.anchor = 21;     
		gridbagconstraints.weighty = 1.0D;
		gridbagconstraints.weightx = 1.0D;
		gridbagconstraints.insets = new Insets(5, 0, 6, 0);
		gridbagconstraints.gridwidth = 1;
		// One grid row per product: the database field in column 0, and the product's tag in
		// column 1 when isSameProduct holds. Rows for products other than the running one start
		// hidden and appear when they are checked in the combo.
		for(int i=0;i<productsList.length();i++)
		{
        JSONObject currentProduct = productsList.getJSONObject(i);
		database[i].setEditable(true);
		database[i].setText(currentProduct.optString("DATABASE_NAME",null));
		database[i].setPreferredSize(new Dimension(150, 19));
		database[i].setMinimumSize(new Dimension(150, 19));
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = i;
		panel1.add(database[i], gridbagconstraints);
		
		gridbagconstraints.gridx = 1;
		gridbagconstraints.gridy = i;
		
		if(CommonUtil.isSameProduct(CommonUtil.getProductName()))
		{
			String productTagName = currentProduct.optString("TAG_NAME",null);
			dbProdLabel[i].setText(productTagName);
			dbProdLabel[i].setForeground(Color.gray);
			panel1.add(dbProdLabel[i], gridbagconstraints);
		}
		
		String productName = currentProduct.optString("PRODUCT_NAME",null);
		if(!CommonUtil.getProductName().equalsIgnoreCase(productName))
		{
			database[i].setVisible(false);
			dbProdLabel[i].setVisible(false);
		}
		
		
	}
		// The product panel starts at y 150 + inc and is sized to its preferred height. That
		// height decides where the credentials panel and buttons begin.
		panel1.setLocation(180, 150+inc);
		
		Dimension dimension = panel1.getPreferredSize();
		int panelHeight = dimension.height;		
		panel1.setSize(new Dimension(280, panelHeight));
		jlayeredpane.add(panel1, 0);		
		
		
		// Credentials area: labels stacked in the west panel, inputs in a grid in the east panel.
		jpanel.setLayout(new BorderLayout());
		
		this.westPanel = new JPanel();
		this.centerPanel = new JPanel();
		this.eastPanel = new JPanel();
		// Labels and fields sit in separate panels. This 7-pixel top and 10-pixel bottom padding
		// sets each label's row height, which has to match the field rows.
		Border margin = new EmptyBorder(7, 0, 10, 0); 
		
		this.westPanel.setLayout( new BoxLayout(this.westPanel, BoxLayout.Y_AXIS) );
 			
 		authtypelabel.setText(rb.getString("ads.system.changedb.authentication"));
 		authtypelabel.setBorder(new CompoundBorder(((javax.swing.JComponent)authtypelabel).getBorder(), margin));
 		this.westPanel.add(authtypelabel );

 		domainlabel.setText(rb.getString("ads.system.changedb.domain_name"));
 		domainlabel.setBorder(new CompoundBorder(((javax.swing.JComponent)domainlabel).getBorder(), margin));
 		this.westPanel.add( domainlabel );

 		userLabel.setText(rb.getString("ads.system.changedb.user_name"));
		userLabel.setBorder(new CompoundBorder(((javax.swing.JComponent)userLabel).getBorder(), margin));
		this.westPanel.add( userLabel );
		
		pwdlabel.setText(rb.getString("ads.system.changedb.password"));
		pwdlabel.setBorder(new CompoundBorder(((javax.swing.JComponent)pwdlabel).getBorder(), margin));
		this.westPanel.add( pwdlabel );
		
		superPwdlabel.setText(rb.getString("ads.system.changedb.super_user_password"));
		superPwdlabel.setBorder(new CompoundBorder(((javax.swing.JComponent)superPwdlabel).getBorder(), margin));
		this.westPanel.add( superPwdlabel );
		
		eastPanel.setLayout(new GridBagLayout());
		winauthtype.setText(rb.getString("ads.system.changedb.win_auth"));
		sqlauthtype.setText(rb.getString("ads.system.changedb.sql_server_auth"));
		radioPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        // The group makes the two authentication buttons mutually exclusive. Each listener also
        // clears the other button and resets the fields it exposes.
        ButtonGroup group = new ButtonGroup();
        group.add(winauthtype);
        group.add(sqlauthtype);
        radioPanel.add(winauthtype);
        radioPanel.add(sqlauthtype);
        gridbagconstraints.gridx= 0;
        gridbagconstraints.gridy= 0;
        gridbagconstraints.gridwidth = 2;
        eastPanel.add(radioPanel,gridbagconstraints);
		
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 1;
		gridbagconstraints.gridwidth = 2;
		domainName.setPreferredSize(new Dimension(180, 19));
		domainName.setMinimumSize(new Dimension(180, 19));
		eastPanel.add(domainName,gridbagconstraints );
		
		// Windows authentication shows domain, user and password, and clears all three. The
		// relayout uses the outer frame reference because this is an inner class.
		winauthtype.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	sqlauthtype.setSelected(false);
        		domainlabel.setVisible(true);
        		domainName.setVisible(true);
        		userLabel.setVisible(true);
        		userName.setVisible(true);
        		pwdlabel.setVisible(true);
        		password.setVisible(true);
        		pwdEmptyLabel.setVisible(true);
				domainName.setText("");
				userName.setText("");
				password.setText("");
				
        		jpanel.setSize(new Dimension(389,jpanel.getPreferredSize().height));
                 saveButton.setLocation(70, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
                 testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY() +  jpanel.getPreferredSize().height + 20);
                 cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width,(int)(jpanel.getLocation().getY()+ jpanel.getPreferredSize().height) + 20);
             	 jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40));
             	 self.setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
                 eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
            }

        });	
		
		// SQL Server authentication hides the domain, shows user and password and clears them. It
		// then repeats the same relayout of panel, buttons and frame.
		sqlauthtype.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	winauthtype.setSelected(false);
        		domainlabel.setVisible(false);
        		domainName.setVisible(false);
        		userLabel.setVisible(true);
        		userName.setVisible(true);
        		pwdlabel.setVisible(true);
        		pwdEmptyLabel.setVisible(true);
        		password.setVisible(true);
				userName.setText("");
				password.setText("");
        		
        		jpanel.setSize(new Dimension(389,jpanel.getPreferredSize().height));
                 saveButton.setLocation(70, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
                 testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY() +  jpanel.getPreferredSize().height + 20);
                 cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width,(int)(jpanel.getLocation().getY()+ jpanel.getPreferredSize().height) + 20);
                 jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40));
             	 self.setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
                 eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
            }

        });	
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 2;
		gridbagconstraints.gridwidth = 2;
		userName.setPreferredSize(new Dimension(180, 19));
		eastPanel.add(userName,gridbagconstraints );
		
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 3;
		gridbagconstraints.gridwidth = 2;
		password.setPreferredSize(new Dimension(180, 19));
		// Password and super user password share grid row 3. The call...UI methods show one of
		// them and hide the other.
		eastPanel.add(password,gridbagconstraints );
		
		superPassword.setPreferredSize(new Dimension(130, 19));
		eastPanel.add(superPassword,gridbagconstraints );
		
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 4;
		gridbagconstraints.gridwidth = 2;
		sslconnection.setBorder(BorderFactory.createLineBorder(Color.blue));
		winauthtype.setBorder(BorderFactory.createLineBorder(Color.blue));
		sslconnection.setText(rb.getString("ads.system.changedb.ssl_connection"));
		
		eastPanel.add(sslconnection,gridbagconstraints );
		// Enabling SSL shows an HTML warning. The format receives the migrate label's weight,
		// family and size, so the HTML text matches the surrounding font. A link in the warning
		// opens the change-database help page in a browser.
		sslconnection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	AbstractButton abstractButton = (AbstractButton) evt.getSource();
                boolean selected = abstractButton.getModel().isSelected();
                isMSSQLSSLConnection = selected;
                if(selected){
                 	
                	Font font = migrateLabel.getFont();
                 	String alertMsg = MessageFormat.format(rb.getString("ads.system.changedb.alert_ssl_migration_check"), (font.isBold() ? "bold" : "normal") ,font.getFamily(),font.getSize());
                 	JEditorPane ep = new JEditorPane("text/html", alertMsg);

                 	//add a hyperlink listener for the anchor tag
                 	ep.addHyperlinkListener(new HyperlinkListener() {
                 	 public void hyperlinkUpdate(HyperlinkEvent e) {
                 	  	 if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                 	        CommonUtil.openURLInBrowser(rb.getString("ads.system.redirect_changedb_helplink"));
                 	    	 }
                 		}
                 	 });
                 	ep.setBackground(migrateLabel.getBackground());
                 	ep.setEditable(false);
	                javax.swing.JOptionPane.showMessageDialog(null, ep, alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE );
	                toFront();
                }
            }

        });	
		
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 5;
		gridbagconstraints.gridwidth = 2;
		migrate.setBorder(BorderFactory.createLineBorder(Color.blue));
		winauthtype.setBorder(BorderFactory.createLineBorder(Color.blue));
		migrate.setText(rb.getString("ads.system.changedb.migrate_existing_data"));
		
		eastPanel.add(migrate,gridbagconstraints );
		// Unchecking migration records the choice and warns the user. Checking it again only
		// records the choice.
		migrate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	AbstractButton abstractButton = (AbstractButton) evt.getSource();
                boolean selected = abstractButton.getModel().isSelected();
                migrateData  = selected;
                if(!selected)
                {
		            String alertMsg = rb.getString("ads.system.changedb.migrate_alert");
	                javax.swing.JOptionPane.showMessageDialog(null, alertMsg, alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE );
	                toFront();
                }
            }

        });
		
		// In existing-database mode, data is never migrated and the option is hidden.
		if(ChangeDBServerConsoleGUI.isAllowToConfigureExistingDB())
		{
			migrate.setVisible(false);
			migrateData = false;
		}
		
		saveButton.setText(rb.getString("ads.system.changedb.configure_database"));
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 6;
		gridbagconstraints.gridwidth = 1;
		saveButton.setPreferredSize(new Dimension(saveButton.getPreferredSize().width, 26));
		saveButton.setMargin(new Insets(9, 1,9, 1)); 
		// The window and the three buttons are disabled and the work runs on a separate thread so
		// the event thread can keep painting the loading screen. DBOperation re-enables them when
		// it finishes.
		saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	testButton.setEnabled(false);
            	saveButton.setEnabled(false);
            	cancelButton.setEnabled(false);
            	self.setEnabled(false);
                new Thread(new DBOperation(false)).start();
            }
          });
		
		testButton.setText(rb.getString("ads.system.changedb.test_connection"));
		gridbagconstraints.gridx = 1;
		gridbagconstraints.gridy = 6;
		testButton.setPreferredSize(new Dimension(110, 26));
		testButton.setMargin(new Insets(5, 1,5, 1)); 
		testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	testButton.setEnabled(false);
            	saveButton.setEnabled(false);
            	cancelButton.setEnabled(false);
            	self.setEnabled(false);
            	new Thread(new DBOperation(true)).start();
            }
          });
		
		cancelButton.setText(rb.getString("ads.system.changedb.cancel"));
		gridbagconstraints.gridx = 2;
		gridbagconstraints.gridy = 6;
		cancelButton.setPreferredSize(new Dimension(68, 26));
		cancelButton.setMargin(new Insets(9, 1,9, 1)); 
        // Stops the database started by main before exiting the JVM. A failure to stop is printed
        // and the exit still happens.
        cancelButton.addMouseListener(new MouseAdapter(){
	          public void mouseClicked(MouseEvent evt){
	        	  try
	              {
	            	Method method =Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
	    			method.invoke(standAlonePersObj);
	              }catch(Exception ex)
	              {
	                   ex.printStackTrace();
	              }
	        	  System.exit(0);
	          }
	        });
		
		// The credentials panel begins directly below the product panel, at 150 + inc +
		// panelHeight.
		jpanel.setLocation(40, 150+inc+panelHeight);
		this.centerPanel.setPreferredSize(new Dimension(50, 100));
		jpanel.add(this.westPanel, BorderLayout.WEST);
		
		try
		{
			// A right padding of 70 is used whichever authentication type is stored.
			if(!ChangeDBServer.isWinAuthType())
			{
				eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
			}
			else
			{
				
				eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		eastPanel.setSize(new Dimension(248,(int) eastPanel.getPreferredSize().getHeight()));
		jpanel.add(this.eastPanel , BorderLayout.EAST);
		jpanel.setSize(new Dimension(389,jpanel.getPreferredSize().height));
		jlayeredpane.add(jpanel, 0);
		
		
		jlayeredpane.add(saveButton, 0);
		// y = 170 + panelHeight + inc + panel height, which equals the credentials panel's top
		// plus its height plus 20. This is the same position the relayout code computes later.
		saveButton.setBounds(70, 170 +panelHeight+inc + jpanel.getPreferredSize().height, saveButton.getPreferredSize().width, saveButton.getPreferredSize().height);
        jlayeredpane.add(testButton, 0);
		testButton.setBounds(80 + saveButton.getPreferredSize().width, 170 +panelHeight+inc + jpanel.getPreferredSize().height, testButton.getPreferredSize().width, testButton.getPreferredSize().height);
        jlayeredpane.add(cancelButton, 0);
		cancelButton.setBounds(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width,170 +panelHeight+inc + jpanel.getPreferredSize().height, cancelButton.getPreferredSize().width, cancelButton.getPreferredSize().height);
		
		jPanel1.setBounds(0,0, 463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40);
		add(jPanel1,java.awt.BorderLayout.CENTER);
		
		this.setTitle(CommonUtil.getProductDisplayName()+" - "+rb.getString("ads.system.changedb.configuration"));
		// The window icon is read from the images folder under SERVER_HOME. A missing file leaves
		// the window without a custom icon.
		String meImg = System.getProperty("SERVER_HOME")+File.separator+"images"+File.separator+"AD360spFavicon.jpg" ;
		Image im = Toolkit.getDefaultToolkit().getImage(meImg);
		setIconImage(im);
		setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
	}
	
	/**
	 * Runs on the DBOperation thread. It validates the form, prepares a bundled server if chosen,
	 * checks each product, then creates or verifies each database and hands the settings to
	 * changeDataBase or a product's REST API. Each validation failure shows a dialog and returns
	 * early, leaving the window open. Full success shows a summary and exits the JVM.
	 */
	private void doSaveDBOperation()
	{
		try{
		
		boolean validation = true;
		String stype = this.serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = this.port.getText();
		String db="";
		String domain = domainName.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		String err=null;
		String serverType="";
		JSONObject prodProp = new JSONObject();
		JSONArray idList = new JSONArray();
		boolean jEditor=false;
		
		// Anything other than MSSQL or MySQL, including the bundled entry, is treated as postgres.
		if("MSSQL Server".equalsIgnoreCase(stype)){
			serverType="mssql";		
		}else if("Mysql Server".equalsIgnoreCase(stype))		
		{
			serverType="mysql";
		}else{
			serverType="postgres";		
		}
		boolean isWinAuthType = false;

		isWinAuthType = isWindowsAuthentication(stype);
		String instanceName ="";

		// For PostgreSQL, the client folder must be present or downloadable. Any status other than
		// "true" is HTML, which is later shown in an editor pane. A bundled server replacing the
		// built-in one may not reuse its port: if the built-in URL uses port 5432 and 5432 is
		// entered, validation fails.
		if(serverType.equals("postgres"))
		{
			String status = ChangeDBServer.checkAndDownloadPgsqlFolder(isBundled);
			if("true".equals(status))
			{
				try {
					if(DBUtil.isBuiltInDB() && isBundled)
					{
						URI connectionURI = ChangeDBHandler.getDBUrlProperties("url");
						if(Integer.toString(connectionURI.getPort()).equals(sport))
						{
							err = "ads.system.changedb.alert_same_port";
							validation = false;
						}
					}
				}catch (Exception e) {
						err = e.getMessage();
						validation = false;
					}
			}
			else
			{
				err = status;
				validation = false;
				jEditor = true;
			}
			
		}else if(sname.trim().equals("")||!Pattern.matches("^[a-zA-Z0-9._-]+$", sname)){
			err = "ads.system.changedb.alert_invalid_host";
			validation = false;
		}else if(sport.trim().equals("")&& !isWinAuthType && !serverType.equals("mssql")){
			err = "ads.system.changedb.alert_invalid_port";
			validation = false;
		}else if(uname.trim().equals("")&& !isWinAuthType){
			err = "ads.system.changedb.alert_invalid_user_name";
			validation = false;
		}
		else if (!sport.trim().equals("")) {
	        int port = 0;
			try {
				port = Integer.valueOf(sport);				
			}
			catch (Exception ex) {
				err = "ads.system.changedb.alert_invalid_port";
				validation = false;
			}
            if(port < 1 || port > 65535) {
				err = "ads.system.changedb.alert_invalid_port";
				validation = false;
            }
            if(port > 49152 && serverType.equals("mssql")) {
            	err = "ads.system.changedb.alert_sql_dynamic_port";
            	loadingScreen.setVisible(false);
            	int warning = JOptionPane.showConfirmDialog(null, rb.getString(err), ChangeDBMigrationAlert.getGUITitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    			if(warning != JOptionPane.OK_OPTION){
    				 return;
    			}
    			loadingScreen.setVisible(true);
            }		
            
		}else if(serverType.equals("mssql") && !Pattern.matches("^[a-zA-Z0-9._-]+$", domain)){
        	err = "ads.system.changedb.alert_invalid_domain_name";
        	validation = false;
        }else{
			try
			{
				if(!(isWinAuthType ||serverType.equals("mssql")))
					{
				      Integer.parseInt( sport );
					}
			}catch (Exception e) 
			{
				err = "ads.system.changedb.alert_invalid_port";
				validation = false;
			}
		}
		System.setProperty("isMSSQLSSLConnection",  String.valueOf(isMSSQLSSLConnection));
		String superUserPass=null;
		// Bundled path: store the port, start the bundled server, and save a typed super user
		// password. It then checks the server as user postgres with the typed password. If that
		// succeeds, it may rotate the stored password, creates the application user and drops any
		// existing database. Any failure in that last step shows a prompt, stops the bundled
		// server and exits.
		if(isBundled && validation)
		{
			ChangeDBHandler.updateBundledDBSettings("port",sport);
			ChangeDBHandler.executeBundledDBScriptFile("StartBundledDB" + (isWindows ? ".bat" : ".sh"), false);
			String superUserPassword = superPassword.getText();
			if(!superUserPassword.isEmpty())
			{
				ChangeDBHandler.updateBundledDBSettings("superuser_pass",superUserPassword);
			}
			JSONObject prop = ChangeDBHandler.getBundledDBProperties();
			
			superUserPass = prop.getString("superuser_pass");
			
			// The <br> tags in the returned message become newlines with tabs, so a plain dialog
			// can show it.
			String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain,"postgres", superUserPassword, instanceName,isBundled).replaceAll("<br>", "\n\t");
   			if(!"yes".equals(running))
   			{
   				// Wrong super user credentials unlock the super password field so it can be
   				// corrected before retrying.
   				if(running.indexOf("Invalid username or password")!=-1)
   				{
   					superPassword.setEditable(true);
   					err = "ads.system.changedb.alert_invalid_super_user_password";
   					validation = false;   					
   				}
   				else
   				{
   					err = running;
   					validation = false;
   				}
   			}
   			else
   			{
   				
   				String conUrl = ChangeDBServer.getConnectionURL("postgres", sname, sport, false, null,null);
   				// The stored password is replaced only when the properties ask for it and the user
   				// already exists. The new password is read back and shown in the hidden password
   				// field, and pwd is updated to match.
   				if(prop.getBoolean("changePassword") && ChangeDBServer.checkExistingUser(conUrl, "postgres", superUserPass))						
   				{
   					ChangeDBServer.changePostgresPassword(conUrl, "postgres", superUserPass, uname);
   					pwd = ChangeDBHandler.getBundledDBProperties().getString("password");
   					password.setText(pwd);
   				}
   				try
				{
   				ChangeDBServer.createPostgresUser(conUrl, "postgres", superUserPass, uname, pwd);
   				ChangeDBServer.dropExistingDB(conUrl, uname, pwd);
				}catch(Exception e)
				{
					log.log(Level.SEVERE, e.getMessage(), e);
					ChangeDBMigrationAlert.GUIMessagePrompt(MessageFormat.format(rb.getString("ads.system.changedb.alert_db_precheck_failed"),rb.getString("ads.common.text.email")), ChangeDBMigrationAlert.getGUITitle(),true);
					ChangeDBHandler.executeBundledDBScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), true);
					System.exit(0);
				}
   			}
		}
		// With the product list active, each checked product other than the running one must
		// answer on its change-database API. The first product that gives no answer aborts with a
		// connection error, while exceptions are collected per product.
		if(validation && showDropdown)
		{
			err ="";
			
			for (CheckComboStore store : stores)
	        {
				if(store.state && showDropdown)
				{
			        JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, store.id);
					prodProp = ChangeDBHandler.getProductProperties(productDetails.getLong("PRODUCT_ID"),productDetails.optString("DATABASE_NAME",null));
					prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
					try {
						if (!CommonUtil.getProductName().equalsIgnoreCase(productDetails.optString("PRODUCT_NAME",null)) && !ChangeDBHandler.checkChangeDBAPI(prodProp))
						{
							validation = false;
							loadingScreen.setVisible(false);
							err = "ads.system.changedb.alert_connect_err";
							javax.swing.JOptionPane.showMessageDialog(null, rb.getString(err), alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE  );
								toFront();
								return;
						}
					}catch (Exception ex) {
						validation = false;
						err += store.id + " : " +ex.getMessage()+"\n";
					}
				}
	        }
		}
		
		// Product ids of every checked entry, used by the per-product BCP check below.
		for (CheckComboStore store : stores)
		{
			if(store.state)
			{
				JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, store.id);
				idList.put(productDetails.getLong("PRODUCT_ID"));
			}
		}
		// MSSQL needs its BCP tooling. The per-product check reports either missing BCP files or a
		// missing native client; the other branch shows the raw message from the single check.
		if(validation && serverType.equalsIgnoreCase("mssql"))
		{
			JSONObject result = new JSONObject();
			if(!CommonUtil.isParentProduct() && showDropdown)
			{
				Properties validationCheck = ChangeDBHandler.checkBCPFiles(idList);
				if(!(Boolean) validationCheck.get("STATUS")){
					if(((String)validationCheck.get("STATUS_MESSAGE")).toLowerCase().contains("bcp"))
					{
						err = "ads.system.changedb.alert_bcp_files_missing";
					}
					else
					{
						err = "ads.system.changedb.alert_sql_native_client_not_installed";	
					}
					validation = false;
				}
			}
			else{
				String alertMsg;
				alertMsg = ChangeDBHandler.checkBCPFiles();
			
             	  if(!alertMsg.equalsIgnoreCase("BCP OK"))
	          	  {
             		err=alertMsg;
             		validation = false;
                }
		}
		}
		// At this point err holds a resource key, except on the PostgreSQL folder path, which
		// shows HTML instead. A missing native client also opens the migration help link.
		if(!validation)
		{
			if(jEditor)
			{
				loadingScreen.setVisible(false);
				jEditorGui(err);
			}
			else
			{
				loadingScreen.setVisible(false);
	        	javax.swing.JOptionPane.showMessageDialog(null, rb.getString(err), alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE  );
				toFront();
				if(err.indexOf("ads.system.changedb.alert_sql_native_client_not_installed") != -1)
				{
					try {
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}
		if(serverType.equalsIgnoreCase("mssql"))
		{
			// With no instance selected, null is passed to getInstanceName.
			String instanceDetails = (this.sqlinstance.getSelectedItem() != null) ? sqlinstance.getSelectedItem().toString() : null;
			instanceName  	= ChangeDBHandler.getInstanceName(instanceDetails);
		}
		try
        {
			// The target server must answer. When migrating, the currently active server must
			// answer too. If the target is fine, the source's message key is shown. Otherwise the
			// target's message is shown, with any {0} filled by the host.
			ExecutorService executor = Executors.newFixedThreadPool(MYTHREADS);
			String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain,uname, pwd, instanceName,isBundled).replaceAll("<br>", "\n\t");
			
			String sourceRunning = ChangeDBServer.isActiveDBServerRunning();
			if(!"yes".equals(running) || (migrateData && !"yes".equals(sourceRunning)))
			{
				loadingScreen.setVisible(false);
			    javax.swing.JOptionPane.showMessageDialog(null, "yes".equals(running) ? rb.getString(sourceRunning) :  MessageFormat.format(running, sname), alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE  );
				toFront();
				return;
			}
			boolean isError=false;
			
			
   			// An unsupported server version offers a Know More button and blocks every later step
   			// through isError.
   			if(!ChangeDBHandler.versionCheck(serverType, sname, sport, isWinAuthType, uname, pwd ))
			{
				loadingScreen.setVisible(false);
				String []option = {rb.getString("ads.common.text.know_more")};
				int knowMore = JOptionPane.showOptionDialog(null, new JLabel(MessageFormat.format(rb.getString("ads.system.changedb.version_error"),stype),null,JLabel.CENTER), alertTitle, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, option, option[0]);
				toFront();
				if(knowMore == JOptionPane.YES_OPTION){
					CommonUtil.openURLInBrowser("MIGRATE_HELP_LINK");
				}
				isError=true;
			}
			if(!isError)
			{
				// \W matches any character outside letters, digits and underscore, so "app_db"
				// passes and "app-db" fails. Stores are scanned from last to first, and one line
				// is added per bad name.
				Pattern p = Pattern.compile("\\W");
				String splChMsg = "";
				for(int j=stores.length-1; j>=0; j--)
				{
					if(stores[j].state)
					{
						int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
						db = database[id].getText();
						Matcher m = p.matcher(db);
						if(m.find())
						{
							splChMsg += stores[j].id+" : "+rb.getString("ads.system.changedb.alert_invalid_database_name")+"\n";
							isError=true;
						}
					}
				}
				if(isError)
				{
					loadingScreen.setVisible(false);
					javax.swing.JOptionPane.showMessageDialog(null, splChMsg, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
					toFront();
				}
			}
				
			String dbNames="";
			String errorMsg="";
			boolean isConfig = false;
			// Normally an existing database is an error. In existing-database mode a missing
			// database is the error. Azure hosts skip this check. Offending names are joined with
			// commas, and the trailing comma is dropped, so "a,b," becomes "a,b".
			if(!isError)
			{
				for(int j=stores.length-1; j>=0; j--)
				{
					if(stores[j].state)
					{
						int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
						db = database[id].getText();
						
						if(!isAzureInstance) {	
							String alert = ChangeDBServer.isDBExists(serverType, sname, sport, db, isWinAuthType, domain, uname, pwd, instanceName);
				  			  if("true".equalsIgnoreCase(alert) && !ChangeDBServerConsoleGUI.isAllowToConfigureExistingDB())
				  			  {
				  				  isError=true;
				  				  dbNames+=db+",";
				  			  }
							  else if(!"true".equalsIgnoreCase(alert) && ChangeDBServerConsoleGUI.isAllowToConfigureExistingDB())
							  {
								  isError=true;
								  isConfig=true;
				  				  dbNames+=db+",";
							  }
						}
					}
				}
				if(isError)
	  			  {
					loadingScreen.setVisible(false);
					dbNames=dbNames.substring(0,dbNames.length()-1);
					String i18nKey = "ads.system.changedb.alert_dbnames_already_exists";
					if(isConfig)
					{
						i18nKey= "ads.system.changedb.alert_dbname_not_exists";
					}
					errorMsg=MessageFormat.format(rb.getString(i18nKey),dbNames);
					javax.swing.JOptionPane.showMessageDialog(null, errorMsg, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE  );
					toFront();
	  				isError=true;
	  			  }
			
				
			}
			// Compares the database field of every store, checked or not. Two fields holding the
			// same name stop the save.
			if(!isError)
			{
				ArrayList aList=new ArrayList();
				for(int j=stores.length-1; j>=0; j--)
				{
					int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
					String dbName = database[id].getText();
					if(aList.indexOf(dbName) != -1)
		            {
		    			isError=true;
						errorMsg="ads.system.changedb.alert_duplicate_dbnames_found";
		    			loadingScreen.setVisible(false);
		    			javax.swing.JOptionPane.showMessageDialog(null, rb.getString(errorMsg), alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE );
		    			toFront();
		    			break;
		            }
					aList.add(dbName);
				}
			}
			// For each checked product, last to first, the database is created, or checked on
			// Azure, and the result is classified. A successful product has its settings applied
			// locally or via REST. Each outcome adds one line to errorMessage.
			if(!isError){
				String errorMessage="";
				for(int j=stores.length-1; j>=0; j--)
				{
					if(stores[j].state)
					{
						JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, stores[j].id);
						int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
						db=database[id].getText();
						String alert="";
						// On Azure, alert stays empty. If the database is present, both failure
						// tests below are skipped, the second by its isAzureInstance guard, so the
						// product goes straight to configuration.
						if("MSSQL Server".equalsIgnoreCase(stype) && isAzureInstance){ // Checking for Azure SQL
							boolean isDBPresent = ChangeDBServer.checkIfDbIsAvailable(sname,sport,db, isWinAuthType, uname, pwd, instanceName, domain);
							if(!isDBPresent)
							{
								isError=true;
								errorMessage = rb.getString("ads.system.changedb.specifieddb_is_not_present_in_azure");
							}
						}else{
							alert = ChangeDBServer.createDB(serverType, sname, sport, db, isWinAuthType, domain, uname, pwd,instanceName);
						}
						if(!isError)
						{
							// In existing-database mode, both failure tests are bypassed and any
							// createDB message is accepted.
							if((alert.toLowerCase().indexOf("database") != -1 && alert.indexOf("already exist") != -1) && !ChangeDBServerConsoleGUI.isAllowToConfigureExistingDB())
							{	
								Object[] options = {"OK","Cancel"};
								isError=true;
								errorMessage+=stores[j].id+" : "+
										MessageFormat.format(rb.getString("ads.system.changedb.alert_dbname_already_exists"), db)+"\n";
							}
							else if(!isAzureInstance && alert.indexOf("Successfully Executed") == -1 && !ChangeDBServerConsoleGUI.isAllowToConfigureExistingDB())
							{
								// Messages mentioning syntax, or containing two adjacent double
								// quotes, are reported as an invalid database name. Any other
								// message is shown as returned.
								if(alert.toLowerCase().indexOf("syntax") != -1 || alert.indexOf("\"\"") != -1)
								{
									isError=true;
									errorMessage+=stores[j].id+" : "+rb.getString("ads.system.changedb.alert_invalid_dbname")+"\n";								
								}
								else
								{
									isError=true;
									errorMessage+=stores[j].id+" : "+alert+"\n";							
								}
															
							}
							else
							{
								// A server without named instances gets an empty instance name in
								// the saved settings.
								if("mssql".equalsIgnoreCase(serverType) && !ChangeDBHandler.isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd))
								{
									instanceName = "";
								} 
								// Settings handed to changeDataBase or to the remote product.
								// BUILT_IN_DB carries the active server's DB_SERVER_NAME from
								// dbDetMap.
								JSONObject params = new JSONObject();
								params.put("SERVER", serverType);
								params.put("SERVER_NAME", sname);
								params.put("SERVER_PORT", sport);
								params.put("DB", db);
								params.put("IS_WIN_AUTH", isWinAuthType);
								params.put("DOMAIN", domain);
								params.put("UNAME", uname);
								params.put("PASSWORD", pwd);
								params.put("INSTANCE_NAME", instanceName);
								params.put("BUILT_IN_DB", (String) dbDetMap.get("DB_SERVER_NAME"));
								params.put("MIGRATE", migrateData);
								params.put("PRODUCT_NAME",CommonUtil.getProductDisplayName());
								params.put("IS_BUNDLED", isBundled);
								// A bundled target passes the super user password when the alert
								// helper requires it, when data is not migrated, or when FIPS mode
								// is on.
								if(isBundled && (ChangeDBMigrationAlert.isSuperPassRequired() || !migrateData || CommonUtil.isFIPSModeEnabled()))
								{
									params.put("IS_SUPERPASS_REQUIRED", true);
									params.put("SUPERUSER_PASS", superUserPass);
								}
								else
								{
									params.put("IS_SUPERPASS_REQUIRED", false);
								}
								
								// Marks the migration as started. The outer catch changes this to
								// Failed if a later step throws.
								ChangeDBMigrationAlert.setMigrationProperties("Migration", "Started");
									
								// Other products are configured through their REST API on the
								// pool. The running product is configured in this process: back up
								// the database and files unless this is the first startup or
								// backups are skipped, stop the local database, then call
								// changeDataBase.
								if(showDropdown && !CommonUtil.getProductName().equalsIgnoreCase(productDetails.optString("PRODUCT_NAME",null))){
									prodProp = ChangeDBHandler.getProductProperties(productDetails.getLong("PRODUCT_ID"),productDetails.optString("DATABASE_NAME",null));
									prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
									Runnable worker = new MyRunnable(prodProp,params);
									executor.execute(worker);
								}
								else
								{
									if(!StartupUtil.isFirstTimeStartup())
									{
										if(!CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),"SKIP_MIGRATION_BACKUP"))
										{
											ChangeDBHandler.backupDB();
											ChangeDBHandler.backupFiles();
										}
										// Without migration, keystore encryption is turned off and
										// its removal recorded when SSL and keystore encryption
										// are both enabled.
										if(!migrateData)
										{
											SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
											if(sslImpl.isSSLEnabled(true) && sslImpl.isKeystoreEncryptionEnabled())
											{
												sslImpl.removeKeystoreMacro();
												sslImpl.setKeystoreEncryptionStatus(false);
												sslImpl.setKeystoreMacroRemoveStatus(true);
											}
										}
									}
									else
									{
										log.info("Product is not started so DB backup and file backup skipped.");
									}
									try
						            {
						            	Method method =Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
						    			method.invoke(standAlonePersObj);
						            }catch(Exception ex)
						            {
						                   ex.printStackTrace();
						            }
									ChangeDBHandler.changeDataBase(params);
								}
								errorMessage+=stores[j].id+" : "+rb.getString("ads.system.changedb.success")+"\n";
							}
						}
					}
				}
				// No new tasks are accepted after shutdown. The loop polls every two seconds and
				// ends only when every submitted REST worker has returned.
				executor.shutdown();
				while (!executor.isTerminated()) {
					log.info("waiting.....");
					Thread.sleep(2000);
				}
				String successMsg="";
				// Success text depends on migration and on whether the server is listening.
				// Without migration, a changeDB.lock file is created under server.conf if absent.
				// With migration, the loading screen is shown again.
				if(!isError){
					successMsg = stype+" "+rb.getString("ads.system.changedb.configured_success")+"\n";
				    if(!migrateData)
				    {
				    	if (HandShakeUtil.isServerListening())
				    	{
				    		successMsg += rb.getString("ads.system.changedb.status_restart_product");
				    	}
				    	else
				    	{
				    		successMsg += rb.getString("ads.system.changedb.status_start_product");
				    	}
				    	File file = new File(System.getProperty("server.conf")+File.separator+"changeDB.lock");
				    	if(!file.exists())
				    	{
				    		file.createNewFile();
				    	}
				    }
				    else
				    {
				    	if (HandShakeUtil.isServerListening())
				    	{
				    		successMsg += rb.getString("ads.system.changedb.status_migration_initiated");
				    	}
				    	else
				    	{
				    		successMsg += rb.getString("ads.system.changedb.status_migration_initiated_start_product");
				    	}
				    	loading();
				    }
				}
				if(!successMsg.equals(""))
				{
					// For a single product, the summary replaces the per-product lines. Otherwise
					// it is appended to them.
					if(!CommonUtil.isParentProduct() && !showDropdown)
					{
						errorMessage = successMsg;
					}
					else
					{
						errorMessage += successMsg;
					}
					loadingScreen.setVisible(false);
					javax.swing.JOptionPane.showMessageDialog(null, errorMessage, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
					if(migrateData){
						// The separate loading window is started before this process exits, so it
						// outlives the exit below.
						showLoadingGUI(sport);
					}
					System.exit(0);
				}
				// Reached when any product failed. The collected lines are shown and the window
				// stays open for another attempt.
				loadingScreen.setVisible(false);
				javax.swing.JOptionPane.showMessageDialog(null, errorMessage, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
				toFront();
			}
        } catch (Exception ex) {
        	// A failure after the start marker flips it to Failed and stops the migration process
        	// tracked under that PID key.
        	if((ChangeDBMigrationAlert.getMigrationProperties("Migration").equalsIgnoreCase("Started")))
        	{
        		ChangeDBMigrationAlert.setMigrationProperties("Migration", "Failed");
        	}
			ex.printStackTrace();
			log.info(ex.getMessage());
			ChangeDBHandler.stopDBMigration("DBMigrationLoadingGUIPID");
		}
		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the DBOperation thread and never changes configuration except on the bundled path.
	 * It applies the save validations plus a required database name. It checks remote product
	 * APIs, then reports whether the server answers, whether MSSQL passes validation and whether
	 * its version is supported.
	 */
	private void doCheckDBOperation()
	{
		String stype = this.serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = this.port.getText();
		// Only the first product's database name is validated here.
		String db = database[0].getText();
		String domain = domainName.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		String serverType="";
		System.setProperty("isMSSQLSSLConnection",  String.valueOf(isMSSQLSSLConnection));
		if("MSSQL Server".equals(stype))
		{
			serverType = "mssql";
		}
		else  if("MySQL Server".equals(stype))
		{
			serverType = "mysql"; 
		}else{
			serverType="postgres";		
		}
				
		boolean isWinAuthType = false;

		isWinAuthType = isWindowsAuthentication(stype);
		boolean validation = true;
		String err=null;
		String instanceName=null;
		boolean jEditor=false;
		if(serverType.equals("postgres"))
		{
			String status = ChangeDBServer.checkAndDownloadPgsqlFolder(isBundled);
			if("true".equals(status))
			{
				try {
					if(DBUtil.isBuiltInDB() && isBundled)
					{
						URI connectionURI = ChangeDBHandler.getDBUrlProperties("url");
						if(Integer.toString(connectionURI.getPort()).equals(sport))
						{
							err = "ads.system.changedb.alert_same_port";
							validation = false;
						}
					}
				}catch (Exception e) {
						err = e.getMessage();
						validation = false;
					}
				}
			else{
				err = status;
				validation = false;
				jEditor = true;
			}
			
		}else if((sname.trim().equals("") && !isWinAuthType)||!Pattern.matches("^[a-zA-Z0-9._-]+$", sname)){
			err = "ads.system.changedb.alert_invalid_host";
			validation = false;
		}else if(sport.trim().equals("") && !isWinAuthType && !serverType.equals("mssql")){
			err = "ads.system.changedb.alert_invalid_port";
			validation = false;
		}else if(db.trim().equals("")){
			err = "ads.system.changedb.alert_invalid_database_name";
			validation = false;
		}else if(uname.trim().equals("") && !isWinAuthType){
			err = "ads.system.changedb.alert_invalid_user_name";
			validation = false;
		}else if (!sport.trim().equals("")) {
	        int port = 0;
			try {
				port = Integer.valueOf(sport);				
			}
			catch (Exception ex) {
				err = "ads.system.changedb.alert_invalid_port";
				validation = false;
			}
            if(port < 1 || port > 65535) {
				err = "ads.system.changedb.alert_invalid_port";
				validation = false;
            }
            if(port > 49152 && serverType.equals("mssql")) {
            	err = "ads.system.changedb.alert_sql_dynamic_port";
            	loadingScreen.setVisible(false);
    			int warning = JOptionPane.showConfirmDialog(null, rb.getString(err), ChangeDBMigrationAlert.getGUITitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    			if(warning != JOptionPane.OK_OPTION){
    				 return;
    			}
    			loadingScreen.setVisible(true);
            }
        }else if(serverType.equals("mssql") && !Pattern.matches("^[a-zA-Z0-9._-]+$", domain)){
        	err = "ads.system.changedb.alert_invalid_domain_name";
        	validation = false;
        }else{
			try
			{
				if(!(isWinAuthType ||serverType.equals("mssql")))
					{
				      Integer.parseInt( sport );
					}
			}catch (Exception e) 
			{
				err = "ads.system.changedb.alert_invalid_port";
				validation = false;
			}
		}
			
		try
		{
			// Bundled test: save the port and super password, start the bundled server, then check
			// it using the stored super password. The application user is created before a
			// possible password change, the reverse of the save path. Exceptions are only logged.
			if(isBundled && validation)
			{
				ChangeDBHandler.updateBundledDBSettings("port",sport);
				String superUserPassword = superPassword.getText();
				if(!superUserPassword.isEmpty())
				{
					ChangeDBHandler.updateBundledDBSettings("superuser_pass",superUserPassword);
				}
				ChangeDBHandler.executeBundledDBScriptFile("StartBundledDB" + (isWindows ? ".bat" : ".sh"), false);
				JSONObject prop = ChangeDBHandler.getBundledDBProperties();
				// Without bundled properties, no connection can be built, so the tool prompts and
				// exits.
				if(prop == null)
				{
					ChangeDBMigrationAlert.GUIMessagePrompt(rb.getString("ads.system.changedb.alert_db_exception"), ChangeDBMigrationAlert.getGUITitle(),true);
					System.exit(0);
				}
				String conUrl = ChangeDBServer.getConnectionURL("postgres", sname, sport, false, null,null);
				String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain,"postgres", prop.getString("superuser_pass"), instanceName,isBundled).replaceAll("<br>", "\n\t");
	   			if(!"yes".equals(running))
	   			{
	   				if(running.indexOf("Invalid username or password")!=-1)
	   				{
	   					superPassword.setEditable(true);
	   					err = "ads.system.changedb.alert_invalid_super_user_password";
	   					validation = false;   					
	   				}
	   				else
	   				{
	   					err = running;
	   					validation = false;
	   				}
	   			}
				else
	   			{
					ChangeDBServer.createPostgresUser(conUrl, "postgres", prop.getString("superuser_pass"), uname, pwd);
	   				if(prop.getBoolean("changePassword") && ChangeDBServer.checkExistingUser(conUrl, "postgres", prop.getString("superuser_pass")))						
		   			{
		   				ChangeDBServer.changePostgresPassword(conUrl, "postgres", prop.getString("superuser_pass"), prop.getString("username"));
		   				pwd = ChangeDBHandler.getBundledDBProperties().getString("password");
		   				password.setText(pwd);
		   			}
	   			}
			}
		}catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
        }

		if(validation && showDropdown)
		{
			StringBuilder apiUrl=null;
			JSONObject prodProp = new JSONObject();
			err ="";
			
			for (CheckComboStore store : stores)
	        {
				if(store.state){
	            try{
	            	JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, store.id);
	            	prodProp = ChangeDBHandler.getProductProperties(productDetails.getLong("PRODUCT_ID"),productDetails.optString("DATABASE_NAME",null));
					prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
	            	if (!CommonUtil.getProductName().equalsIgnoreCase(productDetails.optString("PRODUCT_NAME",null)) && !ChangeDBHandler.checkChangeDBAPI(prodProp))
	            	{
	            		validation = false;
						err = MessageFormat.format(rb.getString("ads.system.changedb.alert_cound_not_connect"), store.id);
	            	}
				}catch (Exception ex) {
					validation = false;
					err += store.id + " : " +ex.getMessage()+"\n";
					log.info("error message : "+err);
					log.info("prod prop : "+prodProp);
				}
			}
	 }
			}		
		// Errors here may be HTML from the PostgreSQL folder check or a resource key.
		if(!validation && err!=null)
		{
			if(jEditor)
			{
				loadingScreen.setVisible(false);
				jEditorGui(err);
			}
			else
			{
				loadingScreen.setVisible(false);
				javax.swing.JOptionPane.showMessageDialog(null, rb.getString(err), alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE);
				toFront();
			}
		}
		else if(validation) {
			// Resolves the selected MSSQL instance the same way the save path does before
			// connecting.
			if(serverType.equalsIgnoreCase("mssql"))
			{
				String instanceDetails = (this.sqlinstance.getSelectedItem() != null) ? sqlinstance.getSelectedItem().toString() : null;
				instanceName  	= ChangeDBHandler.getInstanceName(instanceDetails);
			}
			String running = "no";
	  		try {
	                	running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain, uname, pwd,instanceName, isBundled).replaceAll("<br>", "\n\t");
					if ("yes".equals(running)) 
					{
						// Non-Azure MSSQL also gets a server validation. If it fails, the key's
						// message is shown, the help link is opened, and the exception thrown
						// hands control to the catch, which adds the connection failed dialog.
						if("MSSQL Server".equals(stype) && !isAzureInstance)
						{
							JSONObject sqlValidation = ChangeDBHandler.sqlServerValidation(sname, uname, pwd, isWinAuthType, instanceName);
			    			if(sqlValidation.has("eSTATUS"))
			    			{
			    				loadingScreen.setVisible(false);
			    				String errorMsg = rb.getString(sqlValidation.get("eSTATUS").toString());
			    				javax.swing.JOptionPane.showMessageDialog(null, errorMsg, alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE );
			    				toFront();
			    				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
			    				throw new Exception(errorMsg);
			    			}
						}
						// The loading screen is hidden before the version dialog so the dialog is
						// not covered.
						loadingScreen.setVisible(false);
						if(!ChangeDBHandler.versionCheck(serverType, sname, sport, isWinAuthType, uname, pwd ))
						{
							String []option = {rb.getString("ads.common.text.know_more")};
							int knowMore = JOptionPane.showOptionDialog(null, new JLabel(MessageFormat.format(rb.getString("ads.system.changedb.version_error"),stype),null,JLabel.CENTER), alertTitle, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, option, option[0]);
							toFront();
							if(knowMore == JOptionPane.YES_OPTION)
							{
								try {
									Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						else {
							 JOptionPane.showMessageDialog(null, new JLabel(rb.getString("ads.system.changedb.connection_established_success"), JLabel.CENTER), alertTitle, JOptionPane.PLAIN_MESSAGE);
							 toFront();
						}
					}
					else {
						 loadingScreen.setVisible(false);
						 javax.swing.JOptionPane.showMessageDialog(null, MessageFormat.format(running, sname), alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE );
						 toFront();
					}
		    }
	  		catch(Exception e) {
	  			  log.log(Level.SEVERE, e.getMessage(), e);
	  			  JOptionPane.showMessageDialog(null, new JLabel(rb.getString("ads.system.changedb.connection_established_failed"), JLabel.CENTER), alertTitle, JOptionPane.ERROR_MESSAGE);
        	}
	  	}
	  	// The bundled server started for this test is stopped on every path that reaches here,
	  	// whatever the outcome.
	  	if(isBundled)
	  	{
			ChangeDBHandler.executeBundledDBScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), false);
	  	}
	}
	
/**
 * Returns the instance entries found on the host. On an eSTATUS reply or an exception it returns a
 * one-element array holding null, so a combo built from it has no selected item, which the focus
 * listener checks for.
 */
private Object[] getNamedInstance(String hostName){
		
		try {
			JSONObject sqlInstances = ChangeDBHandler.getServerInstances(hostName);
			if(!sqlInstances.has("eSTATUS"))
			{
				Vector v = (Vector)sqlInstances.get("vectorObject");
				return v.toArray();
			}
			else
			{
				javax.swing.JOptionPane.showMessageDialog(null,sqlInstances.get("eSTATUS"), alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
				toFront();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Object[1];
	}
	
	private boolean  isWindowsAuthentication(String stype)
	{
		boolean isWinAuthType = false;
		if("MSSQL Server".equals(stype))
		{
			// getSelectedObjects returns null when the radio button is not selected, so only a
			// selected Windows authentication button with MSSQL yields true.
			Object [] authType = (Object [])winauthtype.getSelectedObjects();
			if(authType != null)
			{
				isWinAuthType = true;
			}
		}
		return isWinAuthType;
	}
	
	
	
	/**
	 * Entry point. It sets up cache, configuration path, logging and the resource bundle first,
	 * because the constructor needs rb. It then refuses to run under HA, a cluster setup or an
	 * active migration, starts the database, and applies the online-change restriction before
	 * showing the frame.
	 */
	public static void main(String[] args) throws Exception{
		CommonUtil.intializeCacheRepository();
		System.setProperty("server.conf", System.getProperty("server.home") + "/conf");
		LoggerUtil.initLog("changedbserver");
		HAHandler.setProductHome(System.getProperty("server.home"));
		rb =  I18N.getSystemInstance().getSystemBundle();
		String alertTitle= rb.getString("ads.system.changedb.display_name")+" - "+rb.getString("ads.system.changedb.changedb_error");
		
		if(HAHandler.isHAEnabled())
		{
			JOptionPane.showMessageDialog(null, rb.getString("ads.system.changedb.alert_ha_enabled"), alertTitle, JOptionPane.ERROR_MESSAGE );
			System.exit(0);
		}
		// The cluster check is on unless the service property explicitly says otherwise.
		if(Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.change_db.enable_cluster_check", "true")) && "true".equals(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null)))
		{
			JOptionPane.showMessageDialog(null, rb.getString("ads.system.changedb.alert_lb_setup__enabled"), alertTitle, JOptionPane.ERROR_MESSAGE );
			System.exit(0);
		}
		
		if (ChangeDBMigrationAlert.isActiveMigrationRunning())
		{
			ChangeDBMigrationAlert.GUIMessagePrompt(rb.getString("ads.system.changedb.alert_migration_inprogress"),alertTitle,true);
			System.exit(0);
		}
		
		try
        {
			// A start failure whose cause mentions ServerStatus is only printed. Any other failure
			// shows a prompt and exits.
			Method method =Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer");
			method.invoke(standAlonePersObj);
        }catch(Exception ex)
        {
              ex.printStackTrace();
              if(!ex.getCause().toString().contains("ServerStatus"))
              {
            	  ChangeDBMigrationAlert.GUIMessagePrompt(MessageFormat.format(rb.getString("ads.system.changedb.alert_bat_file_exception"),rb.getString("ads.common.text.email")), alertTitle,true);
              System.exit(0);
              }
        }
		
		// When online change is restricted and the product server is listening, the tool shows a
		// message and exits.
		if("true".equalsIgnoreCase(CommonUtil.getProductParamValue("RESTRICT_ONLINE_CHANGEDB")) && HandShakeUtil.isServerListening())
		{
			javax.swing.JOptionPane.showMessageDialog(null, MessageFormat.format(rb.getString("ads.system.changedb.alert_server_running"),CommonUtil.getProductDisplayName()), alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE );
			System.exit(0);
		}
		// The .lock file is looked up relative to the working directory.
		File lock = new File(".lock");
		if(!lock.exists() || !CommonUtil.isParentProduct())
		{
			showDropdown = false;
		}
		ProductAdapter productAdapter = ObjectFactory.getInstance().getProductAdapter();
		productAdapter.changeDBServerPreProcess();

        ChangeDBServerGUI obj= new ChangeDBServerGUI();
		obj.setLayout(new BorderLayout());
		obj.setLocation(300, 100);
		obj.setVisible(true);
	    // Closing the window stops the database. EXIT_ON_CLOSE then ends the JVM.
	    obj.addWindowListener( new WindowAdapter() {
	    	   public void windowClosing(WindowEvent e) {
	    		   try
	    		   {
	    			Method method =Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
	    			method.invoke(standAlonePersObj);
	    		   }catch(Exception ex)
	    		   {
	    			   ex.printStackTrace();
	    		   }
	    	    }
	    	});
	
}
	/**
	 * Hides MSSQL and bundled widgets and shows plain user and password fields. The fixed bounds
	 * set afterwards decide the final positions of the label, fields and buttons. With MSSQL
	 * active, the user name is prefilled from the USENAME key.
	 */
	public void callMYSQLUI() throws Exception
	{

		sqlinstance.setVisible(false);
		sqlinstancelabel.setVisible(false);
		authtypelabel.setVisible(false);
		radioPanel.setVisible(false);
		domainlabel.setVisible(false);
		domainName.setVisible(false);
		database[0].setLocation((int)database[0].getLocation().getX(), (int)database[0].getLocation().getY() - 60);
		dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)dblabel[0].getLocation().getY() - 60);
		userLabel.setLocation((int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY() - 60);
		userName.setLocation((int)userName.getLocation().getX(), (int)userName.getLocation().getY() - 60);
		pwdlabel.setLocation((int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY() - 60);
		password.setLocation((int)password.getLocation().getX(), (int)password.getLocation().getY() - 60);
		saveButton.setLocation((int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY() - 60);
		cancelButton.setLocation((int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY() - 60);
		testButton.setLocation((int)testButton.getLocation().getX(), (int)testButton.getLocation().getY() - 60);
		serverType.setSelectedItem("Mysql Server");
		dblabel[0].setBounds(40, 160, 110, 15);
			database[0].setBounds(180, 180, 180, 19);
			userLabel.setBounds(40, 210, 110, 15);
			userName.setBounds(180, 210, 180, 19);
			pwdlabel.setBounds(40, 240, 110, 15);
			password.setBounds(180, 240, 180, 19);
			cancelButton.setBounds(190, 270, 80, 25);
			testButton.setBounds(280, 270, 80, 25);
			saveButton.setBounds(100, 270, 80, 25);
	
		serverAddress.setText("");
		port.setText("");
		superPwdlabel.setVisible(false);
		superPassword.setVisible(false);
		userLabel.setVisible(true);
		pwdlabel.setVisible(true);
		userName.setVisible(true);
		password.setVisible(true);
		pwdEmptyLabel.setVisible(true);
		dblabel[0].setVisible(true);
		userName.setText("");
		password.setText("");
		
		String stype =  ChangeDBServer.getActiveDB();
		if(stype.equals("mssql"))
		{
			userName.setText((String)dbDetMap.get("USENAME"));
			password.setText("");
		}		
	}
	
	/**
	 * Hides MSSQL and bundled widgets. It places the database label and product panel just below
	 * the port field, puts the credentials panel 10 pixels below that, and prefills host, port and
	 * user only when PostgreSQL is the active database.
	 */
	public void callPGSQLUI() throws Exception
	{
		sqlinstance.setVisible(false);
		sqlinstancelabel.setVisible(false);
		authtypelabel.setVisible(false);
		radioPanel.setVisible(false);
		domainlabel.setVisible(false);
		domainName.setVisible(false);
		openButton.setVisible(false);
		openButton1.setVisible(false);
		sslconnection.setVisible(false);
		superPwdlabel.setVisible(false);
		superPassword.setVisible(false);
		
		// The positions are derived from the port field, so they stay the same however often this
		// method runs.
		dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)port.getLocation().getY() + 30);
		panel1.setLocation((int)panel1.getLocation().getX(), (int)port.getLocation().getY() + 25);
		
		jpanel.setLocation((int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY() + panel1.getPreferredSize().height + 10);
		serverType.setSelectedItem("PostgreSQL Server");
		String host="";
		String portNo="";
		String username="";
		String dbType = ChangeDBServer.getActiveDB();
		if("postgres".equalsIgnoreCase(dbType))
			{
				host =(String)dbDetMap.get("HOST");
				portNo = (String)dbDetMap.get("PORT");
				username = (String)dbDetMap.get("USERNAME");
			}
			
		serverAddress.setText(host);
		serverAddress.setEditable(true);
		port.setText(portNo);
		port.setEditable(true);
		userLabel.setVisible(true);
		pwdlabel.setVisible(true);
		userName.setVisible(true);
		userName.setEditable(true);
		dblabel[0].setVisible(true);
		database[0].setVisible(true);
		database[0].setEditable(true);
		isBundled = false;
		if(eastPanel != null)
		{
			eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
		}
		password.setVisible(true);
		password.setEditable(true);
		pwdEmptyLabel.setVisible(true);
		userName.setText(username);
		password.setText("");
		
		String stype =  ChangeDBServer.getActiveDB();
		
		Dimension dimension = jpanel.getPreferredSize();
		int panelHeight = dimension.height;
		jpanel.setSize(new Dimension(389,panelHeight));
		
        saveButton.setLocation(70, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
        testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY() +  jpanel.getPreferredSize().height + 20);
        cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width,(int)(jpanel.getLocation().getY()+ jpanel.getPreferredSize().height) + 20);
        jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40));
    	 setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
		
	}
	
	/**
	 * Shows the instance row and authentication choice, then moves the database label, product
	 * panel and credentials panel down by 50. Stored SQL authentication selects that radio button.
	 * Stored Windows authentication shows domain, user and password only when both DOMAINNAME and
	 * USERNAME are stored.
	 */
	public void callMSSQLUI() throws Exception
	{
		HashMap hash =null;
		sqlinstance.setVisible(true);
		sqlinstancelabel.setVisible(true);
		authtypelabel.setVisible(true);
		radioPanel.setVisible(true);
		openButton.setVisible(false);
		openButton1.setVisible(false);
		dblabel[0].setVisible(true);
		dblabel[0].setVisible(true);
		database[0].setVisible(true);
		database[0].setEditable(true);
		sslconnection.setVisible(true);
		userName.setEditable(true);
		password.setEditable(true);
		serverAddress.setEditable(true);
		port.setEditable(true);
		superPwdlabel.setVisible(false);
		superPassword.setVisible(false);
		isBundled = false;
		
		dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)dblabel[0].getLocation().getY() + 50);
		panel1.setLocation((int)panel1.getLocation().getX(), (int)panel1.getLocation().getY() + 50);
		jpanel.setLocation((int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY() + panel1.getPreferredSize().height);
		
		hash = ChangeDBServer.getDBDetails("mssql");
		if(!ChangeDBServer.isWinAuthType())
		{
			winauthtype.setSelected(false);
			sqlauthtype.setSelected(true);
			domainlabel.setVisible(false);
			domainName.setVisible(false);
			userLabel.setVisible(true);
			userName.setVisible(true);
			if(eastPanel != null)
			{
				eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
			}
			pwdlabel.setVisible(true);
			password.setVisible(true);
			pwdEmptyLabel.setVisible(true);
			
			Dimension dimension = jpanel.getPreferredSize();
	 		int panelHeight = dimension.height;
	 		jpanel.setSize(new Dimension(389,panelHeight));
	 		
			String stype =  ChangeDBServer.getActiveDB();
			userName.setText("");
			if(stype.equals("mysql") || stype.equals("postgres"))
			{
				userName.setText("");
				password.setText("");
			}
		}
		else
		{
			boolean isWinAuth = false;
			if(hash.get("DOMAINNAME") !=null && hash.get("USERNAME")!=null)
			{
				isWinAuth = true;
			}
			sqlauthtype.setSelected(false);
			winauthtype.setSelected(true);
			domainlabel.setVisible(isWinAuth);
			domainName.setVisible(isWinAuth);
			domainName.setText((String)hash.get("DOMAINNAME"));
			userLabel.setVisible(isWinAuth);
			userName.setVisible(isWinAuth);
			if(eastPanel != null)
			{
				eastPanel.setBorder(new EmptyBorder(0, 0, 0, 65));
			}
			pwdlabel.setVisible(isWinAuth);
			password.setVisible(isWinAuth);
			pwdEmptyLabel.setVisible(isWinAuth);
			
			Dimension dimension = jpanel.getPreferredSize();
	 		int panelHeight = dimension.height;
	 		jpanel.setSize(new Dimension(385,panelHeight));
		}
		 saveButton.setLocation(70, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
         testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY() +  jpanel.getPreferredSize().height + 20);
         cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width,(int)(jpanel.getLocation().getY()+ jpanel.getPreferredSize().height) + 20);
		
		String host="";
		String portNo="";
		String username="";
		ArrayList<String> serverInstance = null;
		// With MSSQL active, host, port, user and the port-ordered instance list saved by
		// initComponents are restored.
		String dbType = ChangeDBServer.getActiveDB();
		if("mssql".equalsIgnoreCase(dbType))
			{
				host =(String)dbDetMap.get("HOST");
				portNo = (String)dbDetMap.get("PORT");
				username = (String)dbDetMap.get("USERNAME");
				serverInstance = (ArrayList )dbDetMap.get("SERVERINSTANCE");
			}
			
		serverAddress.setText(host);
		port.setText(portNo);
		if(serverInstance!=null)
		{
			sqlinstance.setModel((new DefaultComboBoxModel(serverInstance.toArray())));
		}
		password.setText("");
		userName.setText(username);
        jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40));
		setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
		
	}
	
	/**
	 * Lays out the bundled PostgreSQL choice. Host, user, password and database name come from the
	 * bundled properties and cannot be edited. Only the super user password stays visible. The
	 * port is editable only while MySQL is active.
	 */
	public void callBUNDLEDPGSQLUI() throws Exception
	{
		
		sqlinstance.setVisible(false);
		sqlinstancelabel.setVisible(false);
		authtypelabel.setVisible(false);
		radioPanel.setVisible(false);
		domainlabel.setVisible(false);
		domainName.setVisible(false);
		openButton.setVisible(false);
		openButton1.setVisible(false);
		sslconnection.setVisible(false);
		dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)port.getLocation().getY() + 25);
		dblabel[0].setVisible(false);
		panel1.setLocation((int)panel1.getLocation().getX(), (int)port.getLocation().getY() + 25);
		
		jpanel.setLocation((int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY() + panel1.getPreferredSize().height + 10);
		// Without bundled properties the form cannot be filled, so the tool prompts and exits.
		JSONObject prop = ChangeDBHandler.getBundledDBProperties();
		if(prop == null)
		{
			ChangeDBMigrationAlert.GUIMessagePrompt(rb.getString("ads.system.changedb.alert_db_exception"), ChangeDBMigrationAlert.getGUITitle(),true);
			System.exit(0);
		}
		String host=prop.get("host").toString();
		String portNo=prop.get("port").toString();
		String username=prop.get("username").toString();
		String pass=prop.get("password").toString();
		String dbName=prop.get("dbname").toString();
		String superUserPass=prop.get("superuser_pass").toString();
		serverType.setSelectedItem("bundled PostgreSQL Server");
		serverAddress.setText(host);
		serverAddress.setEditable(false);
		port.setText(portNo);
		port.setEditable("mysql".equals( ChangeDBServer.getActiveDB()));
		userLabel.setVisible(false);
		pwdlabel.setVisible(false);
		superPwdlabel.setVisible(true);
		userName.setVisible(false);
		if(eastPanel != null)
		{
			eastPanel.setBorder(new EmptyBorder(0, 0, 0, 110));
		}
		password.setVisible(false);
		pwdEmptyLabel.setVisible(false);
		userName.setText(username);
		userName.setEditable(false);
		password.setText(pass);
		superPassword.setVisible(true);
		superPassword.setText(superUserPass);
		password.setEditable(false);
		database[0].setVisible(false);
		database[0].setEditable(false);
		database[0].setText(dbName);
		// Switches both operations onto the bundled path.
		isBundled = true;
		Dimension dimension = jpanel.getPreferredSize();
		int panelHeight = dimension.height;
		jpanel.setSize(new Dimension(389,panelHeight));
		
        saveButton.setLocation(70, (int)jpanel.getLocation().getY() + jpanel.getPreferredSize().height + 20);
        testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY() +  jpanel.getPreferredSize().height + 20);
        cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width,(int)(jpanel.getLocation().getY()+ jpanel.getPreferredSize().height) + 20);
        jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 40));
    	 setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY() + jpanel.getPreferredSize().height) + 120));
		
		
	}
	/**
	 * One entry of the product combo. id is the display name, shown in the list and used to look
	 * up the product's details and array index.
	 */
	class CheckComboStore
	    {
	    	String id;
	    	Boolean state;
	    	public CheckComboStore(String id, Boolean state)
	    	{
	    		this.id = id;
	    		this.state = state;
	    	}
	    }
	
	/**
	 * One checkbox is reused for every cell. Each call resets its text, check state and background
	 * before returning it.
	 */
	class CheckComboRenderer implements ListCellRenderer
	    {
	    	JCheckBox checkBox;
	    	public CheckComboRenderer()
	    	{
	    		checkBox = new JCheckBox();
	    	}
	    	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	    	{
	    		CheckComboStore store = (CheckComboStore)value;	    		 
	    		checkBox.setText(store.id);
	    		checkBox.setSelected(((Boolean)store.state).booleanValue());
	    		checkBox.setBackground(isSelected ? UIManager.getColor("ComboBox.selectionBackground") : UIManager.getColor("Panel.background"));
	    		return checkBox;
	    	}
    	}
	/**
	 * Applies the change-database settings to another product through its REST API. Exceptions are
	 * printed, so the pool's wait loop still finishes.
	 */
	public static class MyRunnable implements Runnable {

		private final JSONObject	prodProp;
		private JSONObject params;

		 
		MyRunnable(JSONObject prodProp, JSONObject params) {
	        
	        this.prodProp	=  prodProp;
	        
	        this.params	=	params;
	    }
		
		public void run() {
				StringBuilder apiUrl=null;
				try 
				{
					RestAPI restAPI = new RestAPI();
					Properties param = new Properties();
					param.put("params", params);
					// The settings travel under the key "params" to the CHANGE_DB operation of the
					// product with this PRODUCT_ID.
					restAPI.execute((Long)prodProp.get("PRODUCT_ID"), "CHANGE_DB", param);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
		    	
		    }
		}
	
	/**
	 * Worker for the Test and Configure buttons. doCheck chooses the operation.
	 */
	public class DBOperation implements Runnable 
	{
		boolean doCheck = true;
		public DBOperation(boolean flag){
			doCheck = flag;
		}
	    public void run() 
	    {
	    	// The loading screen appears before either operation and is disposed afterwards. The
	    	// frame and buttons are then re-enabled whether the operation succeeded, failed or
	    	// returned early.
	    	loading();
	    	if(doCheck)
			{
	    		doCheckDBOperation();
			}
			else
			{
				doSaveDBOperation();
			}
			loadingScreen.dispose();
			self.setEnabled(true);
			testButton.setEnabled(true);
        	saveButton.setEnabled(true);
        	cancelButton.setEnabled(true);
			toFront();
	    }
	}
	
private JPanel westPanel,centerPanel,eastPanel;
	 /**
	  * Adds a centered label with the progress animation from server.home/images to the loading
	  * window and shows it at 250 by 100 in the middle of the screen. Errors are logged, not
	  * thrown.
	  */
	 private void loading(){
     try
     {
        JLabel textLabel= new JLabel(rb.getString("ads.system.changedb.process_loading"));
        String homeDir = System.getProperty("server.home");
        ImageIcon loadingGif = new ImageIcon(homeDir+File.separator+"images"+File.separator+"progressbar.gif");		  
        textLabel.setIcon(loadingGif);
        textLabel.setHorizontalAlignment(javax.swing.JLabel.CENTER);
        textLabel.setHorizontalTextPosition(JLabel.CENTER);
        textLabel.setVerticalTextPosition(JLabel.TOP);
        loadingScreen.getContentPane().add(textLabel);      
        loadingScreen.setSize(250,100);
        loadingScreen.setLocationRelativeTo(null);
        loadingScreen.setVisible(true);
     }catch(Exception e)
     {
    	 log.log(Level.SEVERE, e.getMessage(), e);
     }
	    		
	 }
	 private void jEditorGui(String message)
	 {
		 // A status of "true" means no message, so nothing is shown. Any other text is rendered as
		 // HTML in a read-only pane.
		 if(!"true".equals(message))
		 {
			 JEditorPane ep = new JEditorPane("text/html", message);
			 ep.setBackground(migrateLabel.getBackground());
			 ep.setEditable(false);
			 javax.swing.JOptionPane.showMessageDialog(null, ep, alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE );
		 }
	 }

	 /**
	  * Starts DBMigrationLoadingGUI in a new JVM using the java command from the path. It passes
	  * the server home, the i18n base name, the handler's class path and the port. The child is
	  * not waited on, so the caller can exit.
	  */
	 protected static void showLoadingGUI(String port) throws Exception
	 {
		 ProcessBuilder processBuilder = new ProcessBuilder();
		 String[] cmd = {"java", "-Dserver.home=" + System.getProperty("server.home"),
				 "-Djava.i18n.resource.system_baseName=" + System.getProperty("java.i18n.resource.system_baseName"),
				 "-cp", ChangeDBHandler.getClassPath(), "com.calvodex.ads.fw.db.changedb.DBMigrationLoadingGUI",
				 port};
		 processBuilder.command(cmd);
		 processBuilder.start();
	 }

	 private JButton openButton1,openButton, cancelButton,  testButton, saveButton;
	    private JPanel jPanel1, panel1;
	    private JPanel jpanel, radioPanel;
	    private JComboBox serverType, sqlinstance;
	    private JLabel sqlinstancelabel,serverTypeLabel, productLabel,addressLabel, authtypelabel,dblabel[], domainlabel, portlabel,userLabel, pwdEmptyLabel,pwdlabel,superPwdlabel;
	    private JRadioButton winauthtype, sqlauthtype;
	    private JCheckBox migrate, sslconnection;
	    private JTextField domainName,  port, userName, serverAddress, database[] ;
	    private JPasswordField password,superPassword;
	    private JLabel dummyField, migrateLabel, dbProdLabel[];
	    private CheckComboStore stores[];
	    private JWindow loadingScreen;
	    /**
	     * Lets the inner listeners reach the frame, since this inside them refers to the listener.
	     */
	    private ChangeDBServerGUI self = this;
	    
}
