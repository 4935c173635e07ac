package com.taltevik.jss.domain.acl;

/**
 * Canned Access Control List (ACL) can be specified on Taltevik Storage Service (Jss)
 * resources.
 */
public enum CannedAccessControlList {

    Private("private"),
    Public("public");

    private String cannedAclString;

    CannedAccessControlList(String cannedAclString) {
        this.cannedAclString = cannedAclString;
    }

    /**
     * The wire value sent to the service. It differs from name(), e.g. Private gives "private".
     */
    @Override
    public String toString() {
        return this.cannedAclString;
    }

    /**
     * Returns the Canned Access Control List (ACL) enumeration value that
     * corresponds to the specified string.
     *
     * @param cannedAclString The string representation of a Canned Access Control List.
     *
     * @return The Canned Access Control List corresponding to the specified string.
     *
     * @throws IllegalArgumentException If the specified string does not represent a
     *                                  known Canned Access Control List.
     */
    public static CannedAccessControlList parse(String cannedAclString) {
        // Matches the lower-case wire string from toString(), not the constant name, and is
        // case-sensitive. A null or unknown string falls through to the exception.
        for (CannedAccessControlList cannedAcl : CannedAccessControlList.values()) {
            if (cannedAcl.toString().equals(cannedAclString)) {
                return cannedAcl;
            }
        }

        throw new IllegalArgumentException("Unable to parse the provided acl " + cannedAclString);
    }

    public static void main(String[] args) {
        System.out.println(Private.name());
    }
}
