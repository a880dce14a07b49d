/*
 * Swing dialog that moves the product, and optionally several linked products, onto a new
 * PostgreSQL or MSSQL database: it tests the connection, then creates and switches to the new
 * databases. main checks the HA and migration state, starts the embedded database by reflection on
 * StandAlonePersistence, and builds the frame. The constructor loads the active database's details
 * into dbDetMap before initComponents places absolutely positioned widgets on a JLayeredPane.
 * Choosing a server type runs callPGSQLUI or callMSSQLUI, which show or hide rows and move the
 * lower panel, buttons and frame height to match. Test Connection and Configure DB hand
 * doCheckDBOperation or doSaveDBOperation to a DBOperation thread. Saving switches the local
 * product directly and sends other chosen products a CHANGE_DB REST call through MyRunnable
 * workers.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.json.JSONObject;

/**
 * The widgets are instance fields shared by initComponents, the listeners, the callXXXUI layout
 * methods and the two DB operations. Arrays such as database, dblabel and dbProdLabel are indexed
 * by position in ids, and the layout is recomputed by hand each time a row appears or disappears.
 */
public class ChangeDBServerGUI extends JFrame {


/**
 * Title of every dialog this frame raises. It is built once when the frame is constructed, from
 * the product name.
 */
private String alertTitle = CommonUtil.getProductName()+" - Change Database";
/**
 * Details of the active database, loaded in the constructor. Later code reads the keys HOST, PORT,
 * USERNAME, USENAME and DB_SERVER_NAME to prefill fields and to fill BUILT_IN_DB in the save
 * parameters.
 */
private HashMap dbDetMap = null;
/**
 * Pool size for the remote CHANGE_DB workers. ids has six entries, so every queued remote call can
 * run at once without waiting for a free thread.
 */
private final static int MYTHREADS = 10;
/**
 * Static copy of the "Migrate existing data" checkbox, set by its listener. doSaveDBOperation
 * reads it to require the current DB server to be running, to send MIGRATE, and to pick the
 * success wording.
 */
private static boolean migrateData = false;
/**
 * main clears this unless a ".lock" file exists and the product name is "CalvoDex AD360".
 * While it stays true, the product checklist is built and the REST checks against other products
 * run.
 */
private static boolean showDropdown = true;
private static Logger log= Logger.getLogger("ADSLogger");
/**
 * Instance created reflectively in the static block below. If loading fails it stays null, and
 * each later reflective startServer or stopDB call then throws into its own catch, which only
 * prints the trace.
 */
private static Object standAlonePersObj = null;
	static {
		try {
			Class clazz = Class.forName("com.adventnet.persistence.StandAlonePersistence");
			standAlonePersObj = clazz.newInstance();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

/**
 * Parallel to dbName: ids[i] is the product whose default database name is dbName[i], and whose
 * widgets are database[i], dblabel[i] and dbProdLabel[i]. Index 0 starts checked and is the
 * fallback when the checklist would become empty, so the order matters.
 */
String ids[] = {"AD360","ADManager Plus", "ADAudit Plus", "ADSelfService Plus","Exchange Reporter Plus", "Office365 Manager Plus"};
final String dbName[]={"ads","adsm","adap","adssp","erp","o365"};
/**
 * Filled by the Open Files listener with the two chosen absolute paths. doSaveDBOperation reads it
 * only when bcpFiles is no longer editable, which that listener sets after a valid two-file pick.
 */
String[] bcpPaths = null;

/**
 * jPanel1 must exist before initComponents, which sizes it. dbDetMap must be loaded first too,
 * because callPGSQLUI and callMSSQLUI run during initComponents and read it.
 */
public ChangeDBServerGUI() throws Exception {
    jPanel1 = new JPanel();
    dbDetMap = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
    initComponents();
}


private JComboBox serverType;
private JComboBox sqlinstance;
private JLabel sqlinstancelabel;
private JLabel serverTypeLabel;
private JLabel productLabel;
private JLabel addressLabel;
private JLabel authtypelabel;
private JLabel dblabel[];
private JLabel domainlabel;
private JLabel portlabel;
private JLabel userLabel;
private JLabel pwdlabel;
private JPasswordField password;
private JTextField serverAddress;
private JTextField bcpFiles;
private JTextField database[];
private JRadioButton winauthtype;
private JRadioButton sqlauthtype;
private JTextField domainName;
private JTextField userName;
private JTextField port;
private JLabel dummyField;
private JButton cancelButton;
private JButton testButton;
private JButton saveButton;
private JButton openButton;
private JPanel jPanel1;
private JPanel panel1;
private JPanel jpanel;
private JPanel radioPanel;
private JPanel panelLabel;
private JPanel panelField;
/**
 * One entry per product shown in the product checklist. Its state flips on each combo selection,
 * and both DB operations iterate it to find the chosen products.
 */
private CheckComboStore[] stores;
private JCheckBox migrate;
private JLabel migrateLabel;
private JLabel pwdEmptyLabel;
private JLabel bcpFileLabel;
private JLabel dbProdLabel[];
private JPanel westPanel;
private JPanel centerPanel;
private JPanel eastPanel;

/**
 * Reference to the frame for anonymous listeners, where this would mean the listener itself.
 */
private ChangeDBServerGUI self = this;


/**
 * Builds every widget, then places each one with setBounds on a JLayeredPane, which has no layout
 * manager. Rows sit at y 20 (products), 50 (server type), 90 (host), 120 (port) and about 150
 * (instance), and the MSSQL rows push everything below down by bcpOffset.
 */
private void initComponents() {
        serverTypeLabel = new JLabel();
        serverType = new JComboBox();
        productLabel = new JLabel();
        sqlinstance = new JComboBox();
        sqlinstancelabel = new JLabel();
        addressLabel = new JLabel();
        serverAddress = new JTextField();
        port = new JTextField();
        authtypelabel = new JLabel();
        dblabel = new JLabel[6];
        domainlabel = new JLabel();
        portlabel = new JLabel();
        winauthtype = new JRadioButton();
        sqlauthtype = new JRadioButton();
        database = new JTextField[6];
        domainName = new JTextField();
        userLabel = new JLabel();
        userName = new JTextField();
        bcpFiles = new JTextField();
        pwdlabel = new JLabel();
        password = new JPasswordField();
		// Paints a two-band vertical gradient, from the background to white over the top third and
		// from white back to the background below it. For a height of 26 the split is at 26/3 = 8
		// px. setContentAreaFilled(false) lets super.paintComponent draw the text and border over
		// the gradient without filling it again.
		cancelButton = new JButton() {
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g.create();
				GradientPaint gp2 = new GradientPaint( new Point(0, 0), getBackground(), new Point(0, getHeight()/3),
                        Color.WHITE);
				g2d.setPaint( gp2 );
				g2d.fillRect(0, 0, getWidth(), getHeight()/3);
				GradientPaint gp1 = new GradientPaint( new Point(0, getHeight()/3), Color.WHITE, new Point(0, getHeight()),
                        getBackground());
				g2d.setPaint( gp1 );
				g2d.fillRect(0, getHeight()/3, getWidth(), getHeight());
				g2d.dispose();
				super.paintComponent(g);
			}
		};
		cancelButton.setContentAreaFilled(false);
		cancelButton.setBackground(new Color(192,192,192));
        testButton = new JButton();
        saveButton = new JButton();
        openButton = new JButton();
        dummyField=new JLabel();
        migrate=new JCheckBox();
        migrateLabel=new JLabel();
        dbProdLabel = new JLabel[6];
        panel1 = new JPanel();
        jpanel = new JPanel();
        pwdEmptyLabel = new JLabel();
        bcpFileLabel = new JLabel();
        radioPanel = new JPanel();
        // Creates all six rows up front, matching ids.length, so any product's row can be shown
        // later just by toggling its visibility.
        for (int i=0;i<6;i++){
        dblabel[i] = new JLabel();
        database[i] = new JTextField();
        dbProdLabel[i]=new JLabel();
        }

        // Closing the window ends the JVM. The window listener added in main runs stopDB during
        // windowClosing, before the exit happens.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        JLayeredPane jlayeredpane = new JLayeredPane();
        // Components are added at index 0 with absolute bounds. Only dummyField goes on a higher
        // layer so that it covers the combo's display area.
        setContentPane(jlayeredpane);

        serverTypeLabel.setText("Server Type");
        jlayeredpane.add(serverTypeLabel, 0);
        serverTypeLabel.setBounds(40, 50, 100, 20);
        // The 2 px left padding lines dummyField's text up inside the combo box that it overlays.
        dummyField.setBorder(BorderFactory.createEmptyBorder( 0, 2, 0, 0 ));

        productLabel.setText("Select Product(s)");
        jlayeredpane.add(productLabel, 0);
        productLabel.setBounds(40,20,100,20);
		// Only the first product starts checked. isInteg marks which products get a checklist
		// entry when showDropdown is on.
		Boolean[] idVals = {true,false,false,false,false,false};
		boolean[] isInteg = new boolean[ids.length];
		
		int count = 0;
		// Two passes are needed because stores is sized from the count. ids[0] is always counted,
		// and the others are counted only if isProductIntegrated returns true. For example, if
		// only ids[2] is integrated, count is 2 and stores becomes [ids[0] checked, ids[2]
		// unchecked].
		if (showDropdown){
			for (int i=0;i<ids.length;i++) {
				Long prodId = ChangeDBHandler.getProductId(ids[i]); 
				log.info("product id : "+prodId);
				if (ids[i].equalsIgnoreCase("AD360")||ChangeDBHandler.isProductIntegrated(prodId, dbName[i])) {
					count++;
					isInteg[i] = true;
				}
			}
			stores = new CheckComboStore[count];
			count = 0;
			for (int j=0;j<ids.length;j++) {
				if (isInteg[j]) {
					stores[count] = new CheckComboStore(ids[j], idVals[j]);
					count++;
				}
			}
		}
		// Without the dropdown, all six products get an entry with only the first checked,
		// replacing any array built above. The combo is hidden later, and the running product's
		// entry is selected.
		if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") || !showDropdown) {
			stores = new CheckComboStore[ids.length];
			for (int j=0;j<ids.length;j++) {
				stores[j] = new CheckComboStore(ids[j], idVals[j]);
			}
		}
		
		JComboBox jcombobox = new JComboBox(stores);
		jcombobox.setRenderer(new CheckComboRenderer());
		jcombobox.addActionListener(new ActionListener() {
            
            // Each selection flips the chosen entry's state, adds or removes its id in
            // dummyField's comma list, and shows or hides its database row. Then panel1 is resized
            // and everything below it is moved.
            public void actionPerformed(ActionEvent actionEvent) {
                JComboBox combo = (JComboBox) actionEvent.getSource();
                int index;
                Dimension d = panel1.getPreferredSize();
                int oldHeight = d.height;
                if (combo.getSelectedItem() !=null) {
					CheckComboStore item = (CheckComboStore) combo.getSelectedItem();
					CheckComboRenderer renderer = (CheckComboRenderer) combo.getRenderer();
					renderer.checkBox.setSelected(item.state = !item.state);
					// Maps the entry back to its position in ids, because stores may skip products
					// and so its indices need not match.
					index = Arrays.asList(ids).indexOf(item.id);
					if(item.state) {
						dummyField.setText(dummyField.getText() + ", " +item.id.toString());
						database[index].setVisible(true);
						dbProdLabel[index].setVisible(true);
					
					} else {
						dummyField.setText(dummyField.getText().replace(item.id,""));
						database[index].setVisible(false);
						dbProdLabel[index].setVisible(false);
					}
					// Cleans up the comma list. For example, "A, B" with A unchecked becomes ", B"
					// after the replace, and the regex strips the leading ", " to give "B". A
					// middle removal leaves ", , ", which the next line collapses.
					dummyField.setText(dummyField.getText().replaceAll("^, |, $", ""));
					dummyField.setText(dummyField.getText().replace(", , ", ", "));
					// Unchecking the last product reselects entry 0 and checks it again, so the
					// save and test paths always find at least one chosen product.
					if (dummyField.getText().equalsIgnoreCase("")){
						combo.setSelectedIndex(0);
						CheckComboStore item1 = (CheckComboStore) combo.getSelectedItem();
						dummyField.setText(item1.id);
						CheckComboRenderer renderer1 = (CheckComboRenderer) combo.getRenderer();
						renderer1.checkBox.setSelected(item1.state = !item1.state);
						database[0].setVisible(true);
						dblabel[0].setVisible(true);
						dbProdLabel[0].setVisible(true);
					}
				} else {
					// A null selection comes from setSelectedIndex(-1) below. Here it flips entry
					// 0, which unchecks the default first product before the real product is
					// selected.
					CheckComboStore item = (CheckComboStore) combo.getItemAt(0); 
					CheckComboRenderer renderer1 = (CheckComboRenderer) combo.getRenderer();
                    renderer1.checkBox.setSelected(item.state = !item.state);
				}
				// Moves jpanel down by the change in panel1's height and grows both frames. For
				// example, one more visible row of 19 px with a 5 px top inset moves jpanel about
				// 24 px lower.
				d = panel1.getPreferredSize();
				int newHeight=d.height;
                panel1.setSize( new Dimension(280,newHeight));	
                jpanel.setLocation((int)jpanel.getLocation().getX(), (int)jpanel.getLocation().getY()+(newHeight-oldHeight));
				jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 40));
				setSize(new Dimension(480, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 80));
            }
        });
		
		jlayeredpane.add(jcombobox, 0);
		jcombobox.setBounds(180,20,180,24);

        // The opaque label sits on the layer above the combo's display area, so it hides the
        // combo's own rendered entry and shows the comma list of chosen products instead.
        dummyField.setText("AD360");
        jlayeredpane.add(dummyField, new Integer(JLayeredPane.DEFAULT_LAYER + 1));
        dummyField.setBounds(182,22, 157, 20);
        dummyField.setOpaque(true);
        // Selects the first id contained in the product name. Tracing the listener: -1 flips entry
        // 0 from true to false, then index i flips entry i from false to true, leaving only the
        // running product checked; if i is 0, entry 0 ends checked again.
        if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360")|| !showDropdown) {
			int i;
			for (i = 0; i < ids.length; i++) {
				if (CommonUtil.getProductName().contains(ids[i])) {
					break;
				}
			}
			jcombobox.setSelectedIndex(-1);
			jcombobox.setSelectedIndex(i);
			productLabel.setVisible(false);
			dummyField.setVisible(false);
			jcombobox.setVisible(false);
		}
        // database server types offered in the dropdown
        ArrayList typeList = new ArrayList();
        typeList.add("PostgreSQL Server");
        typeList.add("MSSQL Server");
        int size = typeList.size();
        String[] types = new String[size];
        for ( int l=0; l< size; l++ ){
            types[l] = (String)typeList.get(l);
        }
        serverType.setModel(new DefaultComboBoxModel(types));
        jlayeredpane.add(serverType, 0);
        serverType.setBounds(180,50,180,24);
        // Item events fire for both deselection and selection, and only state 1
        // (ItemEvent.SELECTED) is acted on. The connection fields are cleared before the new
        // type's layout is applied.
        serverType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event ) {
                JComboBox comboBox = (JComboBox)event.getSource();
                Object item = event.getItem();
                final String stype=item.toString();
                try{
                    if (event.getStateChange() == 1){
                        serverAddress.setText("");
                        port.setText("");
                        userName.setText("");
                        password.setText("");
                        // For MSSQL, a result other than "BCP OK" is shown as a warning. If the
                        // result mentions the native client, the help link is opened and the type
                        // falls back to PostgreSQL, which fires this listener again. Otherwise the
                        // MSSQL layout is shown with the BCP file row.
                        if ("MSSQL Server".equals(stype)) {
                           String alertMsg=ChangeDBAPI.checkBCPFiles();
                           if (!"BCP OK".equals(alertMsg)){
                               log.info(alertMsg);
                               JOptionPane.showMessageDialog(null,alertMsg,alertTitle,JOptionPane.WARNING_MESSAGE);
                               toFront();
                               if (alertMsg.indexOf("SQL Native Client")!=-1){ 
                                   Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
                                   serverType.setSelectedItem("PostgreSQL Server");                                 
                               } else {
                                   callMSSQLUI(true);
                               }
                           } else {
                                callMSSQLUI(false);
                            }
                        } else if(stype.equalsIgnoreCase("Mysql Server")) {
                            callMYSQLUI();
                        }else if(stype.equalsIgnoreCase("PostgreSQL Server")) {
                            callPGSQLUI();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Sets the initial server type from the active database and renames stype to the display
        // name that the checks at 456 and 522 compare against. The item listener is already
        // attached, so selecting a different type also runs its handling before the explicit call
        // here.
        HashMap hash=null;
        String stype = "mssql";
        try{
        stype = ChangeDBServer.getActiveDB();
        if ("mysql".equals(stype)) {
            stype="Mysql Server";
            sqlinstance.setVisible(false);
            sqlinstancelabel.setVisible(false);
            serverType.setSelectedItem(stype);
            callMYSQLUI();
            } else if ("mssql".equals(stype)) {
            stype="MSSQL Server";
            sqlinstance.setVisible(true);
            sqlinstancelabel.setVisible(true);
            serverType.setSelectedItem(stype);
            String alertMsg=ChangeDBAPI.checkBCPFiles();
            if (!"BCP OK".equals(alertMsg)) {
                 callMSSQLUI(true); 
            } else {callMSSQLUI(false); }
             } else if (stype.equals("postgres")){
            stype="PostgreSQL Server";
            sqlinstance.setVisible(false);
            sqlinstancelabel.setVisible(false);
            serverType.setSelectedItem(stype);
            callPGSQLUI();
        }
   serverType.setEditable( false );
    } catch (Exception e){
    e.printStackTrace();
    }

        addressLabel.setText("Host Name");
        jlayeredpane.add(addressLabel, 0);
        addressLabel.setBounds(40, 90, 110, 15);
        if (serverAddress.getText().equals("")) {
            serverAddress.setText("");
        }
        jlayeredpane.add(serverAddress, 0);
        serverAddress.setBounds(180,90,180,19);

        // When the host loses focus, MSSQL instances on that host are looked up and loaded into
        // the instance combo, unless focus went to a button with one of the listed texts. Entries
        // read as host;instance;port, so "H1;SQLEXPRESS;1433" sets host H1 and port 1433.
        serverAddress.addFocusListener(
            new FocusAdapter(){
		    @Override
		    public void focusLost(final FocusEvent evt) {
		    // A button is recognised by the class name in the opposite component's toString. A
		    // null opposite becomes the text "null" and is treated as no button.
		    JButton sourceButton=null;String source =String.valueOf(evt.getOppositeComponent());
                    if(source.contains("JButton")){
		         sourceButton=(JButton)(evt.getOppositeComponent());
                        }	       
            if ((sourceButton!=null)&&(sourceButton.getText().equalsIgnoreCase("Change")||sourceButton.getText().equalsIgnoreCase("Test Connection"))) {  
                }else {
                final String stype=serverType.getSelectedItem().toString(); 
                if ("MSSQL Server".equals(stype)) {
                    sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
                    if (sqlinstance.getSelectedItem()!=null){
                        String  instance_details=sqlinstance.getSelectedItem().toString();
                        String[] values=instance_details.split(";");
                        serverAddress.setText(values[0]);
                        if (values.length>2)  {
                        port.setText( values[2]);
                        }
                        }
                    }
                }
		}
	    });

        jlayeredpane.add(portlabel, 0);
        portlabel.setText("Port");
        portlabel.setBounds(40, 120, 110, 15);
        jlayeredpane.add(port, 0);
        port.setBounds(180,120,180,19);
        jlayeredpane.add(sqlinstancelabel, 0);
        sqlinstancelabel.setText("Select Server Instances");
        sqlinstancelabel.setBounds(40, 145, 420, 24);
        jlayeredpane.add(sqlinstance, 0);
        sqlinstance.setBounds(180, 150, 260, 24);        
        // If MSSQL is already active, the instance list is filled when the dialog is built, before
        // any focus change on the host field.
        if("MSSQL Server".equals(stype)&&serverAddress.getText()!=null)  {
        sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
        }      
        // Every instance choice rewrites the host, and also the port when the entry has a third
        // field. An entry with only the host and instance leaves the port unchanged.
        sqlinstance.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                String  instance_details=sqlinstance.getSelectedItem().toString();
                String[] values=instance_details.split(";");
                serverAddress.setText(values[0]);
                if (values.length>2)  {
                port.setText( values[2]);
                }
                }
			});

        bcpFileLabel.setText("Select BCP files");
        bcpFileLabel.setBounds(40, 180, 420, 24);
        jlayeredpane.add(bcpFileLabel, 0);
        bcpFiles.setBounds(180, 185, 150, 19);
        jlayeredpane.add(bcpFiles, 0);
        openButton.setBounds(340, 185, 100,19);
        openButton.setText("Open Files");
        openButton.addActionListener(
            new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
                    // Exactly two files ending in .exe or .rll must be picked. Their names are
                    // joined as "a.exe, b.rll", their paths go to bcpPaths, and the text field is
                    // locked, which is how doSaveDBOperation knows files were chosen.
                    bcpPaths = new String[2];
                    JFileChooser chooser = new JFileChooser();
                    chooser.setMultiSelectionEnabled(true);
                    chooser.setFileFilter(new FileFilter() {
                        public boolean accept(File file) {
                            if(file.isDirectory()) {
                                return true;
                            }
                            if(file.getName().endsWith(".exe")||file.getName().endsWith(".rll")) {
                                return true;
                            }
                            return false;
                        }
                        public String getDescription() {
                            return "Executable Files";
                        }
                    });
                    int option = chooser.showOpenDialog(ChangeDBServerGUI.this);
                    if(option == JFileChooser.APPROVE_OPTION) {
                        File[] selected = chooser.getSelectedFiles();
                        if(selected.length != 2) {
                            JOptionPane.showMessageDialog(chooser, "Please select 2 files",alertTitle,JOptionPane.ERROR_MESSAGE);
                            toFront();
                        } else {
                            String filelist = "";
                            for(int i = 0; i < selected.length; i++) {
                                filelist = filelist + selected[i].getName();
                                if(i==0) {
                                    filelist += ", ";
                                }
                                bcpPaths[i] = selected[i].getAbsolutePath();
                            }
                            bcpFiles.setText(filelist);
                            bcpFiles.setEditable(false);
                        }
                    }
				}
			});
        jlayeredpane.add(openButton, 0);

        // Vertical room that the MSSQL rows need: 35 px for the instance row, or 70 px when the
        // BCP file row is shown as well. For other server types it stays 0.
        int bcpOffset = 0;
        if("MSSQL Server".equals(stype)) {
            String alertMsg=ChangeDBAPI.checkBCPFiles();
            if (!"BCP OK".equals(alertMsg)) {
                bcpOffset = 70;
            } else {
                bcpOffset = 35;
            }
        }

        // dblabel[0] alone labels the whole panel1 column of database fields, 10 px below panel1's
        // top so it lines up with the first field after the 5 px inset.
        dblabel[0].setText("Database Name");
        dblabel[0].setBounds(40, 160 + bcpOffset, 110, 15);
        jlayeredpane.add(dblabel[0], 0);
        // panel1 holds one grid row per product, with the database field in column 0 (prefilled
        // with its default name) and the grey product label in column 1. The same gbc is reused
        // later for eastPanel.
        panel1.setLayout( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.insets=new Insets(5,0,0,0);
        gbc.gridwidth=1;
        for (int i=0; i<ids.length; i++) {
                database[i].setEditable(true);
                database[i].setText(dbName[i]);
                database[i].setPreferredSize(new Dimension(150,19));
                gbc.gridx = 0;
                gbc.gridy = i;
                panel1.add(database[i], gbc);
                gbc.gridx = 1;
                gbc.gridy = i;
                if (CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") || showDropdown) {
					dbProdLabel[i].setText(ids[i]);
					dbProdLabel[i].setForeground(Color.gray);
					panel1.add(dbProdLabel[i], gbc);
				}
                // Only rows whose id appears in the product name start visible, and the checklist
                // listener shows the others when they are checked.
                if (!CommonUtil.getProductName().contains(ids[i])) {
                    database[i].setVisible(false);
                    dbProdLabel[i].setVisible(false);
                }
            }
        // With no layout manager on the layered pane, panel1 must be given an explicit size. Its
        // preferred height is kept in panel1Height for placing jpanel and the buttons.
        panel1.setLocation(180, 150 + bcpOffset);
        Dimension d = panel1.getPreferredSize();
        int panel1Height = d.height;
        panel1.setSize(new Dimension(280,panel1Height));
        jlayeredpane.add(panel1, 0);



        
        // jpanel puts the label column (west) beside the field column (east). Each label gets 5 px
        // above and below so it lines up with its field in eastPanel's grid.
        jpanel.setLayout(new BorderLayout());

		westPanel = new JPanel();
		centerPanel = new JPanel();
		eastPanel = new JPanel();
        Border margin = new EmptyBorder(5,0,5,0);
        westPanel.setLayout(new BoxLayout(westPanel,BoxLayout.Y_AXIS));
        authtypelabel.setText("Authentication");
        authtypelabel.setBorder(new CompoundBorder(authtypelabel.getBorder(),margin));
        westPanel.add(authtypelabel);
        domainlabel.setText("Domain Name");
        domainlabel.setBorder(new CompoundBorder(domainlabel.getBorder(),margin));
        westPanel.add(domainlabel);
        userLabel.setText("User Name");
        userLabel.setBorder(new CompoundBorder(userLabel.getBorder(),margin));
        westPanel.add(userLabel);
        pwdlabel.setText("Password");
        pwdlabel.setBorder(new CompoundBorder(pwdlabel.getBorder(),margin));
        westPanel.add(pwdlabel);

		eastPanel.setLayout(new GridBagLayout());
        winauthtype.setText("Windows");
        sqlauthtype.setText("SQL Server");
        radioPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        ButtonGroup group = new ButtonGroup();
        group.add(winauthtype);
        group.add(sqlauthtype);
        radioPanel.add(winauthtype);
        radioPanel.add(sqlauthtype);
		// gbc still carries the weights and the 5 px top inset set for panel1, so only gridx,
		// gridy and gridwidth are reset for each eastPanel cell.
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.gridwidth=2;
        eastPanel.add(radioPanel, gbc);
        domainName.setText("");
		gbc.gridx=0;
		gbc.gridy=1;
		gbc.gridwidth=2;
        eastPanel.add(domainName, gbc);
        // Windows authentication hides the domain, user and password rows and clears the
        // credentials. It then shrinks jpanel and moves the buttons, and resizes both frames to
        // jpanel's bottom plus 40 and plus 120. The buttons sit 20 px below jpanel with 10 px
        // gaps: with a Configure DB width of 100, Test Connection starts at x 180.
        winauthtype.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                sqlauthtype.setSelected(false);
                domainlabel.setVisible(false);
                domainName.setVisible(false);
                userLabel.setVisible(false);
                userName.setVisible(false);
                pwdlabel.setVisible(false);
                password.setVisible(false);
                pwdEmptyLabel.setVisible(false);
                userName.setText("");
                password.setText("");
                jpanel.setSize(new Dimension( 385, jpanel.getPreferredSize().height));
                saveButton.setLocation(70 , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                testButton.setLocation(80+saveButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                cancelButton.setLocation(90+saveButton.getPreferredSize().width+testButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 40));
                self.setSize(new Dimension(480, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 120));
                eastPanel.setBorder(new EmptyBorder(0,0,0,85));
				}
            });
        // SQL Server authentication shows the user and password rows. The layout formulas match
        // the Windows case, but jpanel is 389 wide and the right padding is 70.
        sqlauthtype.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                winauthtype.setSelected(false);
                domainlabel.setVisible(false);
                domainName.setVisible(false);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                pwdEmptyLabel.setVisible(true);
                password.setVisible(true);
                if(userName.getText().equals(""))
                {
                    userName.setText("");
                    password.setText("");
                }
                jpanel.setSize(new Dimension(389, jpanel.getPreferredSize().height));
                saveButton.setLocation(70 , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                testButton.setLocation(80+saveButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                cancelButton.setLocation(90+saveButton.getPreferredSize().width+testButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 40));
                self.setSize(new Dimension(480, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 120));
                eastPanel.setBorder(new EmptyBorder(0,0,0,70));
				}
            });
		gbc.gridx=0;
		gbc.gridy=2;
		gbc.gridwidth=2;
		userName.setPreferredSize(new Dimension(180,19));
        eastPanel.add(userName, gbc);
		gbc.gridx=0;
		gbc.gridy=3;
		gbc.gridwidth=2;
		password.setPreferredSize(new Dimension(180,19));
        eastPanel.add(password,gbc);
		gbc.gridx=0;
		gbc.gridy=4;
		gbc.gridwidth=2;
        pwdEmptyLabel.setFont(pwdEmptyLabel.getFont().deriveFont(11f).deriveFont(Font.PLAIN));
        pwdEmptyLabel.setText("Password field can be empty");
        pwdEmptyLabel.setForeground(Color.gray);
        eastPanel.add(pwdEmptyLabel,gbc);
		gbc.gridx=0;
		gbc.gridy=5;
		gbc.gridwidth=2;
		migrate.setBorder(javax.swing.BorderFactory.createLineBorder(Color.blue));
		winauthtype.setBorder(javax.swing.BorderFactory.createLineBorder(Color.blue));
        migrate.setText("Migrate existing data");
		eastPanel.add(migrate, gbc);
        // Copies the checkbox state into the static migrateData and warns when it is checked. The
        // single-product wording is used when the product name differs from the one main tests and
        // the dropdown is off.
        migrate.addActionListener(
			new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                AbstractButton abstractButton =
                (AbstractButton) evt.getSource();
                boolean selected =
                abstractButton.getModel().isSelected();
                migrateData = selected;
                if(migrateData) {
					String alertMsg="";
					if(!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") && !showDropdown) {
						alertMsg="The product will be shut down during migration and started again";
					}else {
						alertMsg="The selected products will be shut down during migration and started again";
					}
                    JOptionPane.showMessageDialog(null,alertMsg,alertTitle,JOptionPane.WARNING_MESSAGE);
                    toFront();
                } 
				}
			});
        saveButton.setText("Configure DB");
		gbc.gridx=0;
		gbc.gridy=6;
		gbc.gridwidth=1;
        saveButton.setPreferredSize(new Dimension(saveButton.getPreferredSize().width,26));
        saveButton.setMargin(new Insets(9,1,9,1));
		// Disables the buttons and the frame, then runs the save off the event thread.
		// DBOperation.run re-enables them once doSaveDBOperation returns.
		saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                         testButton.setEnabled(false);
                         saveButton.setEnabled(false);
                         cancelButton.setEnabled(false);
                         setEnabled(false);
                         new Thread(new DBOperation(false)).start();
                }
        });
        testButton.setText("Test Connection");
		gbc.gridx=1;
		gbc.gridy=6;
        testButton.setPreferredSize(new Dimension(110,26));
        testButton.setMargin(new Insets(5,1,5,1));                   
        // Same hand-off as Configure DB, but DBOperation(true) runs doCheckDBOperation instead of
        // the save.
        testButton.addActionListener(
			new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                        testButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        cancelButton.setEnabled(false);
                        setEnabled(false);
                        new Thread(new DBOperation(true)).start();

                        }
			});
        cancelButton.setText("Cancel");
		gbc.gridx=2;
		gbc.gridy=6;
        cancelButton.setPreferredSize(new Dimension(68,26));
        cancelButton.setMargin(new Insets(9,1,9,1));
        // Cancel stops the embedded database reflectively and then exits the JVM. A failed stopDB
        // is printed and does not prevent the exit.
        cancelButton.addMouseListener(
			new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                     try{
                         Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
                         method.invoke(standAlonePersObj);
                     } catch(Exception ex){
                         ex.printStackTrace();
                     }
                     System.exit(0);
                }
			});
