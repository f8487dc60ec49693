/*
 * Represents an IPv4 address as a 32-bit int whose most significant byte is the first dotted
 * octet, built from either an int or a dotted-decimal string. The int backs equality, hashing,
 * octet access, formatting and next(). Ordering goes through compareTo, which resolves both dotted
 * strings with InetAddress and compares their bytes as unsigned values, and sortList applies that
 * order to a list. An optional highest address, set directly or derived from a prefix length
 * through SubnetUtil, lets an instance describe a range from itself up to that bound, and the
 * setters return this so calls can be chained.
 */
package app.fast.ssh.core.connection.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IPV4Address implements Comparable {

    /**
     * Upper end of the range starting at this address; stays null until one of the setters runs.
     */
    private IPV4Address highestAddress;
    private final int value;
    /**
     * Text the address was built from: the string constructor keeps its input unchanged, the int
     * constructor stores the toString form, and setSubnetMask builds its CIDR string from it.
     */
    private final String strvalue;

    /**
     * Constructs an IP address from an int. The first octet of the address
     * is in the most significant byte, ie. the leftmost octet.
     *
     * @param src
     *         an integer representing the address.
     */
    public IPV4Address(int src) {
        value = src;
        // value must already be assigned here because toString reads it through getOctet.
        strvalue = this.toString();
    }

    /**
     * Constructs the IP address from a IP address string.
     *
     * @param src
     *         string containing a valid IP address.
     */
    public IPV4Address(String src) {
        strvalue = src;
        // Only the number of parts is checked here; a part that is not a decimal number makes
        // parseInt throw NumberFormatException.
        String[] parts = src.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException();
        }
        value = Integer.parseInt(parts[0], 10) << 24 & 0xff00_0000 |
                Integer.parseInt(parts[1], 10) << 16 & 0xff_0000 |
                Integer.parseInt(parts[2], 10) << 8 & 0xff00 |
                Integer.parseInt(parts[3], 10) & 0xff;
    }

    @SuppressWarnings("all")
    public static void main(String[] args) {
        // Prints 1, since the first bytes differ and 192 is above 127 as unsigned values.
        IPV4Address v = new IPV4Address("192.168.0.0");
        IPV4Address b = new IPV4Address("127.0.0.1");
        System.out.println(v.compareTo(b));
    }

    /**
     * Sort an ArrayList IPV4Addresses
     *
     * @param list
     *         An arraylist of IPV4Addresses objects
     */
    public static void sortList(ArrayList<IPV4Address> list) {
        // Sorts in place, ascending in the byte-wise order defined by compareTo.
        Collections.sort(list, new CustomComparator());
    }

    /**
     * Checks whether the specified {@link Object} is an
     * {@link IPV4Address} with the same value.
     *
     * @param address
     *			An {@link Object} to test for.
     * @return Whether the specified {@link Object} is equal to this
     *			{@link IPV4Address}.
     */
    public boolean equals(Object address) {
        // Equality depends only on the packed int, not on the text used to build the address, and
        // hashCode returns that same int, so the two stay consistent.
        return address instanceof IPV4Address
                && value == ((IPV4Address) address).value;
    }

    /**
     * Get the value of an octet of the IP address.
     * The <code>index</code> identifies the octet required, which must be in
     * the range (0..3). Octet 0 is the least significant, octet 3 the most.
     *
     * @param index
     *        The index in the range (0..3) of the octet required.
     * @return The value of the octet as an <code>int</code> in the range (0..0xff).
     */
    public int getOctet(int index) {
        if ((index < 0) || (index >= 4))
            throw new IndexOutOfBoundsException();
        return (value >> (8 * index)) & 0xff;
    }

    /**
     * Obtain the integer value of the address.
     *
     * @return An <code>int</code> containing the address
     */
    public int getValue() {
        return value;
    }

    /**
     * Obtain the hashcode of the address.
     *
     * @return The hashcode of the address. This is simply the address
     *        value.
     */
    public int hashCode() {
        return value;
    }

    /**
     * Find the next address.
     *
     * @return An <code>IPV4Address</code> corresponding to the supplied address
     *        value incremented by 1
     */
    public IPV4Address next() {
        return new IPV4Address(value + 1);
    }

    /**
     * @param highestAddress the highestAddress to set
     */
    public IPV4Address setHighestAddress(IPV4Address highestAddress) {
        this.highestAddress = highestAddress;
        return this;
    }

    /**
     * @param subnet_mask set subnet mask
     */
    public IPV4Address setSubnetMask(int subnet_mask) {
        // A prefix length of 32 makes the range a single address, so the highest address is this
        // same address.
        if (subnet_mask > 31 && subnet_mask == 32) {
            this.setHighestAddress(new IPV4Address(this.strvalue));
            return this;
        }
        SubnetUtil subnet = new SubnetUtil(this.strvalue + "/" + subnet_mask);
        this.setHighestAddress(new IPV4Address(subnet.getInfo().getBroadcastAddress()));
        return this;
    }

    /**
     * @param highestAddress the highestAddress to set
     */
    public IPV4Address setHighestAddress(String highestAddress) {
        this.setHighestAddress(new IPV4Address(highestAddress));
        return this;
    }

    /**
     * @return the highestAddress
     */
    public IPV4Address getHighestAddress() {
        return this.highestAddress;
    }

    /**
     * Compares this address with another for order. Both addresses are
     * resolved from their string forms and compared byte by byte as
     * unsigned values.
     */
    public int compareTo(Object address) {
        // Compare all bytes from both IP addresses
        byte[] private_ip = new byte[1];
        byte[] private_ip_address = new byte[1];
        try {
            // For IPV4Address arguments both strings are dotted-decimal literals from toString, so
            // getByName parses them and getAddress yields four bytes in network order; if either
            // call throws, its array keeps the one-byte initial value.
            private_ip = java.net.InetAddress.getByName(this.toString()).getAddress();
            private_ip_address = java.net.InetAddress.getByName(address.toString()).getAddress();
        } catch (Exception ignored) {
        }

        // Compare bytes
        if (private_ip.length < private_ip_address.length) return -1;
        if (private_ip.length > private_ip_address.length) return 1;

        for (int i = 0; i < private_ip.length; i++) {
            // Masking with 0xFF turns Java's signed bytes into 0..255, so 192 (stored as -64)
            // compares above 127.
            int x = private_ip[i] & 0xFF;
            int y = private_ip_address[i] & 0xFF;

            if (x == y) continue;
            if (x < y) return -1;
            else return 1;
        }

        return 0;
    }

    /**
     * Formats this IP address according to the conventional
     * dotted-decimal format. For example, the loopback address
     * is represented by the string 127.0.0.1.
     *
     * @return A <code>String</code> representation of this IP address.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i >= 0; i--) {
            sb.append(getOctet(i));
            if (i != 0) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    /**
     * Lets Collections.sort use the same byte-wise order as compareTo.
     */
    private static class CustomComparator implements Comparator<IPV4Address> {
        public int compare(IPV4Address s1, IPV4Address s2) {
            return s1.compareTo(s2);
        }
    }

}
