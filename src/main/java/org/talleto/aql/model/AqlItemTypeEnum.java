package org.talleto.aql.model;

/**
 * The item types a query can ask for, with their query signature.
 */
public enum AqlItemTypeEnum {
    file("file"),
    folder("folder"),
    any("any");

    public final String signature;

    AqlItemTypeEnum(String signature) {
        this.signature = signature;
    }

    /**
     * @return the type of the signature, null for an unknown one
     */
    public static AqlItemTypeEnum fromSignature(String signature) {
        for (AqlItemTypeEnum type : values()) {
            if (type.signature.equals(signature)) {
                return type;
            }
        }
        return null;
    }
}
