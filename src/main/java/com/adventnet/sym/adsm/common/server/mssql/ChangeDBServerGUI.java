/*
 * Runs a Swing wizard that points the application at a different database server (MSSQL, bundled
 * or external PostgreSQL, or MySQL), tests the connection, and then creates or reuses the target
 * database, migrates the tables and rewrites the connection configuration through ChangeDBServer
 * and DBMigrationUtil. main builds the frame, and the constructor loads the built-in database
 * details and localized strings before initComponents places the fields at fixed bounds and wires
 * the listeners. Choosing a server type calls callMSSQLUI or callMYSQLUI to refill and move
 * fields, and leaving the host field discovers SQL Server instances over UDP. The Test and Save
 * buttons run doCheckDBOperation and doSaveDBOperation. The static flags autoConfig,
 * isAWSInstance, isAzureInstance and migrateData are shared by these handlers and decide which
 * checks and layout apply, and most finished or failed saves end the JVM with System.exit(0).
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.i18n.CdbBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Wizard frame: each instance owns its widgets, but the four static flags below are shared by
 * every instance and are written from several listeners, so their values depend on the order of
 * user actions.
 */
public class ChangeDBServerGUI extends JFrame {

    /**
     * Uses the same name as the log file set up by LoggerUtil.initLog in the constructor, so these
     * messages go to the migration log.
     */
    private static Logger logger = Logger.getLogger("DBMigration");
    /**
     * Starts as a message key, and the constructor replaces it with the localized title.
     * doSaveDBOperation later stores createDB's status text in this same field, so dialogs titled
     * with alertTitle after a save attempt show that status.
     */
    private String alertTitle = "admp.changedb.text.change_database_setup_wizard";
    /**
     * Built-in database details from ChangeDBServer.getInbuildDBDetails. The keys read here are
     * DB_SERVER_TYPE, HOST_NAME, PORT (read as a Long), DB_NAME and USENAME.
     */
    private HashMap dbDetMap = null;
    private CdbBundle rb = null;
    /**
     * Set to false by main when the first argument is "false". While false, the MSSQL and
     * non-bundled PostgreSQL save paths skip DBMigrationUtil.migrateTables and only create the
     * database and update the configuration.
     */
    private static boolean migrateData = true;
    /**
     * Both cloud flags are worked out from substrings of the host text. When either is set, BCP
     * checks and instance discovery are skipped and a save needs an existing database on the
     * server.
     */
    private static boolean isAWSInstance = false;
    private static boolean isAzureInstance = false;
    /**
     * True means the MSSQL instance is picked from the discovered list in sqlinstance, and false
     * means it is typed into instanceName. It starts true and only the two configuration radio
     * buttons and the MSSQL type switch change it.
     */
    private static boolean autoConfig = true;
    private javax.swing.JComboBox serverType;
    /**
     * Holds discovered instances as strings of the form "server;instance;port". getInstanceName
     * reads field 1 and the port listeners read field 2.
     */
    private javax.swing.JComboBox sqlinstance;
    private javax.swing.JLabel sqlinstancelabel;
    private javax.swing.JLabel serverTypeLabel;
    private javax.swing.JLabel addressLabel;
    private javax.swing.JLabel authtypelabel;
    private javax.swing.JLabel dblabel;
    private javax.swing.JLabel portlabel;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel pwdlabel;
    private javax.swing.JPasswordField password;
    private javax.swing.JTextField serverAddress;
    private javax.swing.JTextField database;
    private javax.swing.JRadioButton winauthtype;
    private javax.swing.JRadioButton sqlauthtype;
    private javax.swing.JTextField userName;
    private javax.swing.JTextField port;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton testButton;
    private javax.swing.JButton saveButton;
    /**
     * Created with the field rather than in initComponents, so it already exists when the
     * constructor runs.
     */
    private javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
    private javax.swing.JRadioButton autoConfigButton;
    private javax.swing.JRadioButton manualConfigButton;
    private javax.swing.ButtonGroup configBtGroup;
    private javax.swing.JTextField instanceName;
    private javax.swing.JLabel instanceNameText;