// jpanel goes directly under the product rows. For example, MSSQL with BCP OK (offset 35) and one
// visible row of about 24 px gives y = 150 + 35 + 24 = 209.
jpanel.setLocation(40,150+bcpOffset+panel1Height);
		centerPanel.setPreferredSize(new Dimension(50, 100));
        jpanel.add(westPanel,BorderLayout.WEST);
        try {
         // The right padding follows the saved authentication type: 85 for Windows and 70
         // otherwise, matching the radio button listeners.
         if(!ChangeDBServer.isWinAuthType())
         {
         eastPanel.setBorder(new EmptyBorder(0,0,0,70));
         }
         else
         {
             eastPanel.setBorder(new EmptyBorder(0,0,0,85));
         }
        } catch (Exception e) {
        e.printStackTrace();
        }
        eastPanel.setSize(new Dimension (248,(int)eastPanel.getPreferredSize().getHeight()));
        jpanel.add(eastPanel, BorderLayout.EAST);
        

        jpanel.setSize(new Dimension( 389, jpanel.getPreferredSize().height));

        jlayeredpane.add(jpanel, 0);
        jlayeredpane.add(saveButton, 0);
        // 170 + panel1Height + bcpOffset equals jpanel's top plus 20, so the first button row
        // lands 20 px below jpanel, the same formula the listeners use.
        saveButton.setBounds(70,170+panel1Height+bcpOffset+jpanel.getPreferredSize().height,saveButton.getPreferredSize().width,saveButton.getPreferredSize().height);
        jlayeredpane.add(testButton, 0);
        testButton.setBounds(80+saveButton.getPreferredSize().width,170+panel1Height+bcpOffset+jpanel.getPreferredSize().height,testButton.getPreferredSize().width,testButton.getPreferredSize().height);
        jlayeredpane.add(cancelButton, 0);
        cancelButton.setBounds(90+saveButton.getPreferredSize().width+testButton.getPreferredSize().width,170+panel1Height+bcpOffset+jpanel.getPreferredSize().height,cancelButton.getPreferredSize().width,cancelButton.getPreferredSize().height);

        // jPanel1 reaches jpanel's bottom plus 40, and the frame reaches it plus 120, which leaves
        // room for the button row and the title bar.
        jPanel1.setBounds(0, 0, 463, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 40);
        add(jPanel1, java.awt.BorderLayout.CENTER);
        setTitle(CommonUtil.getProductName()+" - DB Configuration");

		// The icon path is built from the SERVER_HOME system property.
		String meImg = System.getProperty("SERVER_HOME")+File.separator+"images"+File.separator+"AD360spFavicon.jpg";
        Image im = Toolkit.getDefaultToolkit().getImage(meImg);
        setIconImage(im);
        setSize(new Dimension(480, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 120));
}

	/**
	 * Runs on a DBOperation thread. Steps in order: read and validate the fields, check that each
	 * chosen product's API can be reached, prepare and verify the MSSQL BCP files, confirm the
	 * target server (and, when migrating, the current one) is running, validate database names,
	 * create each database, then switch the local product directly and remote products through
	 * workers. The JVM exits only after a fully successful run.
	 */
	private void doSaveDBOperation() {
		try {
            boolean validation = true;
            String stype = serverType.getSelectedItem().toString();   
            String sname = serverAddress.getText();
            String sport = port.getText();
			String db = "";
            String domain = domainName.getText();
            String uname = userName.getText(); 
            String pwd = password.getText();
            String err = null;
            // This local shadows the serverType combo field. Anything other than the MSSQL or
            // MySQL labels is treated as postgres.
            String serverType="";
			JSONObject prodProp = new JSONObject();
			ArrayList idList = new ArrayList();
			JSONObject params = null;
			File file1, file2;
            if ("MSSQL Server".equalsIgnoreCase(stype)) {
                serverType="mssql";
            } else if ("Mysql Server".equalsIgnoreCase(stype)) {
                                serverType="mysql";
            }
            else {
                                serverType="postgres";
            }
              
            boolean isWinAuthType=isWindowsAuthentication(stype);

            // The first rule that fails sets the message. The port may be blank for MSSQL or
            // Windows authentication, and a non-blank port must parse to 1..65535. "70000" fails
            // the range check. "abc" fails parsing and leaves port at 0, which also fails the
            // range check with the same message.
            String instanceName="";
            if (sname.trim().equals("")) {
                    err ="Please enter the valid host name.";
                    validation = false;
            } else if (sport.trim().equals("")&&!isWinAuthType && !serverType.equals("mssql")) {
                    err = "Please enter the valid server port.";
                    validation = false;
            } else if (uname.trim().equals("")&&!isWinAuthType) {
                    err = "Please enter the user name."; 
                    validation = false;
            } else if (!sport.trim().equals("")) {
                            int port = 0;
                            try {
                            port = Integer.valueOf(sport);
                            }
                            catch(Exception ex) {
                            err = "Please enter the valid server port.";
                            validation = false;
                            }
                            if (port < 1 || port > 65535) {
                                 err = "Please enter the valid server port.";
                                 validation = false;
                            }
            } else { try{
            if (!isWinAuthType && !serverType.equals("mssql")) {
                             Integer.parseInt(sport);
            }
      } catch(Exception e) { err = "Please enter the valid server port.";
      validation = false;}
    }
		// For each checked product, its properties and API path are prepared. The reachability
		// check runs only when the product name differs from the one main tests; a "Could not
		// connect" there returns at once with its own dialog. Lookup exceptions are instead
		// appended to err per product.
		if (validation && showDropdown){
			err = "";
			for (CheckComboStore s : stores) {
				if(s.state && showDropdown) {
					int index = Arrays.asList(ids).indexOf(s.id);
					prodProp = ChangeDBHandler.getProductProperties(ChangeDBHandler.getProductId(s.id), dbName[index]);
					prodProp.put("API_URL","/RestAPI/ChangeDBAPI");
					try {
						if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") && !ChangeDBHandler.checkChangeDBAPI(prodProp)) {
							validation=false;
							err="Could not connect";
							JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
							toFront();
							return;
						}
					} catch(Exception ex) {
						validation=false;
						err =err + s.id+" : " + ex.getMessage() +"\n";
					}
				}
			}
		}
		// Names of all checked products, sent as IDList with the BCP files and passed to
		// checkBCPFiles.
		for (CheckComboStore s : stores) {
			if(s.state) {
				idList.add(s.id);
			}
		}
		// Chosen BCP files are read and either pushed to the products through writeBCPFiles, keyed
		// by the upper-cased file name, or written locally under "bin" with lower-cased names.
		// Presence is then verified either across the chosen products or locally, where the result
		// must be "BCP OK".
		if (validation && serverType.equalsIgnoreCase("mssql") ) {
			if (!bcpFiles.isEditable()) {
				params = new JSONObject();
				file1 = new File(bcpPaths[0]);
				file2 = new File(bcpPaths[1]);
				params.put(file1.getName().toUpperCase(), ChangeDBHandler.readBinaryFile(bcpPaths[0]));
				params.put(file2.getName().toUpperCase(), ChangeDBHandler.readBinaryFile(bcpPaths[1]));
				params.put("IDList",idList.toString());
				if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") && showDropdown){
					ChangeDBHandler.writeBCPFiles(params);
				} else {
					ChangeDBHandler.writeBinaryFile(file1.getName().toLowerCase(), ChangeDBHandler.readBinaryFile(bcpPaths[0]), "bin");
					ChangeDBHandler.writeBinaryFile(file2.getName().toLowerCase(), ChangeDBHandler.readBinaryFile(bcpPaths[1]), "bin");
				}
			}
			if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") && showDropdown) {
				Properties res = ChangeDBHandler.checkBCPFiles(idList);
				if (!(Boolean)res.get("STATUS")) {
					// A failing STATUSMSG that mentions "bcp" means missing BCP files, and any
					// other failure is reported as a native-client problem. That second message
					// later triggers the help link at 905.
					if(((String)res.get("STATUSMSG")).toLowerCase().contains("bcp")) {
						err = "Please check if BCP files exists in all chosen products.\nIf not, please choose BCP files to be copied to the products.";
					} else {
						err = "Please check if SQL Native Client is installed in all chosen products.";
					}
					validation =false;
				}
			} else {
				String result = ChangeDBAPI.checkBCPFiles();
				if(!result.equalsIgnoreCase("BCP OK")) {
					err = result;
					validation = false;
				}
			}
		}
        // Any validation failure shows err and stops here. DBOperation then re-enables the
        // buttons, so the user can correct the fields and retry.
        if (!validation) {
                    JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
                    toFront();
                    if (err.indexOf("SQL Native Client")!=-1){
                        try{
                            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
                        } catch(Exception ex){
                        ex.printStackTrace();
                            }
                    }
					return;
          }

              // For MSSQL, the instance name is taken from the selected "host;instance;port"
              // entry. A null selection is passed through as null.
              if (serverType.equalsIgnoreCase("mssql")) {
                     String instanceDetails =sqlinstance.getSelectedItem()!=null?sqlinstance.getSelectedItem().toString():null;
                      instanceName=ChangeDBHandler.getInstanceName(instanceDetails);
                 }
         try{
            ExecutorService executor = Executors.newFixedThreadPool(MYTHREADS);
            // Proceeds only if the target server answers "yes" and, when migrating, the current
            // server also answers "yes". Otherwise the dialog at 1076 shows whichever reply was
            // not "yes", the target's first.
            String running = ChangeDBServer.isDBServerRunning(serverType, sname , sport, isWinAuthType, domain, uname, pwd,instanceName);
            String sourceRunning=ChangeDBServer.isActiveDBServerRunning();
            if ("yes".equals(running) &&(!migrateData || "yes".equals(sourceRunning))) {
                boolean isError=false;
				// \W matches any non-word character, so "ads-db" is rejected and "ads_db2" passes.
				// Every invalid name is listed in one message.
				Pattern p= Pattern.compile("\\W");
				String splChMsg="";
				for(int j=stores.length-1;j>=0;j--){
					if (stores[j].state){
						int i=Arrays.asList(ids).indexOf(stores[j].id);
						db = database[i].getText();
						Matcher m = p.matcher(db);
						if(m.find()){
							splChMsg+=stores[j].id+" : Invalid Database Name.\n";
							isError=true;
						}
					}
				}          
				if(isError){
					JOptionPane.showMessageDialog(null, splChMsg, alertTitle, JOptionPane.PLAIN_MESSAGE);
					toFront();
				}
				// Existing names are collected as "Database(s) ads,adap,". The substring call
				// drops the trailing comma before the text " already exists..." is appended.
				String errorMsg="Database(s) ";
				if (!isError){
                    for(int j=stores.length-1;j>=0;j--){
						if (stores[j].state){
							int i=Arrays.asList(ids).indexOf(stores[j].id);
							db = database[i].getText();
							String alert=ChangeDBServer.isDBExists( serverType, sname, sport, db, isWinAuthType, domain, uname, pwd,instanceName);
							if ("true".equalsIgnoreCase(alert)) {
								isError = true;
								errorMsg=errorMsg+db+",";
							}
						}
					}
					if (isError){
						errorMsg=errorMsg.substring(0,errorMsg.length()-1);
						errorMsg +=" already exists. Please give a different name and try again.";
						JOptionPane.showMessageDialog(null, errorMsg, alertTitle, JOptionPane.PLAIN_MESSAGE);
						toFront();
						isError=true;
					}
				}
				// Compares the field text of each stores entry in reverse order. The first repeat
				// stops the loop and shows "Duplicate DB Names found."
				if(!isError){
					ArrayList names = new ArrayList();
					for(int j=stores.length-1;j>=0;j--){
						int i=Arrays.asList(ids).indexOf(stores[j].id);
						String dbName= database[i].getText();
						if (names.indexOf(dbName)!=-1){
							isError=true;
							errorMsg="Duplicate DB Names found.";
							JOptionPane.showMessageDialog(null, errorMsg, alertTitle, JOptionPane.PLAIN_MESSAGE);
							toFront();
							break;
						} else{
							names.add(dbName);
						}
					}
				}
				// createDB's reply text chooses the case: "database" together with "already exist"
				// means a name collision; "Successfully Executed" means switch the product;
				// "syntax" or a pair of double quotes means an invalid name. Any other reply is
				// listed as it stands.
				if (!isError){
					String errorMessage="";
					ArrayList remoteWorkers = new ArrayList();
					for(int j=stores.length-1;j>=0;j--){
						if (stores[j].state){
							int i=Arrays.asList(ids).indexOf(stores[j].id);
							db = database[i].getText();
							String alert =ChangeDBServer.createDB(serverType ,sname,sport,db,isWinAuthType,domain,uname,pwd,instanceName);

							if((alert.toLowerCase().indexOf("database")!=-1) && (alert.indexOf("already exist")!=-1))
							{
								Object[] options = { "OK", "Cancel" };
								isError=true;
								errorMessage=errorMessage+stores[j].id+" : "+"database "+ db +" already exists, Please give a different name\n";
							}
							else if (alert.indexOf("Successfully Executed")!=-1){
								// The instance name is sent only when isNamedInstance confirms it.
								// Otherwise INSTANCE_NAME is the empty string, which targets the
								// server's default instance.
								if ("mssql".equalsIgnoreCase(serverType) && !ChangeDBHandler.isNamedInstance(sname,isWinAuthType,instanceName,uname,pwd)) {
									instanceName="";
								}
								JSONObject param = new JSONObject();
								param.put("SERVER", serverType);
								param.put("SNAME", sname);
								param.put("SPORT", sport);					
								param.put("DB", db);
								param.put("IS_WIN_AUTH", isWinAuthType);
								param.put("DOMAIN", domain);
								param.put("UNAME", uname);
								param.put("PWD", pwd);
								param.put("INSTANCE_NAME", instanceName);
								param.put("BUILT_IN_DB", (String) dbDetMap.get("DB_SERVER_NAME"));	
								param.put("MIGRATE", migrateData);
								// With the dropdown on, each product other than ids[0] gets its
								// own properties and a queued worker. continue skips the local
								// "Success" line, because that product's result is added after the
								// pool finishes.
								if (showDropdown && !stores[j].id.equalsIgnoreCase("AD360")) {
									prodProp = ChangeDBHandler.getProductProperties(ChangeDBHandler.getProductId(stores[j].id), dbName[i]);
									prodProp.put("API_URL","/RestAPI/ChangeDBAPI");

									MyRunnable worker = new MyRunnable(prodProp,param);
									worker.id = stores[j].id;
									executor.execute(worker);
									remoteWorkers.add(worker);
									continue;
								} else {
									// Local switch order: back up the current data, stop the
									// embedded database, then apply the new connection parameters.
									// A failed stopDB is printed and the change still runs.
									ChangeDBAPI.backupDB();
									try{
										Class clazz = Class.forName("com.adventnet.persistence.StandAlonePersistence");
										Method method = clazz.getDeclaredMethod("stopDB");
										method.invoke(standAlonePersObj);
									} catch(Exception e) {
										e.printStackTrace();
									}
									ChangeDBAPI.changeDataBase(param);
								}
								errorMessage = errorMessage+stores[j].id+" : "+"Success\n"; 
							}
							else if (alert.toLowerCase().indexOf("syntax") != -1|| alert.indexOf("\"\"")!=-1 )
							{
								isError=true;
								errorMessage=errorMessage+stores[j].id+" : "+"Invalid DB name. Please give a different name and try again.\n";
							}
							else {
								isError = true;
								errorMessage=errorMessage+stores[j].id+" : "+alert+"\n";
							}
						}
					}
					// Waits for every queued REST call before reporting. A failed worker sets
					// isError and is listed with its product.
					executor.shutdown();
					// Polls every 2 s until all queued workers have finished, logging each wait.
					while (!executor.isTerminated()) {
						log.info("waiting.....");
						Thread.sleep(2000);
					}
					// Worker results are appended in the order the workers were queued. A failure
					// is shown as its exception text and also marks the whole run as failed.
					for (int k=0; k<remoteWorkers.size(); k++) {
						MyRunnable worker = (MyRunnable) remoteWorkers.get(k);
						isError = isError || worker.failure != null;
						errorMessage = errorMessage+worker.id+" : "+(worker.failure != null ? worker.failure : "Success")+"\n";
					}
					String successMsg="";
					if (!isError){
						successMsg = stype + " configured Successfully.\n";
						if (!migrateData) {
							successMsg += "Please restart the product for the changes to take effect.";
						} else {
							successMsg += "Migration has been initiated. Please wait for the product restart after completion.";
						} 
					}
					// On full success the message is shown and the JVM exits. In single-product
					// mode the success text replaces the per-product lines. With any error the
					// lines are shown and the frame stays open.
					if (!successMsg.equals("")) {
						if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") && !showDropdown) 
							errorMessage=successMsg;
						else 
							errorMessage+=successMsg;
						JOptionPane.showMessageDialog(null, errorMessage, alertTitle, JOptionPane.PLAIN_MESSAGE);
						System.exit(0);
					}
					JOptionPane.showMessageDialog(null, errorMessage, alertTitle, JOptionPane.PLAIN_MESSAGE);
					toFront();
				}
            } else {
				JOptionPane.showMessageDialog(null, "yes".equals(running)?sourceRunning:running, alertTitle, JOptionPane.PLAIN_MESSAGE);
				toFront();
			}
		}
		catch (Exception ex) {  
				ex.printStackTrace();
				log.info(ex.getMessage());
		}
		} catch (Exception ex) {
				ex.printStackTrace();
		}
	}

	/**
	 * Runs on a DBOperation thread. It validates the fields, checks that chosen products can be
	 * reached, then asks whether the target server is running. For MSSQL it also runs the BCP
	 * query check before reporting. Unlike the save, the host may be blank under Windows
	 * authentication, and the first database field must not be blank.
	 */
	private void doCheckDBOperation() {

        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        // Only database[0] is read, whichever products are chosen.
        String db = database[0].getText();
        String domain = domainName.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        String serverType="";
        if("MSSQL Server".equals(stype) ) {
            serverType="mssql";
        } else if ("MySQL Server".equals(stype)) {
                                    serverType="mysql";
            }
            else {
                            serverType="postgres";
            }
        boolean isWinAuthType=isWindowsAuthentication(stype);
        boolean validation = true;
        String err = null;
        String instanceName=null;
               if (sname.trim().equals("")&&!isWinAuthType) {
                        err = "Please enter the valid host name."; 
                        validation = false;
            } else
                            if (sport.trim().equals("")&&!isWinAuthType && !serverType.equals("mssql")) {
                                    err = "Please enter the valid server port.";
                                    validation = false;
                    } else
                        if (db.trim().equals("")) {
                            err = "Please enter the valid database."; 
                            validation = false;
                        } else
                    if (uname.trim().equals("")&&!isWinAuthType) {
                            err = "Please enter the user name."; 
                            validation = false;
                } else
            if (!sport.trim().equals("")) {
                    int port = 0;
                    try {
                           port = Integer.valueOf(sport);
                    }catch(Exception ex) {
                       err = "Please enter the valid server port.";
                       validation = false;
                     }
                            if (port < 1 || port > 65535) {
                            err = "Please enter the valid server port."; 
                            validation = false;
                            }
           } else {
                try {
                if (!isWinAuthType &&!serverType.equals("mssql")) {
                    Integer.parseInt(sport);
                }
            } catch (Exception e) {err = "Please enter the valid server port."; 
            validation = false;}
        }
		// The loop continues past failures: a failed connection replaces err with "Could not
		// connect with" and the product id, and an exception appends that product's message.
		if (validation && showDropdown){
			JSONObject prodProp = new JSONObject();
			StringBuilder apiUrl = null;
			err = "";
			for (CheckComboStore s : stores) {
				if(s.state) {
					try {
						int index = Arrays.asList(ids).indexOf(s.id);
						prodProp = ChangeDBHandler.getProductProperties(ChangeDBHandler.getProductId(s.id), dbName[index]);
						prodProp.put("API_URL","/RestAPI/ChangeDBAPI");
						if (!CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360") && !ChangeDBHandler.checkChangeDBAPI(prodProp)) {
							validation=false;
							err="Could not connect with "+s.id;
						}
					} catch(Exception ex) {
						validation=false;
							err =err + s.id+" : " + ex.getMessage() +"\n";
							log.info("error message : "+err);
							log.info("prod prop : "+prodProp);
					}
				}
			}
		}
        if(!validation && err !=null) {
            JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
            toFront();
        } else if (validation) {
		if (serverType.equalsIgnoreCase("mssql")) {
                String instanceDetails =sqlinstance.getSelectedItem()!=null?sqlinstance.getSelectedItem().toString():null;
                instanceName=ChangeDBHandler.getInstanceName(instanceDetails);
         }
        // If the running check throws, running stays "no" and that text is shown as the result.
        String running = "no";
        try {
        running = ChangeDBServer.isDBServerRunning(serverType, sname , sport, isWinAuthType, domain, uname, pwd,instanceName);
        } catch (Exception e) {
        e.printStackTrace();
        }
        if ("yes".equals(running)) {
	// For MSSQL, a BCP query warning and the help link may appear first, but the success dialog is
	// still shown afterwards.
	if("MSSQL Server".equals(stype)){ 
            sqlServerValidation(sname, uname, pwd,isWinAuthType,instanceName);
        }
        JOptionPane.showMessageDialog(null, "Connection Established Successfully.", alertTitle, JOptionPane.PLAIN_MESSAGE);
        toFront();
        } else {
        JOptionPane.showMessageDialog(null, running, alertTitle, JOptionPane.PLAIN_MESSAGE);
        toFront();
        }
      }
}

