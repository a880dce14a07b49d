package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Input of the reset password action (component 104): the new password and the way it is set,
 * kept as the password field of the user layouts keeps them.
 */
public class ResetPassword extends FcPassword {
}
