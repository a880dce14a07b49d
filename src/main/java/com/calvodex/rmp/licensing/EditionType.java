/*
 * Edition kinds; code compares their ordinals with stored ints, so declaration order matters.
 */
package com.calvodex.rmp.licensing;

public enum EditionType
{
    Free,
    Trial,
    Standard,
    ExtendedTrial,
    Enterprise;
}
