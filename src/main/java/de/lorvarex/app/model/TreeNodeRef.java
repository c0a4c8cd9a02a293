/*
 * Immutable record of one browsed node's display name, id and metadata. The shorter constructors
 * fill in defaults and delegate to the canonical one.
 */
package de.lorvarex.app.model;

/**
 * Represents a tree node reference with additional node metadata
 */
public record TreeNodeRef(String displayName, 
                         String nodeId, 
                         String browseName, 
                         String nodeClass, 
                         String dataType, 
                         String accessLevel,
                         String referenceTypeId) { 
    
    // Constructor with default metadata
    public TreeNodeRef(String displayName, String nodeId) {
        // Reuses the display name as the browse name, marks class and type "Unknown" and access
        // "ReadWrite", and leaves the reference type null.
        this(displayName, nodeId, displayName, "Unknown", "Unknown", "ReadWrite", null);
    }
    
    // Constructor without reference type
    public TreeNodeRef(String displayName, String nodeId, String browseName, String nodeClass, String dataType, String accessLevel) {
        this(displayName, nodeId, browseName, nodeClass, dataType, accessLevel, null);
    }
    
    @Override 
    public String toString() { 
        // A null or blank name, such as "  ", shows the node id instead.
        return displayName != null && !displayName.isBlank() ? displayName : nodeId; 
    } 
}
