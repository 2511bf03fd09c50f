package calnorex.abeasy.network.response;

/**
 * The user after a change of mobile. Same shape as the login answer.
 */
public class UpdateMobileAndSystemNameResult extends LoginResult {
}
