/*
 * Single-method contract that every component value handler implements, turning a raw value into
 * its stored form.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.component;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

@FunctionalInterface
public interface MgmtFwComponentDataHandler {
    Object handleComponentData(TemplateComponent templateComponent, Object value);
}
