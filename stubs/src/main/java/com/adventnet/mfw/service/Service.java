// Stand-in for the host framework's service contract (com.adventnet.mfw.service.Service): each
// service listed in conf/services.xml is created, started and, at shutdown, stopped and destroyed
// by com.adventnet.mfw.Starter.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceConfig) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
