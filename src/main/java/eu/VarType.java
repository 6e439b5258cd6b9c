/*
 * Declares the four variable types, each with a numeric id and a lowercase name;
 * Value.checkVarType decides which values fit each type.
 */
package eu;

// =================================================================================
// VARTYPE CODES
// =================================================================================
// Encoding: 0=object, 1=atom, 2=integer, 3=sequence

public enum VarType {
    Object(0, "object"),
    Atom(1, "atom"),
    Integer(2, "integer"),
    Sequence(3, "sequence");

    private final int id;
    private final String name;

    VarType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int id() { return id; }

    public String typeName() { return name; }

    /**
     * Any id other than 1, 2 or 3, negatives included, maps to Object.
     */
    public static VarType fromId(int id) {
        return switch (id) {
            case 1 -> Atom;
            case 2 -> Integer;
            case 3 -> Sequence;
            default -> Object;
        };
    }
}
