/*
 * Declares TemplateComponentFields as an empty public class with no members.
 */
package com.calvodex.ads.fw.common.templates;

public class TemplateComponentFields {
}
