/*
 * Tab group that supplies APFTemplateColumn instances whenever the base class asks for a column.
 */
package com.calvodex.wsmfw.apf.templates;

import com.calvodex.ads.fw.common.templates.TemplateColumn;
import com.calvodex.ads.fw.common.templates.TemplateTabGroup;

public class APFTemplateTabGroup extends TemplateTabGroup {

	@Override
	protected TemplateColumn getTemplateColumn() throws Exception {
		return new APFTemplateColumn();
	}

}
