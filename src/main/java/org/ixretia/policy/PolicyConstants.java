/*
 * Qualified names of the Atom and policy-service elements, matched by namespace URI and local
 * part, so whatever prefix a document uses does not matter.
 */
package org.ixretia.policy;

import javax.xml.namespace.QName;

public final class PolicyConstants {

    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String POLICY_NS = "http://www.ixretia.org/policymgr/rest";

    public static final class Element {

        public static final QName ATOM_ENTRY = new QName(ATOM_NS, "entry");
        public static final QName ATOM_ID = new QName(ATOM_NS, "id");
        public static final QName ATOM_LINK = new QName(ATOM_NS, "link");
        public static final QName ATOM_PUBLISHED = new QName(ATOM_NS, "published");

        public static final QName PM_ATOM_UUID = new QName(POLICY_NS, "uuid");
        /**
         * ResultResource collects these with getElementsByTagNameNS; ValidationResource does the
         * same for ATOM_LINK.
         */
        public static final QName PM_ASSERTION = new QName(POLICY_NS, "assertion");
        public static final QName REST_RESULT_CODE = new QName(POLICY_NS, "resultCode");
        public static final QName REST_VALIDATION_STATUS = new QName(POLICY_NS, "validationStatus");
    }
}
