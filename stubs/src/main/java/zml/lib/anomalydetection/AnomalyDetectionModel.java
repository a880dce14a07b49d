// Stand-in for the maker's machine-learning library: a learnt model of one entity's behaviour,
// with named values the product keeps alongside it.
package zml.lib.anomalydetection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AnomalyDetectionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> fields = new HashMap<>();

    public Object getField(String name) {
        return fields.get(name);
    }

    public void addField(String name, Object value) {
        fields.put(name, value);
    }

}
