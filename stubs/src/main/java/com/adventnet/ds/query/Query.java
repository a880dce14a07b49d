// Stand-in for the host's persistence layer: common type of the select and union queries.
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable, Cloneable {
}
