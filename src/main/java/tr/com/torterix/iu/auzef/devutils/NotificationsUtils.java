/*
 * An empty class that declares no fields, methods or behavior.
 */
package tr.com.torterix.iu.auzef.devutils;

public class NotificationsUtils {
}
