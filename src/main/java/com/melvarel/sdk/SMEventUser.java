package com.melvarel.sdk;

/**
 * A user event (UserRegistration, UserUnregistration, UserLogin or UserLogout) with the user's
 * e-mail.
 */
public class SMEventUser extends SMEvent {

    static final long serialVersionUID = 1L;

    public String Email;

    public SMEventUser(SMEventActionEnum action, String email) {
        this.Action = action;
        this.Email = email;
    }
}
