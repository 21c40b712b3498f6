package de.mivivan;

public final class Manifest {

    /**
     * This inner class contains permission string constants that you reference in your code. Those string constants must
     * match the string values defined in your manifest file.
     *
     */
    public static final class permission {
        /**
         * Must equal the permission name declared in the app manifest. The package prefix ties it
         * to this application.
         */
        public static final String C2D_MESSAGE = "de.mivivan.permission.C2D_MESSAGE";
    }
}