    /**
     * Constructor used to create DB migration form.
     * 
     * @throws java.lang.Exception
     */
    public ChangeDBServerGUI() throws Exception {

        // Logging is set up first so that later steps, including the details lookup, can log to
        // the migration log.
        String logFileName = "DBMigration";
        LoggerUtil.initLog(logFileName);

        // Must be loaded before initComponents, which reads DB_SERVER_TYPE from this map to build
        // the server type list.
        this.dbDetMap = ChangeDBServer.getInbuildDBDetails();

        // The bundle is fetched for the JVM default locale, and every label set in initComponents
        // depends on it, so this call must come before initComponents.
        rb = ResourceBundleMgr.getInstance().getCdbBundle(Locale.getDefault());

        // Turns the key into its display text. Later dialogs use the field directly as their
        // title.
        alertTitle = rb.getString(alertTitle);

        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * 
     * @throws java.lang.Exception
     */
    private void initComponents() throws Exception {

        serverTypeLabel = new javax.swing.JLabel();
        serverType = new javax.swing.JComboBox();
        sqlinstance = new javax.swing.JComboBox();
        sqlinstancelabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
        serverAddress = new javax.swing.JTextField();
        port = new javax.swing.JTextField();
        authtypelabel = new javax.swing.JLabel();
        dblabel = new javax.swing.JLabel();
        portlabel = new javax.swing.JLabel();
        winauthtype = new javax.swing.JRadioButton();
        sqlauthtype = new javax.swing.JRadioButton();
        database = new javax.swing.JTextField();
        userLabel = new javax.swing.JLabel();
        userName = new javax.swing.JTextField();
        pwdlabel = new javax.swing.JLabel();
        password = new javax.swing.JPasswordField();
        cancelButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();

        instanceName = new javax.swing.JTextField();
        instanceNameText = new javax.swing.JLabel();
        autoConfigButton = new javax.swing.JRadioButton();
        manualConfigButton = new javax.swing.JRadioButton();
        configBtGroup = new javax.swing.ButtonGroup();

        // Closing the window ends the whole JVM, as Cancel does. No save or cleanup runs.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        jPanel1.setBorder(BorderFactory.createTitledBorder(rb.getString("admp.changedb.text.database_setup_wizard")));

        serverTypeLabel.setText(rb.getString("admp.changedb.text.server_type"));
        this.add(serverTypeLabel);
        serverTypeLabel.setBounds(40, 70, 100, 20);

        // Builds the type list in order: the current server type from the details map, then
        // "Bundled PostgreSQL Server" only when the active database is mysql, then the external
        // PostgreSQL and MSSQL entries. With an active mysql database the list has four entries,
        // otherwise three.
        ArrayList serverTypeList = new ArrayList();
        String dbServerType = (String) dbDetMap.get("DB_SERVER_TYPE");
        serverTypeList.add(dbServerType);
        if (ChangeDBServer.getActiveDB().equals("mysql")) {
            serverTypeList.add("Bundled PostgreSQL Server");
        }
        serverTypeList.add("External PostgreSQL Server");
        serverTypeList.add("MSSQL Server");

        int size = serverTypeList.size();
        String[] serverTypeArr = new String[size];
        for (int i = 0; i < size; i++) {
            serverTypeArr[i] = (String) serverTypeList.get(i);
        }
        serverType.setModel(new javax.swing.DefaultComboBoxModel(serverTypeArr));
        this.add(serverType);
        serverType.setBounds(180, 70, 200, 24);
        // Switching type clears all five connection fields first, so no host, port or credentials
        // carry over. The matching call...UI method then refills and moves them. Any label
        // containing "PostgreSQL", or equal to "Mysql Server" ignoring case, takes the callMYSQLUI
        // layout.
        serverType.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {

                String stype = serverType.getSelectedItem().toString();
                try {
                    serverAddress.setText("");
                    port.setText("");
                    database.setText("");
                    userName.setText("");
                    password.setText("");

                    if ("MSSQL Server".equals(stype)) {
                        autoConfig = true;
                        callMSSQLUI();
                    } else if (stype.equalsIgnoreCase("Mysql Server") || stype.contains("PostgreSQL")) {
                        callMYSQLUI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Maps the active database name to its display label and shows the instance picker only
        // for MSSQL. If getActiveDB fails, the local keeps "mssql", which matches none of the
        // MSSQL label checks below.
        String stype = "mssql";

        try {
            stype = ChangeDBServer.getActiveDB();
            if ("mysql".equals(stype)) {
                stype = "MySQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            } else if ("mssql".equals(stype)) {
                stype = "MSSQL Server";
                sqlinstance.setVisible(true);
                sqlinstancelabel.setVisible(true);
            } else if (stype.equals("postgres")) {
                stype = "Bundled PostgreSQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            }
            // Selecting the item raises the combo box action event, so the listener registered
            // above runs here and fills the fields for the current server type. This is why the
            // listener is added before this call.
            serverType.setSelectedItem(stype);
        } catch (Exception e) {
            e.printStackTrace();
        }

        autoConfigButton.setText(rb.getString("admp.changedb.text.auto_discover"));
        this.add(autoConfigButton);
        autoConfigButton.setBounds(170, 100, 115, 15);

        manualConfigButton.setText(rb.getString("admp.changedb.text.manual"));
        this.add(manualConfigButton);
        manualConfigButton.setBounds(285, 100, 100, 15);

        addressLabel.setText(rb.getString("admp.changedb.text.host_name"));
        this.add(addressLabel);
        addressLabel.setBounds(40, 120, 110, 15);

        // Falls back to localhost only when the type listener has left the host empty.
        if (serverAddress.getText().equals("")) {
            serverAddress.setText("localhost");
        }
        this.add(serverAddress);
        serverAddress.setBounds(180, 120, 200, 19);
        // Leaving the host field re-detects a cloud host and, for MSSQL, checks BCP support and
        // refreshes the instance list. Moving focus between fields is therefore enough to trigger
        // a UDP query to the typed host.
        serverAddress.addFocusListener(new java.awt.event.FocusAdapter() {

            public void focusLost(FocusEvent evt) {

                String stype = serverType.getSelectedItem().toString();
                // The Azure check here accepts both the database.windows.net and
                // database.azure.com suffixes, while callMSSQLUI and callMYSQLUI each test only
                // one of them.
                isAWSInstance = serverAddress.getText().contains("rds.amazonaws.com");
                isAzureInstance = serverAddress.getText().contains("database.windows.net") || serverAddress.getText().contains("database.azure.com");

                logger.log(Level.INFO, "Auto Config :: " + autoConfig);
                if ("MSSQL Server".equals(stype)) {
                    if (!isAWSInstance && !isAzureInstance) {
                        // checkBCPFiles returns "BCP OK" or a message key. For any other value the
                        // key is shown as a localized warning, and the wizard then exits, because
                        // bulk copy is needed for MSSQL migration.
                        String alertMsg = ChangeDBServer.checkBCPFiles();
                        if (!"BCP OK".equals(alertMsg)) {
                            try {
                                logger.log(Level.INFO, alertMsg);
                                JOptionPane.showMessageDialog(null, rb.getString(alertMsg), rb.getString(alertTitle), JOptionPane.WARNING_MESSAGE);
                                // Only the native-client key also opens the MSSQL configuration
                                // help page through the Windows rundll32 URL handler before
                                // exiting.
                                if (alertMsg.indexOf("install_sql_native_client") != -1) {

                                    ProcessBuilder processBuilder = new ProcessBuilder("rundll32", "url.dll", "FileProtocolHandler", "http://www.product-help.example/help/getting_started/configuring_mssql_server.html");
                                    processBuilder.start();
                                }
                                System.exit(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (autoConfig) {
                                // Rediscovers instances on every focus loss in auto mode and
                                // copies the port from the selected entry. For example,
                                // "HOST1;SQLEXPRESS;1433" splits into three parts and sets the
                                // port to 1433, while an entry with no tcp part leaves the port
                                // unchanged.
                                sqlinstance.setModel(new javax.swing.DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));

                                if (sqlinstance.getSelectedItem() != null) {
                                    String instance_details = sqlinstance.getSelectedItem().toString();
                                    String[] values = instance_details.split(";");
                                    if (values.length > 2) {
                                        port.setText(values[2]);
                                    }
                                }
                            }
                        }
                    } else {
                        // Cloud MSSQL hosts have no instance list, so the instance widgets are
                        // hidden and the fields below move up.
                        hideInstanceDetails();
                    }
                }
            }
        });

        this.add(portlabel);
        portlabel.setText(rb.getString("admp.changedb.text.port"));
        portlabel.setBounds(40, 150, 110, 15);
        this.add(port);
        port.setBounds(180, 150, 200, 19);

        // Both widgets for a typed instance name are added here, but only the manual configuration
        // button makes them visible.
        this.add(instanceName);
        this.add(instanceNameText);

        instanceNameText.setText(rb.getString("admp.changedb.text.instance_name"));
        instanceNameText.setBounds(40, 190, 110, 15);
        instanceName.setBounds(180, 190, 200, 19);

        this.add(sqlinstancelabel);
        sqlinstancelabel.setText(rb.getString("admp.changedb.text.select_mssql_server_instances"));
        // The instance label and the typed instance name label both sit around y=180–190. Only one
        // of the two pairs is meant to be visible at a time.
        sqlinstancelabel.setBounds(40, 180, 420, 24);
        this.add(sqlinstance);
        sqlinstance.setBounds(40, 210, 340, 24);

        // Runs discovery once at build time for an MSSQL setup, using whatever host the type
        // listener filled in. This can block for up to the six-second socket timeout before the
        // window appears.
        if ("MSSQL Server".equals(stype)) {
            if (serverAddress.getText() != null && autoConfig) {
                sqlinstance.setModel(new javax.swing.DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
            }
        }
        if (autoConfig) {
            // Registered only if autoConfig is true when the frame is built. Picking an entry
            // copies its third ';' field into the port box, so "HOST1;SQL2;49172" sets the port to
            // 49172.
            sqlinstance.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent evt) {

                    String instance_details = sqlinstance.getSelectedItem().toString();
                    String[] values = instance_details.split(";");
                    if (values.length > 2) {
                        port.setText(values[2]);
                    }
                }
            });
        }

        // Vertical offset for the fields below the instance picker. MSSQL adds 60 so that the
        // database row sits at y=240 below the picker at y=210, and other types keep the database
        // row at y=180.
        int inc = 0;
        if ("MSSQL Server".equals(stype)) {
            inc = 60;
        }
        
        dblabel.setText(rb.getString("admp.changedb.text.database_name"));
        this.add(dblabel);
        dblabel.setBounds(40, 180 + inc, 110, 15);

        database.setEditable(true);
        database.setText("");
        this.add(database);
        database.setBounds(180, 180 + inc, 200, 19);

        authtypelabel.setText(rb.getString("admp.changedb.text.connect_using"));
        this.add(authtypelabel);
        authtypelabel.setBounds(40, 210 + inc, 110, 15);

        winauthtype.setText(rb.getString("admp.changedb.text.windows_authentication"));
        this.add(winauthtype);
        winauthtype.setBounds(30, 240 + inc, 180, 25);

        sqlauthtype.setText(rb.getString("admp.changedb.text.sql_server_authentication"));
        this.add(sqlauthtype);
        sqlauthtype.setBounds(200, 240 + inc, 200, 25);

        // The offset grows to 150 for the credential rows and buttons. For MSSQL the user row
        // lands at 210+150=360, the password at 390 and the buttons at 420, the same positions
        // callMSSQLUI sets.
        if ("MSSQL Server".equals(stype)) {
            inc = 150;
        }
        if (autoConfig) {
            autoConfigButton.setSelected(true);
            manualConfigButton.setSelected(false);
        } else {
            autoConfigButton.setSelected(false);
            manualConfigButton.setSelected(true);
        }

        // Auto mode shows the discovered-instance combo and hides the typed instance name, then
        // hideInstanceDetails moves the rows to match.
        autoConfigButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {

                autoConfig = true;
                sqlinstancelabel.setVisible(true);
                sqlinstance.setVisible(true);
                port.setVisible(true);
                portlabel.setVisible(true);
                instanceName.setVisible(false);
                instanceNameText.setVisible(false);
                hideInstanceDetails();
            }
        });

        // Manual mode hides the discovered list and shows the instance name text field.
        // getInstanceName then reads the typed text instead of the combo.
        manualConfigButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {

                autoConfig = false;
                sqlinstancelabel.setVisible(false);
                sqlinstance.setVisible(false);
                port.setVisible(true);
                portlabel.setVisible(true);
                instanceName.setVisible(true);
                instanceNameText.setVisible(true);
                hideInstanceDetails();
            }
        });

        // The ButtonGroup keeps exactly one configuration mode selected. The two authentication
        // buttons have no group, so their listeners clear each other by hand.
        configBtGroup.add(autoConfigButton);
        configBtGroup.add(manualConfigButton);

        // Windows authentication hides and clears the user name and password, so
        // isWindowsAuthentication makes validation skip the user name check.
        winauthtype.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {

                sqlauthtype.setSelected(false);
                userLabel.setVisible(false);
                userName.setVisible(false);
                pwdlabel.setVisible(false);
                password.setVisible(false);
                userName.setText("");
                password.setText("");
            }
        });

        // SQL authentication shows the credential fields and fills "sa" as the user name only when
        // the field is empty, keeping any name already entered.
        sqlauthtype.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {

                winauthtype.setSelected(false);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                password.setVisible(true);
                if (userName.getText().equals("")) {
                    userName.setText("sa");
                    password.setText("");
                }
            }
        });

        userLabel.setText(rb.getString("admp.changedb.text.username"));
        this.add(userLabel);
        userLabel.setBounds(40, 210 + inc, 110, 15);
        this.add(userName);
        userName.setBounds(180, 210 + inc, 200, 19);

        pwdlabel.setText(rb.getString("admp.changedb.text.password"));
        this.add(pwdlabel);
        pwdlabel.setBounds(40, 240 + inc, 110, 15);
        this.add(password);
        password.setText("");
        password.setBounds(180, 240 + inc, 200, 19);

        cancelButton.setText(rb.getString("admp.changedb.button.cancel"));
        this.add(cancelButton);
        cancelButton.setBounds(160, 270 + inc, 80, 25);
        // Exits the JVM at once. Nothing is written and no migration starts.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {

                System.exit(0);
            }
        });

        testButton.setText(rb.getString("admp.changedb.button.test_connection"));
        this.add(testButton);
        testButton.setBounds(250, 270 + inc, 130, 25);
        // Runs on mouse release rather than click, and only tests connectivity. Nothing is created
        // or migrated.
        testButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseReleased(java.awt.event.MouseEvent evt) {

                evt.getButton();
                doCheckDBOperation();

            }
        });

        saveButton.setText(rb.getString("admp.changedb.button.save"));
        this.add(saveButton);
        saveButton.setBounds(70, 270 + inc, 80, 25);

        // Starts the full create, migrate and configure sequence in doSaveDBOperation, which on
        // most finished paths ends the JVM.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {

                doSaveDBOperation();
            }
        });

        // The titled panel is added last with a fixed 360x300 size. Its border title comes from
        // the wizard text key.
        jPanel1.setBounds(0, 0, 360, 300);
        this.add(jPanel1);

        setTitle(rb.getString("admp.changedb.window_title.db_configuration"));

        // The icon path is built from the server.home system property. If that property is unset,
        // the path starts with "null".
        String meImg = System.getProperty("server.home") + File.separator + "images" + File.separator + "systray_enabled.png";
        Image im = Toolkit.getDefaultToolkit().getImage(meImg);
        setIconImage(im);
    }

    private boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName,
            String password) {
        boolean isNamedInstance = false;
        String dbUrl = null, dbserver = serverName;
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            // The instance name is passed as a URL property and the driver class is loaded
            // explicitly before connecting. Windows authentication connects with no user or
            // password.
            dbUrl = "jdbc:sqlserver://" + dbserver + ";instance=" + instanceName+";ssl=request";
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
            if (isWinAuthType) {
                conn = DriverManager.getConnection(dbUrl);
            } else {
                conn = DriverManager.getConnection(dbUrl, userName, password);
            }
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(instanceQuery);
            String name = "";
            // An empty result leaves the name as "", which differs from any non-empty host, so the
            // instance counts as named.
            if (resultSet.next()) {
                name = resultSet.getString(1);
            }
            if (!serverName.equalsIgnoreCase(name)) {
                isNamedInstance = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each resource is closed in its own try, so a failure closing the result set still
            // lets the statement and connection close.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception conE) {
                conE.printStackTrace();
            }
        }
        return isNamedInstance;
    }

    /**
     * this method is used to start connecting to Database and performing the actions according to user selection.
     * eg.migration or creation of database.
     */
    private void doSaveDBOperation() {

        // Validates the form, confirms the server is reachable, then branches on the server type
        // label. Each branch prepares the target database, optionally migrates, updates the
        // configuration and exits.
        boolean validation = true;

        String stype = serverType.getSelectedItem().toString(), sname = serverAddress.getText(), sport = port.getText(), db = database.getText(), uname = userName.getText(), pwd = password.getText();

        // Only the exact "MSSQL Server" and "MySQL Server" labels map to mssql and mysql. Every
        // other label, including both PostgreSQL entries, is treated as postgres.
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : "MySQL Server".equals(stype) ? "mysql" : "postgres";
        boolean isWinAuthType = isWindowsAuthentication(stype);
        String instanceName = "";
        // The instance is read only for MSSQL with a selected combo entry, because getInstanceName
        // dereferences the selection in auto mode. Otherwise the instance stays "".
        if(serverType.equalsIgnoreCase("mssql") && sqlinstance.getSelectedItem() != null){
            instanceName = getInstanceName();
        }

        String err = null;

        // Checks run in order and the first failure sets the message. A load-balanced cluster
        // blocks migration before any field is examined, which the Test button does not check.
        if (ClusterUtil.isLBConfigured()) {
            err = rb.getString("admp.changedb.alert.LB_is_enabled_cannot_migrate_DB");
            validation = false;
        } else if (sname.trim().equals("")) {
            err = rb.getString("admp.changedb.alert.please_enter_server_address");
            validation = false;
        } else if (sport.trim().equals("")) {
            err = rb.getString("admp.changedb.alert.please_enter_valid_server_port");
            validation = false;
        } else if (db.trim().equals("")) {
            err = rb.getString("admp.changedb.alert.please_enter_database_name");
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = rb.getString("admp.changedb.alert.please_enter_username");
            validation = false;
        } else if (Character.isDigit(db.charAt(0))) {
            err = rb.getString("admp.changedb.alert.database_name_should_not_start_with_number");
            validation = false;
        } else {
            try {
                // Only checks that the port parses as an int. The value is kept as the original
                // string, and no range is enforced.
                Integer.parseInt(sport);
            } catch (Exception e) { // If invalid port number is given ...
                err = rb.getString("admp.changedb.alert.please_enter_valid_server_port");
                validation = false;
            }
        }

        if (!validation) {
            JOptionPane.showMessageDialog(null, err, rb.getString(alertTitle), JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                String running = "";
                ChangeDBServer cdb = ChangeDBServer.getInstance();

                // Returns "yes" when the server answers, otherwise a message key shown in the else
                // branch below.
                running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);

                if ("yes".equals(running)) {
                    if ("MSSQL Server".equalsIgnoreCase(stype)) {
                        Boolean canUseExistingDB = false;
                        // For cloud hosts the database must already exist. If it does not, a
                        // provider-specific error is shown and the JVM exits, since the wizard
                        // does not create databases there.
                        if (isAzureInstance || isAWSInstance) {
                            boolean isDBPresent = ChangeDBServer.checkIfDbIsAvailable(serverType, sname, sport, db, isWinAuthType, uname, pwd, instanceName);
                            if (!isDBPresent) {
                                String cloudProvider = (isAWSInstance) ? "AWS" : (isAzureInstance) ? "AZURE" : "";
                                String messageContent = String.format(rb.getString("admp.changedb.alert.db_is_not_present_in_azure_or_aws"), cloudProvider);
                                String errorTitle = "Empty Database Not Available";
                                JOptionPane.showMessageDialog(null, messageContent, errorTitle, JOptionPane.ERROR_MESSAGE);
                                canUseExistingDB = false;
                                System.exit(0);
                            } else {
                                canUseExistingDB = true;
                            }
                        } else {
                            // createDB's status text replaces alertTitle and is tested for
                            // phrases. An "already exist" status lets the user choose to reuse the
                            // existing database.
                            alertTitle = ChangeDBServer.createDB("mssql", sname, sport, db, isWinAuthType, uname, pwd, instanceName);
                            if (alertTitle.indexOf("Database") != -1
                                    && alertTitle.indexOf("already exist") != -1) { // DB already exist.Click Yes/No to
                                                                                    // use this database
                                logger.log(Level.INFO, "Given Database \"" + db + "\" is already available in SQL Server");
                                Integer selection = JOptionPane.showConfirmDialog(null,
                                        rb.getString("admp.changedb.text.db_already_exist_use_existing"), "Alert",
                                        JOptionPane.YES_NO_OPTION);
                                if (selection == JOptionPane.YES_OPTION) {
                                    canUseExistingDB = true;
                                }
                            }
                        }

                        // Stops with the status shown, leaving the window open, unless the
                        // database can be reused or createDB reported "Successfully Executed".
                        // That success phrase is matched case-sensitively.
                        if (!canUseExistingDB && alertTitle.indexOf("Successfully Executed") == -1) {
                            JOptionPane.showMessageDialog(null, alertTitle, rb.getString("admp.changedb.text.alert"),
                                    JOptionPane.PLAIN_MESSAGE);
                        } else {
                            // A default instance is stored with an empty instance name, so the
                            // saved parameters connect by host and port alone.
                            if(!isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd) ) {
                                instanceName = "";
                            }
                            Properties destDBParams = ChangeDBServer.getUpdatedDBParams("mssql", sname, sport, db,
                                    isWinAuthType, uname, pwd, instanceName);

                            logger.log(Level.INFO, "Before calling migration api...");

                            // The window is hidden before migrateTables, and progress goes to the
                            // console, because migration runs on this event thread until it
                            // finishes.
                            if (migrateData) {
                                ConsoleOut.println("\nStarting Migration..Please wait..");
                                this.setVisible(false);
                                DBMigrationUtil.migrateTables("mssql", destDBParams);
                                ConsoleOut.println("\nData Migration completed successfully");
                            }

                            logger.log(Level.INFO, "After migration...");

                            // The configuration is written only after migration returns. A
                            // migration failure reaches the Throwable handler first, and the
                            // existing configuration is left as it was.
                            cdb.updateDBConfigFile("mssql", sname, sport, db, isWinAuthType, uname, pwd, destDBParams,
                                    instanceName, false);

                            logger.log(Level.INFO, "Conf files updated successfully...");
                            ConsoleOut.println("\nMSSQL Server configured successfully\n");
                            System.exit(0);
                        }

                    } else if ("MySQL Server".equalsIgnoreCase(stype)) {
                        // The createDB result is stored but not checked on this path. The
                        // configuration is updated and success is reported whatever createDB
                        // returned.
                        alertTitle = ChangeDBServer.createDB("mysql", sname, sport, db, false, uname, pwd, null);
                        cdb.updateDBConfigFile("mysql", sname, sport, db, false, uname, pwd, null, null, true);
                        JOptionPane
                                .showMessageDialog(null,
                                        rb.getString("admp.changedb.alert.mysql_server_configured_successfully"),
                                        rb.getString("admp.changedb.text.alert"),
                                        JOptionPane.PLAIN_MESSAGE);

                        System.exit(0);

                    } else if (stype.toLowerCase().contains("PostgreSQL".toLowerCase())) {
                        // Any PostgreSQL label without "External" counts as bundled, and that
                        // decides both drop-and-create and whether configuration files are
                        // written.
                        boolean isBundledDB = !stype.contains("External");

                        // Moving from MySQL to the bundled server drops and recreates the target
                        // database before migrating, so any data already in it is lost. No
                        // configuration file is updated on this path, and migrateData is ignored.
                        if (ChangeDBServer.getActiveDB().equals("mysql") && isBundledDB) {
                            Properties destDBParams = ChangeDBServer.getUpdatedDBParams("postgres", sname, sport, db,
                                    isWinAuthType, uname, pwd, null);
                            logger.log(Level.INFO, "Before calling migration api...");
                            ConsoleOut.println("\nStarting data migration to PostgreSQL database..Please wait..");
                            this.setVisible(false);

                            ChangeDBServer.dropAndCreateDB("postgres", sname, sport, db, false, uname, pwd, null);

                            DBMigrationUtil.migrateTables("postgres", destDBParams);

                            ConsoleOut.println("\nData Migration completed successfully");

                            System.exit(0);
                        } else if (ChangeDBServer.getActiveDB().equals("postgres")
                                || ChangeDBServer.getActiveDB().equals("mssql")
                                || ChangeDBServer.getActiveDB().equals("mysql")) {
                            // This branch covers any active database other than the
                            // mysql-to-bundled case handled above. The log line records alertTitle
                            // as it stands before this branch changes it.
                            Boolean canUseExistingDB = false;
                            logger.log(Level.INFO, "create db status - " + alertTitle);
                            if (isAzureInstance || isAWSInstance) {
                                boolean isDBPresent = ChangeDBServer.checkIfDbIsAvailable(serverType, sname, sport, db,
                                        isWinAuthType, uname, pwd, instanceName);
                                if (!isDBPresent) {
                                    String cloudProvider = (isAWSInstance) ? "AWS" : (isAzureInstance) ? "AZURE" : "";
                                    String messageContent = String.format(
                                            rb.getString("admp.changedb.alert.db_is_not_present_in_azure_or_aws"),
                                            cloudProvider);
                                    String errorTitle = "Empty Database Not Available";
                                    JOptionPane.showMessageDialog(null, messageContent, errorTitle,
                                            JOptionPane.ERROR_MESSAGE);
                                    canUseExistingDB = false;
                                    System.exit(0);
                                } else {
                                    canUseExistingDB = true;
                                }
                            } else {
                                // On a bundled server the target is dropped and recreated, so
                                // existing data in it is lost. An external server only gets
                                // createDB, which can report that the database already exists.
                                if (isBundledDB) {
                                    alertTitle = ChangeDBServer.dropAndCreateDB("postgres", sname, sport, db, false, uname,
                                            pwd, null);
                                } else {
                                    alertTitle = ChangeDBServer.createDB("postgres", sname, sport, db, false, uname, pwd,
                                            null);
                                }
                                // Unlike the MSSQL branch, the phrases are matched ignoring case
                                // here.
                                if (alertTitle.toLowerCase().indexOf("database") != -1
                                        && alertTitle.toLowerCase().indexOf("already exist") != -1) { // DB already exist.Click Yes/No
                                                                                                 // to use this database
                                    logger.log(Level.INFO,
                                            "Given Database \"" + db + "\" is already available in Postgres SQL Server");
                                    Integer selection = JOptionPane.showConfirmDialog(null,
                                            rb.getString("admp.changedb.text.db_already_exist_use_existing"), "Alert",
                                            JOptionPane.YES_NO_OPTION);
                                    if (selection == JOptionPane.YES_OPTION) {
                                        canUseExistingDB = true;
                                    }
                                }
                            }
                            if (canUseExistingDB || alertTitle.indexOf("Successfully Executed") != -1) {
                                Properties destDBParams = ChangeDBServer.getUpdatedDBParams("postgres", sname, sport, db,
                                        isWinAuthType, uname, pwd, null);
                                logger.log(Level.INFO, "Before calling migration api...");

                                if (migrateData) {
                                    ConsoleOut
                                            .println("\nStarting data migration to PostgreSQL database..Please wait..");
                                    this.setVisible(false);
                                    DBMigrationUtil.migrateTables("postgres", destDBParams);
                                    ConsoleOut.println("\nData Migration completed successfully");
                                }

                                // Only external PostgreSQL targets get their configuration files
                                // rewritten. A bundled target is migrated but its configuration is
                                // left unchanged.
                                if (!isBundledDB) {
                                    ConsoleOut
                                            .println("\nThe database_params and customer-config files are going to update");
                                    cdb.updateDBConfigFile("postgres", sname, sport, db, false, uname, pwd, null, null,
                                            isBundledDB);
                                    ConsoleOut.println(
                                            "\nThe database_params and customer-config files are updated with new entries");
                                }
                                System.exit(0);
                            }
                        }
                    }
                } else {
                    // running holds a message key from isDBServerRunning, which is localized here.
                    // The window stays open so the user can correct the fields.
                    JOptionPane.showMessageDialog(null, rb.getString(running),
                            rb.getString("admp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                }
            } catch (Throwable ex) {
                // Any failure during creation, migration or configuration, including Errors, is
                // printed and logged, a support message goes to the console, and the JVM exits.
                ex.printStackTrace();
                logger.log(Level.INFO, ex.getMessage());
                ConsoleOut.println("\nError occurred during data migration.Please contact Support.\n");
                System.exit(0);
            }
        }
    }

    /**
     * this method is used to check the sqlserver is running or not.
     */
    private void doCheckDBOperation() {

        // Runs the same field checks as a save, without the load-balancer check, then only tests
        // reachability and, for local MSSQL, BCP support. Nothing is created or written.
        String stype = serverType.getSelectedItem().toString(), sname = serverAddress.getText(), sport = port.getText(), db = database.getText(), uname = userName.getText(), pwd = password.getText();
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : "MySQL Server".equals(stype) ? "mysql" : "postgres";
        boolean isWinAuthType = isWindowsAuthentication(stype);

        boolean validation = true;
        String err = null;
        // Starts as null rather than the "" used by a save, so isDBServerRunning gets null for
        // non-MSSQL types or when no instance is selected.
        String instanceName = null;
        if(serverType.equalsIgnoreCase("mssql") && sqlinstance.getSelectedItem() != null){
            instanceName = getInstanceName();
        }
        if (sname.trim().equals("")) {
            err = rb.getString("admp.changedb.alert.please_enter_server_address");
            validation = false;
        } else if (sport.trim().equals("")) {
            err = rb.getString("admp.changedb.alert.please_enter_valid_server_port");
            validation = false;
        } else if (db.trim().equals("")) {
            err = rb.getString("admp.changedb.alert.please_enter_database_name");
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = rb.getString("admp.changedb.alert.please_enter_username");
            validation = false;
        } else if (Character.isDigit(db.charAt(0))) {
            err = rb.getString("admp.changedb.alert.database_name_should_not_start_with_number");
            validation = false;
        } else {
            try {
                Integer.parseInt(sport);
            } catch (Exception e) { // If invalid port number is given ...
                err = rb.getString("admp.changedb.alert.please_enter_valid_server_port");
                validation = false;
            }
        }

        if (!validation) {
            JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
        } else {
            // Default key used if isDBServerRunning throws, so the user sees the MSSQL not-running
            // reasons instead of nothing.
            String running = "admp.changedb.alert.mssql_server_not_running_reasons";
            try {
                running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ("yes".equals(running)) {

                // The BCP query check runs only for non-cloud MSSQL. Its warning, if any, appears
                // before the success dialog, and the success dialog is still shown afterward.
                if ("MSSQL Server".equals(stype) && !isAWSInstance && !isAzureInstance) {

                    sqlServerValidation(sname, uname, pwd, isWinAuthType, instanceName);
                }
                JOptionPane.showMessageDialog(null, rb.getString("admp.changedb.alert.connection_established_successfully"),
                        rb.getString("admp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, rb.getString(running), rb.getString("admp.changedb.text.alert"),
                        JOptionPane.PLAIN_MESSAGE);
            }
        }
    }

    /**
     * checkBCPQuery returns "BCP OK" when bulk copy works on the server. Any other text is shown
     * as-is, not as a bundle key, and the MSSQL configuration help page is opened through the
     * Windows rundll32 URL handler.
     */
    private void sqlServerValidation(String sname, String uname, String pwd, boolean isWinAuthType, String instanceName) {

        String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd, instanceName);
        if ("BCP OK".equals(bcpMsg)) {
        } else {
            JOptionPane.showMessageDialog(null, bcpMsg, alertTitle, JOptionPane.WARNING_MESSAGE);
            try {
                String url = " http://www.product-help.example/help/getting_started/configuring_mssql_server.html";

                ProcessBuilder processBuilder = new ProcessBuilder("rundll32", "url.dll", "FileProtocolHandler", url);
                processBuilder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a one-byte request to UDP port 1434 on the host, the port named in the browser-service
     * error messages, and parses the reply into "server;instance;port" entries for the instance
     * combo. A reply holding "ServerName;H1;InstanceName;SQL1;IsClustered;No;tcp;1433;;" yields
     * "H1;SQL1;1433". Fields other than ServerName, InstanceName and tcp are skipped.
     */
    private Object[] getNamedInstance(String hostName) {
        byte[] bytBuffer = new byte[1024];
        try {
            DatagramSocket ds = new DatagramSocket();
            // Waits at most six seconds for a reply. A timeout shows a dialog and returns whatever
            // the buffer holds.
            ds.setSoTimeout(6000);
            InetAddress iadd = InetAddress.getByName(hostName);
            ds.connect(iadd, 1434);
            byte[] msg = new byte[] { 0x02 };
            DatagramPacket dp = new DatagramPacket(msg, msg.length);
            ds.send(dp);
            DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
            // Only the first datagram is read, into a 1024-byte buffer, so a longer reply is cut
            // at 1024 bytes.
            ds.receive(dpr);
        } catch (PortUnreachableException ure) {
            String msg = rb.getString("admp.changedb.alert.unable_to_fetch_sql_server_instances");
            msg += rb.getString("admp.changedb.alert.sql_server_not_installed_in_given_host");
            msg += rb.getString("admp.changedb.alert.firewall_blocks_port_1434");
            msg += rb.getString("admp.changedb.alert.start_sql_server_browser_service");
            JOptionPane.showMessageDialog(null, msg, alertTitle, JOptionPane.PLAIN_MESSAGE);
        } catch (UnknownHostException uhe) {

            JOptionPane.showMessageDialog(null, rb.getString("admp.changedb.alert.unknown_host") + hostName, alertTitle,
                    JOptionPane.PLAIN_MESSAGE);
        } catch (SocketTimeoutException ste) {
            JOptionPane.showMessageDialog(null,
                    rb.getString("admp.changedb.alert.socket_timeout_while_fetching_instances_from_host") + hostName,
                    alertTitle, JOptionPane.PLAIN_MESSAGE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole buffer is decoded, including unused trailing zero bytes. trim() drops them,
        // since it strips characters up to space, so a failed request leaves the buffer zeroed and
        // produces an empty list.
        String instances = new String(bytBuffer);

        String[] instance = instances.split(";;");
        int len = instance.length;
        Vector v = new Vector();
        for (int i = 0; i < len; i++) {
            if (!instance[i].trim().equals("")) {
                String[] temp = instance[i].split(";");
                int l = temp.length;
                String val = "";
                for (int j = 0; j < l; j += 2) {
                    // Keys are found with indexOf rather than equals, so leading reply bytes stuck
                    // to the first "ServerName" key still match. Values are read from the
                    // following field, as pairs advance by two.
                    if (temp[j].indexOf("ServerName") >= 0) {
                        val = val + temp[j + 1].trim();
                    } else if (temp[j].indexOf("InstanceName") >= 0) {
                        val = val + ";" + temp[j + 1].trim();
                    } else if (temp[j].indexOf("tcp") >= 0) {
                        val = val + ";" + temp[j + 1].trim();
                    }
                }
                v.add(val);
            }
        }
        return v.toArray();
    }

    private boolean isWindowsAuthentication(String stype) {
        boolean isWinAuthType = false;
        if ("MSSQL Server".equals(stype)) {
            // getSelectedObjects returns null when the button is not selected, so this is true
            // only for MSSQL with Windows authentication chosen.
            Object[] authType = winauthtype.getSelectedObjects();
            if (authType != null) {
                isWinAuthType = true;
            }
        }
        return isWinAuthType;
    }

    /**
     * In auto mode this returns the second ';' field of the selected entry, so
     * "H1;SQLEXPRESS;1433" gives "SQLEXPRESS" and "H1" alone gives "". In manual mode it returns
     * the typed text. Callers must make sure the combo has a selection, because auto mode calls
     * toString on it.
     */
    private String getInstanceName() {
        String instance = "";
        if (autoConfig) {
            String instanceDetails = sqlinstance.getSelectedItem().toString();
            if (instanceDetails != null) {
                String[] instanceDetailsArray = instanceDetails.split("\\;");
                if (instanceDetailsArray.length > 1){
                    instance = instanceDetailsArray[1];
                }
            }
        } else {
            instance = instanceName.getText();
        }
        return instance;
    }

    /**
     * method to start the entire process. creates a new instance of this class for DB migration.
     * 
     * @param args
     *            the command line arguments
     * @throws Exception
     */
    public static void main(String args[]) throws Exception {

        ChangeDBServerGUI obj = new ChangeDBServerGUI();

        // Parsed after the frame is built but before it is shown, so no save can run with the old
        // value of migrateData.
        if (args.length > 0 && "false".equals(args[0])) {
            migrateData = false;
        }

        obj.setLocation(300, 200);
        obj.setSize(440, 500);
        obj.setVisible(true);

        // Warns at startup only. The Save path repeats this check and refuses to proceed.
        if (ClusterUtil.isLBConfigured()) {
            JOptionPane.showMessageDialog(null, obj.rb.getString("admp.changedb.alert.LB_is_enabled_cannot_migrate_DB"), obj.alertTitle,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * method to set authentication details for MYSQL Server
     * 
     * @throws java.lang.Exception
     */
    public void callMYSQLUI() throws Exception {

        // Hides every MSSQL-only control (instance picker, authentication choice, configuration
        // mode, typed instance) and moves the database, credential and button rows to the shorter
        // layout used by non-MSSQL types.
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);

        autoConfigButton.setVisible(false);
        manualConfigButton.setVisible(false);
        instanceName.setVisible(false);
        instanceNameText.setVisible(false);

        database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() - 60);
        dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() - 60);

        userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() - 60);
        userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() - 60);
        pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() - 60);
        password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() - 60);
        saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() - 60);
        cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() - 60);
        testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() - 60);

        // The fixed bounds that follow set the final positions: database 180, user name 210,
        // password 240, buttons 270.
        dblabel.setBounds(40, 180, 110, 15);
        database.setBounds(180, 180, 200, 19);
        userLabel.setBounds(40, 210, 110, 15);
        userName.setBounds(180, 210, 200, 19);
        pwdlabel.setBounds(40, 240, 110, 15);
        password.setBounds(180, 240, 200, 19);
        cancelButton.setBounds(160, 270, 80, 25);
        testButton.setBounds(250, 270, 130, 25);
        saveButton.setBounds(70, 270, 80, 25);

        // Every type except external PostgreSQL is prefilled with the built-in host, port and
        // database. The port is stored as a Long and converted to text, so a missing PORT entry
        // would throw here.
        if (!serverType.getSelectedItem().toString().equals("External PostgreSQL Server")) {
            serverAddress.setText((String) dbDetMap.get("HOST_NAME"));
            String portNo = ((Long) dbDetMap.get("PORT")).toString();
            port.setText(portNo);
            database.setText((String) dbDetMap.get("DB_NAME"));
        }

        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        password.setVisible(true);

        // Sets the default user for the selected type. The bundled PostgreSQL password is filled
        // by decrypting a stored cipher text with the AES-256 EnDecrypt implementation.
        if (serverType.getSelectedItem().toString().equals("MySQL Server")) {
            userName.setText("root");
            password.setText("");
        } else if (serverType.getSelectedItem().toString().equals("Bundled PostgreSQL Server")) {
            userName.setText("admanager");
            EnDecrypt enDecrypt = new EnDecryptAES256Impl();
            String uuid = "ddbbce7cc6f7a9edc43a0f89a137639fd36b0a415aa6d64781530e0ba69ff26c3ee530f4";
            password.setText(enDecrypt.decrypt(uuid));
        }

        portlabel.setVisible(true);
        port.setVisible(true);
        // Coming from an active MSSQL setup, the database name and password are cleared and the
        // user is taken from the map's USENAME entry, replacing the defaults just set.
        String stype = ChangeDBServer.getActiveDB();
        if (stype.equals("mssql")) {
            database.setText("");
            userName.setText((String) dbDetMap.get("USENAME"));
            password.setText("");
        }
        // Here the Azure check looks only for the database.azure.com suffix.
        isAWSInstance = serverAddress.getText().contains("rds.amazonaws.com");
        isAzureInstance = serverAddress.getText().contains("database.azure.com");
    }

    /**
     * This method loads the stored MSSQL connection details and displays them in the authorization part.
     * 
     * @throws java.lang.Exception
     */
    public void callMSSQLUI() throws Exception {

        // Shows the MSSQL-only controls, moves rows down 60 pixels to make room for the instance
        // picker, then loads the stored MSSQL details and selects the authentication mode recorded
        // by ChangeDBServer.
        HashMap hash = null;

        sqlinstance.setVisible(true);
        sqlinstancelabel.setVisible(true);
        authtypelabel.setVisible(true);
        winauthtype.setVisible(true);
        sqlauthtype.setVisible(true);

        autoConfigButton.setVisible(true);
        manualConfigButton.setVisible(true);
        instanceName.setVisible(false);
        instanceNameText.setVisible(false);

        authtypelabel.setLocation((int) authtypelabel.getLocation().getX(), (int) authtypelabel.getLocation().getY()
                + 60);
        winauthtype.setLocation((int) winauthtype.getLocation().getX(), (int) winauthtype.getLocation().getY() + 60);
        sqlauthtype.setLocation((int) sqlauthtype.getLocation().getX(), (int) sqlauthtype.getLocation().getY() + 60);
        dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() + 60);
        database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() + 60);

        userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() + 60);
        userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() + 60);
        pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() + 60);
        password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() + 60);
        saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() + 60);
        cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() + 60);
        testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() + 60);

        // The fixed bounds give the final MSSQL layout: database 240, authentication rows 270 and
        // 300, user 360, password 390, buttons 420.
        dblabel.setBounds(40, 240, 110, 15);
        database.setBounds(180, 240, 200, 19);
        authtypelabel.setBounds(40, 270, 110, 15);
        winauthtype.setBounds(35, 300, 170, 15);
        sqlauthtype.setBounds(200, 300, 190, 15);
        userLabel.setBounds(40, 360, 110, 15);
        userName.setBounds(180, 360, 200, 19);
        pwdlabel.setBounds(40, 390, 110, 15);
        password.setBounds(180, 390, 200, 19);
        cancelButton.setBounds(160, 420, 80, 25);
        testButton.setBounds(250, 420, 130, 25);
        saveButton.setBounds(70, 420, 80, 25);

        hash = ChangeDBServer.getDBDetails("mssql");

        // SQL authentication shows credentials with the stored user name. When the active database
        // is mysql or postgres, the user name becomes "sa" instead, since no MSSQL login is in
        // use.
        if (!ChangeDBServer.isWinAuthType()) {
            winauthtype.setSelected(false);
            sqlauthtype.setSelected(true);
            userLabel.setVisible(true);
            userName.setVisible(true);
            pwdlabel.setVisible(true);
            password.setVisible(true);
            String stype = ChangeDBServer.getActiveDB();
            userName.setText((String) hash.get("USERNAME"));
            if (stype.equals("mysql") || stype.equals("postgres")) {
                userName.setText("sa");
                password.setText("");
            }

        } else {
            sqlauthtype.setSelected(false);
            winauthtype.setSelected(true);
            userLabel.setVisible(false);
            userName.setVisible(false);
            userName.setText("");
            pwdlabel.setVisible(false);
            password.setVisible(false);
            password.setText("");
        }

        // Host, port and database come from the stored MSSQL details, and the password is always
        // cleared so it must be typed again.
        serverAddress.setText((String) hash.get("HOST"));
        port.setText((String) hash.get("PORT"));
        database.setText((String) hash.get("DATABASE"));
        password.setText("");
        port.setVisible(true);
        portlabel.setVisible(true);
        isAWSInstance = serverAddress.getText().contains("rds.amazonaws.com");
        // Here the Azure check looks only for the database.windows.net suffix.
        isAzureInstance = serverAddress.getText().contains("database.windows.net");
        if (isAWSInstance || isAzureInstance) {
            hideInstanceDetails();
        }
    }
    
    /**
     * Hides whichever instance widgets do not apply and moves the database, authentication and
     * credential rows. The buttons are not moved. The offset ends as 50 in both non-cloud modes
     * (database row 230, user 330, password 360) and as 0 for cloud hosts (database 180, user 280,
     * password 310).
     */
    private void hideInstanceDetails() {
        int inc = 65;
        // Manual mode or a cloud host hides the discovered-instance list.
        if(!autoConfig || isAWSInstance || isAzureInstance){
            sqlinstance.setVisible(false);
            sqlinstancelabel.setVisible(false);
            inc = 50;
        }
        
        // Auto mode or a cloud host hides the typed instance name.
        if(autoConfig || isAWSInstance || isAzureInstance){
            instanceName.setVisible(false);
            instanceNameText.setVisible(false);
            inc = 50;
        }

        // Cloud hosts have no instance fields, so the remaining fields move up
        if(isAWSInstance || isAzureInstance) { 
            inc = 0;
        }
        dblabel.setBounds(40, 180 + inc, 110, 15);
        database.setBounds(180, 180 + inc, 180, 19);
        authtypelabel.setBounds(40, 210 + inc, 110, 15);
        winauthtype.setBounds(35, 240 + inc, 170, 15);
        sqlauthtype.setBounds(200, 240 + inc, 190, 15);
        userLabel.setBounds(40, 280 + inc, 110, 15);
        userName.setBounds(180, 280 + inc, 180, 19);
        pwdlabel.setBounds(40, 310 + inc, 110, 15);
        password.setBounds(180, 310 + inc, 180, 19);
    }

}
