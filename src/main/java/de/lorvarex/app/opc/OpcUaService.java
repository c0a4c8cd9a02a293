package de.lorvarex.app.opc;

import de.lorvarex.app.model.TreeNodeRef;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;

/**
 * OPC UA Service for connecting and interacting with OPC UA servers
 */
public final class OpcUaService {
    /**
     * Volatile so a client set or cleared on one thread is visible to others. isConnected only
     * tests for non-null; a failed connect clears the client again, so callers retry.
     */
    private volatile OpcUaClient client;

    public boolean isConnected() { 
        return client != null; 
    }

    public CompletableFuture<Void> connect(String endpointUrl) {
        try {
            OpcUaClient c = OpcUaClient.create(endpointUrl);
            // A client from an earlier connect is closed first, so its session is not left open.
            disconnect();
            // Assigned before the connection completes, so isConnected is already true while
            // connecting.
            this.client = c;
            return c.connect().<Void>thenApply(ignored -> null)
                    .whenComplete((ignored, ex) -> { if (ex != null && client == c) client = null; });
        } catch (Exception e) {
            // Failures from create are returned as a failed future rather than thrown.
            var f = new CompletableFuture<Void>();
            f.completeExceptionally(e);
            return f;
        }
    }

    public CompletableFuture<Void> disconnect() {
        // Clearing first makes isConnected false at once. A repeated call gets an
        // already-completed future.
        var c = client; 
        client = null;
        if (c == null) return CompletableFuture.completedFuture(null);
        return c.disconnect().thenApply(ignored -> null);
    }

    public CompletableFuture<List<TreeNodeRef>> browseRoot() { 
        return browseNode(Identifiers.RootFolder); 
    }

    public CompletableFuture<List<TreeNodeRef>> browse(String nodeId) { 
        return browseNode(NodeId.parse(nodeId)); 
    }

    private CompletableFuture<List<TreeNodeRef>> browseNode(NodeId nodeId) {
        try {
            // Browsing runs on the calling thread, and the future is already complete on return.
            // Calling this while not connected fails the future rather than throwing.
            List<ReferenceDescription> refs = client.getAddressSpace().browse(nodeId);
            return CompletableFuture.completedFuture(mapRefs(refs));
        } catch (Exception e) {
            var f = new CompletableFuture<List<TreeNodeRef>>();
            f.completeExceptionally(e); 
            return f;
        }
    }

    public List<TreeNodeRef> browseRootSync() throws Exception { 
        return browseNodeSync(Identifiers.RootFolder); 
    }

    public List<TreeNodeRef> browseSync(String nodeId) throws Exception { 
        return browseNodeSync(NodeId.parse(nodeId)); 
    }

    /**
     * Unlike browseNode, failures here, including not being connected, are thrown directly.
     */
    private List<TreeNodeRef> browseNodeSync(NodeId nodeId) throws Exception {
        List<ReferenceDescription> refs = client.getAddressSpace().browse(nodeId);
        return mapRefs(refs);
    }

    private List<TreeNodeRef> mapRefs(List<ReferenceDescription> refs) {
        return refs.stream().map(r -> {
            final var displayName = r.getDisplayName() != null ? r.getDisplayName().getText() : r.getBrowseName().getName();
            final var nodeClass = r.getNodeClass() != null ? r.getNodeClass().name() : "Unknown";
            
            // Additional metadata: type definition and reference type
            String dataType = "Unknown";
            // The dataType slot receives the type definition node ID, or "Unknown" if it is absent
            // or cannot be rendered.
            try {
                var typ = r.getTypeDefinition();
                if (typ != null) dataType = typ.toParseableString();
            } catch (Exception ignored) {}
            
            String referenceTypeId = null;
            try {
                var refType = r.getReferenceTypeId();
                if (refType != null) referenceTypeId = refType.toParseableString();
            } catch (Exception ignored) {}
            
            // Access level is always "ReadWrite" here, not read from the server.
            return new TreeNodeRef(
                displayName, 
                r.getNodeId().toParseableString(),
                r.getBrowseName().getName(),
                nodeClass,
                dataType,
                "ReadWrite", // Default access level
                referenceTypeId
            );
        }).collect(Collectors.toList());
    }

    /**
     * Max age 0 asks for a fresh value. A missing DataValue, Variant or inner value yields the
     * text "<null>", which cannot be told apart from a real "<null>" string. A bad node ID or no
     * client throws immediately instead of failing the future.
     */
    public CompletableFuture<String> readValue(String nodeId) {
        NodeId id = NodeId.parse(nodeId);
        return client.readValue(0, TimestampsToReturn.Neither, id)
            .thenApply(dv -> {
                if (dv == null || dv.getValue() == null) return "<null>";
                Object v = dv.getValue().getValue();
                return v == null ? "<null>" : v.toString();
            });
    }

