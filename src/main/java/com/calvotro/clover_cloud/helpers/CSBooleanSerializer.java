package com.calvotro.clover_cloud.helpers;

/**
 * The cloud services' name for the app services' boolean reader: the server's booleans in any of
 * their forms (true/false, 1/0 and the same as strings).
 */
public class CSBooleanSerializer extends com.calvotro.clover_app.helpers.CSBooleanSerializer {
}
