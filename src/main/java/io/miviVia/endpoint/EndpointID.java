package io.miviVia.endpoint;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Represents the unique identifier for an endpoint in the MiviVia system.
 * Endpoints include humans, things, federation objects, replicators, etc.
 * Each endpoint has a unique {@link EndpointID} associated with it.
 *
 * The identifier is based on a randomly generated UUID (v4).
 *
 * This class provides various utility methods to generate, transform,
 * and validate endpoint IDs.
 */
public final class EndpointID implements Serializable {

    /**
     * The underlying UUID that makes up the endpoint ID.
     */
    public final UUID uuid;

    /**
     * Constructor that generates a new random EndpointID.
     */
    public EndpointID(){
        this(UUID.randomUUID());
    }

    /**
     * Constructor that initializes an EndpointID with a specific UUID.
     *
     * @param uuid The UUID to associate with this EndpointID.
     */
    private EndpointID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Compares this EndpointID to another to determine whether this one is less than or equal to the other.
     *
     * @param endpointID The other EndpointID to compare.
     * @return true if this EndpointID is less than or equal to the other, or if the other is null.
     */
    public boolean lessThanOrEqualTo(EndpointID endpointID){
        if(endpointID != null){
            // Ordering is by the text of the UUID, which can differ from UUID.compareTo on the
            // signed bits.
            return uuid.toString().compareTo(endpointID.uuid.toString()) <= 0;
        }else{
            return true;
        }
    }

    /**
     * Returns a file name representation of the EndpointID.
     *
     * @return A string representing the file name.
     */
    public String getFileName(){
        return uuid.toString();
    }

    /**
     * Converts this EndpointID into a byte array.
     *
     * @return A byte array representation of this EndpointID.
     */
    public byte[] toByteArray(){
        // These are the bytes of the 36-character text form in the platform charset, not the 16
        // raw bytes from getRawBytes.
        return uuid.toString().getBytes();
    }


    /**
     * Returns the length (in bytes) required to store this object in raw binary form.
     * <p>
     * This is the number of bytes returned by {@link #getRawBytes()}.
     *
     * @return The raw byte length.
     */
    public static int getRawBytesLength(){
        // Two 64-bit halves of the UUID, 8 + 8 = 16 bytes.
        return 16;
    }

    /**
     * Returns a compact binary representation of this {@link EndpointID}.
     * <p>
     * The representation consists of 16 bytes encoding the most- and least-significant
     * 64-bit halves of the underlying {@link UUID}, in big-endian order.
     *
     * @return The raw byte representation (16 bytes).
     */
    public byte [] getRawBytes(){
        byte bytes[] = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // Most-significant half first, big-endian, matching the read order in fromRawBytes.
        bb.putLong( uuid.getMostSignificantBits() );
        bb.putLong( uuid.getLeastSignificantBits() );
        return bytes;
    }



    /**
     * Reconstructs an {@link EndpointID} from its compact binary representation.
     *
     * @param rawBytes Raw endpoint bytes (must be exactly 16 bytes).
     * @return The corresponding {@link EndpointID}.
     * @throws IllegalArgumentException If the byte array length is invalid.
     */
    public static EndpointID fromRawBytes(byte[] rawBytes){

        // A null array throws NullPointerException before this check.
        if(rawBytes.length != 16){
            throw new IllegalArgumentException("Invalid raw bytes length: " + rawBytes.length);
        }
        ByteBuffer bb = ByteBuffer.wrap(rawBytes);
        // Java evaluates arguments left to right, so the first getLong reads the most-significant
        // half.
        UUID uuid =  new UUID( bb.getLong(), bb.getLong() );
        return new EndpointID(uuid);
    }


    /**
     * Creates an EndpointID from a byte array representation.
     *
     * @param byteArray A byte array to convert.
     * @return An EndpointID created from the byte array.
     */
    public static EndpointID fromByteArray(byte [] byteArray){
        // Decodes with the platform charset, so it pairs with toByteArray only on the same
        // charset.
        return EndpointID.fromString(new String(byteArray));
    }

    /**
     * Returns the string representation of the EndpointID.
     *
     * @return A string representing the UUID.
     */
    public String toString(){
        return uuid.toString();
    }

    /**
     * Creates an EndpointID from a string representation of a UUID.
     *
     * @param uuid A string representing a valid UUID.
     * @return A newly created EndpointID.
     */
    public static EndpointID fromString(String uuid){
        return new EndpointID(UUID.fromString(uuid));
    }

    /**
     * Returns the hash code of the EndpointID based on its UUID.
     *
     * @return The hash code.
     */
    public int hashCode(){
        return uuid.hashCode();
    }

    /**
     * Compares this EndpointID with another object for equality.
     *
     * @param obj The object to compare.
     * @return True if both objects are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EndpointID other = (EndpointID) obj;
        return uuid.equals(other.uuid);
    }
}