    public String readValueSync(String nodeId) throws Exception {
        NodeId id = NodeId.parse(nodeId);
        // Waits at most 5 seconds; a timeout propagates as TimeoutException.
        DataValue dv = client.readValue(0, TimestampsToReturn.Neither, id)
            .get(5, TimeUnit.SECONDS);
        if (dv == null || dv.getValue() == null) return "<null>";
        Object v = dv.getValue().getValue();
        return v == null ? "<null>" : v.toString();
    }

    // Write value to node
    public CompletableFuture<Boolean> writeValue(String nodeId, Object value) {
        NodeId id = NodeId.parse(nodeId);
        
        try {
            // The node's DataType is read first, and the value is converted to that type. It is
            // sent without source and server timestamps, since many servers refuse a write that
            // carries them.
            ReadValueId dataType = new ReadValueId(id, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE);
            
            // A non-Good status and a failed read or write both complete with false. The future
            // itself fails only on errors raised before the read is sent.
            return client.read(0, TimestampsToReturn.Neither, List.of(dataType))
                .thenCompose(response -> client.writeValue(id, DataValue.valueOnly(
                        convertToNodeType(value, response.getResults()[0].getValue().getValue()))))
                .thenApply(statusCode -> {
                    if (statusCode != null && statusCode.isGood()) {
                        return true;
                    } else {
                        System.err.println("Write failed for " + nodeId + ": " + statusCode);
                        return false;
                    }
                })
                .exceptionally(ex -> {
                    System.err.println("Write exception for " + nodeId + ": " + ex.getMessage());
                    return false;
                });
                
        } catch (Exception e) {
            var f = new CompletableFuture<Boolean>();
            f.completeExceptionally(e);
            return f;
        }
    }
    
    /**
     * Text and numbers are converted to the node's DataType, so "42" stays text on a String node
     * and 20 becomes 20.0 on a Double node. Other values, other types and text that does not parse
     * as the node's type keep the type that convertToVariant guesses.
     */
    private Variant convertToNodeType(Object value, Object dataType) {
        if (value instanceof String || value instanceof Number) {
            String text = String.valueOf(value);
            try {
                if (Identifiers.String.equals(dataType)) return new Variant(text);
                if (Identifiers.Double.equals(dataType)) return new Variant(Double.parseDouble(text));
                if (Identifiers.Float.equals(dataType)) return new Variant(Float.parseFloat(text));
                if (Identifiers.Int64.equals(dataType)) return new Variant(Long.parseLong(text));
                if (Identifiers.Int32.equals(dataType)) return new Variant(Integer.parseInt(text));
                if (Identifiers.Int16.equals(dataType)) return new Variant(Short.parseShort(text));
                if (Identifiers.SByte.equals(dataType)) return new Variant(Byte.parseByte(text));
                if (Identifiers.UInt64.equals(dataType)) return new Variant(ULong.valueOf(text));
                if (Identifiers.UInt32.equals(dataType)) return new Variant(UInteger.valueOf(text));
                if (Identifiers.UInt16.equals(dataType)) return new Variant(UShort.valueOf(text));
                if (Identifiers.Byte.equals(dataType)) return new Variant(UByte.valueOf(text));
                if (Identifiers.Boolean.equals(dataType) && text.matches("(?i)true|false")) return new Variant(Boolean.parseBoolean(text));
            } catch (NumberFormatException e) {
                // Falls through to the guessed type, which the server then refuses.
            }
        }
        return convertToVariant(value);
    }

    // Helper method to convert Java values to OPC UA Variant types
    private Variant convertToVariant(Object value) {
        if (value == null) {
            return new Variant(null);
        }
        
        if (value instanceof String str) {
            // Try to parse as number first, then fall back to string
            try {
                // Text with "." becomes Double, and other text becomes Integer. Values such as
                // "1e3", " 5" or "3000000000" fail int parsing and are sent as strings, and "true"
                // stays a string.
                if (str.contains(".")) {
                    return new Variant(Double.parseDouble(str));
                } else {
                    return new Variant(Integer.parseInt(str));
                }
            } catch (NumberFormatException e) {
                // Not a number, treat as string
                return new Variant(str);
            }
        } else if (value instanceof Integer) {
            return new Variant(value);
        } else if (value instanceof Long) {
            return new Variant(value);
        } else if (value instanceof Double) {
            return new Variant(value);
        } else if (value instanceof Float) {
            return new Variant(value);
        } else if (value instanceof Boolean) {
            return new Variant(value);
        } else if (value instanceof Short) {
            return new Variant(value);
        } else if (value instanceof Byte) {
            return new Variant(value);
        } else {
            // Default to string representation
            return new Variant(value.toString());
        }
    }
}
