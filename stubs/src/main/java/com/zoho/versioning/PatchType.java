// Stand-in for the maker's versioning library: how a version compares with the installed one.
package com.zoho.versioning;

public enum PatchType {
    SAME, MAJOR, MINOR, MAINTENANCE, LOWER
}
