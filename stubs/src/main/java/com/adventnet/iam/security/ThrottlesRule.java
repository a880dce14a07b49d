// Stand-in for the host framework's request security layer: a limit on how often a key may call a
// URL; UserKeysName says what the calls are counted by.
package com.adventnet.iam.security;

public class ThrottlesRule {

    /** What a throttle counts calls by. */
    public enum UserKeysName {
        USER_ID, REMOTE_IP, SESSION
    }
}
