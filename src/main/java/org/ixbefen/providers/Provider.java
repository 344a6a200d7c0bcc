/*
 * Serializable provider whose only state is an enabled flag, true by default.
 */
package org.ixbefen.providers;

import java.io.Serializable;

public class Provider implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled = true;

}
