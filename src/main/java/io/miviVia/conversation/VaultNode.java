package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Represents a node within a {@link ConversationVault}. A node may represent either:
 *
 * <ul>
 *     <li><strong>a directory</strong> – having no associated {@link ConversationID}, acting as a
 *         logical grouping of child nodes; or</li>
 *     <li><strong>a leaf node (a "SCIF")</strong> – having a non-null {@link ConversationID}, corresponding
 *         to an actual stored conversation or data segment.</li>
 * </ul>
 *
 * <p>Nodes are arranged in a hierarchical tree structure:
 * <ul>
 *     <li>Each node may have a parent and multiple children.</li>
 *     <li>The root node has no parent; its depth is {@code 0}.</li>
 *     <li>Child depth is incremented automatically when added via {@link #addChild(VaultNode)}.</li>
 * </ul>
 *
 * <p>Each {@code VaultNode} has a unique identity (via {@link VaultNodeID}), so two nodes are equal
 * if and only if their IDs match, ensuring structural identity across JSON serialisation
 * and deserialisation.
 *
 * <p>Nodes can be serialised to JSON using {@link #toJSON()} and reconstructed via {@link #fromJSON(JSONObject)},
 * preserving the full hierarchy and conversation references.
 *
 * <p>Typical usage:
 * <pre>{@code
 * VaultNode root = new VaultNode("Root", null);
 * VaultNode child = new VaultNode("ScifNode", conversationID);
 * root.addChild(child);
 * }</pre>
 *
 * @see ConversationID
 * @see VaultNodeID
 * @see ConversationVault
 */
public final class VaultNode implements Comparable<String> {

    /**
     * Keys are single letters to keep the JSON compact; changing one breaks reading of nodes
     * already stored under the old key.
     */
    private static final String NAME = "a";
    private static final String CONVERSATION_ID = "b";
    private static final String CHILDREN = "c";
    private static final String VAULT_NODE_ID = "d";

    @Field( key = NAME, example = "example-name", description = "Name" )
    String name;
    @Field( key = CONVERSATION_ID, description = "Conversation ID" )
    ConversationID conversationID;

    /**
     * Parent and depth are not serialised; fromJSON rebuilds them through addChild, so a node read
     * alone always starts as a root at depth 0.
     */
    VaultNode parent;
    /**
     * Depth is set when the node is attached and is refreshed for all deeper descendants when
     * a subtree is moved under a new parent.
     */
    long depth;
    @Field( key = CHILDREN, description = "Children" )
    final CopyOnWriteArrayList<VaultNode> children = new CopyOnWriteArrayList<>();

    @Field( key = VAULT_NODE_ID, description = "Vault node ID" )
    VaultNodeID vaultNodeID;


    /**
     * Constructs an empty {@code VaultNode}.
     *
     * <p>No name, conversation ID or {@link VaultNodeID} is assigned; this constructor is used
     * during deserialisation, where those fields are populated from JSON.
     */
    private VaultNode() {
    }


    /**
     * Constructs a new {@code VaultNode} with the specified name and conversation ID.
     * <p>
     * A {@link VaultNodeID} is automatically generated to uniquely identify this node.
     *
     * @param name           the name of the node (must not be {@code null} for most uses)
     * @param conversationID the associated {@link ConversationID}, or {@code null} if this node
     *                       represents a logical directory
     */
    public VaultNode(String name, ConversationID conversationID) {
        this.name = name;
        this.conversationID = conversationID;
        this.vaultNodeID = new VaultNodeID();
    }





    /**
     * Constructs a new VaultNode with the specified parent, name, and conversation ID.
     * If a parent is provided, this node is automatically added as a child.
     *
     * @param parent The parent VaultNode (can be null)
     * @param name The name of the node (must not be null)
     * @param conversationID The associated conversation ID (null for directories, non-null for SCIF nodes)
     */
    public VaultNode(VaultNode parent, String name, ConversationID conversationID) {
        this.name = name;
        this.conversationID = conversationID;
        this.vaultNodeID = new VaultNodeID();

        if(parent != null){
            // Attaching through addChild sets depth and the parent link; if the parent is a SCIF
            // leaf the call returns false and this node stays a root.
            parent.addChild(this);
        }
    }



    /**
     * Indicates whether this node represents a SCIF (secure compartementalised information facility).
     * @return true if this node has an associated conversation ID; false otherwise
     */
    public boolean isScif(){
        return conversationID != null;
    }


    /**
     * Determines whether this node is a directory.
     * A node is considered a directory if it has no associated conversation ID.
     *
     * <p><strong>Definition:</strong>
     * A directory is a non-leaf node in the vault that acts as a container for child nodes
     * but does not directly hold a conversation.
     */
    public boolean isDirectory(){
        // Directory and SCIF are decided only by the conversation ID, so clearing or setting it
        // changes which nodes may hold children.
        return conversationID == null;
    }

    /**
     * Indicates whether this node is the root of the vault.
     * The root node has no parent.
     * @return true if this node has no parent; false otherwise
     */
    public boolean isRoot(){
        return parent == null;
    }


    /**
     * Gets the parent node of this vault node.
     * @return the parent VaultNode, or null if this is the root node
     */
    public VaultNode getParent(){
        return parent;
    }


    /**
     * Returns the depth of this node within the vault hierarchy.
     *
     * <p>The depth is determined by how many edges separate this node from the root.
     * The root node has depth {@code 0}, its children have depth {@code 1}, and so on.
     *
     * @return the depth of this node; {@code 0} if this is the root node
     */
    public long getDepth(){
        return depth;
    }

    /**
     * Returns the number of children of this node.
     * <p>
     * This method provides the size of the node's direct children collection. It does not include
     * descendants beyond the immediate children.
     *
     * @return the number of child nodes; {@code 0} if this node has no children.
     */
    public long size(){
        return children.size();
    }


    /**
     * Gets the name of this vault node.
     * @return the node name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the conversation ID associated with SCIF this node.
     *
     * @return the ConversationID, or null if this is a directory node
     */
    public ConversationID getConversationID() {
        return conversationID;
    }


    /**
     * Gets the unique identifier for this vault node.
     *
     * @return the VaultNodeID
     */
    public VaultNodeID getVaultNodeID(){
        return vaultNodeID;
    }


    /**
     * Constructs a {@link LinkedList} representing the path from this node up to the root
     * of the vault tree.
     *
     * <p>The first element of the list is the {@link #parent} of this node, and the path proceeds
     * upward until reaching the root. This node itself is not included in the returned list.
     *
     * @return a {@link LinkedList<VaultNode>} containing the ancestor nodes from the nearest parent
     *         up to the root; or an empty list if this node is the root
     */
    public LinkedList<VaultNode> getPathToRoot(){
        LinkedList<VaultNode> result = new LinkedList<>();
        recursivelyAddParent(result);
        return result;
    }


    /**
     * Returns a {@link LinkedList} representing the path from the root of the vault tree
     * down to this node's parent, ordered with the root first.
     *
     * <p>This method first obtains the list from {@link #getPathToRoot()} and then reverses it,
     * producing a path that starts at the root and ends at this node’s nearest ancestor.
     *
     * @return a {@link LinkedList<VaultNode>} containing nodes in order from the root to this node’s parent;
     *         or an empty list if this node is the root
     */
    public LinkedList<VaultNode> getPathFromRoot(){
        LinkedList<VaultNode> list = getPathToRoot();
        // Reversing the upward path gives root first, e.g. for root→a→b, b yields [root, a].
        Collections.reverse(list);
        return list;
    }


    /**
     * Recursively adds each parent node to the given linked list until reaching the root.
     * <p>
     * The first element in the list will be the direct parent of this node, followed by
     * higher-level ancestors up to the root node.
     *
     * @param list The list to which parent nodes are added.
     */
    private void recursivelyAddParent(LinkedList<VaultNode> list) {
        if(!isRoot()){
            list.add(parent);
            // The recursion runs once per ancestor, so the list is ordered from the nearest parent
            // to the root, e.g. for root→a→b, b yields [a, root].
            parent.recursivelyAddParent(list);
        }
    }


    /**
     * Gets the root node of the vault tree by traversing up the parent hierarchy.
     *
     * @return the root node, or this node if it has no parent
     */
    public VaultNode getRoot(){
        VaultNode root = this;
        while (root.parent != null){
            root = root.parent;
        }
        return root;
    }


    /**
     * Adds a child node to this directory node.
     *
     * <p>When a child is added:</p>
     * <ul>
     *     <li>It is attached to this node.</li>
     *     <li>If it previously belonged to another node, it is removed from that parent.</li>
     *     <li>Its depth is set to {@code this.depth + 1}.</li>
     *     <li>Its parent reference is updated.</li>
     * </ul>
     *
     * <p><strong>Constraints:</strong></p>
     * <ul>
     *     <li>Only directory nodes may contain children. If {@code this} node is a secure leaf node
     *     (i.e. it has a non-{@code null} {@link #conversationID}), the add operation fails.</li>
     *     <li>The child must not already exist under this node.</li>
     * </ul>
     *
     * @param child The {@link VaultNode} to add as a child.
     * @return {@code true} if the child was successfully added,
     *         {@code false} if this node cannot contain children or the child already exists.
     * @throws NullPointerException if {@code child} is {@code null}
     */
    boolean addChild( VaultNode child ){
        // Only directory nodes may have children — not leaf SCIF nodes.
        if(isDirectory()){
            //
            // The child must not already exist in this node
            if(children.addIfAbsent(child)){
                //
                // If the child already has a parent, remove it from there first.
                if(child.parent != null){
                    // Detaching from the old parent must come after addIfAbsent succeeds,
                    // otherwise a rejected add would still pull the child away from its previous
                    // parent.
                    child.parent.removeChild(child);
                }
                //
                // Initialise depth and parent reference.
                child.depth = this.depth + 1;
                child.parent = this;
                for (VaultNode descendant : child.getAllDescendants()) {
                    descendant.depth = descendant.parent.depth + 1;
                }
                //
                return true;
            }else{
                // addIfAbsent compares through equals, so a different object carrying the same
                // VaultNodeID is treated as already present.
                return false;
            }
        }else{
            // This node is a SCIF leaf — it cannot contain children.
            return false;
        }
    }



    /**
     * Removes an explicitly named child from this node.
     *
     * @param child The child node to remove
     * @return true if the child was removed; false if it was not found
     */
    boolean removeChild( VaultNode child ){
        // Removal matches by VaultNodeID through equals and does not clear the child's parent or
        // depth.
        return children.remove(child);
    }


    /**
     * Recursively searches the entire subtree for the first node matching the given
     * conversation ID and removes it from its parent.
     *
     * @param conversationID The conversation ID to match
     * @return The removed node, or null if no match was found
     */
    VaultNode removeFirstChildRecursively( ConversationID conversationID ){
        // Descendants are visited breadth-first per level as built by getAllDescendants, so the
        // shallowest list order wins; a null argument matches the first directory node.
        for (VaultNode vaultNode : getAllDescendants()) {
            if(Objects.equals( vaultNode.conversationID, conversationID )){
                // Every descendant found here has a parent, so getParent never returns null at
                // this point.
                vaultNode.getParent().removeChild(vaultNode);

                return vaultNode;
            }
        }
        return null;
    }


    /**
     * Gets the first direct child with the specified name.
     *
     * @param name The name to search for
     * @return The first matching child node, or null if not found
     */
    public VaultNode getFirstChildNamed(String name){
        for (VaultNode vaultNode : children) {
            if(Objects.equals( vaultNode.name, name )){
                return vaultNode;
            }
        }
        return null;
    }


    /**
     * Gets the first direct child whose name matches the given regex.
     *
     * @param regex The regex pattern to match
     * @return The first matching child node, or null if not found
     */
    public VaultNode getFirstChildMatching(String regex){
        return getFirstChildMatching(Pattern.compile(regex));
    }


    /**
     * Gets the first direct child whose name matches the given regex.
     *
     * @param pattern The compiled regex pattern to match
     * @return The first matching child node, or null if not found
     */
    public VaultNode getFirstChildMatching(Pattern pattern){
        for (VaultNode vaultNode : children) {
            // A child with a null name makes the matcher throw NullPointerException.
            if( pattern.matcher(vaultNode.name).matches() ){
                return vaultNode;
            }
        }
        return null;
    }


    /**
     * Gets all direct children of this node.
     *
     * @return A copy of the list of children
     */
    public List<VaultNode> getAllChildren(){
        // A fresh copy is returned so callers may change it without touching the tree.
        return new ArrayList<>(children);
    }


    /**
     * Gets all sibling nodes (excluding this node).
     *
     * @return A list of sibling nodes, or an empty list if this is the root
     */
    public List<VaultNode> getSiblings() {
        if(!isRoot()){
            List<VaultNode> siblings = parent.getAllChildren();
            // Removal uses equals, so the node with this VaultNodeID is dropped from the copy.
            siblings.remove(this);
            return siblings;
        }
        return new ArrayList<>();
    }


    /**
     * Gets all descendants of this node recursively.
     *
     * @return A list of all descendant nodes
     */
    public List<VaultNode> getAllDescendants() {
        ArrayList<VaultNode> result = new ArrayList<>();
        recursivelyAddDescendants(result);
        return result;
    }


    /**
     * Recursively adds all descendants of this node to the given list.
     *
     * @param list The list to which descendant nodes are added
     */
    private void recursivelyAddDescendants(ArrayList<VaultNode> list) {
        // Each level's children are added before recursing, so direct children come first in the
        // list, followed by the grandchildren gathered child by child.
        list.addAll(children);
        children.forEach(child-> child.recursivelyAddDescendants(list));
    }

    /**
     * Recursively searches the subtree of this node for the first descendant
     * whose name matches the given name.
     *
     * @param name The name to search for
     * @return The first matching descendant node, or null if not found
     */
    public VaultNode recursivelyFindFirstDescendantNamed(String name){
        // The search is depth-first: a child's whole subtree is checked before its next sibling,
        // unlike recursivelyFindAllDescendantsNamed, which keeps the order of getAllDescendants.
        for (VaultNode vaultNode : children) {
            if(Objects.equals(vaultNode.name,name)){
                return vaultNode;
            }

            VaultNode result = vaultNode.recursivelyFindFirstDescendantNamed(name);
            if(result != null){
                return result;
            }
        }
        return null;
    }


    /**
     * Recursively searches the subtree of this node for all descendants
     * whose name matches the given name.
     *
     * @param name The name to search for
     * @return A list of all matching descendant nodes
     */
    public List<VaultNode> recursivelyFindAllDescendantsNamed(String name){
        List<VaultNode> result = new ArrayList<>();

        for (VaultNode vaultNode : getAllDescendants()) {
            if(Objects.equals(vaultNode.name,name)){
                result.add(vaultNode);
            }
        }
        return result;
    }


    /**
     * Recursively searches the subtree of this node for the first descendant
     * whose name matches the given regex.
     *
     * @param regex The regex pattern to match
     * @return The first matching descendant node, or null if not found
     */
    public VaultNode recursivelyFindFirstDescendantMatching(String regex){
        return recursivelyFindFirstDescendantMatching(Pattern.compile(regex));
    }


    /**
     * Recursively searches the subtree of this node for the first descendant
     * whose name matches the given compiled regex pattern.
     *
     * @param pattern The compiled regex pattern to match
     * @return The first matching descendant node, or null if not found
     */
    public VaultNode recursivelyFindFirstDescendantMatching(Pattern pattern){
        for (VaultNode vaultNode : children) {

            if(pattern.matcher(vaultNode.name).matches()){
                return vaultNode;
            }

            VaultNode result = vaultNode.recursivelyFindFirstDescendantMatching(pattern);
            if(result != null){
                return result;
            }
        }
        return null;
    }

    /**
     * Recursively searches the subtree of this node for all descendants
     * whose name matches the given regex pattern.
     *
     * @param regex The regex pattern to match
     * @return A list of all matching descendant nodes
     */
    public List<VaultNode> recursivelyFindAllDescendantsMatching(String regex){
        return recursivelyFindAllDescendantsMatching(Pattern.compile(regex));
    }


    /**
     * Recursively searches the subtree of this node for all descendants
     * whose name matches the given compiled regex pattern.
     *
     * @param pattern The compiled regex pattern to match
     * @return A list of all matching descendant nodes
     */
    public List<VaultNode> recursivelyFindAllDescendantsMatching(Pattern pattern){
        List<VaultNode> result = new ArrayList<>();

        for (VaultNode vaultNode : getAllDescendants()) {
            if(pattern.matcher(vaultNode.name).matches()){
                result.add(vaultNode);
            }
        }
        return result;
    }


    /**
     * Serialises this node and its entire subtree to a JSON object.
     * <p>
     * The resulting JSON contains:
     * <ul>
     *     <li>the node's name</li>
     *     <li>the conversation ID if this node is a non-directory node</li>
     *     <li>the vault node ID</li>
     *     <li>all child nodes (recursively) if present</li>
     * </ul>
     * </p>
     *
     * @return a {@link JSONObject} representing this node's full structure
     */
    public JSONObject toJSON(){

        JSONObject result = new JSONObject();
        result.put( NAME, name );
        // The conversation ID key is left out for directories, which fromJSON reads back as a null
        // conversation ID.
        if(conversationID != null){
            result.put( CONVERSATION_ID, conversationID.toJSON() );
        }
        // An empty child list writes no key at all, so the empty case and the absent case read
        // back the same way.
        if(!children.isEmpty()){
            JSONArray array = new JSONArray();
            children.forEach(child->{
                array.put(child.toJSON());
            });
            result.put( CHILDREN, array );
        }
        // The ID is written last; fromJSON does not depend on key order because it assigns each
        // field independently.
        result.put( VAULT_NODE_ID, vaultNodeID.toString() );
        return result;
    }



    /**
     * Reconstructs a {@code VaultNode} (and its subtree) from a JSON representation.
     * <p>
     * Recognised JSON fields:
     * <ul>
     *     <li>{@code NAME}</li>
     *     <li>{@code VAULT_NODE_ID}</li>
     *     <li>{@code CONVERSATION_ID} (optional)</li>
     *     <li>{@code CHILDREN} (optional, recursively reconstructed)</li>
     * </ul>
     * Unknown keys are ignored.
     * </p>
     *
     * @param json the JSON object containing the encoded node structure
     * @return the reconstructed {@code VaultNode}
     */
    public static VaultNode fromJSON(JSONObject json){

        // The private constructor leaves vaultNodeID null until its key is read; if the key is
        // missing, equals and hashCode fail on the result.
        VaultNode result = new VaultNode();
        json.keySet().forEach(key->{
            switch (key){

                case NAME -> {
                    result.name = json.getString(key);
                }

                case CONVERSATION_ID -> {
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                }

                // If the conversation key is read before the children key, the node is a SCIF and
                // addChild silently drops every child.
                case CHILDREN -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // addChild on each rebuilt child restores parent links and depths relative
                        // to this node, which here starts at depth 0.
                        result.addChild(VaultNode.fromJSON(array.getJSONObject(i)));
                    }
                }

                case VAULT_NODE_ID -> {
                    result.vaultNodeID = VaultNodeID.fromString(json.getString(key));
                }
            }
        });
        return result;
    }



    /**
     * Determines equality between two vault nodes.
     * <p>
     * Two {@code VaultNode} instances are considered equal if and only if
     * they have the same {@link VaultNodeID}. All other fields are ignored.
     * </p>
     *
     * @param o the object to compare
     * @return {@code true} if the IDs match, {@code false} otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VaultNode vaultNode = (VaultNode) o;
        // Only the ID counts, so two nodes with different names or conversations but the same ID
        // are equal and collide in addIfAbsent.
        return vaultNodeID.equals(vaultNode.vaultNodeID);
    }


    /**
     * Computes a hash code for this node based exclusively on its {@link VaultNodeID}.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        return Objects.hash(vaultNodeID);
    }


    /**
     * Produces a JSON string representation of this node.
     *
     * @return the JSON string
     */
    @Override
    public String toString() {
        return toJSON().toString(0);
    }


    /**
     * Compares this node's {@link #name} to another string lexically.
     *
     * @param o the string to compare against
     * @return standard lexical comparison result
     */
    @Override
    public int compareTo( String o ) {
        // A null name throws NullPointerException here.
        return name.compareTo( o );
    }



}
