package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

/**
 * The password of a template: its value is the password profile {"TYPE": "ownPassword" or
 * "randomPassword", "VALUE": password}, kept as it is entered (see uicomponents.PasswordComponent).
 */
public class PasswordComponent extends TemplateComponent
{
}
