// Stand-in for the host's persistence layer: named SQL query templates. The templates are read from
// conf/Persistence/select-query-templates.properties (the conf folder is the server.conf system
// property, else server.home/conf), one "key = SQL" a line. A template names its parts as ${NAME};
// a part between [[ and ]] is kept only when every ${NAME} in it has a value. The values of the
// caller's map are written as SQL: a Criteria as its condition, a Column as its expression, a list
// of Joins as the FROM tables with their joins, a Range as LIMIT/OFFSET, a list as a comma list, and
// anything else as its text.
package com.adventnet.db.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SqlText;
import com.adventnet.ds.query.Table;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SelectQueryStringUtil {

    private static final Pattern SECTION = Pattern.compile("\\[\\[(.*?)\\]\\]", Pattern.DOTALL);
    private static final Pattern PART = Pattern.compile("\\$\\{(\\w+)\\}");

    private static Properties templates;

    private SelectQueryStringUtil() {
    }

    static File templatesFile() {
        String conf = System.getProperty("server.conf");
        File dir = conf != null ? new File(conf) : new File(System.getProperty("server.home", "."), "conf");
        return new File(new File(dir, "Persistence"), "select-query-templates.properties");
    }

    private static synchronized Properties templates() throws QueryConstructionException {
        if (templates == null) {
            File f = templatesFile();
            Properties p = new Properties();
            if (f.isFile()) {
                try (InputStream in = Files.newInputStream(f.toPath())) {
                    p.load(in);
                } catch (IOException e) {
                    throw new QueryConstructionException("Cannot read the query templates of " + f, e);
                }
            }
            templates = p;
        }
        return templates;
    }

    /** The template of the key, as written in the templates file. */
    public static String getTemplate(String queryKey) throws QueryConstructionException {
        String t = templates().getProperty(queryKey);
        if (t == null) {
            throw new QueryConstructionException("No query template named " + queryKey + " in " + templatesFile());
        }
        return t;
    }

    /** SQL of the key's template with the values of the map in place of its ${NAME} parts. */
    public static String replaceAllTemplatesForKey(String queryKey, Map templateValues) throws QueryConstructionException {
        String template = getTemplate(queryKey);
        StringBuffer out = new StringBuffer();
        Matcher s = SECTION.matcher(template);
        while (s.find()) {
            String section = s.group(1);
            Matcher p = PART.matcher(section);
            boolean complete = true;
            while (p.find()) {
                if (templateValues == null || templateValues.get(p.group(1)) == null) {
                    complete = false;
                }
            }
            s.appendReplacement(out, Matcher.quoteReplacement(complete ? section : ""));
        }
        s.appendTail(out);
        Matcher p = PART.matcher(out.toString());
        StringBuffer sql = new StringBuffer();
        while (p.find()) {
            Object v = templateValues == null ? null : templateValues.get(p.group(1));
            p.appendReplacement(sql, Matcher.quoteReplacement(v == null ? "" : toSQL(v)));
        }
        p.appendTail(sql);
        return sql.toString();
    }

    /** SQL text of one template value. */
    public static String toSQL(Object value) throws QueryConstructionException {
        try {
            if (value instanceof Criteria) {
                return SqlText.criteria((Criteria) value, null);
            }
            if (value instanceof Column) {
                return SqlText.column((Column) value);
            }
            if (value instanceof Range) {
                Range r = (Range) value;
                return (r.getNumOfObjects() > 0 ? "LIMIT " + r.getNumOfObjects() + " " : "")
                        + "OFFSET " + Math.max(0, r.getStartIndex() - 1);
            }
            if (value instanceof Table) {
                return value.toString();
            }
            if (value instanceof Collection) {
                Collection<?> c = (Collection<?>) value;
                if (!c.isEmpty() && c.iterator().next() instanceof Join) {
                    Join first = (Join) c.iterator().next();
                    StringBuilder sb = new StringBuilder(first.getBaseTableName());
                    if (first.getBaseTableAlias() != null && !first.getBaseTableAlias().equals(first.getBaseTableName())) {
                        sb.append(' ').append(first.getBaseTableAlias());
                    }
                    for (Object j : c) {
                        sb.append(' ').append(SqlText.join((Join) j, null));
                    }
                    return sb.toString();
                }
                List<String> items = new ArrayList<>();
                for (Object o : c) {
                    items.add(toSQL(o));
                }
                return String.join(", ", items);
            }
            return value.toString();
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot write " + value + " as SQL", e);
        }
    }
}
