/*
 * Base for extractors that turn one log line into a field map, keeping the format id they serve.
 */
package com.calvodex.ads.fw.logparser.parser.extractors;

import java.util.HashMap;

public abstract class BaseFieldExtractor {
    protected final Long formatId;

    public BaseFieldExtractor(Long formatId) {
        this.formatId = formatId;
    }

    public abstract HashMap<String, Object> getFieldsAsMap(String line) throws Exception;
}
