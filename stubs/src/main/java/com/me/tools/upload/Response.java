// Stand-in for the maker's usage-statistics upload library: the answer to one upload, naming the
// forms whose records were taken.
package com.me.tools.upload;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Response {

    private final Set<String> addedForms = new LinkedHashSet<>();
    private final String message;

    public Response(Set<String> addedForms, String message) {
        if (addedForms != null) {
            this.addedForms.addAll(addedForms);
        }
        this.message = message;
    }

    /** True when the upload took at least one record of the named form. */
    public boolean isRecordAdded(String formName) {
        return addedForms.contains(formName);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Response" + addedForms + (message == null ? "" : " " + message);
    }
}
