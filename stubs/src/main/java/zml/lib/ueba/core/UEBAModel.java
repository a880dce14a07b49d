// Stand-in for the maker's machine-learning library: a user-and-entity behaviour model, stored
// and fetched by the product under a model ID.
package zml.lib.ueba.core;

import zml.lib.anomalydetection.AnomalyDetectionModel;

public abstract class UEBAModel extends AnomalyDetectionModel {

    private static final long serialVersionUID = 1L;

    public abstract Algorithm getAlgorithm();
}
