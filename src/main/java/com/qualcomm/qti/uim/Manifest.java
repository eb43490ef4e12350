/*
 * Holds the permission name string guarding remote simlock access.
 */
package com.qualcomm.qti.uim;

public final class Manifest {

   public static final class permission {
        public static final String REMOTE_SIMLOCK =
          "com.qualcomm.qti.permission.REMOTE_SIMLOCK";
    }
}
