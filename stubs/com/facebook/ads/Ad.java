// Stand-in for the Audience Network SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.facebook.ads;

/**
 * An ad that the callbacks are about.
 */
public interface Ad {
}
