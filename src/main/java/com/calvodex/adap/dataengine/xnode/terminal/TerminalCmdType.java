/*
 * Gives each terminal command a hierarchical string id made by appending one digit to its parent's
 * id, with ROOT as 0. For example DR is 01, DR_SHOW_DETAIL is 012 and ADMIN_PORT_SHOW is 0211.
 * TerminalCmdHandler passes these types to the user role's access check, and each getId call
 * rebuilds the id through the parent chain.
 */
package com.calvodex.adap.dataengine.xnode.terminal;

public enum TerminalCmdType {
    ROOT {
        @Override
        public String getId() {
            return "0";
        }
    },
    HELP {
        @Override
        public String getId() {
            return ROOT.getId() + "0";
        }
    },

    DR {
        @Override
        public String getId() {
            return ROOT.getId() + "1";
        }
    },
    DR_HELP {
        @Override
        public String getId() {
            return DR.getId() + "0";
        }
    },
    DR_SHOW {
        @Override
        public String getId() {
            return DR.getId() + "1";
        }
    },
    DR_SHOW_DETAIL {
        @Override
        public String getId() {
            return DR.getId() + "2";
        }
    },


    ADMIN {
        @Override
        public String getId() {
            return ROOT.getId() + "2";
        }
    },
    ADMIN_HELP {
        @Override
        public String getId() {
            return ADMIN.getId() + "0";
        }
    },
    /**
     * ADMIN_PORT adds its own level with id 021, so port-change and port-show get 0210 and 0211
     * rather than sitting directly under ADMIN.
     */
    ADMIN_PORT {
        @Override
        public String getId() {
            return ADMIN.getId() + "1";
        }
    },
    ADMIN_PORT_CHANGE {
        @Override
        public String getId() {
            return ADMIN_PORT.getId() + "0";
        }
    },
    ADMIN_PORT_SHOW {
        @Override
        public String getId() {
            return ADMIN_PORT.getId() + "1";
        }
    },

    ACCOUNT {
        @Override
        public String getId() {
            return ROOT.getId() + "3";
        }
    },
    ACCOUNT_HELP {
        @Override
        public String getId() {
            return ACCOUNT.getId() + "0";
        }
    },
    ACCOUNT_RESETPASS {
        @Override
        public String getId() {
            return ACCOUNT.getId() + "1";
        }
    },
    ACCOUNT_LOGOUT {
        @Override
        public String getId() {
            return ACCOUNT.getId() + "2";
        }
    },

    /**
     * EXIT takes the digit after ACCOUNT's 3 under ROOT, giving 04.
     */
    EXIT {
        @Override
        public String getId() {
            return ROOT.getId() + "4";
        }
    };


    public abstract String getId();

}