/**
 * Asks the server to run the BCP check with the given credentials and instance. Any reply other
 * than "BCP OK" is shown as a warning and opens MIGRATE_HELP_LINK through the Windows rundll32
 * FileProtocolHandler.
 */
private void sqlServerValidation(String sname, String uname, String pwd, boolean isWinAuthType,String instanceName) {
    String bcpMsg=ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd,instanceName);
    if ( !"BCP OK".equals(bcpMsg)) {
        JOptionPane.showMessageDialog(null,bcpMsg,alertTitle,JOptionPane.WARNING_MESSAGE);
        toFront();
        try{
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
            } catch(Exception ex) {
        ex.printStackTrace();
            }
        }
}

/**
 * Sends a one-byte UDP request to port 1434 on the host with a 6 s timeout and reads up to 1024
 * bytes. Each error shows its own dialog, and the buffer is parsed either way. Unused bytes are
 * NUL characters, which trim() removes, so when nothing arrives the result is an empty array.
 */
private Object[] getNamedInstance(String hostName) 
{
    byte buffer[] = new byte[1024];
    try 
	{
        DatagramSocket udpSocket = new DatagramSocket();
        udpSocket.setSoTimeout(6000);
        InetAddress addr = InetAddress.getByName(hostName);
        udpSocket.connect(addr, 1434);
        byte bytesToSend[] = { 2 };
        DatagramPacket sendPacket = new DatagramPacket(bytesToSend, bytesToSend.length);
        udpSocket.send(sendPacket);
        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
        udpSocket.receive(receivePacket);
    } catch(PortUnreachableException unreachable) {
        String message = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
        message += "1) SQL server is not installed in "+hostName+"\n";
        message +="2) There is a firewall blocking port 1434 on the server\n";
        message +="3) If you are using MSSQL Server 2005, Please start the \'SQL Server Browser\' from the Services\n";
        JOptionPane.showMessageDialog(null, message, alertTitle, JOptionPane.PLAIN_MESSAGE);
        toFront();
    } catch(UnknownHostException unknownHost) {
        JOptionPane.showMessageDialog(null, "Unable to connect to the host. Please enter the valid host name.", alertTitle, JOptionPane.PLAIN_MESSAGE);
        toFront();
    } catch(SocketTimeoutException timeout) {
        JOptionPane.showMessageDialog(null, "Socket Time out while fetching the database instances from host : "+hostName, alertTitle, JOptionPane.PLAIN_MESSAGE);
        toFront();
    } catch(Exception e) {
        e.printStackTrace();
    }
        
    String instances = new String(buffer);
    // Instances are separated by ";;" and each one is a tag;value sequence. indexOf rather than
    // equals lets a tag preceded by header bytes still match. For example,
    // "ServerName;H1;InstanceName;SQLEXPRESS;Version;x;tcp;1433" becomes "H1;SQLEXPRESS;1433".
    String instance[] = instances.split(";;");
    int len = instance.length;
    Vector instanceList = new Vector();
    for(int i=0; i<len; i++) {
        if(!instance[i].trim().equals("")) {
            
            String[] parts = instance[i].split(";");
        int partCount = parts.length;            
        String val= "";
        for ( int j = 0; j < partCount; j+=2 )
        {
            String tag = parts[j];
            if (tag.indexOf("ServerName") >=0 ) {
                val += parts[j+1].trim();
            } else if (tag.indexOf("InstanceName") >= 0){
                val +=  ";"+parts[j+1].trim(); 
            }
            else if (tag.indexOf("tcp") >= 0) {
                val += ";"+parts[j+1].trim();
            }
            
        }
        instanceList.add(val);
    }
    }    
    return instanceList.toArray();
}


