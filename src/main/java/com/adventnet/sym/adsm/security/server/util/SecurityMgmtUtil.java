/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.adventnet.sym.adsm.security.server.util;

public class SecurityMgmtUtil
{
}
