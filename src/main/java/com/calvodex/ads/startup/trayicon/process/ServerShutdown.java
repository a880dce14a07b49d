/*
 * Asks the user to confirm shutting down a product, then shows a progress dialog until that
 * product's server stops answering. canExecute shows an OK/Cancel prompt built from the passed
 * properties; on OK it builds a second, non-modal ServerShutdown through the three-argument
 * constructor. That constructor looks up the product's URL in the tray icon product list and
 * starts a thread that calls terminated() every 200 ms, growing the label and progress bar. The
 * loop runs until terminated() finds the server gone, sets isTerminated and disposes the dialog.
 * The ExecutionDecider output and error callbacks return false, and endStringReached does nothing.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.startup.process.ExecutionDecider;
import com.calvodex.ads.startup.trayicon.TrayIconHandler;
import com.calvodex.ads.startup.util.ServerHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerShutdown extends javax.swing.JDialog implements ExecutionDecider {

    /** Creates a new ServerShutdown using the system look and feel */
    public ServerShutdown() {
        try {
            // Applies the platform look and feel; any failure is rethrown as an unchecked
            // exception.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to show shutdown status", e);
        }
    }

    /**
     * Stays null when no product in the tray list matches ProductName; terminated() only acts once
     * it is set.
     */
    private String currentProductURL = null;
    /**
     * Written by terminated() on the polling thread and read by that same thread's loop condition.
     */
    private boolean isTerminated;

    public ServerShutdown(java.awt.Frame parent, boolean modal, Properties additionalParams) {
        super(parent, modal);
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to show shutdown status", e);
        }
        initComponents();

        // The dialog is shown before the URL lookup and polling start. If the lookup throws, the
        // error is logged and the dialog is disposed.
        setVisible(true);
        try {
            final String productName = additionalParams.getProperty("ProductName");
            JSONArray productsRunning = TrayIconHandler.getTrayIconProducts();
            for (int i = 0; i < productsRunning.length(); i++) {
                JSONObject jsonProduct = productsRunning.getJSONObject(i);
                String product = jsonProduct.getString("PRODUCT_NAME");
                // Names compare case-insensitively, and the first match wins.
                if (product.equalsIgnoreCase(productName)) {
                    this.currentProductURL = jsonProduct.getString("PRODUCT_URL");
                    break;
                }
            }
            Thread showShutDownStatusThread = new Thread("ShowShutDownStatusThread") {
                public void run() {
                    try {
                        // Each pass checks the server before sleeping, so a server that has
                        // already stopped closes the dialog before any dot or progress is added.
                        while (!isTerminated) {
                            terminated();
                            Thread.sleep(200);
                            jLabel1.setText(jLabel1.getText() + ".");
                            // The bar grows by 3 per 200 ms tick. With the default 0 to 100 range
                            // it reads 99 after 33 ticks (about 6.6 s), and the next value is
                            // clamped to 100 by the bar's model.
                            jProgressBar1.setValue(
                                jProgressBar1.getValue() + 3);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Thread Message " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
            };
            showShutDownStatusThread.start();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            this.dispose();
        }
    }

    public boolean processOutput(String op) {
        return false;
    }

    public boolean processError(String op) {
        return false;
    }

    public void endStringReached() {
        
    }

    public void terminated() {
        // Does nothing until a URL has been found. After that, once ServerHandler reports nothing
        // running at it, this marks the loop finished and closes the dialog.
        if (this.currentProductURL != null) {
            if(!ServerHandler.isServerAlreadyRunning(this.currentProductURL)) {
                this.isTerminated = true;
                dispose();
            }
        }
    }

    protected static Logger logger = Logger.getLogger("TrayIcon");

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Shutting down..");
        getContentPane().add(jProgressBar1, java.awt.BorderLayout.CENTER);

        jLabel1.setText("Shutting down...");
        jLabel1.setPreferredSize(new java.awt.Dimension(34, 25));
        getContentPane().add(jLabel1, java.awt.BorderLayout.NORTH);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 300 by 80 window; on a 1920x1080 screen it is placed at (810, 500).
        setBounds((screenSize.width - 300) / 2, (screenSize.height - 80) / 2, 300, 80);
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Builds the dialog on the event dispatch thread as a modal dialog with no properties.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ServerShutdown(new javax.swing.JFrame(), true, null).setVisible(true);
            }
        });
    }
    private javax.swing.JLabel jLabel1;
    private javax.swing.JProgressBar jProgressBar1;

    public boolean canExecute(Properties additionalParams) {
        // Becomes true only when the user confirms. Cancel, closing the prompt, or an exception
        // thrown before the choice is recorded all leave it false.
        boolean check = false;
        try {
            String shutdownTitle = additionalParams.getProperty("shutdownTitle");
            String shutdownMessage = additionalParams.getProperty("shutdownConfirmationMessage");
            String productName = additionalParams.getProperty("ProductName");
            logger.log(Level.INFO, "Prompt for shutDown of product " + productName);
            // The tray handler's shutdown flag is cleared while the prompt is open and set again
            // after it closes, whichever button was chosen.
            TrayIconHandler.setIsShutdown(false);
            // Every occurrence of the literal "Product" is replaced, so a title "Stop Product"
            // with ProductName "Desk" becomes "Stop Desk". A missing title or message property
            // throws here, so the method returns false.
            shutdownTitle = shutdownTitle.replace("Product", productName);
            shutdownMessage = shutdownMessage.replace("Product", productName);
            JOptionPane pane = new JOptionPane(shutdownMessage);
            int i = JOptionPane.showConfirmDialog(new javax.swing.JFrame(), shutdownMessage, shutdownTitle, JOptionPane.OK_CANCEL_OPTION);
            // -1 is JOptionPane.CLOSED_OPTION, returned when the prompt is closed without pressing
            // a button.
            if ((i == JOptionPane.CANCEL_OPTION) || ((i == -1))) {
                logger.log(Level.INFO, "ShutDown cancelled for product " + productName);
                check = false;
            } else {
                logger.log(Level.INFO, "Shutting Down product " + productName);
                check = true;
            }
            TrayIconHandler.setIsShutdown(true);
            logger.log(Level.INFO, "Returning value " + check);
            if (check) {
                // Its constructor shows the dialog and starts the polling itself, so no reference
                // needs to be kept.
                new ServerShutdown(new javax.swing.JFrame(), false, additionalParams);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return check;
    }

    /** Life cycle of an YES-NO Dialog */
    class NewOkCancelDialog extends javax.swing.JDialog {

        /** A return status code - returned if Cancel button has been pressed */
        public static final boolean RET_CANCEL = false;
        /** A return status code - returned if OK button has been pressed */
        public static final boolean RET_OK = true;

        /** Creates new form OkCancelDialog */
        public NewOkCancelDialog(java.awt.Frame parent, boolean modal) {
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
        private void initComponents() {

            buttonPanel = new javax.swing.JPanel();
            okButton = new javax.swing.JButton();
            cancelButton = new javax.swing.JButton();
            jLabel1 = new javax.swing.JLabel();

            addWindowListener(new java.awt.event.WindowAdapter() {

                public void windowClosing(java.awt.event.WindowEvent evt) {
                    // Closing the window goes through closeDialog, which records RET_CANCEL just
                    // as the No button does.
                    closeDialog(evt);
                }
            });

            buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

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

            getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

            jLabel1.setText("Do you really want to shutdown ADSM?");
            getContentPane().add(jLabel1, java.awt.BorderLayout.CENTER);

            pack();
        }

        private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
            doClose(RET_OK);
        }

        private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
            doClose(RET_CANCEL);
        }

        /** Closes the dialog */
        private void closeDialog(java.awt.event.WindowEvent evt) {
            doClose(RET_CANCEL);
        }

        private void doClose(boolean retStatus) {
            // Records the choice before hiding and disposing, so getReturnStatus still reports it
            // after the dialog is gone.
            returnStatus = retStatus;
            setVisible(false);
            dispose();
        }

        private javax.swing.JPanel buttonPanel;
        private javax.swing.JButton cancelButton;
        private javax.swing.JLabel jLabel1;
        private javax.swing.JButton okButton;
        /**
         * Starts as RET_CANCEL, so the status reads as cancel until Yes is pressed.
         */
        private boolean returnStatus = RET_CANCEL;
    }
}
