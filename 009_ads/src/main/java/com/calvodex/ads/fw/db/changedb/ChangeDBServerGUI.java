/*
 * Runs a Swing window that switches the product's database to another server, and for a parent
 * product can do so for several integrated products at once. main performs start-up checks, starts
 * the bundled persistence server by reflection and decides whether the product dropdown shows. The
 * constructor then builds an absolutely positioned layout whose listeners re-show fields and move
 * components for each server type. The test and configure buttons disable the controls and run
 * doCheckDBOperation or doSaveDBOperation on a new DBOperation thread. Saving validates input,
 * creates each database, switches the local product directly and other products through
 * MyRunnable, then exits on success.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.text.MessageFormat;
import java.util.ArrayList;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JFrame built on a JLayeredPane, where every component is placed with setBounds or setLocation.
 * The listeners below recompute those positions whenever fields are shown or hidden.
 */
public class ChangeDBServerGUI extends JFrame {

    /**
     * Title of the dialogs this frame shows, built in the constructor from the product display
     * name and a localized error heading.
     */
    private String alertTitle = null;
    /**
     * Connection details of the database active at start-up. callPGSQLUI and callMSSQLUI prefill
     * host, port and user from it only when the active type matches the chosen one.
     * doSaveDBOperation passes its DB_SERVER_NAME entry as BUILT_IN_DB.
     */
    private HashMap dbDetMap = null;
    /**
     * Size of the thread pool that sends change requests to other products; with more than ten
     * remote products selected, the extra requests wait in the pool's queue.
     */
    private static final int MYTHREADS = 10;
    /**
     * Set from the migrate check box. When true, doSaveDBOperation also requires the current
     * database server to be running, sends MIGRATE as true and shows the migration-started text
     * instead of the restart text.
     */
    private static boolean migrateData = false;
    /**
     * Starts true, and main clears it unless a .lock file exists and this is a parent product. It
     * decides how the product list is filled, whether database tags show and whether other
     * products are contacted.
     */
    private static boolean showDropdown = true;
    private static Logger log = Logger.getLogger("ADSLogger");
    /**
     * Localized text bundle; main assigns it before creating the frame, and the constructor reads
     * it immediately, so it must be set first.
     */
    private static ADSResourceBundle rb = null;
    /**
     * Instance of the bundled persistence class, created reflectively in the static block. main
     * calls its startServer, and the cancel, close and save paths call stopDB through reflection.
     */
    private static Object standAlonePersObj = null;
    /**
     * Products that can be configured. Positions in this array line up with the dblabel, database
     * and dbProdLabel arrays, and getProductIndex maps a display name back to that position.
     */
    JSONArray productsList = ChangeDBHandler.getChangeDBProducts();
    /**
     * Absolute paths chosen in the BCP file dialogs. doSaveDBOperation reads them only when the
     * matching text field has been made read-only, which the dialogs do on a successful pick.
     */
    String bcpDllPath = null;
    String bcpRllPath = null;
    private JComboBox serverType;
    private JComboBox sqlinstance;
    private JLabel sqlinstancelabel;
    private JLabel serverTypeLabel;
    private JLabel productLabel;
    private JLabel addressLabel;
    private JLabel authtypelabel;
    /**
     * One label per product, but only index 0 is given text and placed; the per-product names are
     * shown by dbProdLabel next to each field.
     */
    private JLabel[] dblabel;
    private JLabel domainlabel;
    private JLabel portlabel;
    private JLabel userLabel;
    private JLabel pwdlabel;
    private JPasswordField password;
    private JTextField serverAddress;
    private JTextField bcpDllFile;
    private JTextField bcpRllFile;
    /**
     * One database name field per product, held in row i of panel1; fields for products that are
     * not checked stay hidden.
     */
    private JTextField[] database;
    private JRadioButton winauthtype;
    private JRadioButton sqlauthtype;
    private JTextField domainName;
    private JTextField userName;
    private JTextField port;
    /**
     * Its text doubles as the record of checked products: the combo listener appends and removes
     * names in it and treats empty text as nothing checked.
     */
    private JLabel dummyField;
    private JButton cancelButton;
    private JButton testButton;
    private JButton saveButton;
    private JButton openButton;
    private JButton openButton1;
    private JPanel jPanel1;
    private JPanel panel1;
    private JPanel jpanel;
    private JPanel radioPanel;
    private JPanel panelLabel;
    private JPanel panelField;
    /**
     * Check-box items of the product combo. An item's state is true when that product is checked,
     * and both DB operations act on checked items, looked up by display name.
     */
    private CheckComboStore[] stores;
    private JCheckBox migrate;
    private JLabel migrateLabel;
    private JLabel pwdEmptyLabel;
    private JLabel bcpFileLabel;
    private JLabel bcpRllLabel;
    private JLabel[] dbProdLabel;
    private JPanel westPanel;
    private JPanel centerPanel;
    private JPanel eastPanel;
    /**
     * Lets anonymous listeners resize the frame, since this inside them refers to the listener.
     */
    private ChangeDBServerGUI self = this;


