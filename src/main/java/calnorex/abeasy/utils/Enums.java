/*
 * Groups small enumerations; AlertType selects texts in Common.getAlertMessageBaseType.
 */
package calnorex.abeasy.utils;

public class Enums {
    public enum LocationType {
        All, Office, Community, School
    }

    public enum AlertType {
        AppInternalError, RemoteServerError
    }

    public enum ActionType {
        ResetPassword
    }

}
