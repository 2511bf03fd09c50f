package calnorex.abeasy.network.response;

/**
 * The user after an update of the profile details. Same shape as the login answer.
 */
public class CompleteUserDetailsResult extends LoginResult {
}
