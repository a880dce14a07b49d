// Stand-in for the maker's toolkit commons: a check run before a file operation on the given paths.
package com.zoho.toolkit.commons.file;

import java.nio.file.Path;
import java.util.Collection;

@FunctionalInterface
public interface PreChecker {

	void check(Collection<Path> paths, String operation);
}
