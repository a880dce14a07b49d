// Stand-in for the host framework's module start/stop hook
// (com.adventnet.mfw.modulestartup.ModuleStartStopProcessor): classes named by CLASSNAME in
// conf/Persistence/module-startstop-processors.xml; com.adventnet.mfw.Starter calls initialize
// and preStartProcess before the services start, postStartProcess after, stopProcess at shutdown.
package com.adventnet.mfw.modulestartup;

public interface ModuleStartStopProcessor {

    void initialize() throws Exception;

    void preStartProcess() throws Exception;

    void postStartProcess() throws Exception;

    void stopProcess() throws Exception;
}
