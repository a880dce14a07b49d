// Stand-in for the host's persistence layer: the tables made from a template table definition (an
// instance of template T is a table named T_<suffix>, of the store or defined).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.RowStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TemplateMetaHandler {

    /** Names of the instances of the template table, for a backup. */
    public List<String> getTemplateInstancesForBackUp(String templateTableName) throws MetaDataException {
        String prefix = templateTableName.toLowerCase(Locale.ROOT) + "_";
        List<String> names = new ArrayList<>(RowStore.getInstance().tableNames());
        for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
            names.add(td.getTableName());
        }
        List<String> out = new ArrayList<>();
        for (String n : names) {
            if (n.toLowerCase(Locale.ROOT).startsWith(prefix) && n.length() > prefix.length()
                    && out.stream().noneMatch(n::equalsIgnoreCase)) {
                out.add(n);
            }
        }
        return out;
    }
}
