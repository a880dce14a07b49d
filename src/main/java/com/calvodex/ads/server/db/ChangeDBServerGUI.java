/*
 * Shows a Swing form that lets a user point the application at an MSSQL, MySQL or PostgreSQL
 * server, test the connection and save it through ChangeDBServer. The constructor loads built-in
 * details into dbDetMap, then initComponents builds the controls and selects the active database
 * type, which fires the type listener; that listener clears the fields and calls callMSSQLUI,
 * callMYSQLUI or callPGSQLUI to move, show and hide controls. For MSSQL, leaving the host field
 * runs getNamedInstance, whose 'host;instance;port' entries fill the instance picker, host and
 * port, and getInstanceName later pulls the instance out of the chosen entry. Test Connection and
 * Save both read the shared fields, validate them and ask ChangeDBServer whether the server
 * answers; Save then creates the database and rewrites the configuration. Several paths, including
 * Cancel, a failed BCP file check and a successful MSSQL save, end the process with System.exit.
 */
package com.calvodex.ads.server.db;

import com.calvodex.ads.fw.common.util.CommonUtil;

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

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Each control below is created in initComponents, given fixed bounds and later moved, shown or
 * hidden by the three per-type layout methods, so these fields are state shared by every handler
 * in the class.
 */
public class ChangeDBServerGUI extends JFrame {

    /**
     * Opened by the constructor with autoflush on, so each println reaches changedbserver.log at
     * once; doSaveDBOperation closes it at the end of a save attempt that passed validation.
     */
    private java.io.PrintWriter log = null;
    /**
     * Title for warning and error dialogs; doSaveDBOperation overwrites it with the message text
     * returned by ChangeDBServer.createDB.
     */
    private String alertTitle = CommonUtil.getProductName() + "- Change DataBase";
    /**
     * Built-in database details from ChangeDBServer.getInbuildDBDetails; read for DB_SERVER_TYPE
     * when the type list is built, DB_SERVER_NAME on a successful MSSQL save, and HOST_NAME, PORT,
     * DB_NAME and USERNAME when the PostgreSQL form is shown, among other keys.
     */
    private HashMap dbDetMap = null;
    
    private javax.swing.JComboBox serverType;
    /**
     * Holds MSSQL instance entries as ';'-separated strings built by getNamedInstance; its
     * selection feeds the host and port fields and, through getInstanceName, the instance name
     * passed to ChangeDBServer.
     */
    private javax.swing.JComboBox sqlinstance;
    private javax.swing.JLabel sqlinstancelabel;
    private javax.swing.JLabel serverTypeLabel;
    private javax.swing.JLabel addressLabel;
    private javax.swing.JLabel authtypelabel;
    private javax.swing.JLabel dblabel;
    private javax.swing.JLabel domainlabel;
    private javax.swing.JLabel portlabel;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel pwdlabel;
    private javax.swing.JPasswordField password;
    private javax.swing.JTextField serverAddress;
    private javax.swing.JTextField database;
    private javax.swing.JRadioButton winauthtype;
    private javax.swing.JRadioButton sqlauthtype;
    private javax.swing.JTextField domainName;
    private javax.swing.JTextField userName;
    private javax.swing.JTextField port;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton testButton;
    private javax.swing.JButton saveButton;
    private JPanel jPanel1 = new JPanel();

    public ChangeDBServerGUI() throws Exception {
        // The relative path puts the log in the process's working directory; if the file can't be
        // opened the FileOutputStream constructor throws and the frame is never built.
        log = new java.io.PrintWriter(new java.io.FileOutputStream("changedbserver.log"), true);
        // Must run before initComponents, which reads DB_SERVER_TYPE from this map to build the
        // server-type list.
        dbDetMap = ChangeDBServer.getInbuildDBDetails();
        initComponents();
    }

