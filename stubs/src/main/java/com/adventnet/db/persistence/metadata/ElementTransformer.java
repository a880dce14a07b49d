// Stand-in for the host's persistence layer: turns a data-dictionary file into its definitions (the
// reading is DataDictionaryParser's).
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;

import java.net.URL;

public final class ElementTransformer {

    private ElementTransformer() {
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        return DataDictionaryParser.getDataDictionary(url);
    }
}
