/*
 * Shows a dialog where the user picks one of this host's IPv4 addresses and types an HTTP port,
 * plus an HTTPS port when HTTPS is enabled. The save button checks those fields and then passes
 * the address and ports to ConfigureVirtualIP.updateConfFiles. On success it reports the mapping
 * and exits the JVM; on any failure it shows an error and the dialog stays open. main sets
 * productName before building the dialog, because the constructor uses it as the title, and the
 * text comes from the resource bundle that ConfigureVirtualIP loads when the class is first used.
 */
package com.calvodex.ads.fw.util.virtualip;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.net.InetAddress;
import java.net.NetworkInterface;

import javax.swing.DefaultComboBoxModel;

public class BindIPAddress extends javax.swing.JDialog
{
    /**
     * Field initializers run before the constructor body, so the bundle is ready when
     * initComponents reads it. The first access to ConfigureVirtualIP runs its static block, which
     * builds this bundle.
     */
    ADSResourceBundle i18n = ConfigureVirtualIP.getADSResourceBundle();
    /**
     * Only read by initComponents for the dialog title, so it must be assigned before
     * construction, as main does.
     */
    public static String productName;
    public BindIPAddress(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
    }


    /**
     * Builds a centre panel with label/field pairs on a grid and a south panel with the restart
     * note, a separator and the save button.
     */
    private void initComponents()
    {
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        httpPort = new javax.swing.JFormattedTextField();
        jLabel3 = new javax.swing.JLabel();
        httpsPort = new javax.swing.JFormattedTextField();
        save = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        address = new javax.swing.JComboBox<>();

        setTitle(BindIPAddress.productName);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(), i18n.getString("ads.fw.util.virtualip.virtual_ip_binding")));
        ((javax.swing.border.TitledBorder) jPanel1.getBorder()).setTitleFont(new Font("Tahoma", Font.BOLD, 18));

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(i18n.getString("ads.fw.util.virtualip.select_ip_address"));
        jLabel1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 16)); // NOI18N
        // No gridx/gridy is set here, so the defaults place the label and the address combo side
        // by side in the first row.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);

        jPanel1.add(jLabel1, gridBagConstraints);

        address.setFont(new java.awt.Font("Tahoma", 0, 16));
        // The address list is read once, at construction; an address added to the host later is
        // not offered until the dialog is reopened.
        address.setModel(new DefaultComboBoxModel<>(getIPV4Addresses()));
        // A preferred width of 1 leaves column widths to the labels and weights; the height of 36
        // sets the row height.
        address.setPreferredSize(new java.awt.Dimension(1, 36));
        // A fresh constraints object is made for each component so that settings such as
        // gridx/gridy from one placement do not carry over to the next.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jPanel1.add(address, gridBagConstraints);

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setText(i18n.getString("ads.fw.util.virtualip.enter_http_port"));
        jLabel2.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14)); 
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jPanel1.add(jLabel2, gridBagConstraints);

        httpPort.setPreferredSize(new java.awt.Dimension(1, 36));
        httpPort.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jPanel1.add(httpPort, gridBagConstraints);

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel3.setText(i18n.getString("ads.fw.util.virtualip.enter_https_port"));
        jLabel3.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); 
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jPanel1.add(jLabel3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        httpsPort.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        httpsPort.setPreferredSize(new java.awt.Dimension(1, 36));
        jPanel1.add(httpsPort, gridBagConstraints);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 0);
        jLabel4.setFont(new java.awt.Font("Tahoma", java.awt.Font.ITALIC, 14)); 
        jLabel4.setForeground(new java.awt.Color(102, 102, 102));
        jLabel4.setText(i18n.getString("ads.fw.util.virtualip.reflected_only_on_server_restart"));
        jPanel2.add(jLabel4, gridBagConstraints);

        jSeparator1.setOpaque(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        jPanel2.add(jSeparator1, gridBagConstraints);

        save.setFont(new java.awt.Font("Tahoma", 0, 18)); 
        save.setText(i18n.getString("ads.fw.util.virtualip.save"));
        // Forwards clicks to the private actionPerformed below, which does the validation and
        // saving.
        save.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                BindIPAddress.this.actionPerformed(evt);
            }
        });
        // Under BorderLayout.SOUTH only the preferred height of 80 is used; the width stretches to
        // the dialog.
        jPanel2.setPreferredSize(new Dimension(15, 80));
        save.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 0, 5);
        jPanel2.add(save, gridBagConstraints);


        getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

        // Hiding the HTTPS row also turns off HTTPS handling: actionPerformed checks
        // httpsPort.isVisible() to decide whether to validate and send an HTTPS port.
        if (!ConfigureVirtualIP.isHttpsEnabled())
        {
            jLabel3.setVisible(false);
            httpsPort.setVisible(false);
        }

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 400) / 2, (screenSize.height - 300) / 2, 650, 360);


    }

    /**
     * Checks run in order: empty fields, then numeric parsing, then identical ports. The first
     * failure sets the message, and updateConfFiles is called only when no message was set.
     */
    private void actionPerformed(java.awt.event.ActionEvent evt)
    {
        String portHttp = null;
        String portHttps = null;
        String message = null;
        String ip = (String) address.getSelectedItem();

        // The empty test uses the raw text, so a field holding only " " passes here, trims to ""
        // below and then fails parseLong with the non-numeric message.
        if (httpPort.getText().equals("") || (httpsPort.isVisible() && httpsPort.getText().equals("")))
        {
            message = i18n.getString("ads.fw.util.virtualip.port_fields_empty");
        }
        else
        {
            portHttp = httpPort.getText().trim();
            // A null HTTPS port makes updateServerConf leave out the SSL key entirely.
            portHttps = httpsPort.isVisible() ? httpsPort.getText().trim() : null;
            try
            {
                // The parsed values are discarded; this only checks the syntax. "70000" passes
                // here, and range problems come back from the server config update as an
                // exception.
                Long.parseLong(portHttp);
                if (portHttps != null)
                {
                    Long.parseLong(portHttps);
                }
                // With portHttps null, equals is false, so HTTP-only setups never hit this case;
                // "8080" in both fields does.
                if (portHttp.equals(portHttps))
                {
                    message = i18n.getString("ads.fw.util.virtualip.given_same_port_numbers");
                }
            } catch (NumberFormatException e)
            {
                message = i18n.getString("ads.fw.util.virtualip.given_non_numeric_value");
            }
        }
        if (message == null)
        {
            try
            {
                // Exceptions from any of the update steps, such as a port in use or a file that
                // cannot be written, are caught below and their message is shown.
                ConfigureVirtualIP.updateConfFiles(ip, portHttp, portHttps);
                // Option type -1 with no custom options shows a single default button. Pressing it
                // returns 0 and closing the window returns -1, so either one leads to exit.
                int res = javax.swing.JOptionPane.showOptionDialog(null, i18n.getString("ads.fw.util.virtualip.virtual_ip_mapped"), i18n.getString("ads.fw.util.virtualip.virtual_ip_binding"), -1, javax.swing.JOptionPane.INFORMATION_MESSAGE, null, null, null);
                if (res == 0 || res == -1)
                {
                    // Ends the whole process once the files are updated; the note in the dialog
                    // says the change takes effect only after a server restart.
                    System.exit(0);
                }
            } catch (Exception e)
            {
                javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), i18n.getString("ads.fw.util.virtualip.virtual_ip_binding"), javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } else
        {
            javax.swing.JOptionPane.showMessageDialog(null, message, i18n.getString("ads.fw.util.virtualip.virtual_ip_binding"), javax.swing.JOptionPane.ERROR_MESSAGE);
        }

    }

    public static void main(String args[])
    {
        // Runs on the event dispatch thread. productName is assigned before the constructor reads
        // it.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                BindIPAddress.productName = CommonUtil.getProductName();
                // The hidden frame is only the owner of the modal dialog. setVisible blocks until
                // the dialog closes, and then the frame is disposed.
                javax.swing.JFrame frame = new javax.swing.JFrame();
                new BindIPAddress(frame, true).setVisible(true);
                frame.dispose();
            }
        });
    }

    private static String[] getIPV4Addresses()
    {
        try
        {
            InetAddress localhost = InetAddress.getByName("127.0.0.1");
            final java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            java.util.ArrayList<String> ipList = new java.util.ArrayList<>();
            while (interfaces.hasMoreElements())
            {
                final NetworkInterface ifc = interfaces.nextElement();
                final java.util.Enumeration<InetAddress> add = ifc.getInetAddresses();
                while (add.hasMoreElements())
                {
                    final InetAddress address = add.nextElement();
                    // InetAddress.toString gives "host/literal", and only IPv6 literals contain
                    // ':', so this drops IPv6 addresses.
                    if (!address.equals(localhost) && !address.toString().contains(":"))
                    {
                        ipList.add(address.getHostAddress());
                    }
                }
            }
            return ipList.toArray(new String[ipList.size()]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the String literals from getIPV4Addresses; actionPerformed casts the selected item
     * back to String.
     */
    private javax.swing.JComboBox address;
    private javax.swing.JFormattedTextField httpPort;
    private javax.swing.JFormattedTextField httpsPort;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JButton save;
}
