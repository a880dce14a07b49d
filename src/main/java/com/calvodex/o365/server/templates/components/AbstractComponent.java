package com.calvodex.o365.server.templates.components;

/**
 * Base of the template field components that a component definition names as its handler; a
 * component is built by LayoutComponentGroupsImpl.getComponent and shares the group's template,
 * account, user and delegation settings.
 */
public abstract class AbstractComponent extends LayoutComponentGroupsImpl {

}