    static {
        try {
            // Runs once when the class loads. If the class cannot be loaded or instantiated, the
            // stack trace is printed and the field stays null, so later reflective calls throw and
            // their own catch blocks print the error.
            standAlonePersObj = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the active database's details, then builds the title and the layout. Any exception
     * from these steps is printed rather than thrown, leaving a possibly half-built frame that
     * main still shows.
     */
    public ChangeDBServerGUI() throws Exception {
        super();
        try {
            jPanel1 = new JPanel();
            dbDetMap = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
            alertTitle = CommonUtil.getProductDisplayName() + " - " + rb.getString("ads.system.changedb.changedb_error");
            initComponents();
            // Set after the layout is built, as a JVM-wide system property visible to any code
            // this process runs later.
            System.setProperty("concurrent.tablecreation", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the components first, then adds and places them on the layered pane from top to
     * bottom: product row, server type, host, port, SQL instance, BCP files, database fields in
     * panel1, the credential panel jpanel, and the buttons. westPanel, centerPanel and eastPanel
     * are created only after the server-type listener may already have fired, which is why
     * callPGSQLUI and callMSSQLUI check eastPanel for null.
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
        dblabel = new JLabel[productsList.length()];
        domainlabel = new JLabel();
        portlabel = new JLabel();
        winauthtype = new JRadioButton();
        sqlauthtype = new JRadioButton();
        database = new JTextField[productsList.length()];
        domainName = new JTextField();
        userLabel = new JLabel();
        userName = new JTextField();
        bcpDllFile = new JTextField();
        bcpRllFile = new JTextField();
        pwdlabel = new JLabel();
        password = new JPasswordField();

        cancelButton = new JButton() {
            // Paints a vertical gradient: from the background colour at the top to white at one
            // third of the height, then back to the background colour at the bottom. For example,
            // a 26-pixel button is whitest at y = 8. It draws on a disposed copy of the Graphics,
            // then super paints text and border over it because content-area filling is off.
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setPaint(new GradientPaint(new Point(0, 0),
                        getBackground(),
                        new Point(0, getHeight()/3),
                        Color.WHITE));
                g2.fillRect(0, 0,
                        getWidth(), getHeight()/3);
                g2.setPaint(new GradientPaint(new Point(0, getHeight()/3),
                        Color.WHITE,
                        new Point(0, getHeight()),
                        getBackground()));
                g2.fillRect(0, getHeight()/3,
                        getWidth(), getHeight());
                g2.dispose();

                super.paintComponent(g);
            }
        };
        cancelButton.setContentAreaFilled(false);
        cancelButton.setBackground(new Color(192, 192, 192));

        testButton = new JButton();
        saveButton = new JButton();
        openButton = new JButton();
        openButton1 = new JButton();
        dummyField = new JLabel();
        migrate = new JCheckBox();
        migrateLabel = new JLabel();
        dbProdLabel = new JLabel[productsList.length()];
        panel1 = new JPanel();
        jpanel = new JPanel();
        pwdEmptyLabel = new JLabel();
        bcpFileLabel = new JLabel();
        bcpRllLabel = new JLabel();
        radioPanel = new JPanel();
        // Builds the per-product components in step with productsList, so index i in each array
        // belongs to product i.
        for(int i=0; i<productsList.length(); i++) {
            dblabel[i] = new JLabel();
            database[i] = new JTextField();
            dbProdLabel[i] = new JLabel();
        }

        // Closing the window exits the JVM; the windowClosing listener added in main runs first
        // and stops the bundled database.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // JLayeredPane has no layout manager by default, so each component below is positioned by
        // hand. add(c, 0) puts c at index 0 of the default layer, the front within that layer.
        JLayeredPane layeredPane = new JLayeredPane();
        setContentPane(layeredPane);

        serverTypeLabel.setText(rb.getString("ads.system.changedb.server_type"));
        layeredPane.add(serverTypeLabel, 0);
        serverTypeLabel.setBounds(40, 50, 100, 20);
        dummyField.setBorder(BorderFactory.createEmptyBorder(0,2,0,0));

        productLabel.setText(rb.getString("ads.system.changedb.select_product"));
        layeredPane.add(productLabel, 0);
        productLabel.setBounds(40, 20, 100, 20);

        // First pass counts the products to list: the current product, matched by name, and any
        // product ChangeDBHandler reports as integrated. Each is marked with IS_INTEGRATED so the
        // second pass can size and fill stores. Example: three products of which two are counted
        // give a stores array of length 2, filled in list order.
        int count = 0;
        if(showDropdown) {
            for(int i=0; i<productsList.length(); i++){
                JSONObject currentProduct = productsList.getJSONObject(i);
                Long prodId = currentProduct.getLong("PRODUCT_ID");
                String productName = currentProduct.optString("PRODUCT_NAME",null);
                log.info("product id : "+prodId);
                if(productName.equalsIgnoreCase(CommonUtil.getProductName()) || ChangeDBHandler.isProductIntegrated(prodId,currentProduct.optString("DATABASE_NAME",null))){
                    count++;
                    currentProduct.put("IS_INTEGRATED",true);
                }
            }
            stores = new CheckComboStore[count];
            count = 0;
            for(int j=0; j<productsList.length(); j++) {
                JSONObject currentProduct = productsList.getJSONObject(j);
                boolean isIntegrated = currentProduct.getBoolean("IS_INTEGRATED");
                if(isIntegrated){
                    stores[count] = new CheckComboStore(currentProduct.optString("DISPLAY_NAME",null), currentProduct.getBoolean("IS_ENABLED"));
                    count++;
                }
            }
        }
        // When this is not a parent product or the dropdown is hidden, the array is rebuilt with
        // an item for every product, replacing the filtered one. Stores index i then matches
        // productsList index i.
        if(!CommonUtil.isParentProduct() || !showDropdown) {
            stores = new CheckComboStore[productsList.length()];
            for(int j=0; j<productsList.length(); j++) {
                JSONObject currentProduct = productsList.getJSONObject(j);
                stores[j] = new CheckComboStore(currentProduct.optString("DISPLAY_NAME",null), currentProduct.getBoolean("IS_ENABLED"));
            }
        }

        JComboBox productCombo = new JComboBox(stores);
        productCombo.setRenderer(new CheckComboRenderer());
        // Turns a single-select combo into a multi-select list. Each selection flips the chosen
        // item's state instead of replacing the previous choice, and shows or hides that product's
        // database field and tag. It then updates dummyField and moves everything below panel1 by
        // the change in its height.
        productCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionevent) {
                JComboBox comboBox = (JComboBox)actionevent.getSource();
                Dimension panelSize = panel1.getPreferredSize();
                int oldHeight =panelSize.height;
                if(comboBox.getSelectedItem()!= null) {
                    CheckComboStore store = (CheckComboStore)comboBox.getSelectedItem();
                    CheckComboRenderer renderer = (CheckComboRenderer)comboBox.getRenderer();
                    // Updates the shared renderer check box at once, so the popup shows the new
                    // state.
                    renderer.checkBox.setSelected(store.state = !store.state);
                    int index = ChangeDBHandler.getProductIndex(productsList, store.id);
                    if(store.state){
                        // A checked product is appended as ", name". An unchecked one has its name
                        // removed, leaving a stray separator that the two cleanup steps below
                        // remove.
                        dummyField.setText(dummyField.getText()+", "+store.id.toString());
                        database[index].setVisible(true);
                        dbProdLabel[index].setVisible(true);
                    }
                    else {
                        dummyField.setText(dummyField.getText().replace(store.id, ""));
                        database[index].setVisible(false);
                        dbProdLabel[index].setVisible(false);
                    }
                    // Strips a leading or trailing ", " and collapses a doubled separator.
                    // Example: "A, B, C" with B unchecked becomes "A, , C" and then "A, C"; with A
                    // unchecked it becomes ", B, C" and then "B, C".
                    dummyField.setText(dummyField.getText().replaceAll("^, |, $", ""));
                    dummyField.setText(dummyField.getText().replace(", , ", ", "));
                    // Empty text means the last checked product was just unchecked. The first item
                    // is then selected and flipped back on so one product stays checked, and the
                    // first product's field and label are shown again.
                    if(dummyField.getText().equalsIgnoreCase("")) {
                        comboBox.setSelectedIndex(0);
                        store = (CheckComboStore)comboBox.getSelectedItem();
                        dummyField.setText(store.id);
                        renderer = (CheckComboRenderer)comboBox.getRenderer();
                        renderer.checkBox.setSelected(store.state = !store.state);
                        database[0].setVisible(true);
                        dblabel[0].setVisible(true);
                        dbProdLabel[0].setVisible(true);
                    }
                }
                else{
                    // Reached when the selection is cleared, as setSelectedIndex(-1) below does;
                    // only the first item's state is flipped, without touching fields or
                    // dummyField.
                    CheckComboStore store = (CheckComboStore)comboBox.getItemAt(0);
                    CheckComboRenderer renderer = (CheckComboRenderer)comboBox.getRenderer();
                    renderer.checkBox.setSelected(store.state = !store.state);
                }
                // panel1's preferred height changes when its rows are shown or hidden, and jpanel
                // moves by the difference. The buttons sit 20 pixels below jpanel with 10-pixel
                // gaps from x = 70, and the frame grows to jpanel's bottom plus 120. Example: a
                // second database row raising panel1 from 24 to 48 pixels moves jpanel and the
                // buttons down 24.
                panelSize = panel1.getPreferredSize();
                int newHeight =panelSize.height;
                panel1.setSize(new Dimension(280, newHeight));
                jpanel.setLocation((int)jpanel.getLocation().getX(), (int)jpanel.getLocation().getY()+(newHeight-oldHeight));
                saveButton.setLocation(70, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                jPanel1.setSize(new Dimension(463,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+40));
                self.setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+120));
            }
        });
        layeredPane.add(productCombo, 0);
        productCombo.setBounds(180, 20, 180, 24);
        // Label drawn over the combo box showing the selected products
        dummyField.setText(CommonUtil.getProductDisplayName());
        // The Integer constraint puts dummyField on layer 1, above the default layer 0 holding the
        // combo box, so it paints over the combo's text.
        layeredPane.add(dummyField, new Integer(1));
        dummyField.setBounds(182, 22, 157, 20);
        dummyField.setOpaque(true);

        // In single-product mode, the current product is found by name and selected
        // programmatically, so the listener checks it and shows its database field. The product
        // row is then hidden.
        if(!CommonUtil.isParentProduct() || !showDropdown) {
            int i;
            for(i=0; i<productsList.length(); i++){
                JSONObject currentProduct = productsList.getJSONObject(i);
                String productName = currentProduct.optString("PRODUCT_NAME",null);
                if(CommonUtil.getProductName().equalsIgnoreCase(productName)){
                    break;
                }
            }
            productCombo.setSelectedIndex(-1);
            productCombo.setSelectedIndex(i);
            productLabel.setVisible(false);
            dummyField.setVisible(false);
            productCombo.setVisible(false);
        }

        // Only these two types are offered. The first one, PostgreSQL Server, is the default
        // selection until the active database is applied below.
        ArrayList arraylist = new ArrayList();
        arraylist.add("PostgreSQL Server");
        arraylist.add("MSSQL Server");
        int typeCount = arraylist.size();
        String as[] = new String[typeCount];
        for(int l = 0; l < typeCount; l++)
            as[l] = (String)arraylist.get(l);