    /**
     * Creates every control, gives it fixed bounds and wires the listeners; row positions depend
     * on whether the active database is MSSQL, which needs extra room for the instance picker.
     */
    private void initComponents() {

        serverTypeLabel = new javax.swing.JLabel();
        serverType = new javax.swing.JComboBox();
        sqlinstance = new javax.swing.JComboBox();
        sqlinstancelabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
        serverAddress = new javax.swing.JTextField();
        port = new javax.swing.JTextField();
        authtypelabel = new javax.swing.JLabel();
        dblabel = new javax.swing.JLabel();
        domainlabel = new javax.swing.JLabel();
        portlabel = new javax.swing.JLabel();
        winauthtype = new javax.swing.JRadioButton();
        sqlauthtype = new javax.swing.JRadioButton();
        database = new javax.swing.JTextField();
        domainName = new javax.swing.JTextField();
        userLabel = new javax.swing.JLabel();
        userName = new javax.swing.JTextField();
        pwdlabel = new javax.swing.JLabel();
        password = new javax.swing.JPasswordField();
        cancelButton = new javax.swing.JButton();
        testButton  = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();

        // Closing the window ends the whole process rather than just disposing of the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Database Setup Wizard"));

        serverTypeLabel.setText("Server Type");
        add(serverTypeLabel);
        serverTypeLabel.setBounds(40, 70, 100, 20);

        // The first entry is whatever the built-in details give as DB_SERVER_TYPE and the other
        // two are fixed, so PostgreSQL appears in the list only when it comes from that map; the
        // cast below needs that value to be a String or null.
        ArrayList serverTypeList = new ArrayList();
        serverTypeList.add(dbDetMap.get("DB_SERVER_TYPE"));
        serverTypeList.add("MSSQL Server");
        serverTypeList.add("MySQL Server");
        int size = serverTypeList.size();
        String serverTypeArr[] = new String[size];
        for(int i=0;i<size;i++) {
            serverTypeArr[i] = (String) serverTypeList.get(i);
        }
        serverType.setModel(new javax.swing.DefaultComboBoxModel(serverTypeArr));
        add(serverType);
        serverType.setBounds(180, 70, 180, 24);
        // Runs on every action event of the combo, including the programmatic selection further
        // down; it resets the connection fields to blanks with database 'ads' and then reshapes
        // the form for the chosen type.
        serverType.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt){
                String stype = serverType.getSelectedItem().toString();
                try{
                    serverAddress.setText("");
                    port.setText("");
                    database.setText("ads");
                    userName.setText("");
                    password.setText("");
                    if("MSSQL Server".equals(stype)){
                        // For MSSQL the BCP file check must return exactly 'BCP OK'; any other
                        // message is logged, shown as a warning and ends the process, and a
                        // message mentioning the native client first asks Windows to open a help
                        // page.
                        String alertMsg = ChangeDBServer.checkBCPFiles();
                        if(!"BCP OK".equals(alertMsg)){
                            log.println(alertMsg);
                            JOptionPane.showMessageDialog(null,alertMsg,alertTitle,javax.swing.JOptionPane.WARNING_MESSAGE);
                           if(alertMsg.indexOf("SQL Native Client") != -1){
                               //rundll32 url.dll,FileProtocolHandler URL
                              Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler https://docs.example/help/getting-started/migrating-postgresql-mssql.html#Configuring");  
                              System.exit(0);
                           }
                           System.exit(0);
                        } else {
                           callMSSQLUI();
                        }
                }
                else if(stype.equalsIgnoreCase("Mysql Server")) {
                        callMYSQLUI();
                }
                else if(stype.equalsIgnoreCase("PostgreSQL Server")) {
                        callPGSQLUI();
                        
                }
               }catch(Exception e){
                    e.printStackTrace();
                } 
             }
            });
        
        HashMap hash = null;
        String stype = "mssql";
        try {
            // Maps the active database code from ChangeDBServer to the label used in the list; an
            // unrecognised code is kept as is. The instance picker is shown only for MSSQL.
            stype =  ChangeDBServer.getActiveDB();
            if("mysql".equals(stype)) {
                stype = "Mysql Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            } else if("mssql".equals(stype)) {
                stype = "MSSQL Server";
                sqlinstance.setVisible(true);
                sqlinstancelabel.setVisible(true);
            }
            else if(stype.equals("postgres")) {
                stype = "PostgreSQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            }
            // A non-editable combo ignores an item missing from its model, so editing is switched
            // on briefly to let the label be selected even when it is not one of the three
            // entries; the selection also fires the listener above, which runs the matching layout
            // routine at this point.
            serverType.setEditable(true);
            serverType.setSelectedItem(stype);  
            serverType.setEditable(false);
            
        } catch(Exception e) {
            e.printStackTrace(); 
        }
        
        addressLabel.setText("Host Name");
        add(addressLabel);
        addressLabel.setBounds(40, 120, 110, 15);

        if(serverAddress.getText().equals("")){
            serverAddress.setText("");
        }
        add(serverAddress);
        serverAddress.setBounds(180, 120, 180, 19);

       // When the host field loses focus with MSSQL chosen, the instance list is fetched again for
       // the typed host; the new model selects its first entry, whose host and, if present, port
       // replace the field values. Example: 'DBHOST;SQLEXPRESS;1433' gives host DBHOST and port
       // 1433, while 'DBHOST;SQLEXPRESS' leaves the port untouched.
       serverAddress.addFocusListener(new java.awt.event.FocusAdapter() {
           public void focusLost(java.awt.event.FocusEvent evt){
              String stype = serverType.getSelectedItem().toString();
              if("MSSQL Server".equals(stype)){
                    sqlinstance.setModel(new javax.swing.DefaultComboBoxModel (getNamedInstance(serverAddress.getText())));
                    if(sqlinstance.getSelectedItem() != null){
                    String instance_details =  sqlinstance.getSelectedItem().toString();
                    String[] values= instance_details.split(";");
                    serverAddress.setText(values[0]);
                    if(values.length > 2){
                        port.setText(values[2]);
                      }
                    }
              }
          }
       });

        add(portlabel);
        portlabel.setText("Port");
        portlabel.setBounds(40, 150, 110, 15);
        add(port);
        port.setBounds(180, 150, 180, 19);
        port.setText("");
        
        add(sqlinstancelabel);
        sqlinstancelabel.setText("Select MSSQL Server Instances");
        sqlinstancelabel.setBounds(40, 180, 420, 24);
        add(sqlinstance);
        sqlinstance.setBounds(40, 210, 320, 24);
        // The picker is filled at startup only for MSSQL; the host field is still empty here, and
        // InetAddress resolves an empty host name to the loopback address, so the lookup targets
        // the local machine.
        if("MSSQL Server".equals(stype)){
            if(serverAddress.getText() != null){
               sqlinstance.setModel(new javax.swing.DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
             }
        }
        // Uses the same split as the focus handler: field 0 becomes the host and field 2, when
        // present, the port; field 1, the instance name, is read later through getInstanceName.
        sqlinstance.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt){
               String instance_details =  sqlinstance.getSelectedItem().toString();
               String[] values= instance_details.split(";");
               serverAddress.setText(values[0]);
                if(values.length > 2){
                    port.setText(values[2]);
                 }
           }
        });
         
        // inc shifts rows: for MSSQL the database, auth and domain rows move down 60 pixels to
        // leave y 180 to 234 free for the instance label and combo, so the database row sits at
        // 240 instead of 180.
        int inc= 0;
        if("MSSQL Server".equals(stype)) {
            inc = 60;
        }
        
        dblabel.setText("Database Name");
        add(dblabel);
        dblabel.setBounds(40, 180+inc, 110, 15);

        database.setEditable(true);
        database.setText("ads");
        add(database);
        database.setBounds(180, 180+inc, 180, 19);

        authtypelabel.setText("Connect Using");
        add(authtypelabel);
        authtypelabel.setBounds(40, 210+inc, 110, 15);

        winauthtype.setText("Windows Authentication");
        add(winauthtype);
        winauthtype.setBounds(30, 240+inc, 180, 25);

        sqlauthtype.setText("SQL Server Authentication");
        add(sqlauthtype);
        sqlauthtype.setBounds(200, 240+inc, 200, 25);

        domainlabel.setText("Domain Name");
        domainlabel.setBounds(40, 270+inc, 110, 15);
        add(domainlabel);
        domainName.setText("");
        domainName.setBounds(180, 270+inc, 180, 19);
        add(domainName);
        // For MSSQL inc becomes 150, placing user name at 360, password at 390 and the buttons at
        // 420, the same rows callMSSQLUI uses; the port is hidden because the chosen instance
        // entry supplies it.
        if("MSSQL Server".equals(stype)) {
            inc = 150;
            port.setVisible(false);
            portlabel.setVisible(false);
        }
        // The two radio buttons are not in a ButtonGroup, so each handler clears the other by
        // hand. Windows auth hides and empties the user name and password so they read as blank
        // later; SQL auth shows them, and both keep the domain row hidden.
        winauthtype.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt){
               sqlauthtype.setSelected(false);
               domainlabel.setVisible(false);
               domainName.setVisible(false);
               userLabel.setVisible(false);
               userName.setVisible(false);
               pwdlabel.setVisible(false);
               password.setVisible(false);
               userName.setText("");
               password.setText("");
             }
         });


        sqlauthtype.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt){
                winauthtype.setSelected(false);
                domainlabel.setVisible(false);
                domainName.setVisible(false);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                password.setVisible(true);
                if(userName.getText().equals("")){
                    userName.setText("");
                    password.setText("");
                }
               }
         });      

        userLabel.setText("User Name");
        add(userLabel);
        userLabel.setBounds(40, 210+inc, 110, 15);

        add(userName);
        userName.setBounds(180, 210+inc, 180, 19);

        pwdlabel.setText("Password");
        add(pwdlabel);
        pwdlabel.setBounds(40, 240+inc, 110, 15);

        add(password);
        password.setText("");
        password.setBounds(180, 240+inc, 180, 19);
        
        cancelButton.setText("Cancel");
        add(cancelButton);
        cancelButton.setBounds(190, 270+inc, 80, 25);
        // Cancel ends the process without saving anything.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt){
                System.exit(0);
             }
        });

        testButton.setText("Test Connection");
        add(testButton);
        testButton.setBounds(280, 270+inc, 80, 25);
        // Test reacts on mouse release and Save on mouse click; being mouse listeners, neither is
        // triggered by keyboard activation of the button.
        testButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt){
                evt.getButton();
                doCheckDBOperation();
             }
        });


        saveButton.setText("Save");
        add(saveButton);
        saveButton.setBounds(100, 270+inc, 80, 25);
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
           public void mouseClicked(java.awt.event.MouseEvent evt){
                doSaveDBOperation();
             }
        });

        jPanel1.setBounds(0,0,360,300);

        add(jPanel1);
        setTitle(CommonUtil.getProductName() + "- DB Configuration");
        // The icon path is built from the SERVER_HOME system property; Toolkit.getImage loads
        // lazily, so a missing file does not stop the frame from opening.
        String meImg = System.getProperty("SERVER_HOME") + File.separator + "images" + File.separator + "AD360spFavicon.jpg";
        java.awt.Image im = java.awt.Toolkit.getDefaultToolkit().getImage(meImg);
        this.setIconImage(im);
    }
   
    private boolean isNamedInstance(String serverName,boolean isWinAuthType,String instanceName, String userName, String password) {
        boolean isNamedInstance = false;
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
        dbUrl = "jdbc:jtds:sqlserver://"+serverName+";instance="+instanceName;
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
        // With Windows authentication the connection is opened without a user name or password.
        if(isWinAuthType){
            conn = DriverManager.getConnection(dbUrl);
        }else{
            conn = DriverManager.getConnection(dbUrl, userName, password);
        }
        stmt = conn.createStatement();
        resultSet = stmt.executeQuery(instanceQuery);
        String name="";
        if(resultSet.next()){
            name = resultSet.getString(1);
        }    
        if(!serverName.equalsIgnoreCase(name)){
            isNamedInstance = true;
         }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        // Each resource is closed in its own try so a failure closing one does not skip the
        // others.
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
            if (conn != null && conn.isClosed() == false) {
               conn.close();
              }
          } catch (Exception conE) {
              conE.printStackTrace();
          }
       }
       return isNamedInstance;
    }

    
    /**
     * Validates the form, confirms the server answers, creates the database and writes the
     * configuration; only the MSSQL success path ends the process, the MySQL and PostgreSQL paths
     * leave the window open.
     */
    private void doSaveDBOperation(){
        String err = "";
        boolean validation = true;
        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        String db = database.getText();
        String domain = domainName.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        String serverType = "";
        // Any label other than MSSQL or MySQL, matched ignoring case, is treated as postgres.
        if("MSSQL Server".equalsIgnoreCase(stype)) {
            serverType = "mssql";
        }
        else if("Mysql Server".equalsIgnoreCase(stype)) {
            serverType = "mysql";
        }
        else {
            serverType = "postgres";
        }
        // True only when MSSQL is chosen and the Windows auth radio is selected.
        boolean isWinAuthType = isWindowsAuthentication(stype);
        String instanceName = "";
        //Validation Checks...................
        if(sname.trim().equals("")) {
            err = "Please enter the valid server address !!!";
            validation = false;
        }
        else if(sport.trim().equals("") && !isWinAuthType && !serverType.equals("mssql")) {
            err = "Please enter the valid server port !!!";
            validation = false;
        }
        else if(db.trim().equals("")) {
            err = "Please enter the valid database !!!";
            validation = false;
        }
        else {
        try{
            if(!isWinAuthType && !serverType.equals("mssql")) {
                Integer.parseInt(sport);
            }  
        }catch(Exception e) {
            err = "Please enter the valid server port !!!";
            validation = false;
        }
        }
        if(validation == false) {
           JOptionPane.showMessageDialog(null, err, alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE);
        } else{
            if(serverType.equalsIgnoreCase("mssql")) {
                // For MSSQL the instance name is the second field of the selected entry, or ""
                // if no entry is selected or the entry has none.
                String instanceDetails = sqlinstance.getSelectedItem() == null ? null : sqlinstance.getSelectedItem().toString();
                instanceName = getInstanceName(instanceDetails);
            }
        
           try{
            ChangeDBServer cdb = new ChangeDBServer();
            // The server must answer 'yes' before anything is created; any other return value is
            // itself the message shown to the user.
            String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain, uname, pwd,instanceName);
            if("yes".equals(running)) {
                if("MSSQL Server".equalsIgnoreCase(stype)) {
                    // The text returned by createDB picks the branch: 'Database ... already exist'
                    // asks for another name, 'Successfully Executed' goes on to write the
                    // configuration, and anything else is shown as is.
                    alertTitle = ChangeDBServer.createDB("mssql", sname, sport, db, isWinAuthType, domain, uname, pwd,instanceName);
                    if(alertTitle.indexOf("Database") != -1 && alertTitle.indexOf("already exist") != -1) {
                         Object[] options = {"OK", "Cancel"};
                         JOptionPane.showMessageDialog(null,"Already a database exist, Please give different name","Alert",javax.swing.JOptionPane.PLAIN_MESSAGE);
                        }
                    else if(alertTitle.indexOf("Successfully Executed") != -1){
                        // If the connected server reports a name equal to the host, the instance
                        // name is dropped so the configuration is written with an empty instance;
                        // e.g. host DBHOST answering DBHOST stores ''.
                        if(!isNamedInstance(sname, isWinAuthType,instanceName, uname, pwd)){
                            instanceName = "";
                        }
                     cdb.updateDBConfigFile("mssql", sname, sport, db, isWinAuthType, domain, uname, pwd,null,instanceName);  
                     // After the configuration is written the XML files are renamed using
                     // DB_SERVER_NAME from the built-in details, and the process exits once the
                     // success dialog is closed.
                     ChangeDBServer.renameXmlFiles((String)dbDetMap.get("DB_SERVER_NAME"));
                     JOptionPane.showMessageDialog(null,"MSSQL Server configured Successfully","Alert",javax.swing.JOptionPane.PLAIN_MESSAGE);
                     System.exit(0);
                     } else {
                    JOptionPane.showMessageDialog(null,alertTitle,"Alert",javax.swing.JOptionPane.PLAIN_MESSAGE);
                    }
                    } else if("MySQL Server".equalsIgnoreCase(stype)) {
                        // For MySQL and PostgreSQL no Windows auth, domain or instance is passed;
                        // any result without the 'database exists' text leads to writing the
                        // configuration.
                        alertTitle = ChangeDBServer.createDB("mysql", sname, sport, db, false, "", uname, pwd,null);
                        if(alertTitle.indexOf("database") != -1 && alertTitle.indexOf("database exists") != -1) {
                            Object[] options = {"OK", "Cancel"};
                            JOptionPane.showMessageDialog(null, "Already a database exist, Please give different name", "Alert", javax.swing.JOptionPane.PLAIN_MESSAGE);
                        }
                        else {
                                 cdb.updateDBConfigFile("mysql", sname, sport, db, false, "", uname, pwd,null,null);  
                                 JOptionPane.showMessageDialog(null, "MY SQL server configured successfully.", "Alert", javax.swing.JOptionPane.PLAIN_MESSAGE);
                             } 
                    }else if("PostgreSQL Server".equalsIgnoreCase(stype)) {
                    alertTitle = ChangeDBServer.createDB("postgres", sname, sport, db, false, "", uname, pwd,null);
                    if(alertTitle.indexOf("database") != -1 && alertTitle.indexOf("database exists") != -1) {
                        Object[] options = {"OK", "Cancel"};
                        JOptionPane.showMessageDialog(null, "Already a database exist, Please give different name", "Alert", javax.swing.JOptionPane.PLAIN_MESSAGE);
                    }
                    else {                        
                             cdb.updateDBConfigFile("postgres", sname, sport, db, false, "", uname, pwd,null,null);  
                             JOptionPane.showMessageDialog(null, "PostgreSQL Server configured successfully.", "Alert", javax.swing.JOptionPane.PLAIN_MESSAGE);
                         } 
                }
            } else {
            JOptionPane.showMessageDialog(null,running,"Alert",javax.swing.JOptionPane.PLAIN_MESSAGE);
            }
          }catch(Exception ex){
              // Exceptions from ChangeDBServer are printed and their message logged before the
              // writer is closed below.
              ex.printStackTrace();
              log.println(ex.getMessage());
            } finally {
	      // Runs whichever branch was taken, so the shared log writer is closed after every save
	      // attempt that passed validation.
	      if(log!=null) {
                    log.close();
                }
            }
        }
    }
    
    /**
     * Reads and maps the fields as save does, but requires a user name unless Windows auth is on,
     * and allows an empty host under Windows auth. It only tests whether the server answers and,
     * for MSSQL, the BCP query; nothing is created or saved.
     */
    private void doCheckDBOperation(){
        boolean validation = true;
        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        String db = database.getText();
        String domain = domainName.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        String serverType = "";
        // Matching ignores case, as in the save path, so "Mysql Server" and "MySQL Server" both
        // map to mysql.
        if("MSSQL Server".equalsIgnoreCase(stype)) {
            serverType = "mssql";
        }
        else if("MySQL Server".equalsIgnoreCase(stype)) {
            serverType = "mysql";
        }
        else {
            serverType = "postgres";
        }
        boolean isWinAuthType = isWindowsAuthentication(stype);
        String err = null;
        String instanceName = null;
        //Validation Checks...................
        if(sname.trim().equals("") && !isWinAuthType) {
            err = "Please enter the valid server address !!!";
            validation = false;
        }
        else if(sport.trim().equals("") && !isWinAuthType && !serverType.equals("mssql")) {
            err = "Please enter the valid server port !!!";
            validation = false;
        }
        else if(db.trim().equals("")) {
            err = "Please enter the valid database !!!";
            validation = false;
        }
        else if(uname.trim().equals("") && !isWinAuthType) {
            err = "Please enter the user name !!!";
            validation = false;
        }
        else {
        try{
            if(!isWinAuthType && !serverType.equals("mssql")) {
                Integer.parseInt(sport);
            }  
        }catch(Exception e) {
            err = "Please enter the valid server port !!!";
            validation = false;
        }
        }
        if(validation == false) {
           JOptionPane.showMessageDialog(null, err, alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE);
        }  else {
            if(serverType.equalsIgnoreCase("mssql")) {
                String instanceDetails = sqlinstance.getSelectedItem() == null ? null : sqlinstance.getSelectedItem().toString();
                instanceName = getInstanceName(instanceDetails);
            }
            // Stays 'no' if isDBServerRunning throws, so the failure dialog then shows just that
            // word.
            String running = "no";
            try {
            running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, domain, uname, pwd,instanceName);
            }catch(Exception e){
            e.printStackTrace();
            }
            if("yes".equals(running)) {
                // The BCP query check runs after a successful connection and may show a warning,
                // but the success dialog follows either way.
                if("MSSQL Server".equals(stype)) {
                    sqlServerValidation(sname,uname,pwd,isWinAuthType,instanceName);
                }
                
                JOptionPane.showMessageDialog(null,"Connection Established Successfully.","Alert",javax.swing.JOptionPane.PLAIN_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null,running,"Alert1",javax.swing.JOptionPane.PLAIN_MESSAGE);
            }
        }
    }

    /**
     * Runs the BCP query check against the server; any result other than 'BCP OK' is shown as a
     * warning and Windows is asked, through rundll32, to open a help page in its default handler.
     * A failure to start that command is only printed.
     */
    private void sqlServerValidation(String sname, String uname,String pwd, boolean isWinAuthType, String instanceName){
    String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd,instanceName);
                    if(!"BCP OK".equals(bcpMsg)){
                        JOptionPane.showMessageDialog(null,bcpMsg,alertTitle,javax.swing.JOptionPane.WARNING_MESSAGE);
                       try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler https://docs.example/help/getting-started/migrating-postgresql-mssql.html");
                       }catch(Exception e){
                        e.printStackTrace();
                       }
                    }
    }
    
       /**
        * Sends a one-byte request to UDP port 1434 on the host, waits up to 6 seconds for one
        * reply of at most 1024 bytes and parses it into picker entries. Unreachable port, unknown
        * host and timeout each show a dialog; after any failure the buffer still holds only zero
        * bytes, which trim treats as blank, so an empty array is returned.
        */
       private Object[] getNamedInstance(String hostName){
                byte[] Buffer = new byte[1024];
                try{
                  DatagramSocket ds = new DatagramSocket();
                  ds.setSoTimeout(6000);
                  InetAddress iadd = InetAddress.getByName(hostName);
                  // Connecting fixes the peer, so an ICMP port-unreachable reply can surface as
                  // PortUnreachableException on receive.
                  ds.connect(iadd, 1434);
                  byte[] msg = new byte[]{0x02};
                  DatagramPacket dp = new DatagramPacket(msg, msg.length);
                  ds.send(dp);
                  DatagramPacket dpr = new DatagramPacket(Buffer, Buffer.length);
                  ds.receive(dpr);
                }catch(PortUnreachableException ure) {
                    String msg = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
                    msg += "1) SQL server is not installed in "+hostName+"\n";
                    msg += "2) There is a firewall blocking port 1434 on the server\n";
                    msg += "3) If you are using MSSQL Server 2005, Please start the 'SQL Server Browser' from the Services\n";
                    JOptionPane.showMessageDialog(null,msg,alertTitle,javax.swing.JOptionPane.PLAIN_MESSAGE);
                }catch(UnknownHostException uhe) {
                    JOptionPane.showMessageDialog(null,"Unknown host : "+hostName,alertTitle,javax.swing.JOptionPane.PLAIN_MESSAGE);
                }catch(SocketTimeoutException ste) {
                    JOptionPane.showMessageDialog(null,"Socket Time out while fetching the database instances from host : "+hostName,alertTitle,javax.swing.JOptionPane.PLAIN_MESSAGE);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // The reply is decoded in the platform default charset, split into records on ';;'
                // and each record on ';' into alternating names and values; values whose names
                // contain ServerName, InstanceName or tcp are appended in the order they appear.
                // Example: 'ServerName;DBHOST;InstanceName;SQLEXPRESS;IsClustered;No;tcp;1433'
                // becomes 'DBHOST;SQLEXPRESS;1433'.
                String instances = new String(Buffer);
                String instance[] = instances.split(";;");
                int len = instance.length;
                java.util.Vector v = new java.util.Vector();
                for(int i=0;i<len;i++) {
                    if(!instance[i].trim().equals("")) {
                        String temp[] = instance[i].split(";");
                        int l = temp.length;
                        String val = "";
                        // j steps by 2 because names and values alternate; pairs whose names match
                        // none of the three are skipped.
                        for(int j=0;j<l;j+=2) {
                            if(temp[j].indexOf("ServerName") >= 0){
                                val += temp[j+1].trim();
                            } else if(temp[j].indexOf("InstanceName") >= 0){
                                val += ";"+temp[j+1].trim();
                            } else if(temp[j].indexOf("tcp") >= 0){
                                val += ";"+temp[j+1].trim();
                            }
                        }
                        v.add(val);
                    }
                }
                return v.toArray();
          }

    /**
     * Windows auth only counts for MSSQL; getSelectedObjects returns null when the radio is not
     * selected, so a non-null array means it is.
     */
    private boolean isWindowsAuthentication(String stype){
        boolean isWinAuthType = false;
        if("MSSQL Server".equals(stype)){
           Object[] authType = winauthtype.getSelectedObjects();
           if(authType != null) {
              isWinAuthType = true;
            }
        }
        
        return isWinAuthType;
    }
     
    /**
     * Returns the second ';' field of a picker entry, or '' when the entry is null or has a single
     * field. Example: 'DBHOST;SQLEXPRESS;1433' gives SQLEXPRESS and 'DBHOST' gives ''.
     */
    public static String getInstanceName(String instanceDetails){
       String instanceName = "";
       try{
           if(instanceDetails != null){ 
              String[] instanceDetailsArray = instanceDetails.split("\\;");
              if(instanceDetailsArray.length > 1){
                 // all the fields are ';' separated
                 instanceName = instanceDetailsArray[1];
               }
           }
       }catch(Exception ex){
           ex.printStackTrace();
       }
      return instanceName;
    }  
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) throws Exception {

        // Building the frame already selects and lays out the active database type; it is then
        // shown at a fixed position with a size of 420 by 500.
        ChangeDBServerGUI obj = new ChangeDBServerGUI();
        obj.setLocation(300, 200);
        obj.setSize(420, 500);
        obj.setVisible(true);
   }
   
   /**
    * Hides the MSSQL-only controls, puts the database, user, password and button rows at y 180,
    * 210, 240 and 270, and clears the connection fields for a fresh MySQL entry. The absolute
    * setBounds calls after the relative moves decide the final positions whatever they were
    * before.
    */
   public void callMYSQLUI () throws Exception {
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);
        domainlabel.setVisible(false);
        domainName.setVisible(false);
        
        database.setLocation((int)database.getLocation().getX(),(int)database.getLocation().getY() - 60);
        dblabel.setLocation((int)dblabel.getLocation().getX(),(int)dblabel.getLocation().getY() - 60);
        userLabel.setLocation((int)userLabel.getLocation().getX(),(int)userLabel.getLocation().getY() - 60);
        userName.setLocation((int)userName.getLocation().getX(),(int)userName.getLocation().getY() - 60);
        pwdlabel.setLocation((int)pwdlabel.getLocation().getX(),(int)pwdlabel.getLocation().getY() - 60);
        password.setLocation((int)password.getLocation().getX(),(int)password.getLocation().getY() - 60);
        saveButton.setLocation((int)saveButton.getLocation().getX(),(int)saveButton.getLocation().getY() - 60);
        cancelButton.setLocation((int)cancelButton.getLocation().getX(),(int)cancelButton.getLocation().getY() - 60);
        testButton.setLocation((int)testButton.getLocation().getX(),(int)testButton.getLocation().getY() - 60);
        
        serverType.setSelectedItem("Mysql Server");
        
        dblabel.setBounds(40, 180, 110, 15);
        database.setBounds(180, 180, 180, 19);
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
        database.setText("ads"); 
        
        userName.setText(""); 
        password.setText(""); 
        portlabel.setVisible(true);
        port.setVisible(true);
        // When the active database is MSSQL, the user name is prefilled from the USENAME key of
        // the built-in details.
        String stype = ChangeDBServer.getActiveDB();
        if(stype.equals("mssql")){
          database.setText("ads");
          userName.setText((String)dbDetMap.get("USENAME"));
          password.setText("");
        }
    }
    /**
     * Uses the same layout as the MySQL form but prefills host, port, database and user from the
     * built-in details; PORT must be a non-null Long or the cast or toString throws, which the
     * type listener prints.
     */
    public void callPGSQLUI () throws Exception {
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);
        domainlabel.setVisible(false);
        domainName.setVisible(false);
        
        database.setLocation((int)database.getLocation().getX(),(int)database.getLocation().getY() - 60);
        dblabel.setLocation((int)dblabel.getLocation().getX(),(int)dblabel.getLocation().getY() - 60);
        userLabel.setLocation((int)userLabel.getLocation().getX(),(int)userLabel.getLocation().getY() - 60);
        userName.setLocation((int)userName.getLocation().getX(),(int)userName.getLocation().getY() - 60);
        pwdlabel.setLocation((int)pwdlabel.getLocation().getX(),(int)pwdlabel.getLocation().getY() - 60);
        password.setLocation((int)password.getLocation().getX(),(int)password.getLocation().getY() - 60);
        saveButton.setLocation((int)saveButton.getLocation().getX(),(int)saveButton.getLocation().getY() - 60);
        cancelButton.setLocation((int)cancelButton.getLocation().getX(),(int)cancelButton.getLocation().getY() - 60);
        testButton.setLocation((int)testButton.getLocation().getX(),(int)testButton.getLocation().getY() - 60);
        
        serverType.setSelectedItem("PostgreSQL Server");
        
        dblabel.setBounds(40, 180, 110, 15);
        database.setBounds(180, 180, 180, 19);
        userLabel.setBounds(40, 210, 110, 15);
        userName.setBounds(180, 210, 180, 19);
        pwdlabel.setBounds(40, 240, 110, 15);
        password.setBounds(180, 240, 180, 19);
        
        cancelButton.setBounds(190, 270, 80, 25);
        testButton.setBounds(280, 270, 80, 25);
        saveButton.setBounds(100, 270, 80, 25);
        
        serverAddress.setText((String)dbDetMap.get("HOST_NAME"));
        String portNo = ((Long)dbDetMap.get("PORT")).toString();
        port.setText(portNo);
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        password.setVisible(true);
        database.setText((String)dbDetMap.get("DB_NAME")); 
        
        userName.setText((String)dbDetMap.get("USERNAME")); 
        password.setText(""); 
        portlabel.setVisible(true);
        port.setVisible(true);
        String stype = ChangeDBServer.getActiveDB();
        if(stype.equals("mssql")){
          database.setText("ads");
          userName.setText((String)dbDetMap.get("USENAME"));
          password.setText("");
        }
    } 

    /**
     * Shows the instance and auth controls and lays out MSSQL rows: database 240, auth 270 and
     * 300, domain 330, user 360, password 390, buttons 420. The radio state follows
     * ChangeDBServer.isWinAuthType: SQL auth shows empty credential fields, Windows auth hides
     * them and stores the saved DOMAINNAME while the domain row stays hidden.
     */
    public void callMSSQLUI () throws Exception {
        HashMap hash = null;
        sqlinstance.setVisible(true);
        sqlinstancelabel.setVisible(true);
        authtypelabel.setVisible(true);
        winauthtype.setVisible(true);
        sqlauthtype.setVisible(true);

        authtypelabel.setLocation((int)authtypelabel.getLocation().getX(),(int)authtypelabel.getLocation().getY() + 60);
        winauthtype.setLocation((int)winauthtype.getLocation().getX(),(int)winauthtype.getLocation().getY() + 60);
        sqlauthtype.setLocation((int)sqlauthtype.getLocation().getX(),(int)sqlauthtype.getLocation().getY() + 60);
        dblabel.setLocation((int)dblabel.getLocation().getX(),(int)dblabel.getLocation().getY() + 60);
        database.setLocation((int)database.getLocation().getX(),(int)database.getLocation().getY() + 60);
        domainlabel.setLocation((int)domainlabel.getLocation().getX(),(int)domainlabel.getLocation().getY() + 60);
        domainName.setLocation((int)domainName.getLocation().getX(),(int)domainName.getLocation().getY() + 60);
        userLabel.setLocation((int)userLabel.getLocation().getX(),(int)userLabel.getLocation().getY() + 60);
        userName.setLocation((int)userName.getLocation().getX(),(int)userName.getLocation().getY() + 60);
        pwdlabel.setLocation((int)pwdlabel.getLocation().getX(),(int)pwdlabel.getLocation().getY() + 60);
        password.setLocation((int)password.getLocation().getX(),(int)password.getLocation().getY() + 60);
        saveButton.setLocation((int)saveButton.getLocation().getX(),(int)saveButton.getLocation().getY() + 60);
        cancelButton.setLocation((int)cancelButton.getLocation().getX(),(int)cancelButton.getLocation().getY() + 60);
        testButton.setLocation((int)testButton.getLocation().getX(),(int)testButton.getLocation().getY() + 60);

        dblabel.setBounds(40, 240, 110, 15);
        database.setBounds(180, 240, 180, 19);
        authtypelabel.setBounds(40, 270, 110, 15);
        winauthtype.setBounds(35, 300, 170, 15);
        sqlauthtype.setBounds(200, 300, 190, 15);
        domainlabel.setBounds(40, 330, 110, 15);
        domainName.setBounds(180, 330, 180, 19);
        userLabel.setBounds(40, 360, 110, 15);
        userName.setBounds(180, 360, 180, 19);
        pwdlabel.setBounds(40, 390, 110, 15);
        password.setBounds(180, 390, 180, 19);
        cancelButton.setBounds(190, 420, 80, 25);
        testButton.setBounds(280, 420, 80, 25);
        saveButton.setBounds(100, 420, 80, 25);
        
        // These saved MSSQL details are read only in the Windows auth branch, for DOMAINNAME.
        hash = ChangeDBServer.getDBDetails("mssql");		
        if(!ChangeDBServer.isWinAuthType()){
            winauthtype.setSelected(false);
            sqlauthtype.setSelected(true);
            domainlabel.setVisible(false);
            domainName.setVisible(false);
            userLabel.setVisible(true);
            userName.setVisible(true);
            pwdlabel.setVisible(true);
            password.setVisible(true);
            
            String stype = ChangeDBServer.getActiveDB();
            userName.setText(""); 
            if(stype.equals("mysql") || stype.equals("postgres")){
                userName.setText("");
                password.setText("");
            }
        } else{
           sqlauthtype.setSelected(false);
           winauthtype.setSelected(true);
           domainlabel.setVisible(false);
           domainName.setVisible(false);
           domainName.setText((String) hash.get("DOMAINNAME"));
           userLabel.setVisible(false);
           userName.setVisible(false);
           userName.setText("");
           pwdlabel.setVisible(false);
           password.setVisible(false);
           password.setText("");
        } 
         
         // Both branches end with cleared host, port and password and the default database 'ads';
         // the port stays hidden because the picked instance entry provides it.
         serverAddress.setText("");
         port.setText("");
         database.setText("ads"); 
         password.setText(""); 
         port.setVisible(false);
         portlabel.setVisible(false);
    }    
}
