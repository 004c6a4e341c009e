package io.miviVia.endpoint;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Represents the unique identifier for a federation in MiviVia.
 * Provides several hash derivations of the identifier.
 */

public final class FederationID implements Serializable, Comparable<FederationID>{

    private final UUID uuid;
    /**
     * Multiplier of the string hash in commonHashCode.
     */
    private static final long C = 42;

    public FederationID(){
        this(UUID.randomUUID());
    }

    private FederationID(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean lessThanOrEqualTo(FederationID federationID){
        if(federationID != null){
            // Ordering is by the text of the UUID, unlike compareTo, which uses UUID.compareTo.
            return uuid.toString().compareTo(federationID.uuid.toString()) <= 0;
        }else{
            return true;
        }
    }

    public String getFileName(){
        return uuid.toString();
    }

    public String toString(){
        return uuid.toString();
    }



    /**
     * Converts this object's identifier to a byte array using the platform default charset.
     * <p>
     * Implementation note: This method returns the encoded bytes of the
     * identifier's string form (the result of {@link #toString()}). It does not
     * return the raw 128-bit binary UUID bits.
     *
     * @return a byte[] containing the bytes of this identifier's string
     *         representation; never {@code null}
     */
    public byte [] toByteArray(){
        // Bytes of the text form in the platform charset, not the raw 128 bits.
        return uuid.toString().getBytes();
    }



    /**
     * Creates a {@code FederationID} from the bytes of its string representation.
     *
     * @param byteArray the bytes produced by {@link #toByteArray()}
     * @return the corresponding {@code FederationID}
     */
    public static FederationID fromByteArray(byte [] byteArray){
        return FederationID.fromString(new String(byteArray));
    }

    /**
     * Creates a {@code FederationID} from a textual representation.
     * <p>
     * This method supports two formats:
     * <ul>
     *     <li>Standard UUIDs with dashes — accepted directly by {@link UUID#fromString(String)}.</li>
     *     <li>Dash‑free strings of length 32.</li>
     * </ul>
     * A dash-free string with the version digit {@code 4} at index 12 is converted to a dashed
     * UUID string; otherwise it is parsed manually and the version‑4 and IETF variant bits are set.
     *
     * @param uuid the string to parse (dashed UUID format or 32‑character hex string)
     * @return a {@code FederationID} based on the parsed identifier
     * @throws IllegalArgumentException if the string is not a valid UUID representation
     */
    public static FederationID fromString(String uuid){

        // If it is 32 characters, it may not have the dashes, so add them.
        //
        if(uuid.length() == 32){

            // Standard UUID is correct.
            if( uuid.charAt(12) == '4' ){

                // Inserts dashes at 8-4-4-4-12, e.g. 32 hex digits become the 36-character dashed
                // form.
                String uuidString = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring( 20 );
                //
                return new FederationID( UUID.fromString( uuidString ) );
            }

            // No dashes and not a version-4 UUID.
            //
            else{
                byte[] data = new byte[16];
                int j = 0;
                //
                for(int i=0; i< 16; i++){
                    // Only one hex digit of each pair is parsed, so each byte is 0 to 15;
                    // Byte.parseByte throws NumberFormatException on a non-hex digit.
                    data[i] = Byte.parseByte(uuid.substring(j, j+1), 16);

                    j+=2;
                }

                // Forcing version 4 and the IETF variant makes the result a well-formed UUID,
                // which a later toString and fromString round-trip keeps.
                data[6] &= 0x0f;  /* clear version        */
                data[6] |= 0x40;  /* set to version 4     */
                data[8] &= 0x3f;  /* clear variant        */
                data[8] |= 0x80;  /* set to IETF variant  */
                long msb = 0;
                long lsb = 0;
                for (int i=0; i< 8; i++)
                    msb = (msb << 8) | (data[i] & 0xff);
                for (int i=8; i<16; i++)
                    lsb = (lsb << 8) | (data[i] & 0xff);


                return new FederationID( new UUID(msb, lsb) );
            }
        }

        // Must have dashes
        //
        else{
            return new FederationID( UUID.fromString(uuid) );
        }
    }


    @Override
    public int hashCode(){
        return uuid.hashCode();
    }


    /**
     * Returns a non-negative 64-bit hash code derived from the bytes of this
     * object's string representation. The algorithm iterates over each byte of the
     * string and accumulates a hash using the formula: h = C * h + b, where b is
     * the byte value and C is a constant. The resulting
     * long is then made non-negative via {@link Math#abs(long)}.
     *
     * @return a non-negative 64-bit hash code (long) suitable for use as a hash
     *         value in hash tables
     */
    public long commonHashCode(){

        long result = 0;
        for ( byte elem : uuid.toString().getBytes() )
        {
            // Overflow wraps silently; the hash depends on the byte order of the text form.
            result = C * result + elem;
        }

        // Math.abs(Long.MIN_VALUE) stays negative, so that one wrapped value still gives a
        // negative result.
        return Math.abs( result );
    }


    /**
     * Returns a short hash of this identifier's string form, encoded in base32.
     *
     * @return the base32 encoding of a 16-bit hash
     */
    public String base32HashCode(){
        // The 16-bit variant wraps at every step, so it differs from commonHashCode even for the
        // same ID.
        short C = 42;
        short result = 0;
        for ( byte elem : uuid.toString().getBytes() )
        {
            result = (short) (C * result + elem);
        }

        // Math.abs is taken as int and cast back; a result of -32768 stays -32768 after the cast.
        short shortHashCode = (short) Math.abs( result );

        // Two big-endian bytes are what gets base32 encoded.
        byte bytes[] = ByteBuffer.allocate(2).putShort( shortHashCode ).array();
        String string = io.miviVia.security.SecurityManager.getInstance().toBase32( bytes );


        return string;
    }


    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        FederationID other = ( FederationID ) obj;
        return uuid.equals( other.uuid );
    }

    /**
     * Compare two FederationIDs by their underlying UUID.
     *
     * @param o the FederationID to compare
     * @return a negative integer, zero, or a positive integer when this object is less than,
     *         equal to, or greater than the given FederationID
     */
    @Override
    public int compareTo( FederationID o ) {
        // Throws NullPointerException on null, unlike lessThanOrEqualTo.
        return uuid.compareTo( o.uuid );
    }
}
