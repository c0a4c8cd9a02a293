package de.lorvarex.app.rest;

import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.service.ActionService;

/**
 * REST API (skeleton, to be filled).
 */
public class OpcUaRestApi {
    public OpcUaRestApi(OpcUaService opc, int port, ActionService actionService) {
    }

    public void start() throws java.io.IOException {
    }

    public void stop() {
    }

    public void triggerDigitalTwinBuild() {
    }
}