        serverType.setModel(new DefaultComboBoxModel(as));
        layeredPane.add(serverType, 0);
        serverType.setBounds(180, 50, 180, 24);
        serverType.addItemListener(new ItemListener() {
            // Acts only on SELECTED events. Each change of server type clears host, port, user and
            // password before the type-specific layout method refills what it can.
            public void itemStateChanged(ItemEvent event) {
                JComboBox comboBox = (JComboBox) event.getSource();
                Object item = event.getItem();

                String stype = item.toString();
                try {
                    if (event.getStateChange() == ItemEvent.SELECTED) {
                        serverAddress.setText("");
                        port.setText("");
                        userName.setText("");
                        password.setText("");

                        if ("MSSQL Server".equals(stype)) {
                            // checkBCPFiles returns "BCP OK" when its check passes and a message
                            // otherwise. On a message, the selection is put back to PostgreSQL
                            // Server, which fires this listener again and runs callPGSQLUI.
                            String alertMsg = ChangeDBHandler.checkBCPFiles();
                            if (!"BCP OK".equals(alertMsg)) {
                                log.info(alertMsg);
                                JOptionPane.showMessageDialog(null, alertMsg, alertTitle, 2);
                                toFront();
                                // When the message mentions the native client, the help page from
                                // the MIGRATE_HELP_LINK product parameter is opened through the
                                // Windows rundll32 URL handler before switching back.
                                if (alertMsg.indexOf("SQL Native Client") != -1) {
                                    Runtime runtime = Runtime.getRuntime();
                                    runtime.exec("rundll32 url.dll,FileProtocolHandler " + CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
                                    serverType.setSelectedItem("PostgreSQL Server");
                                } else {

                                    serverType.setSelectedItem("PostgreSQL Server");
                                }
                            } else {
                                // false keeps the BCP file pickers hidden, since the check passed.
                                callMSSQLUI(false);
                            }
                        } else if (stype.equalsIgnoreCase("Mysql Server")) {
                            callMYSQLUI();
                        } else if (stype.equalsIgnoreCase("PostgreSQL Server")) {
                            callPGSQLUI();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        HashMap dbDetails = null;
        // Applies the database active at start-up. stype keeps "mssql" only if getActiveDB throws;
        // for a known type it becomes the display name, which later decides the instance list and
        // the vertical offset. Selecting a different item here fires the listener above as well as
        // the direct call. The relative moves these calls make to dblabel[0] and panel1 are
        // replaced by the absolute positions set further down.
        String stype = "mssql";
        try {
            stype = ChangeDBServer.getActiveDB();
            if ("mysql".equals(stype)) {
                stype = "Mysql Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
                serverType.setSelectedItem(stype);
                callMYSQLUI();
            } else if ("mssql".equals(stype)) {
                stype = "MSSQL Server";
                sqlinstance.setVisible(true);
                sqlinstancelabel.setVisible(true);
                serverType.setSelectedItem(stype);
                callMSSQLUI(false);
            } else if (stype.equals("postgres")) {
                stype = "PostgreSQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
                serverType.setSelectedItem(stype);
                callPGSQLUI();
            }
            serverType.setEditable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        addressLabel.setText(rb.getString("ads.system.changedb.host_name"));
        layeredPane.add(addressLabel, 0);
        addressLabel.setBounds(40, 90, 110, 15);

        if(serverAddress.getText().equals("")) {
            serverAddress.setText("");
        }

        layeredPane.add(serverAddress, 0);
        serverAddress.setBounds(180, 90, 180, 19);
        // Runs when focus leaves the host field for anything but a button labelled "Change" or
        // "Test Connection", and only when MSSQL is chosen. The named instances on that host are
        // then looked up and the first entry's fields copied back. A button is recognised by its
        // toString containing the class name.
        serverAddress.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                JButton sourceButton = null;
                String source = evt.getOppositeComponent().toString();
                if(source.contains("JButton")) {
                    sourceButton = (JButton) evt.getOppositeComponent();
                }

                if (sourceButton == null || (!sourceButton.getText().equalsIgnoreCase("Change") && !sourceButton.getText().equalsIgnoreCase("Test Connection"))) {
                    String stype = serverType.getSelectedItem().toString();
                    if ("MSSQL Server".equals(stype)) {

                        sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
                        if(sqlinstance.getSelectedItem()!=null) {
                            String instance_details = sqlinstance.getSelectedItem().toString();
                            // Entries are separated by ";". Element 0 replaces the host and
                            // element 2, when present, the port. Example: "srv;inst;1433" sets
                            // host "srv" and port "1433"; a two-part entry leaves the port
                            // unchanged.
                            String values[] = instance_details.split(";");
                            serverAddress.setText(values[0]);
                            if (values.length > 2) {
                                port.setText(values[2]);
                            }
                        }
                    }
                }
            }
        });

        layeredPane.add(portlabel, 0);
        portlabel.setText(rb.getString("ads.system.changedb.port"));
        portlabel.setBounds(40, 120, 110, 15);

        layeredPane.add(port, 0);
        port.setBounds(180, 120, 180, 19);

        layeredPane.add(sqlinstancelabel, 0);
        sqlinstancelabel.setText(rb.getString("ads.system.changedb.select_server_instances"));
        sqlinstancelabel.setBounds(40, 145, 420, 24);

        layeredPane.add(sqlinstance, 0);
        sqlinstance.setBounds(180, 150, 260, 24);

        // Prefills the instance list at start-up when MSSQL is the active database.
        if("MSSQL Server".equals(stype) && serverAddress.getText() != null) {
            sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
        }

        // Choosing an instance copies its host into the field, and also its port when there are
        // more than two parts, using the same ";" split as the focus listener.
        sqlinstance.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                String instance_details = sqlinstance.getSelectedItem().toString();
                String values[] = instance_details.split(";");
                serverAddress.setText(values[0]);
                if(values.length > 2){
                    port.setText(values[2]);
                }
            }
        });

        bcpFileLabel.setText(rb.getString("ads.system.changedb.select_bcp_exe_file"));
        bcpFileLabel.setBounds(40, 180, 420, 24);
        layeredPane.add(bcpFileLabel, 0);

        bcpDllFile.setBounds(180, 185, 150, 19);
        layeredPane.add(bcpDllFile, 0);

        bcpRllLabel.setText(rb.getString("ads.system.changedb.select_bcp_rll_file"));
        bcpRllLabel.setBounds(40, 210, 420, 24);
        layeredPane.add(bcpRllLabel, 0);

        bcpRllFile.setBounds(180, 215, 150, 19);
        layeredPane.add(bcpRllFile, 0);
        openButton.setBounds(340, 185, 100, 19);
        openButton.setText(rb.getString("ads.system.changedb.select_exe"));
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Multi-select is enabled, but exactly one file is accepted; any other count shows
                // an error and keeps the previous choice. The filter lists directories and names
                // ending in .exe, compared case-sensitively.
                final JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        if (f.getName().endsWith(".exe")) {
                            return true;
                        }
                        return false;
                    }

                    public String getDescription() {
                        return "Executable Files";
                    }
                });
                int option = chooser.showOpenDialog(ChangeDBServerGUI.this);
                if (option == JFileChooser.APPROVE_OPTION) {
                    File[] selectedFiles = chooser.getSelectedFiles();
                    if (selectedFiles.length != 1) {
                        JOptionPane.showMessageDialog(chooser,
                                rb.getString("ads.system.changedb.alert_select_file"),
                                alertTitle, JOptionPane.ERROR_MESSAGE);
                        toFront();
                    } else {
                        // Keeps the full path for reading and shows only the name. Making the
                        // field read-only is the signal doSaveDBOperation uses to include this
                        // file.
                        bcpDllPath = selectedFiles[0].getAbsolutePath();
                        String fileName = selectedFiles[0].getName();
                        bcpDllFile.setText(fileName);
                        bcpDllFile.setEditable(false);
                    }
                }
            }
        });
        layeredPane.add(openButton, 0);

        openButton1.setBounds(340, 215, 100, 19);
        openButton1.setText(rb.getString("ads.system.changedb.select_rll"));
        openButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Same flow as the executable picker, but for a file ending in .rll, stored in
                // bcpRllPath and bcpRllFile.
                final JFileChooser chooser1 = new JFileChooser();
                chooser1.setMultiSelectionEnabled(true);
                chooser1.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        if (f.getName().endsWith(".rll")) {
                            return true;
                        }
                        return false;
                    }

                    public String getDescription() {
                        return "Executable Files";
                    }
                });
                int option1 = chooser1.showOpenDialog(ChangeDBServerGUI.this);
                if (option1 == JFileChooser.APPROVE_OPTION) {
                    File[] selectedFiles = chooser1.getSelectedFiles();
                    if (selectedFiles.length != 1) {
                        JOptionPane.showMessageDialog(chooser1,
                                rb.getString("ads.system.changedb.alert_select_file"),
                                alertTitle, JOptionPane.ERROR_MESSAGE);
                        toFront();
                    } else {
                        bcpRllPath = selectedFiles[0].getAbsolutePath();
                        String fileName = selectedFiles[0].getName();
                        bcpRllFile.setText(fileName);
                        bcpRllFile.setEditable(false);
                    }

                }


            }

        });

        layeredPane.add(openButton1, 0);

        // Vertical room for the MSSQL rows: 100 pixels when the BCP check fails, 50 when it
        // passes, 0 for other types. Example: MSSQL with the check passing puts the database label
        // at y = 210 and panel1 at y = 200.
        int offset = 0;
        if ("MSSQL Server".equals(stype)) {
            try {
                String alertMsg = ChangeDBHandler.checkBCPFiles();
                if (!"BCP OK".equals(alertMsg)) {
                    offset = 100;
                } else {
                    offset = 50;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dblabel[0].setText(rb.getString("ads.system.changedb.database_name"));
        dblabel[0].setBounds(40, 160+offset, 110, 15);
        layeredPane.add(dblabel[0], 0);

        // One constraints object is reused for panel1 and later eastPanel, so each add sets gridx,
        // gridy and gridwidth itself. Fields are left-aligned with a 5-pixel top gap.
        panel1.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(5,0,0,0);
        constraints.gridwidth = 1;

        // Row i holds product i's field, prefilled with its current DATABASE_NAME, and its
        // TAG_NAME in gray when a tag column is wanted. Rows of products other than the current
        // one start hidden and appear when the product is checked.
        for(int i=0; i<productsList.length(); i++){
            JSONObject currentProduct = productsList.getJSONObject(i);
            database[i].setEditable(true);
            database[i].setText(currentProduct.optString("DATABASE_NAME",null));
            database[i].setPreferredSize(new Dimension(150,19));
            database[i].setMinimumSize(new Dimension(150,19));
            constraints.gridx = 0;
            constraints.gridy = i;
            panel1.add(database[i], constraints);

            constraints.gridx = 1;
            constraints.gridy = i;
            if(CommonUtil.isParentProduct() || showDropdown) {
                String productTagName = currentProduct.optString("TAG_NAME",null);
                dbProdLabel[i].setText(productTagName);
                dbProdLabel[i].setForeground(Color.gray);
                panel1.add(dbProdLabel[i], constraints);
            }
            String productName = currentProduct.optString("PRODUCT_NAME",null);


            if(!CommonUtil.getProductName().equalsIgnoreCase(productName)) {
                database[i].setVisible(false);
                dbProdLabel[i].setVisible(false);
            }
        }

        // panel1 gets its preferred height; that height, panelHeight, places jpanel and the
        // buttons below it.
        panel1.setLocation(180, 150+offset);
        Dimension dimension = panel1.getPreferredSize();
        int panelHeight =dimension.height;
        panel1.setSize(new Dimension(280, panelHeight));

        layeredPane.add(panel1, 0);

        // jpanel holds the labels in westPanel, stacked vertically with a 5-pixel top and bottom
        // margin each, and the matching inputs in eastPanel's grid.
        jpanel.setLayout(new BorderLayout());
        westPanel = new JPanel();
        centerPanel = new JPanel();
        eastPanel = new JPanel();

        Border margin = new EmptyBorder(5, 0, 5, 0);

        westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));

        authtypelabel.setText(rb.getString("ads.system.changedb.authentication"));
        authtypelabel.setBorder(new CompoundBorder(authtypelabel.getBorder(), margin));
        westPanel.add(authtypelabel);

        domainlabel.setText(rb.getString("ads.system.changedb.domain_name"));
        domainlabel.setBorder(new CompoundBorder(domainlabel.getBorder(), margin));
        westPanel.add(domainlabel);

        userLabel.setText(rb.getString("ads.system.changedb.user_name"));
        userLabel.setBorder(new CompoundBorder(userLabel.getBorder(), margin));
        westPanel.add(userLabel);

        pwdlabel.setText(rb.getString("ads.system.changedb.password"));
        pwdlabel.setBorder(new CompoundBorder(pwdlabel.getBorder(), margin));
        westPanel.add(pwdlabel);

        eastPanel.setLayout(new GridBagLayout());

        winauthtype.setText(rb.getString("ads.system.changedb.win_auth"));
        sqlauthtype.setText(rb.getString("ads.system.changedb.sql_server_auth"));
        radioPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));

        // The group keeps the two authentication choices exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(winauthtype);
        group.add(sqlauthtype);
        radioPanel.add(winauthtype);
        radioPanel.add(sqlauthtype);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        eastPanel.add(radioPanel, constraints);

        domainName.setText("");
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        domainName.setPreferredSize(new Dimension(180,19));
        domainName.setMinimumSize(new Dimension(180,19));
        eastPanel.add(domainName, constraints);

        winauthtype.addActionListener(new ActionListener() {

            // Windows authentication shows domain, user and password and clears user and password.
            // It then reruns the same layout as the combo listener, with jpanel at width 389.
            public void actionPerformed(ActionEvent evt) {
                sqlauthtype.setSelected(false);
                domainlabel.setVisible(true);
                domainName.setVisible(true);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                password.setVisible(true);
                pwdEmptyLabel.setVisible(true);
                userName.setText("");
                password.setText("");

                jpanel.setSize(new Dimension(389, jpanel.getPreferredSize().height));
                saveButton.setLocation(70, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                jPanel1.setSize(new Dimension(463,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+40));
                self.setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+120));

                eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));

            }
        });

        sqlauthtype.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // SQL authentication hides the domain row and shows user and password, then reruns
                // the same layout.
                winauthtype.setSelected(false);
                domainlabel.setVisible(false);
                domainName.setVisible(false);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                pwdEmptyLabel.setVisible(true);
                password.setVisible(true);
                if (userName.getText().equals("")) {
                    userName.setText("");
                    password.setText("");
                }

                jpanel.setSize(new Dimension(389, jpanel.getPreferredSize().height));

                saveButton.setLocation(70, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                cancelButton.setLocation(90 + saveButton.getPreferredSize().width + testButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
                jPanel1.setSize(new Dimension(463,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+40));
                self.setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+120));

                eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));

            }
        });

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        userName.setPreferredSize(new Dimension(180,19));
        eastPanel.add(userName, constraints);

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 2;

        password.setPreferredSize(new Dimension(180,19));

        eastPanel.add(password, constraints);

        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 2;

        migrate.setBorder(BorderFactory.createLineBorder(Color.blue));
        winauthtype.setBorder(BorderFactory.createLineBorder(Color.blue));
        migrate.setText(rb.getString("ads.system.changedb.migrate_existing_data"));
        eastPanel.add(migrate, constraints);

        // Records the choice in the static migrateData read by doSaveDBOperation. Checking it
        // warns that products will be shut down, using the singular text when this is not a parent
        // product and the dropdown is hidden.
        migrate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AbstractButton abstractButton = (AbstractButton) evt.getSource();
                boolean selected = abstractButton.getModel().isSelected();
                migrateData = selected;
                if (selected) {
                    String alertMsg = "";
                    if(!CommonUtil.isParentProduct() && !showDropdown) {
                        alertMsg = rb.getString("ads.system.changedb.alert_migration_product_shutdown");
                    }
                    else{
                        alertMsg = rb.getString("ads.system.changedb.alert_migration_products_shutdown");
                    }
                    JOptionPane.showMessageDialog(null, alertMsg, alertTitle, 2);
                    toFront();
                }
            }
        });

        saveButton.setText(rb.getString("ads.system.changedb.configure_database"));
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 1;
        saveButton.setPreferredSize(new Dimension(saveButton.getPreferredSize().width,26));
        saveButton.setMargin(new Insets(9, 1, 9, 1));
        saveButton.addActionListener(new ActionListener() {
            // Disables the buttons and the frame, then runs the save on a separate thread;
            // DBOperation.run enables them again when it returns.
            public void actionPerformed(ActionEvent evt) {
                testButton.setEnabled(false);
                saveButton.setEnabled(false);
                cancelButton.setEnabled(false);
                setEnabled(false);
                new Thread(new DBOperation(false)).start();
            }
        });

        testButton.setText(rb.getString("ads.system.changedb.test_connection"));
        constraints.gridx = 1;
        constraints.gridy = 6;
        testButton.setPreferredSize(new Dimension(110,26));
        testButton.setMargin(new Insets(5, 1, 5, 1));
        testButton.addActionListener(new ActionListener() {
            // Same as the save button, but runs doCheckDBOperation.
            public void actionPerformed(ActionEvent evt) {
                testButton.setEnabled(false);
                saveButton.setEnabled(false);
                cancelButton.setEnabled(false);
                setEnabled(false);
                new Thread(new DBOperation(true)).start();
            }
        });

        cancelButton.setText(rb.getString("ads.system.changedb.cancel"));
        constraints.gridx = 2;
        constraints.gridy = 6;
        cancelButton.setPreferredSize(new Dimension(68,26));
        cancelButton.setMargin(new Insets(9, 1, 9, 1));

        cancelButton.addMouseListener(new MouseAdapter() {
            // Stops the bundled database through reflection, printing any failure, then exits the
            // JVM.
            public void mouseClicked(MouseEvent evt) {
                try {
                    Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB", new Class[] {});
                    method.invoke(standAlonePersObj, new Object[] {});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                System.exit(0);
            }
        });

        // jpanel starts right under panel1: y = 150 + offset + panelHeight.
        jpanel.setLocation(40, 150+offset+panelHeight);

        centerPanel.setPreferredSize(new Dimension(50,100));

        jpanel.add(westPanel, BorderLayout.WEST);

        try {
            // Right padding of eastPanel is 70 for SQL authentication and 85 for Windows
            // authentication; callMSSQLUI and the other layout methods use the same values.
            if (!ChangeDBServer.isWinAuthType()) {
                eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
            } else {
                eastPanel.setBorder(new EmptyBorder(0, 0, 0, 85));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        eastPanel.setSize(new Dimension(248, (int) eastPanel.getPreferredSize().getHeight()));
        jpanel.add(eastPanel, BorderLayout.EAST);
        jpanel.setSize(new Dimension(389, jpanel.getPreferredSize().height));
        layeredPane.add(jpanel, 0);

        layeredPane.add(saveButton, 0);
        // Buttons sit 20 pixels below jpanel, since 170 + panelHeight + offset is jpanel's top
        // plus 20, before its height is added. Example: offset 50, panelHeight 29 and a jpanel
        // height of 120 put jpanel at y = 229 and the buttons at y = 369.
        saveButton.setBounds(70, 170+panelHeight+offset +jpanel.getPreferredSize().height, saveButton.getPreferredSize().width, saveButton.getPreferredSize().height);

        layeredPane.add(testButton, 0);
        testButton.setBounds(80+saveButton.getPreferredSize().width, 170+panelHeight+offset +jpanel.getPreferredSize().height, testButton.getPreferredSize().width, testButton.getPreferredSize().height);


        layeredPane.add(cancelButton, 0);
        cancelButton.setBounds(90+saveButton.getPreferredSize().width+testButton.getPreferredSize().width, 170+panelHeight+offset +jpanel.getPreferredSize().height, cancelButton.getPreferredSize().width, cancelButton.getPreferredSize().height);

        // jPanel1 spans the frame width down to 40 pixels below jpanel. The frame itself is 120
        // pixels taller than jpanel's bottom, as in every listener's resize.
        jPanel1.setBounds(0,0,463,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+40);

        add(jPanel1, BorderLayout.CENTER);

        setTitle(CommonUtil.getProductDisplayName() + " - " + rb.getString("ads.system.changedb.configuration"));

        // The window icon is read from the images folder under the SERVER_HOME system property.
        String iconPath = System.getProperty("SERVER_HOME") + File.separator + "images" + File.separator + "AD360spFavicon.jpg";
        Image icon = Toolkit.getDefaultToolkit().getImage(iconPath);
        setIconImage(icon);
        setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+120));
    }

    /**
     * Runs the configure flow on the DBOperation thread. It validates fields, checks other checked
     * products are reachable and runs the MSSQL BCP checks. After confirming the target server is
     * running, and the source too when migrating, it runs the version check, name characters,
     * existing databases, duplicate names, creation and switch per product, waiting for remote
     * switches, and the summary. Each check before creation shows a dialog and stops the later
     * stages on failure; a fully successful run exits the JVM.
     */
    private void doSaveDBOperation() {
        try{
            boolean validation = true;
            String stype = serverType.getSelectedItem().toString();
            String sname = serverAddress.getText();
            String sport = port.getText();
            String db = "";
            String domain = domainName.getText();
            String uname = userName.getText();
            String pwd = password.getText();
            String err = null;
            String serverType = "";
            JSONObject prodProp = new JSONObject();
            JSONArray idList = new JSONArray();
            // Maps the display name to the server key; anything other than the MSSQL and Mysql
            // names is treated as postgres.
            if ("MSSQL Server".equalsIgnoreCase(stype)) {
                serverType = "mssql";
            } else if ("Mysql Server".equalsIgnoreCase(stype)) {
                serverType = "mysql";
            } else {
                serverType = "postgres";
            }
            // True only for MSSQL with the Windows authentication radio selected.
            boolean isWinAuthType = isWindowsAuthentication(stype);
            String instanceName = "";
            // Rules are tried in order, and only the first failure is reported. A host is required
            // here. A blank port is allowed for MSSQL or Windows authentication, and a user name
            // is needed unless Windows authentication is used.
            if (sname.trim().equals("")) {
                err = "ads.system.changedb.alert_invalid_host";
                validation = false;
            } else if (sport.trim().equals("") && !isWinAuthType && !serverType.equals("mssql")) {
                err = "ads.system.changedb.alert_invalid_port";
                validation = false;
            } else if (uname.trim().equals("") && !isWinAuthType) {
                err = "ads.system.changedb.alert_invalid_user_name";
                validation = false;
            } else if (!sport.trim().equals("")) {
                // A given port must parse and lie in 1 to 65535, and MSSQL also refuses ports
                // above 49152. Example: "abc" fails parsing, leaving port 0, which also fails the
                // range test; "50000" is accepted for PostgreSQL but gives the dynamic-port
                // message for MSSQL.
                int port=0;
                try{
                    port = Integer.valueOf(sport);
                }catch(Exception ex) {
                    err = "ads.system.changedb.alert_invalid_port";
                    validation = false;
                }
                if (port < 1 || port > 65535) {
                    err = "ads.system.changedb.alert_invalid_port";
                    validation = false;
                }
                if (port > 49152 && serverType.equals("mssql")){
                    err = "ads.system.changedb.alert_sql_dynamic_port";
                    validation = false;
                }
            }
            else {
                try {
                    if (!isWinAuthType && !serverType.equals("mssql")) {
                        Integer.parseInt(sport);
                    }
                } catch(Exception e) {
                    err = "ads.system.changedb.alert_invalid_port";
                    validation = false;
                }
            }

            if (validation && showDropdown) {
                // err is reset so exception text for several products can be appended. Each
                // checked product other than the current one must answer the change-DB API. One
                // that does not answer ends the save at once with a connection error, and
                // DBOperation.run still re-enables the controls.
                err = "";
                for(CheckComboStore store : stores){
                    if(store.state && showDropdown) {
                        JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, store.id);
                        prodProp = ChangeDBHandler.getProductProperties(productDetails.getLong("PRODUCT_ID"),productDetails.optString("DATABASE_NAME",null));
                        prodProp.put("API_URL","/RestAPI/ChangeDBAPI");
                        try {
                            if(!CommonUtil.getProductName().equalsIgnoreCase(productDetails.optString("PRODUCT_NAME",null))){
                                if (!ChangeDBHandler.checkChangeDBAPI(prodProp)) {
                                    validation = false;
                                    err = "ads.system.changedb.alert_connect_err";
                                    JOptionPane.showMessageDialog(null, rb.getString(err), alertTitle, 0);
                                    toFront();
                                    return;
                                }
                            }

                        } catch (Exception ex) {
                            // An exception marks validation failed and appends the product name
                            // and message to err.
                            validation = false;
                            err = err + store.id + " : " + ex.getMessage() + "\n";
                        }
                    }
                }
            }
            // Collects the PRODUCT_ID of every checked product for the MSSQL BCP check below.
            for(CheckComboStore store : stores){
                if(store.state) {
                    JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, store.id);
                    idList.put(productDetails.getLong("PRODUCT_ID"));
                }
            }
            if (validation && serverType.equalsIgnoreCase("mssql")) {
                JSONObject params = new JSONObject();
                File dllFile=null;
                File rllFile=null;
                // A read-only field means a file was picked in the dialog; its bytes are put in
                // params under the upper-cased file name.
                if(!bcpDllFile.isEditable()) {
                    dllFile = new File(bcpDllPath);
                    params.put(dllFile.getName().toUpperCase(),ChangeDBHandler.readBinaryFile(bcpDllPath));
                }
                if(!bcpRllFile.isEditable()) {
                    rllFile = new File(bcpRllPath);
                    params.put(rllFile.getName().toUpperCase(),ChangeDBHandler.readBinaryFile(bcpRllPath));
                }
                if(params.length()>0){
                    params.put("IDList",idList);
                    // For a parent product, or with the dropdown hidden, picked files are also
                    // written under their lower-cased names into the bin location through
                    // writeBinaryFile.
                    if(CommonUtil.isParentProduct() || !showDropdown) {
                        if(dllFile!=null){
                            ChangeDBHandler.writeBinaryFile(dllFile.getName().toLowerCase(),ChangeDBHandler.readBinaryFile(bcpDllPath), "bin");
                        }
                        if(rllFile!=null){
                            ChangeDBHandler.writeBinaryFile(rllFile.getName().toLowerCase(),ChangeDBHandler.readBinaryFile(bcpRllPath), "bin");
                        }
                    }
                }
                // A child product with the dropdown asks checkBCPFiles about all collected product
                // ids. A failing status whose message mentions bcp selects the missing-files text,
                // and any other failure selects the native-client text. Otherwise the local
                // check's message itself becomes err.
                if(!CommonUtil.isParentProduct() && showDropdown){
                    Properties result = ChangeDBHandler.checkBCPFiles(idList);
                    if(!(Boolean)result.get("STATUS")){
                        if(((String)result.get("STATUS_MESSAGE")).toLowerCase().contains("bcp")){
                            err = "ads.system.changedb.alert_bcp_files_missing";
                        }
                        else{
                            err = "ads.system.changedb.alert_sql_native_client_not_installed";
                        }
                        validation = false;
                    }
                }
                else{
                    String result = ChangeDBHandler.checkBCPFiles();
                    if(!result.equalsIgnoreCase("BCP OK")) {
                        err = result;
                        validation = false;
                    }
                }
            }
            if(!validation) {
                // err is looked up as a key; the native-client case also opens the help page from
                // MIGRATE_HELP_LINK.
                JOptionPane.showMessageDialog(null, rb.getString(err), alertTitle, 0);
                toFront();
                if(err.indexOf("ads.system.changedb.alert_sql_native_client_not_installed") != -1) {
                    try {
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec("rundll32 url.dll,FileProtocolHandler " + CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            if (serverType.equalsIgnoreCase("mssql")) {
                // The instance name is derived from the selected instance entry, which may be null
                // when none is listed.
                String instanceDetails = sqlinstance.getSelectedItem()!=null?sqlinstance.getSelectedItem().toString():null;
                instanceName = ChangeDBHandler.getInstanceName(instanceDetails);
            }
            try {
                ExecutorService executor = Executors.newFixedThreadPool(MYTHREADS);
                String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain, uname, pwd, instanceName);
                String sourceRunning = ChangeDBServer.isActiveDBServerRunning();
                // Continues only if the target server answers "yes" and, when migrating, the
                // current server does too. Otherwise the final dialog shows sourceRunning as a
                // text key when the target is up, or running as a pattern with the host filled in.
                if ("yes".equals(running) && (!migrateData || "yes".equals(sourceRunning))) {
                    boolean isError = false;

                    // A failed version check opens the help page and sets isError, which skips
                    // every later stage.
                    if (!ChangeDBHandler.versionCheck(serverType, sname, sport, isWinAuthType, uname, pwd)) {
                        JOptionPane.showMessageDialog(null, MessageFormat.format(rb.getString("ads.system.changedb.version_error"), stype), alertTitle, JOptionPane.PLAIN_MESSAGE);
                        toFront();
                        try {
                            Runtime runtime = Runtime.getRuntime();
                            runtime.exec("rundll32 url.dll,FileProtocolHandler " + CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        isError = true;
                    }
                    if (!isError) {
                        // \W matches any character other than a letter, digit or underscore, so
                        // "ads_db" passes and "ads-db" fails. Checked products are visited from
                        // last to first, and each bad name adds one line to a single dialog.
                        Pattern p = Pattern.compile("\\W");
                        String splChMsg = "";
                        for(int j=stores.length-1; j>=0; j--) {
                            if(stores[j].state){
                                int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
                                db = database[id].getText();
                                Matcher m = p.matcher(db);
                                if (m.find()) {
                                    splChMsg = splChMsg + stores[j].id +" : "+
                                            rb.getString("ads.system.changedb.alert_invalid_database_name") + "\n";
                                    isError = true;
                                }
                            }
                        }
                        if(isError){
                            JOptionPane.showMessageDialog(null, splChMsg, alertTitle, JOptionPane.PLAIN_MESSAGE);
                            toFront();
                        }
                    }
                    String dbNames = "";
                    String errorMsg = "";
                    if(!isError) {
                        for(int j=stores.length-1; j>=0; j--) {
                            if(stores[j].state){
                                int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
                                db = database[id].getText();
                                // isDBExists returns "true" for a database that already exists.
                                // Such names are joined with commas and the trailing comma is cut
                                // before formatting. Example: "a,b," becomes "a,b".
                                String alert = ChangeDBServer.isDBExists(serverType, sname, sport, db, isWinAuthType, domain, uname, pwd, instanceName);
                                if ("true".equalsIgnoreCase(alert)) {
                                    isError = true;
                                    dbNames = dbNames + db + ",";
                                }
                            }
                        }
                        if(isError){
                            dbNames = dbNames.substring(0, dbNames.length()-1);
                            errorMsg = MessageFormat.format(rb.getString("ads.system.changedb.alert_dbnames_already_exists"), dbNames);
                            JOptionPane.showMessageDialog(null, errorMsg, alertTitle, JOptionPane.PLAIN_MESSAGE);
                            toFront();
                            isError = true;
                        }
                    }
                    if (!isError) {
                        ArrayList aList = new ArrayList();
                        // Compares the text of every entry's database field, checked or not, from
                        // last to first. The first repeated text shows the duplicate-name message
                        // and stops the scan.
                        for(int j=stores.length-1; j>=0; j--) {
                            int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
                            String dbName = database[id].getText();
                            if(aList.indexOf(dbName) != -1){
                                isError = true;
                                errorMsg = "ads.system.changedb.alert_duplicate_dbnames_found";
                                JOptionPane.showMessageDialog(null, rb.getString(errorMsg), alertTitle, JOptionPane.PLAIN_MESSAGE);
                                toFront();
                                break;
                            }
                            aList.add(dbName);
                        }
                    }
                    if(!isError) {
                        String errorMessage = "";
                        ArrayList remoteWorkers = new ArrayList();
                        ArrayList remoteIds = new ArrayList();
                        for (int j=stores.length-1; j>=0; j--) {
                            if(stores[j].state){
                                JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, stores[j].id);
                                int id = ChangeDBHandler.getProductIndex(productsList, stores[j].id);
                                db = database[id].getText();
                                // createDB returns a status text. Text containing database and
                                // already exist records that error, and Successfully Executed
                                // switches the product. Text containing syntax or a pair of double
                                // quotes gives the invalid-name message, and any other text is
                                // shown as it is.
                                String alert = ChangeDBServer.createDB(serverType, sname, sport, db, isWinAuthType, domain, uname, pwd, instanceName);
                                if (alert.toLowerCase().indexOf("database") != -1 && alert.indexOf("already exist") != -1) {

                                    Object[] options = { "OK", "Cancel" };
                                    isError = true;
                                    errorMessage = errorMessage +stores[j].id +" : "+ MessageFormat.format(rb.getString("ads.system.changedb.alert_dbname_already_exists"), db)+"\n";

                                } else if (alert.indexOf("Successfully Executed") != -1) {
                                    if ("mssql".equalsIgnoreCase(serverType)) {
                                        // For MSSQL, instanceName is cleared when isNamedInstance
                                        // reports false; the cleared value also applies to
                                        // products handled later in this loop.
                                        if (!ChangeDBHandler.isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd)) {
                                            instanceName = "";
                                        }
                                    }
                                    // Connection settings used by both the local switch and the
                                    // remote products.
                                    JSONObject params =new JSONObject();
                                    params.put("SERVER", serverType);
                                    params.put("SERVER_NAME", sname);
                                    params.put("SERVER_PORT", sport);
                                    params.put("DB", db);
                                    params.put("IS_WIN_AUTH", isWinAuthType);
                                    params.put("DOMAIN", domain);
                                    params.put("UNAME", uname);
                                    params.put("PASSWORD", pwd);
                                    params.put("INSTANCE_NAME", instanceName);
                                    params.put("BUILT_IN_DB", (String)dbDetMap.get("DB_SERVER_NAME"));
                                    params.put("MIGRATE", migrateData);

                                    // Another product is switched remotely: its request runs on
                                    // the pool. continue skips the success line here, since the
                                    // result is known only after the pool finishes.
                                    if(showDropdown && !CommonUtil.getProductName().equalsIgnoreCase(productDetails.optString("PRODUCT_NAME",null))){
                                        prodProp = ChangeDBHandler.getProductProperties(productDetails.getLong("PRODUCT_ID"),productDetails.optString("DATABASE_NAME",null));
                                        prodProp.put("API_URL","/RestAPI/ChangeDBAPI");
                                        MyRunnable worker = new MyRunnable(prodProp,params);
                                        executor.execute(worker);
                                        remoteWorkers.add(worker);
                                        remoteIds.add(stores[j].id);
                                        continue;
                                    }
                                    else {
                                        // The current product backs up its data first, then stops
                                        // the bundled database, then applies the change. A failure
                                        // to stop is printed, and the change still runs.
                                        ChangeDBHandler.backupDB();
                                        try {
                                            Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB", new Class[] {});
                                            method.invoke(standAlonePersObj, new Object[] {});
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        ChangeDBHandler.changeDataBase(params);
                                    }
                                    errorMessage =errorMessage +stores[j].id +" : "+ rb.getString("ads.system.changedb.success")+"\n";
                                }
                                else if (alert.toLowerCase().indexOf("syntax") == -1 && alert.indexOf("\"\"") == -1) {
                                    isError = true;
                                    errorMessage = errorMessage +stores[j].id +" : "+ alert +"\n";
                                } else {
                                    isError = true;
                                    errorMessage = errorMessage +stores[j].id +" : "+ rb.getString("ads.system.changedb.alert_invalid_dbname")+"\n";
                                }
                            }
                        }
                        // Waits for all remote updates by polling every 2 seconds. A failed remote
                        // update sets isError and is listed with its product.
                        executor.shutdown();
                        while (!executor.isTerminated()){
                            log.info("waiting.....");
                            Thread.sleep(2000);
                        }
                        // remoteWorkers and remoteIds were filled together, so entry k of each
                        // belongs to the same product. A successful remote update gets the same
                        // success line as a local one.
                        for (int k=0; k<remoteWorkers.size(); k++) {
                            MyRunnable remoteWorker = (MyRunnable)remoteWorkers.get(k);
                            if (remoteWorker.failure != null) {
                                isError = true;
                                errorMessage = errorMessage + remoteIds.get(k) +" : "+ remoteWorker.failure +"\n";
                            } else {
                                errorMessage = errorMessage + remoteIds.get(k) +" : "+ rb.getString("ads.system.changedb.success")+"\n";
                            }
                        }
                        String successMsg = "";
                        // Only a run without errors builds a success text, naming the server type
                        // plus either the restart or the migration-started note. With it, the
                        // dialog is shown and the JVM exits once it closes; otherwise the
                        // collected per-product lines are shown and the frame stays open.
                        if(!isError) {
                            successMsg = stype +" "+ rb.getString("ads.system.changedb.configured_success") + "\n";
                            if(!migrateData){
                                successMsg += rb.getString("ads.system.changedb.status_restart_product");
                            }
                            else{
                                successMsg += rb.getString("ads.system.changedb.status_migration_initiated");
                            }
                        }
                        if(!successMsg.equals("")) {
                            // In single-product mode only the success text is shown, dropping the
                            // per-product line.
                            if(!CommonUtil.isParentProduct() && !showDropdown) {
                                errorMessage = successMsg;
                            }
                            else
                                errorMessage = errorMessage + successMsg;
                            JOptionPane.showMessageDialog(null, errorMessage, alertTitle, JOptionPane.PLAIN_MESSAGE);
                            System.exit(0);
                        }
                        JOptionPane.showMessageDialog(null, errorMessage, alertTitle, JOptionPane.PLAIN_MESSAGE);
                        toFront();
                    }
                } else {
                    JOptionPane.showMessageDialog(null, ("yes".equals(running)?rb.getString(sourceRunning):MessageFormat.format(running, new Object[] { sname })), alertTitle, JOptionPane.PLAIN_MESSAGE);
                    toFront();
                }
            } catch (Exception  ex) {
                // Failures from the server checks onwards are printed and logged without a dialog.
                ex.printStackTrace();
                log.info(ex.getMessage());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tests the connection for the first database field only, on the DBOperation thread. Its field
     * checks match doSaveDBOperation, except the host may be blank with Windows authentication and
     * a database name is required. It then checks other checked products' change-DB API and
     * confirms the server is running. Finally it shows any MSSQL validation warning and reports
     * the version check or success.
     */
    private void doCheckDBOperation() {
        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        String db = database[0].getText();
        String domain = domainName.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        String serverType="";
        // Maps the display name to the server key; names other than the two listed map to
        // postgres.
        if ("MSSQL Server".equals(stype)) {
            serverType="mssql";
        }
        else if ("MySQL Server".equals(stype)) {
            serverType="mysql";
        }else{

            serverType="postgres";
        }
        boolean isWinAuthType = isWindowsAuthentication(stype);
        boolean validation = true;
        String err = null,  instanceName = null;
        // The first failing rule wins, as in doSaveDBOperation. The port rules below are the same:
        // 1 to 65535, and above 49152 refused for MSSQL.
        if (sname.trim().equals("") && !isWinAuthType) {
            err = "ads.system.changedb.alert_invalid_host";
            validation = false;
        } else if (sport.trim().equals("") && !isWinAuthType && !serverType.equals("mssql")) {
            err = "ads.system.changedb.alert_invalid_port";
            validation = false;
        } else if (db.trim().equals("")) {
            err = "ads.system.changedb.alert_invalid_database_name";
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = "ads.system.changedb.alert_invalid_user_name";
            validation = false;
        } else if (!sport.trim().equals("")) {
            int port=0;
            try{
                port = Integer.valueOf(sport);
              }catch(Exception ex)
              {
                  err = "ads.system.changedb.alert_invalid_port";
                  validation = false;
              }
            if (port < 1 || port > 65535) {
                err = "ads.system.changedb.alert_invalid_port";
                validation = false;
            }
            if (port > 49152 && serverType.equals("mssql")){
                err = "ads.system.changedb.alert_sql_dynamic_port";
                validation = false;
            }
        }
        else {
            try {
                if (!isWinAuthType && !serverType.equals("mssql")) {
                    Integer.parseInt(sport);
                }
            } catch(Exception e) {
                err = "ads.system.changedb.alert_invalid_port";
                validation = false;
            }
        }
        if (validation && showDropdown) {
            StringBuilder apiUrl=null;
            JSONObject prodProp = new JSONObject();
            err = "";
            // Each checked product other than the current one must answer the change-DB API. A
            // failure sets err to a formatted text naming the product; an exception appends its
            // message and logs it with the product properties.
            for(CheckComboStore store : stores){
                if(store.state) {
                    try {
                        JSONObject productDetails = ChangeDBHandler.getProductDetails(productsList, store.id);
                        prodProp = ChangeDBHandler.getProductProperties(productDetails.getLong("PRODUCT_ID"),productDetails.optString("DATABASE_NAME",null));
                        prodProp.put("API_URL","/RestAPI/ChangeDBAPI");
                        if(!CommonUtil.getProductName().equalsIgnoreCase(productDetails.optString("PRODUCT_NAME",null))){
                            if (!ChangeDBHandler.checkChangeDBAPI(prodProp)) {
                                validation = false;
                                err = MessageFormat.format(rb.getString("ads.system.changedb.alert_cound_not_connect"), store.id);
                            }
                        }
                    } catch (Exception ex) {
                        validation = false;
                        err = err + store.id + " : " + ex.getMessage() + "\n";
                        log.info("error message : " + err);
                        log.info("prod prop : "+prodProp);
                    }
                }
            }
        }
        // A dialog is shown only when validation failed with err set, and err is looked up as a
        // key.
        if(!validation && err != null) {
            JOptionPane.showMessageDialog(null, rb.getString(err), alertTitle, 0);
            toFront();
        } else if(validation) {
            if (serverType.equalsIgnoreCase("mssql")) {
                String instanceDetails = sqlinstance.getSelectedItem()!=null?sqlinstance.getSelectedItem().toString():null;
                instanceName = ChangeDBHandler.getInstanceName(instanceDetails);
            }
            String running = "no";
            try {
                running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain, uname, pwd, instanceName);
                // For MSSQL, a warning from sqlServerValidation is shown but does not stop the
                // test. The version check then decides between the version error with the help
                // page and the success message.
                if ("yes".equals(running)) {
                    if ("MSSQL Server".equals(stype)){
                        JSONObject sqlValidation = ChangeDBHandler.sqlServerValidation(sname,uname,pwd,isWinAuthType,instanceName);
                        if(sqlValidation.has("eSTATUS")){
                            JOptionPane.showMessageDialog(null, sqlValidation.get("eSTATUS"), alertTitle, 2);
                            toFront();
                        }
                    }
                    if (!ChangeDBHandler.versionCheck(serverType, sname, sport, isWinAuthType, uname, pwd)) {
                        JOptionPane.showMessageDialog(null, MessageFormat.format(rb.getString("ads.system.changedb.version_error"), stype), alertTitle, JOptionPane.PLAIN_MESSAGE);
                        toFront();
                        try {
                            Runtime runtime = Runtime.getRuntime();
                            runtime.exec("rundll32 url.dll,FileProtocolHandler " + CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, rb.getString("ads.system.changedb.connection_established_success"), alertTitle, JOptionPane.PLAIN_MESSAGE);
                        toFront();
                    }
                } else {
                    // When the server is not running, running is a message pattern whose {0} is
                    // filled with the host.
                    JOptionPane.showMessageDialog(null, MessageFormat.format(running, new Object[] { sname }), alertTitle, JOptionPane.PLAIN_MESSAGE);
                    toFront();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks ChangeDBHandler for the SQL instances on the host and returns the entries of its
     * vectorObject. An eSTATUS answer is shown to the user. That case and any exception return a
     * one-element array holding null, so the combo gets a single empty entry.
     */
    private Object[] getNamedInstance(String hostName) {
        try {
            JSONObject sqlInstances = ChangeDBHandler.getServerInstances(hostName);
            if(!sqlInstances.has("eSTATUS")) {
                Vector v = (Vector)sqlInstances.get("vectorObject");
                return v.toArray();
            } else {
                JOptionPane.showMessageDialog(null, sqlInstances.get("eSTATUS"), alertTitle, JOptionPane.PLAIN_MESSAGE);
                toFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Object[1];
    }

    /**
     * getSelectedObjects returns null for an unselected button, so this is true only when MSSQL is
     * the type and the Windows authentication radio is selected.
     */
    private boolean isWindowsAuthentication(String stype) {
        boolean isWinAuthType = false;
        if ("MSSQL Server".equals(stype)) {
            Object authType[] = winauthtype.getSelectedObjects();
            if (authType != null) {
                isWinAuthType = true;
            }
        }

        return isWinAuthType;
    }

    /**
     * Sets the conf path, logging, product home and text bundle before anything reads them; rb
     * must exist before the frame is built. The tool refuses to run while high availability or a
     * cluster is enabled, or a migration is already running, showing a dialog and exiting in each
     * case. The bundled database is then started before the frame reads the active settings.
     */
    public static void main(String args[]) throws Exception {
        System.setProperty("server.conf",System.getProperty("server.home")+"/conf");
        LoggerUtil.initLog("changedbserver");
        HAHandler.setProductHome(System.getProperty("server.home"));
        rb = I18N.getSystemInstance().getSystemBundle();
        String alertTitle = CommonUtil.getProductDisplayName() + " - " + rb.getString("ads.system.changedb.changedb_error");
        if(HAHandler.isHAEnabled()) {
            // JOptionPane type 0 is ERROR_MESSAGE; -1 below is PLAIN_MESSAGE.
            JOptionPane.showMessageDialog(null, rb.getString("ads.system.changedb.alert_ha_enabled"), alertTitle, 0);
            System.exit(0);
        }

        if ("true".equals(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null))) {
            JOptionPane.showMessageDialog(null, rb.getString("ads.system.changedb.alert_lb_setup__enabled"), alertTitle, 0);
            System.exit(0);
        }

        if (DBMigrationUtil.isDBMigrationRunning()) {
            JOptionPane.showMessageDialog(null, rb.getString("ads.system.changedb.alert_migration_inprogress"), alertTitle, -1);
            System.exit(0);
        }

        try {
            Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer", new Class[] {});
            method.invoke(standAlonePersObj, new Object[] {});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The dropdown is shown only when a .lock file exists in the working directory and this is
        // a parent product.
        File lock = new File(".lock");
        if(!lock.exists() || !CommonUtil.isParentProduct()) {
            showDropdown = false;
        }
        ChangeDBServerGUI gui = new ChangeDBServerGUI();
        gui.setLayout(new BorderLayout());
        gui.setLocation(300, 100);
        gui.setVisible(true);
        // Stops the bundled database when the window is closed; EXIT_ON_CLOSE then ends the JVM.
        gui.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                try {
                    Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB", new Class[] {});
                    method.invoke(standAlonePersObj, new Object[] {});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Lays out the form for a MySQL server. It hides the instance, authentication and domain
     * controls, and moves the database, credential and button rows up 60 pixels before fixing them
     * at absolute bounds. It then clears host, port and credentials. When MSSQL is the active
     * database, the user name is prefilled from the dbDetMap key USENAME.
     */
    public void callMYSQLUI() throws Exception{
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);
        domainlabel.setVisible(false);
        domainName.setVisible(false);
        database[0].setLocation((int)database[0].getLocation().getX(), (int)database[0].getLocation().getY()-60);
        dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)dblabel[0].getLocation().getY()-60);
        userLabel.setLocation((int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY()-60);
        userName.setLocation((int)userName.getLocation().getX(), (int)userName.getLocation().getY()-60);
        pwdlabel.setLocation((int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY()-60);
        password.setLocation((int)password.getLocation().getX(), (int)password.getLocation().getY()-60);
        saveButton.setLocation((int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY()-60);
        cancelButton.setLocation((int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY()-60);
        testButton.setLocation((int)testButton.getLocation().getX(), (int)testButton.getLocation().getY()-60);
        serverType.setSelectedItem("Mysql Server");
        dblabel[0].setBounds(40, 180, 110, 15);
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
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        password.setVisible(true);
        pwdEmptyLabel.setVisible(true);
        userName.setText("");
        password.setText("");
        String stype = ChangeDBServer.getActiveDB();
        if(stype.equals("mssql")) {
            userName.setText((String)dbDetMap.get("USENAME"));
            password.setText("");
        }
    }

    /**
     * Lays out the form for PostgreSQL. It hides the MSSQL-only controls, puts the database label
     * and panel1 25 pixels under the port field and jpanel 10 pixels under panel1, and prefills
     * host, port and user from dbDetMap only when PostgreSQL is the active database. It clears the
     * password and resizes the buttons and frame as the listeners do. Example: with the port field
     * at y = 120, panel1 moves to y = 145, and a panel1 height of 29 puts jpanel at y = 184.
     */
    public void callPGSQLUI() throws Exception{
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        radioPanel.setVisible(false);
        domainlabel.setVisible(false);
        domainName.setVisible(false);
        bcpFileLabel.setVisible(false);
        bcpDllFile.setVisible(false);
        bcpRllFile.setVisible(false);
        bcpRllLabel.setVisible(false);
        openButton.setVisible(false);
        openButton1.setVisible(false);
        dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)port.getLocation().getY()+25);
        panel1.setLocation((int)panel1.getLocation().getX(), (int)port.getLocation().getY()+25);
        jpanel.setLocation((int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY()+panel1.getPreferredSize().height+10);
        serverType.setSelectedItem("PostgreSQL Server");
        String host="";
        String portNo="";
        String username="";
        if("postgres".equalsIgnoreCase(ChangeDBServer.getActiveDB())) {
            host = (String)dbDetMap.get("HOST");
            portNo = (String)dbDetMap.get("PORT");
            username = (String)dbDetMap.get("USERNAME");
        }
        serverAddress.setText(host);
        port.setText(portNo);
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        // eastPanel is null when this runs during construction, before that panel is created.
        if(eastPanel!=null) {
            eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
        }
        password.setVisible(true);
        pwdEmptyLabel.setVisible(true);
        userName.setText(username);
        password.setText("");
        String stype = ChangeDBServer.getActiveDB();

        Dimension dimension = jpanel.getPreferredSize();
        int panelHeight =dimension.height;
        jpanel.setSize(new Dimension(389, panelHeight));
        saveButton.setLocation(70, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        testButton.setLocation(80 + saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        cancelButton.setLocation(90 +saveButton.getPreferredSize().width+ testButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        jPanel1.setSize(new Dimension(463,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+40));
        setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+120));
    }

    /**
     * Lays out the form for MSSQL. bcpInput shows the BCP file rows and moves the database label
     * and panel1 down 100 pixels instead of 50, added to their current position. Authentication
     * follows the stored setting from ChangeDBServer.isWinAuthType, not the radio buttons. SQL
     * authentication shows user and password; Windows authentication hides them and loads the
     * stored domain into the hidden domain field. Host, port and user come from dbDetMap only when
     * MSSQL is the active database.
     */
    public void callMSSQLUI(boolean bcpInput) throws Exception {
        HashMap dbDetails = null;
        sqlinstance.setVisible(true);
        sqlinstancelabel.setVisible(true);
        authtypelabel.setVisible(true);
        radioPanel.setVisible(true);
        bcpFileLabel.setVisible(bcpInput);
        bcpDllFile.setVisible(bcpInput);
        bcpRllLabel.setVisible(bcpInput);
        bcpRllFile.setVisible(bcpInput);
        openButton.setVisible(bcpInput);
        openButton1.setVisible(bcpInput);
        dblabel[0].setLocation((int)dblabel[0].getLocation().getX(), (int)dblabel[0].getLocation().getY()+(bcpInput?100:50));
        panel1.setLocation((int)panel1.getLocation().getX(), (int)panel1.getLocation().getY() +(bcpInput?100:50));
        jpanel.setLocation((int)jpanel.getLocation().getX(), (int)panel1.getLocation().getY()+panel1.getPreferredSize().height+10);
        dbDetails = ChangeDBServer.getDBDetails("mssql");
        if (!ChangeDBServer.isWinAuthType()) {
            winauthtype.setSelected(false);
            sqlauthtype.setSelected(true);
            domainlabel.setVisible(false);
            domainName.setVisible(false);
            userLabel.setVisible(true);
            userName.setVisible(true);
            if(eastPanel!=null) {
                eastPanel.setBorder(new EmptyBorder(0, 0, 0, 70));
            }

            pwdlabel.setVisible(true);
            password.setVisible(true);
            pwdEmptyLabel.setVisible(true);

            Dimension dimension = jpanel.getPreferredSize();
            int panelHeight =dimension.height;
            jpanel.setSize(new Dimension(389, panelHeight));

            String stype = ChangeDBServer.getActiveDB();
            userName.setText("");
            if(stype.equals("mysql") || stype.equals("postgres")) {
                userName.setText("");
                password.setText("");
            }
        } else {
            sqlauthtype.setSelected(false);
            winauthtype.setSelected(true);
            domainlabel.setVisible(false);
            domainName.setVisible(false);
            domainName.setText((String)dbDetails.get("DOMAINNAME"));
            userLabel.setVisible(false);
            userName.setVisible(false);
            if(eastPanel!=null) {
                eastPanel.setBorder(new EmptyBorder(0, 0, 0, 85));
            }
            pwdlabel.setVisible(false);
            password.setVisible(false);
            pwdEmptyLabel.setVisible(false);

            Dimension dimension = jpanel.getPreferredSize();
            int panelHeight =dimension.height;
            jpanel.setSize(new Dimension(385, panelHeight));
        }

        // Buttons go 20 pixels below jpanel, laid out from x = 70 with 10-pixel gaps, as in the
        // listeners.
        saveButton.setLocation(70, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        testButton.setLocation(80 +saveButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        cancelButton.setLocation(90 +saveButton.getPreferredSize().width+ testButton.getPreferredSize().width, (int)jpanel.getLocation().getY()+jpanel.getPreferredSize().height+20);
        String host="";
        String portNo="";
        String username="";

        if("mssql".equalsIgnoreCase(ChangeDBServer.getActiveDB())) {
            host = (String) dbDetMap.get("HOST");
            portNo = (String) dbDetMap.get("PORT");
            username = (String)dbDetMap.get("USERNAME");
        }
        serverAddress.setText(host);
        port.setText(portNo);
        password.setText("");
        userName.setText(username);
        jPanel1.setSize(new Dimension(463,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+40));
        setSize(new Dimension(480,(int)Math.round(jpanel.getLocation().getY()+jpanel.getPreferredSize().height)+120));
    }

    /**
     * A single check box is reused for every row, the usual Swing renderer pattern, so its text
     * and tick are set on each call from the item's id and state.
     */
    class CheckComboRenderer implements ListCellRenderer {
        JCheckBox checkBox;
        public CheckComboRenderer() {
            checkBox = new JCheckBox();
        }

        public Component getListCellRendererComponent(JList list, Object value,int index, boolean isSelected, boolean cellHasFocus) {
            CheckComboStore store = (CheckComboStore)value;
            checkBox.setText(store.id);
            checkBox.setSelected(((Boolean)store.state).booleanValue());
            checkBox.setBackground(isSelected ? UIManager.getColor("ComboBox.selectionBackground") : UIManager.getColor("Panel.background"));
            return checkBox;
        }
    }

    /**
     * Item of the product combo. id is the product's display name, also used to find its
     * productsList entry and to label messages; state is the mutable checked flag the combo
     * listener flips.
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
     * Runs one of the two DB operations off the event thread; the flag picks the test path when
     * true and the save path when false.
     */
    public class DBOperation implements Runnable {
        boolean doCheck = true;
        public DBOperation(boolean flag){
            doCheck = flag;
        }
        public void run(){
            if(doCheck) {
                doCheckDBOperation();
            } else {
                doSaveDBOperation();
            }
            // Re-enables the frame and buttons after the operation returns, including its early
            // returns; a successful save exits before reaching here.
            setEnabled(true);
            testButton.setEnabled(true);
            saveButton.setEnabled(true);
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Sends the CHANGE_DB request with the connection params to one other product. Errors are
     * printed and kept in failure for the caller.
     */
    public static class MyRunnable implements Runnable {
        private final JSONObject prodProp;
        private JSONObject params;
        /**
         * Written by the pool thread and read after the executor terminates; null means the call
         * returned without an exception.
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
                param.put("params", params);
                // PRODUCT_ID must be held as a Long, or the cast throws and that exception becomes
                // the failure text. The settings travel inside a Properties under the key params.
                restAPI.execute((Long)prodProp.get("PRODUCT_ID"), "CHANGE_DB", param);
            } catch(Exception e) {
                e.printStackTrace();
                failure = String.valueOf(e);
            }
        }
    }
}
