package calnorex.abeasy.network.response;

/**
 * The newly registered user, with the token. Same shape as the login answer.
 */
public class RegisterResult extends LoginResult {
}
