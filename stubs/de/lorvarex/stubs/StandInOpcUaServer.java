/*
 * The constructor builds a Milo server configuration, registers the types namespace URI and then
 * creates the plant namespace. start and stop block until the server's startup or shutdown future
 * completes. main keeps the process alive on a latch that is never counted down, and its shutdown
 * hook stops the server. The namespace adds its folder and variables in a startup task and passes
 * each monitored-item callback to Milo's SubscriptionModel, which samples the values for client
 * subscriptions.
 */
package de.lorvarex.stubs;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;

/**
 * STAND-IN for the plant's OPC UA server (host replacement, not product code).
 *
 * A small server on Eclipse Milo's server SDK: security policy None, anonymous login, listening on
 * localhost. It holds one folder AirConditioner_1 with the variables that the help page and the
 * script templates name (ns=3;s=AirConditioner_1.Temperature, ...). Every variable is readable and
 * writable; a written value stays until it is written again. The numeric variables have the data
 * type Number and start as Double, so integer and floating point writes are both taken.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args=4840
 */
public final class StandInOpcUaServer {

    public static final String NAMESPACE_URI = "urn:lorvarex:stand-in:plant";
    /** Registered before the plant's own namespace, so that the plant's gets index 3, as on the plant. */
    public static final String TYPES_NAMESPACE_URI = "urn:lorvarex:stand-in:types";

    private final OpcUaServer server;

    public StandInOpcUaServer(int port) throws Exception {
        EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
                .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                .setBindAddress("localhost")
                .setHostname("localhost")
                .setBindPort(port)
                .setSecurityPolicy(SecurityPolicy.None)
                .setSecurityMode(MessageSecurityMode.None)
                .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
                .build();

        java.nio.file.Path pki = java.nio.file.Files.createTempDirectory("stand-in-pki");
        DefaultTrustListManager trustList = new DefaultTrustListManager(pki.toFile());
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri("urn:lorvarex:stand-in")
                .setApplicationName(LocalizedText.english("OPC UA Stand-in Server"))
                .setProductUri("urn:lorvarex:stand-in")
                .setEndpoints(Set.of(endpoint))
                .setCertificateManager(new DefaultCertificateManager())
                .setTrustListManager(trustList)
                .setCertificateValidator(new DefaultServerCertificateValidator(trustList))
                .setIdentityValidator(AnonymousIdentityValidator.INSTANCE)
                .build();

        server = new OpcUaServer(config);
        server.getNamespaceTable().addUri(TYPES_NAMESPACE_URI);
        new PlantNamespace(server).startup();
    }

    public void start() throws Exception {
        server.startup().get();
    }

    public void stop() throws Exception {
        server.shutdown().get();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4840;
        StandInOpcUaServer standIn = new StandInOpcUaServer(port);
        standIn.start();
        System.out.println("[Stand-in] OPC UA server on opc.tcp://localhost:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                standIn.stop();
            } catch (Exception ignored) {
            }
        }));
        new CountDownLatch(1).await();
    }

    /**
     * Folder AirConditioner_1 with its variables under the Objects folder.
     */
    private static final class PlantNamespace extends ManagedNamespaceWithLifecycle {
        private final SubscriptionModel subscriptionModel;

        PlantNamespace(OpcUaServer server) {
            super(server, NAMESPACE_URI);
            subscriptionModel = new SubscriptionModel(server, this);
            getLifecycleManager().addLifecycle(subscriptionModel);
            getLifecycleManager().addStartupTask(this::createNodes);
        }

        private void createNodes() {
            UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("AirConditioner_1"),
                    newQualifiedName("AirConditioner_1"), LocalizedText.english("AirConditioner_1"));
            getNodeManager().addNode(folder);
            folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
                    Identifiers.ObjectsFolder.expanded(), false));

            addVariable(folder, "Temperature", Identifiers.Number, 21.5);
            addVariable(folder, "TemperatureSetPoint", Identifiers.Number, 24.0);
            addVariable(folder, "Humidity", Identifiers.Number, 45.0);
            addVariable(folder, "ResultValue", Identifiers.Number, 0.0);
            addVariable(folder, "ResultText", Identifiers.String, "");
            addVariable(folder, "ResultOk", Identifiers.Boolean, false);
        }

        private void addVariable(UaFolderNode folder, String name, NodeId dataType, Object initial) {
            UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId("AirConditioner_1." + name))
                    .setAccessLevel(AccessLevel.READ_WRITE)
                    .setUserAccessLevel(AccessLevel.READ_WRITE)
                    .setBrowseName(newQualifiedName(name))
                    .setDisplayName(LocalizedText.english(name))
                    .setDataType(dataType)
                    .setTypeDefinition(Identifiers.BaseDataVariableType)
                    .build();
            node.setValue(new DataValue(new Variant(initial)));
            getNodeManager().addNode(node);
            folder.addOrganizes(node);
        }

        @Override
        public void onDataItemsCreated(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsCreated(dataItems);
        }

        @Override
        public void onDataItemsModified(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsModified(dataItems);
        }

        @Override
        public void onDataItemsDeleted(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsDeleted(dataItems);
        }

        @Override
        public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
            subscriptionModel.onMonitoringModeChanged(monitoredItems);
        }
    }
}
