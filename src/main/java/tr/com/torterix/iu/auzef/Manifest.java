/*
 * Holds the permission name string that the app declares for cloud-to-device messages.
 */
package tr.com.torterix.iu.auzef;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tr.com.torterix.iu.auzef.permission.C2D_MESSAGE";
    }
}
