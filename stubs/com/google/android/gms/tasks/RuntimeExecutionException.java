// Stand-in for Google Play services' tasks library (served only as an aar); not shipped in the jar.
package com.google.android.gms.tasks;

public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
