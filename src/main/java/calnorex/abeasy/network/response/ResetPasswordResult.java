package calnorex.abeasy.network.response;

/**
 * The user after a password reset. Same shape as the login answer.
 */
public class ResetPasswordResult extends LoginResult {
}
