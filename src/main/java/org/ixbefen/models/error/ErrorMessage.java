/*
 * Holds a private list of Error objects that starts empty.
 */
package org.ixbefen.models.error;

import java.util.ArrayList;
import java.util.List;

public class ErrorMessage {

    private List<Error> errors = new ArrayList<Error>();

}
