/*
 * Holds state as a mutable bean: flags, name strings, a distinguished name, several lists of
 * attribute Hashtables, group collections, extra Properties and a PowerShellCommand. Every list,
 * map and Properties field starts as a new empty instance, so its getter returns non-null unless
 * same-package code replaces the field. Getters hand back the field's own object, so callers fill
 * these collections in place. Only the distinguished name and the PowerShellCommand have setters;
 * the flags are package-private and are set directly by code in the same package, and the three
 * name strings have neither getters nor setters here.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcNativeProperties{

    boolean modifyUser = false;
    boolean isGroupManagement = false;
    String userName;
    String sAMAccountName;
    String containerName;
    /**
     * Starts null explicitly, so getDN returns null until setDN is called.
     */
    String distinguishedName=null;

    ArrayList<Hashtable> propList = new ArrayList<>();
    ArrayList<Hashtable> customList = new ArrayList<>();
    ArrayList<Hashtable> modifyList = new ArrayList<>();
    ArrayList<Hashtable> tsList = new ArrayList<>();
    ArrayList<Hashtable> winNTAttributeList = new ArrayList<>();
    ArrayList<Hashtable> nonExchAttributeList = new ArrayList<>();
    ArrayList<Hashtable> essentialPropertiesList = new ArrayList<>();
    PowerShellCommand powerShellCommand= new PowerShellCommand();

    ArrayList<String> groupList = new ArrayList<>();
    /**
     * Maps each String key to a list of Properties. Hashtable rejects null keys and null values.
     */
    Hashtable<String, ArrayList<Properties>> otherDomainGroupList = new Hashtable<>();
    Properties props = new Properties();

    public boolean getModifyUser() {
        return this.modifyUser;
    }

    public ArrayList<Hashtable> getPropList() {
        return this.propList;
    }

    public ArrayList<Hashtable> getCustomList() {
        return this.customList;
    }

    public ArrayList<Hashtable> getModifyList() {
        return this.modifyList;
    }

    public ArrayList<Hashtable> getTsList() {
        return this.tsList;
    }

    public ArrayList<Hashtable> getWinNTAttributeList() {
        return this.winNTAttributeList;
    }

    public ArrayList<String> getGroupList() {
        return this.groupList;
    }

    public Hashtable<String, ArrayList<Properties>> getOtherDomainGroupList() {
        return this.otherDomainGroupList;
    }

    public Properties getProps() {
        return this.props;
    }

    public boolean getIsGroupManagement() {
        return this.isGroupManagement;
    }

    public ArrayList<Hashtable> getNonExchAttributeList(){
        return nonExchAttributeList;
    }

    public ArrayList<Hashtable> getEssentialPropertiesList(){
        return essentialPropertiesList;
    }

    public PowerShellCommand getPowerShellCommand() 
    {
       return powerShellCommand;
    }
    public void setPowerShellCommand(PowerShellCommand powerShellCommand)
    {
      this.powerShellCommand = powerShellCommand;
    }

    public void setDN(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getDN() {
        return this.distinguishedName;
    }
}
