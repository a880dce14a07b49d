/*
 * Declares a component type that adds nothing to its base class.
 */
package com.calvodex.o365.server.templates.components;

public class RhsSlideComponent extends AbstractComponent {

}
