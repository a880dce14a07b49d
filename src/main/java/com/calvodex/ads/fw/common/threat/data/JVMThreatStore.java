/*
 * An AbstractThreatStore with String set values and Long map values that keeps nothing itself:
 * every hook is empty and it always reports itself open-locked. Each getMapLocked or getSetLocked
 * call returns a new empty TreeMap or HashSet. Closing only runs the empty persist hook.
 */
package com.calvodex.ads.fw.common.threat.data;

import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;

public class JVMThreatStore extends AbstractThreatStore<String, Long>
{
    public JVMThreatStore()
    {
        // Clears the inherited isLockRequired flag when the store is built.
        isLockRequired = false;
    }
    
    @Override
    public boolean isOpenLocked()
    {
        return true;
    }
    
    @Override
    public void onOpenLocked(boolean flag)
    {
    }
    
    @Override
    public void onAddLocked()
    {
    }
    
    @Override
    public void onPutLocked()
    {
    }
    
    @Override
    public void onRemoveTreeLocked()
    {
    }
    
    @Override
    public void onRemovedLocked()
    {
    }
    
    @Override
    public void onCommitLocked()
    {
    }
    
    @Override
    public void onPersist()
    {
    }
    
    @Override
    public void onCloseLocked()
    {
        this.onPersist();
    }
    
    @Override
    public NavigableMap<Long, Long> getMapLocked(String treeName)
    {
        return new java.util.TreeMap<Long, Long>();
    }
    
    @Override
    public Set<String> getSetLocked(String key)
    {
        return new HashSet<String>();
    }
    
    private static volatile JVMThreatStore threatStore;
}
