// Stand-in for the maker's toolkit commons: handles the failure of a file operation on the given paths.
package com.zoho.toolkit.commons.file;

import java.nio.file.Path;
import java.util.Collection;

@FunctionalInterface
public interface FailureHandler {

	void handle(Exception e, Collection<Path> paths, String operation);
}