/**
 * Windows authentication applies only to MSSQL. getSelectedObjects on a toggle button returns null
 * unless the button is selected.
 */
private boolean isWindowsAuthentication(String serverType) {
    boolean isWinAuthType=false;
    if ("MSSQL Server".equals(serverType)) {
            Object[] authType=winauthtype.getSelectedObjects();
            if (authType !=null) {
            isWinAuthType=true;
            }
    }
        return isWinAuthType;
        }
    


/**
 * @param args the command line arguments 
 * @throws java.lang.Exception 
 */
public static void main(String args[]) throws java.lang.Exception {
    // Derives server.conf from server.home before logging and the other setup calls run.
    System.setProperty("server.conf", System.getProperty("server.home") + "/conf");
    LoggerUtil.initLog("changedbserver");
	HAHandler.setProductHome(System.getProperty("server.home"));
	// An HA setup or a migration in progress shows a message and exits before any database is
	// started.
	if(HAHandler.isHAEnabled()) {
		JOptionPane.showMessageDialog(null, "High availability setup must be disabled before you can change the database.", "Change DB - Error", JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}

    if (DBMigrationUtil.isDBMigrationRunning()) {
        JOptionPane.showMessageDialog(null,"Migration is in Progress. Please wait until it completes.",CommonUtil.getProductName()+" - Change Database",JOptionPane.PLAIN_MESSAGE);                  
        System.exit(0);
    }

	// The dropdown stays on only when a ".lock" file exists in the working directory and the
	// product name matches. This must run before the frame is built, because initComponents reads
	// showDropdown.
	File lock = new File(".lock");
	if(!lock.exists() || !CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360")) {
		showDropdown = false;
	}

	// Starts the embedded database server so that ChangeDBServer can read the active database's
	// details in the constructor.
	try{
             Class clazz = Class.forName("com.adventnet.persistence.StandAlonePersistence");
             Method method = clazz.getDeclaredMethod("startServer");
             method.invoke(standAlonePersObj);
    } catch(Exception ex){
         ex.printStackTrace();
    }
	
    final ChangeDBServerGUI frame = new ChangeDBServerGUI();
    frame.setLayout( new BorderLayout() );
    frame.setLocation(300,100);
    frame.setVisible( true );
         // Stops the embedded database when the window closes. The listener runs before
         // EXIT_ON_CLOSE ends the JVM.
         frame.addWindowListener(
            new WindowAdapter() {
                public void windowClosing( WindowEvent e ) {
                    try{
                        Class clazz = Class.forName("com.adventnet.persistence.StandAlonePersistence");
                        Method method = clazz.getDeclaredMethod("stopDB");
                        method.invoke(standAlonePersObj);
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }                    
                }
            }
            );
    }
   
 /**
  * Hides the MSSQL-only controls and clears the host and port. The final positions come from the
  * setBounds calls, which override the earlier 60 px shifts. If MSSQL is active, the user name is
  * prefilled from the USENAME key.
  */
 public void callMYSQLUI() throws Exception {
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);
        domainlabel.setVisible(false);
        domainName.setVisible(false);
        database[0].setLocation( (int)database[0].getLocation().getX(), (int)database[0].getLocation().getY()-60 );
        dblabel[0].setLocation( (int)dblabel[0].getLocation().getX(), (int)dblabel[0].getLocation().getY()-60 );
        userLabel.setLocation( (int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY()-60 );
        userName.setLocation( (int)userName.getLocation().getX(), (int)userName.getLocation().getY()-60 );
        pwdlabel.setLocation( (int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY()-60 );
        password.setLocation( (int)password.getLocation().getX(), (int)password.getLocation().getY()-60 );
        saveButton.setLocation( (int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY()-60 );
        cancelButton.setLocation( (int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY()-60 );
        testButton.setLocation( (int)testButton.getLocation().getX(), (int)testButton.getLocation().getY()-60 );
        serverType.setSelectedItem( "Mysql Server" );
        dblabel[0].setBounds( 40,180, 110, 15 );
        database[0].setBounds( 180, 180, 180, 19);

        userLabel.setBounds( 40, 210, 110, 15 );
        userName.setBounds( 180, 210, 180, 19 );
        pwdlabel.setBounds( 40, 240, 110, 15 );
        password.setBounds( 180, 240, 180, 19 );

        cancelButton.setBounds( 190, 270, 80, 25 );
        testButton.setBounds( 280, 270, 80, 25 );
        saveButton.setBounds( 100, 270, 80, 25 );
        serverAddress.setText("");
        port.setText("");
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        password.setVisible(true);
        pwdEmptyLabel.setVisible(true);
        userName.setText("");
        password.setText("");
        String stype = ChangeDBServer.getActiveDB();
        if(stype.equals("mssql")) {
        userName.setText((String)(dbDetMap.get("USENAME")));
        password.setText("");
        }

 }
 
    /**
     * Hides the instance, authentication, domain and BCP rows, and prefills host, port and user
     * only when postgres is active. The eastPanel null check matters because initComponents calls
     * this before eastPanel exists; jpanel and the buttons are placed again later at 746 and 769.
     */
    public void callPGSQLUI() throws Exception {
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        radioPanel.setVisible(false);
        domainlabel.setVisible(false);
        domainName.setVisible(false);
        bcpFileLabel.setVisible(false);
        bcpFiles.setVisible(false);
        openButton.setVisible(false);
		// panel1 and dblabel[0] go 25 px below the port field's top, so 120 becomes 145, and
		// jpanel goes 10 px under panel1. A 24 px panel therefore puts jpanel at 179.
		dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)port.getLocation().getY()+25);
        panel1.setLocation(   (int)panel1.getLocation().getX(), (int)port.getLocation().getY()+25 );
        jpanel.setLocation(   (int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY()+panel1.getPreferredSize().height+10 );
        serverType.setSelectedItem("PostgreSQL Server");
        String host = "";
        String port = "";
        String username = "";
        if ("postgres".equalsIgnoreCase(ChangeDBServer.getActiveDB())) {
            host = (String) dbDetMap.get("HOST");
            port = (String) dbDetMap.get("PORT");
            username = (String) dbDetMap.get("USERNAME");
        }
        serverAddress.setText(host);
        this.port.setText(port);
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        if (eastPanel != null){
            eastPanel.setBorder(new EmptyBorder(0,0,0,70));
        }
        password.setVisible(true);
        pwdEmptyLabel.setVisible(true);
        userName.setText(username);
        password.setText("");
        ChangeDBServer.getActiveDB();
        Dimension d = jpanel.getPreferredSize();
        int jpanelHeight = d.height;
        jpanel.setSize(new Dimension( 389, jpanelHeight));
        saveButton.setLocation(70 , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        testButton.setLocation(80+saveButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        cancelButton.setLocation(90+saveButton.getPreferredSize().width+testButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 40));
        setSize(new Dimension(480, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 120));
        }
    
    
   /**
    * Shows the instance and authentication rows. The BCP row is forced on when the product name
    * matches the one main tests, and otherwise follows bcpInput. The authentication radios and
    * credential rows follow the saved authentication type, and host, port and user are prefilled
    * only when MSSQL is active.
    */
   public void callMSSQLUI(boolean bcpInput) throws Exception {
      HashMap hash=null;
      sqlinstance.setVisible(true);
      sqlinstancelabel.setVisible(true);
      authtypelabel.setVisible(true);
      radioPanel.setVisible(true);
	  if (CommonUtil.getProductName().equalsIgnoreCase("CalvoDex AD360")){
         bcpFileLabel.setVisible(true);
         bcpFiles.setVisible(true);
         openButton.setVisible(true);
		 bcpInput = true;
	  } else {
		 bcpFileLabel.setVisible(bcpInput);
           bcpFiles.setVisible(bcpInput);
           openButton.setVisible(bcpInput);
	  }
      // The shift is relative to the current position, 70 px with the BCP row and 35 px without.
      // During initComponents these components get their final bounds afterwards, at 532, 560 and
      // 746.
      dblabel[0].setLocation( (int)dblabel[0].getLocation().getX(), (int)dblabel[0].getLocation().getY()+(bcpInput?70:35) );
      panel1.setLocation(    (int)panel1.getLocation().getX(), (int)panel1.getLocation().getY()+(bcpInput?70:35) ); 
      jpanel.setLocation(   (int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY()+panel1.getPreferredSize().height+10 );
      hash = ChangeDBServer.getDBDetails("mssql");
      if(!ChangeDBServer.isWinAuthType())
      {
          winauthtype.setSelected(false);
          sqlauthtype.setSelected(true);
          domainlabel.setVisible(false);
          domainName.setVisible(false);
          userLabel.setVisible(true);
          userName.setVisible(true);
          if (eastPanel != null){
          eastPanel.setBorder(new EmptyBorder(0,0,0,70));
          }
          pwdlabel.setVisible(true);
          password.setVisible(true);
          pwdEmptyLabel.setVisible(true);
          Dimension d = jpanel.getPreferredSize();
          int jpanelHeight = d.height;
          jpanel.setSize(new Dimension( 389, jpanelHeight));
          String stype = ChangeDBServer.getActiveDB();
          userName.setText("");
          if(stype.equals("mysql") || stype.equals("postgres")) {
          userName.setText("");
          password.setText("");
          }
      }
      else
      {
          sqlauthtype.setSelected(false);
          winauthtype.setSelected(true);
          domainlabel.setVisible(false);
          domainName.setVisible(false);
          domainName.setText(((String)hash.get("DOMAINNAME")));
          userLabel.setVisible(false);
          userName.setVisible(false);
          if (eastPanel != null){
          eastPanel.setBorder(new EmptyBorder(0,0,0,85));
          }
          pwdlabel.setVisible(false);
          password.setVisible(false);
          pwdEmptyLabel.setVisible(false);
          Dimension d = jpanel.getPreferredSize();
          int jpanelHeight = d.height;
          jpanel.setSize(new Dimension( 385, jpanelHeight));

      }
      saveButton.setLocation( 70 , ((int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20) );
      testButton.setLocation( 80+saveButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
      cancelButton.setLocation( 90+saveButton.getPreferredSize().width+testButton.getPreferredSize().width , (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
      String host="";
      String port="";
      String username="";
      if("mssql".equalsIgnoreCase(ChangeDBServer.getActiveDB())) {
      host=(String)(dbDetMap.get("HOST"));
      port=(String)(dbDetMap.get("PORT"));
      username=(String)(dbDetMap.get("USERNAME"));
      }
      serverAddress.setText(host);
      this.port.setText(port);
      password.setText("");
      userName.setText(username);
      jPanel1.setSize(new Dimension(463, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 40));
      setSize(new Dimension(480, (int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height) + 120));           
   }


/**
 * One JCheckBox is restamped for every cell. The combo's action listener reaches checkBox directly
 * to keep the tick in step with the entry's state.
 */
class CheckComboRenderer implements ListCellRenderer {
        JCheckBox checkBox;

        public CheckComboRenderer() {
            checkBox = new JCheckBox();
        }
        
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            
            CheckComboStore store=(CheckComboStore)value;
            checkBox.setText(store.id);
            checkBox.setSelected(store.state);
            // Selected cells use the look-and-feel's combo selection colour, and all others use
            // the panel background.
            checkBox.setBackground(isSelected ? UIManager.getColor("ComboBox.selectionBackground") : UIManager.getColor("Panel.background"));
            return checkBox;
        } 
}


/**
 * id is an entry of ids, and state is whether that product is chosen. state is flipped by
 * auto-unboxing, so every constructor call here passes a non-null value.
 */
class CheckComboStore {
    String id;
    Boolean state;
    
    public CheckComboStore(String id, Boolean state) {
        this.id = id;
        this.state = state;
    }

}


/**
 * Sends one product's CHANGE_DB request with the connection parameters. Failures are printed and
 * kept in failure for the caller's report.
 */
public static class MyRunnable implements Runnable {
	/**
	 * Must hold PRODUCT_ID as a Long, which run casts before calling RestAPI.
	 */
	private final JSONObject prodProp;
	private JSONObject params;
	/**
	 * Set after construction and before execute, and used only to label this worker's line in the
	 * report.
	 */
	String id;
	/**
	 * Written on a pool thread and read by the save thread once the pool has terminated. It stays
	 * null on success.
	 */
	volatile String failure = null;
	MyRunnable(JSONObject prodProp, JSONObject params) {
		this.prodProp = prodProp;
		this.params = params;
	}
	public void run() {
		StringBuilder apiUrl = null;
		try {
			RestAPI restAPI = new RestAPI();
			Properties param = new Properties();
			// The connection parameters travel under the single key "params" of the CHANGE_DB
			// call.
			param.put("params",params);
			restAPI.execute((Long)prodProp.get("PRODUCT_ID"), "CHANGE_DB", param);
		} catch(Exception e) {
			e.printStackTrace();
			failure = String.valueOf(e);
		}
	}
}

/**
 * doCheck selects test or save. run then re-enables the frame and buttons, including after the
 * early returns in either operation, though a successful save exits the JVM first.
 */
public class DBOperation implements Runnable 
{
	boolean doCheck = true;
	public DBOperation(boolean flag){
	    this.doCheck = flag;
	}

    public void run() {
		if (doCheck){
	    	doCheckDBOperation();
		} else {
	    	doSaveDBOperation();
		}
		// setEnabled here is the outer frame's method, reversing the setEnabled(false) in the
		// button listeners.
		setEnabled(true);
		testButton.setEnabled(true);
		saveButton.setEnabled(true);
        cancelButton.setEnabled(true);  
    }    
}
}
