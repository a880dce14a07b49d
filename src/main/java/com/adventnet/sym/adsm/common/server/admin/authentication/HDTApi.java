/*
 * Declares an empty class with no fields or methods.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

public class HDTApi {
}
