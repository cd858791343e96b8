package fenvevel.api.util;

/**
 * Mail sender held by SunmiPosDeviceController; mail goes out through the mail web service
 * (SunmiPosDeviceController.sendEmailLib), so this class has no members of its own.
 */
public class SendSimpleMail {
}
