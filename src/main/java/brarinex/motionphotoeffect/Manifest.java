/*
 * Exposes a permission name string as a constant in a nested class.
 */
package brarinex.motionphotoeffect;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "brarinex.motionphotoeffect.permission.C2D_MESSAGE";
    }
}
