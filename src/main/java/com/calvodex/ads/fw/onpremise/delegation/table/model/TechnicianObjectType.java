package com.calvodex.ads.fw.onpremise.delegation.table.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the filter details on users, ous and groups for technician delegation. <br>
 * <p>
 * This class has fields like condition and logic as integers for applying and,or
 * conditions on filters for technician requests and has many helper utilities to determine
 * the nature of ous, groups and user filters.
 */
public class TechnicianObjectType {

    public TechnicianObjectType () {

    }

    /**
     * Initializes object with given type, condition and logic
     * @param type type of object. OUS: ous GROUPS: groups USERS: users
     * @param condition can either be 1: selected 2:excluded
     * @param logic can either be 100: OR 111: AND
     */
    public TechnicianObjectType (String type, int condition, int logic) {
        // An unrecognised or blank type string leaves the type null, and add() then refuses this
        // object.
        this.type = Type.fromString(type);
        this.condition = condition;
        this.logic = logic;
    }

    /**
     * Type of object that defines the type of filter. Can be OUS, GROUPS and USERS.
     */
    public enum Type {
        OUS("Ous"),
        GROUPS("Groups"),
        USERS("Users"),
        ;

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() { return value;}

        /**
         * Returns the corresponding Type enum constant based on the given string value.
         *
         * @param type the string representation of the type (can be in any case)
         * @return the matching Type enum constant, or null if not found
         */
        public static Type fromString(String type) {
            if (type == null || type.trim().isEmpty()) {
                return null;
            }
            for (Type t : Type.values()) {
                // Matching ignores case, so "ous", "OUS" and "Ous" all give OUS.
                if (t.value.equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return null;
        }
    }


    private Type type; // OUS, GROUPS, or USERS
    private int condition, logic; // 1: SELECTED, 2: EXCLUDED and 100:OR, 111:AND
    /**
     * Child filters are kept in insertion order, so getByType returns the first one added for a
     * type.
     */
    private final List<TechnicianObjectType> filters = new ArrayList<TechnicianObjectType>();


    public Type getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = Type.fromString(type);
    }

    public int getCondition() {
        return this.condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getLogic() {
        return this.logic;
    }

    public void setLogic(int logic) {
        this.logic = logic;
    }

    /**
     * Rejects null objects and objects whose type string did not resolve, so every stored filter
     * has a non-null type.
     */
    public boolean add(TechnicianObjectType obj) {
        if (obj != null && obj.getType() != null) {
            this.filters.add(obj);
            return true;
        }
        return false;
    }

    public boolean hasType(String type) {
        Type objType = Type.fromString(type);
        if (objType == null) {
            return false;
        }
        for (TechnicianObjectType obj : this.filters) {
            if (obj.getType() == objType) {
                return true;
            }
        }
        return false;
    }

    public TechnicianObjectType getByType(String type) {
        Type objType = Type.fromString(type);
        if (objType == null) {
            return null;
        }
        for (TechnicianObjectType obj : this.filters) {
            if (obj.getType() == objType) {
                return obj;
            }
        }
        return null;
    }


    /**
     * Returns a copy of the list, so changes made by the caller do not reach the stored filters.
     */
    public List<TechnicianObjectType> getAll() {
        return new ArrayList<>(filters);
    }


    /**
     * Under AND (111), a type counts as selected if it is selected itself, or if any other type is
     * excluded.
     */
    public boolean isSelectedInReq(TechnicianObjectType.Type type) {
        boolean directMatch = filters.stream()
                .anyMatch(e -> e.getType() == type
                                && Objects.equals(e.getCondition(), 1)
                                && Objects.equals(e.getLogic(), 111));

        boolean indirectMatch = filters.stream()
                .anyMatch(e -> e.getType() != type
                                && Objects.equals(e.getCondition(), 2)
                                && Objects.equals(e.getLogic(), 111));

        return directMatch || indirectMatch;
    }

    /**
     * With no filters at all, every type is allowed; otherwise only the AND rules of
     * isSelectedInReq apply.
     */
    public boolean isSelected(TechnicianObjectType.Type type) {
        if (this.filters.isEmpty()) {
            // if there are no filters, the technician is allowed to all of them
            return true;
        }
        return isSelectedInReq(type);
    }

    /**
     * Same test as isSelectedInReq but under OR (100), and then vetoed by any AND exclusion found
     * by isExcluded.
     */
    public boolean isAllSelected(TechnicianObjectType.Type type) {
        boolean directMatch = filters.stream()
                .anyMatch(e -> e.getType() == type
                                && Objects.equals(e.getCondition(), 1)
                                && Objects.equals(e.getLogic(), 100));

        boolean indirectMatch = filters.stream()
                .anyMatch(e -> e.getType() != type
                                && Objects.equals(e.getCondition(), 2)
                                && Objects.equals(e.getLogic(), 100));

        return (directMatch || indirectMatch) && !isExcluded(type);
    }

    /**
     * Under AND, a type counts as excluded if it is excluded itself or if another type is
     * selected. Example: a single USERS selected under AND makes OUS excluded.
     */
    public boolean isExcluded(TechnicianObjectType.Type type) {
        boolean directMatch = filters.stream()
                .anyMatch(e -> e.getType() == type
                                && Objects.equals(e.getCondition(), 2)
                                && Objects.equals(e.getLogic(), 111));

        boolean indirectMatch = filters.stream()
                .anyMatch(e -> e.getType() != type
                                && Objects.equals(e.getCondition(), 1)
                                && Objects.equals(e.getLogic(), 111));

        return directMatch || indirectMatch;
    }

    /**
     * A type that is neither selected nor excluded is allowed, because only a positive exclusion
     * blocks it. A type excluded itself is refused even when another type's exclusion selects it.
     */
    public boolean isAllowed(TechnicianObjectType.Type type) {
        boolean excludedItself = filters.stream()
                .anyMatch(e -> e.getType() == type
                                && Objects.equals(e.getCondition(), 2)
                                && Objects.equals(e.getLogic(), 111));
        return (isSelected(type) || !isExcluded(type)) && !excludedItself;
    }


}
