// Stand-in for the TopOn ad SDK (com.anythink): the ad being played, with its placement, scene and
// the extras (user id, custom data) given before its load.
package com.anythink.core.api;

import java.util.Map;

public class ATAdInfo {
    private final String placementId;
    private final String scenarioId;
    private final Map<String, Object> localExtra;

    public ATAdInfo(String placementId, String scenarioId, Map<String, Object> localExtra) {
        this.placementId = placementId;
        this.scenarioId = scenarioId;
        this.localExtra = localExtra;
    }

    @Override
    public String toString() {
        return "placement: " + placementId + ", scenario: " + scenarioId + ", extra: " + localExtra;
    }
}
