/*
 * Holds one immutable action record that is filled only through the nested Builder. Callers chain
 * setters on the Builder from builder(), then build() copies the five values into a new object.
 * Any builder field left unset stays null, so every getter here can return null.
 */
package com.calvodex.wsmfw.ids.policy.model;

public class PolicyAction {

    private final Long id;

    private final String name;

    private final String displayName;

    private final String handlerClass;

    private final Long typeId;

    /**
     * The constructor is private, so the Builder is the only way to create one. It reads the
     * builder's fields once, so later changes to that builder do not reach this object.
     */
    private PolicyAction(Builder builder) {

        id = builder.policyActionId;
        name = builder.name;
        displayName = builder.displayName;
        handlerClass = builder.actionHandlerClass;
        typeId = builder.typeId;
    }

    public Long getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public String getDisplayName() {

        return displayName;
    }

    public String getHandlerClass() {

        return handlerClass;
    }

    public Long getTypeId() {

        return typeId;
    }

    public static Builder builder() {

        return new Builder();
    }

    public static class Builder {
        private Long policyActionId;
        private String name;
        private String displayName;
        /**
         * This becomes handlerClass. It is a plain string, and nothing here checks that it names a
         * real class.
         */
        private String actionHandlerClass;
        private Long typeId;

        public Builder policyActionId(Long policyActionId) {

            this.policyActionId = policyActionId;
            return this;
        }

        public Builder name(String name) {

            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {

            this.displayName = displayName;
            return this;
        }

        public Builder actionHandlerClass(String actionHandlerClass) {

            this.actionHandlerClass = actionHandlerClass;
            return this;
        }

        public Builder typeId(Long typeId) {

            this.typeId = typeId;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several objects.
         */
        public PolicyAction build() {

            return new PolicyAction(this);
        }
    }
}
